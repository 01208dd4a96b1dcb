/*
 * Fixed catalogue of team roles, each carrying a stable identifier, a display title, a minimum
 * headcount and a list of responsibility areas. The declaration order sets the order of
 * assignments in the minimum team plan and of its Markdown and JSON sections. The minimum counts
 * here drive both the required headcount total and whether an assignment counts as staffed.
 */
package io.melsaren.runtime.team;

import java.util.List;

public enum MelsarenTeamRole {
    /**
     * Each of the eight roles sets a minimum of 1, so the required headcount of the plan is 8;
     * raising one minimum to 2 would make it 9.
     */
    ANDROID_AOSP_ENGINEER(
            "android-aosp-engineer",
            "Android/AOSP engineer",
            1,
            List.of("AOSP builds", "Pixel ROM", "GSI", "system apps", "signing", "OTA")
    ),
    ANDROID_KOTLIN_ENGINEER(
            "android-kotlin-engineer",
            "Android/Kotlin engineer",
            1,
            List.of("launcher", "runtime", "WebView", "bridge", "permissions", "local storage")
    ),
    MELSAREN_FRAMEWORK_ENGINEER(
            "melsaren-framework-engineer",
            "Melsaren framework engineer",
            1,
            List.of("app framework", "compiler/runtime integration", "component system", "packaging", "developer experience")
    ),
    TYPESCRIPT_SDK_CLI_ENGINEER(
            "typescript-sdk-cli-engineer",
            "TypeScript SDK/CLI engineer",
            1,
            List.of("CLI commands", "SDK APIs", "developer templates", "devtools bridge", "sample apps")
    ),
    BACKEND_ENGINEER(
            "backend-engineer",
            "Backend engineer",
            1,
            List.of("store backend", "developer accounts", "package registry", "update service", "signing service")
    ),
    UI_UX_DESIGNER(
            "ui-ux-designer",
            "UI/UX designer",
            1,
            List.of("Melsaren Home design", "system app flows", "permission prompts", "design system", "accessibility review")
    ),
    QA_ENGINEER(
            "qa-engineer",
            "QA engineer",
            1,
            List.of("test plans", "emulator validation", "device matrix", "regression testing", "release signoff")
    ),
    SECURITY_REVIEWER(
            "security-reviewer",
            "Security reviewer",
            1,
            List.of("package signing", "WebView security", "bridge security", "permission model", "AVB/OTA signing review")
    );

    /**
     * Hyphenated id, written in backticks in the Markdown checklist and as the id field in JSON.
     */
    private final String id;
    private final String title;
    /**
     * The threshold staffed() compares planned counts against, and the value summed into the
     * required headcount.
     */
    private final int minimumCount;
    private final List<String> responsibilities;

    MelsarenTeamRole(String id, String title, int minimumCount, List<String> responsibilities) {
        this.id = id;
        this.title = title;
        this.minimumCount = minimumCount;
        // Copied so the stored list is unmodifiable; responsibilities() hands it out directly with
        // no further copy.
        this.responsibilities = List.copyOf(responsibilities);
    }

    public String id() {
        return id;
    }

    public String title() {
        return title;
    }

    public int minimumCount() {
        return minimumCount;
    }

    public List<String> responsibilities() {
        return responsibilities;
    }
}
