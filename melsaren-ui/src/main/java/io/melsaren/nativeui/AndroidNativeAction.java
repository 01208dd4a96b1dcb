/*
 * Maps action names to Java method names. resolve drops blank and repeated trimmed names, derives
 * a method name for each, and adds a numeric suffix when two names derive the same method. The
 * compact constructor trims the name, fills a missing method name the same way, and rejects a
 * method name that is not a Java identifier.
 */
package io.melsaren.nativeui;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public record AndroidNativeAction(String name, String methodName) {
    public AndroidNativeAction {
        if (name == null || name.isBlank()) {
            throw new IllegalArgumentException("name is required");
        }
        name = name.trim();
        if (methodName == null || methodName.isBlank()) {
            methodName = methodName(name);
        }
        if (!methodName.matches("[A-Za-z_$][A-Za-z0-9_$]*")) {
            throw new IllegalArgumentException("methodName must be a Java method identifier: " + methodName);
        }
    }

    public static List<AndroidNativeAction> resolve(List<String> names) {
        Map<String, String> uniqueNames = new LinkedHashMap<>();
        if (names != null) {
            for (String name : names) {
                if (name == null || name.isBlank()) {
                    continue;
                }
                // Names are trimmed before comparison, so " save" and "save" count once. Case is
                // kept, so "save" and "Save" both stay.
                uniqueNames.putIfAbsent(name.trim(), name.trim());
            }
        }
        Set<String> usedMethods = new LinkedHashSet<>();
        List<AndroidNativeAction> actions = new ArrayList<>();
        for (String name : uniqueNames.keySet()) {
            String base = methodName(name);
            String method = base;
            int index = 2;
            // add both reserves the name and reports a clash: save, Save and save2 give onSave,
            // onSave2, then onSave22, because onSave2 is already taken.
            while (!usedMethods.add(method)) {
                method = base + index++;
            }
            actions.add(new AndroidNativeAction(name, method));
        }
        return List.copyOf(actions);
    }

    private static String methodName(String action) {
        // A leading separator yields an empty first part, which the loop skips. A part starting
        // with a digit is prefixed with Action, so 2fa-login becomes onAction2faLogin, and a name
        // with no letters or digits, such as !!!, becomes onAction.
        String[] parts = action.trim().split("[^A-Za-z0-9]+");
        StringBuilder out = new StringBuilder("on");
        for (String part : parts) {
            if (part.isBlank()) {
                continue;
            }
            if (!Character.isLetter(part.charAt(0))) {
                out.append("Action");
            }
            out.append(Character.toUpperCase(part.charAt(0)));
            if (part.length() > 1) {
                out.append(part.substring(1));
            }
        }
        if (out.length() == 2) {
            out.append("Action");
        }
        return out.toString();
    }
}
