/*
 * Builds, as plain strings, the text of the files that the scaffolding, mode, ui and build
 * commands write: Maven and launcher files, app sources, package metadata, mode descriptors,
 * stylesheets and the native project files of the targets. The methods keep no state; most fill a
 * text block with String.formatted, and the batch files fill a {launcher} placeholder instead.
 * Values headed for JSON go through Json.escape, for HTML and XML through HtmlEscaper.escape, and
 * for Swift, Java, C# and QML literals through nativeCodeString. Some outputs hold exact lines
 * that other commands later find and edit, so their wording and indentation form a contract. The
 * native theme writers share the colour and size choices of nativeTheme.
 */
package io.melsaren.cli;

import io.melsaren.runtime.json.Json;
import io.melsaren.ui.core.HtmlEscaper;

/*
 * The text of each file that the scaffolding and build commands write. Each template is the
 * plainest file that works.
 */
final class Templates {
  /**
   * Holds only static factories, so it is never instantiated.
   */
  private Templates() {
  }

  // -- create: build files and launcher scripts --

  /**
   * The app's pom. It depends on melsaren-ui-core and manages the versions of the Melsaren modules
   * that `ui` and `mvc demo` add without one. A blank melsarenVersion means the version of this
   * CLI's own framework. `melsaren build` runs `mvn package -Djavelle.mode=<mode>`, which also
   * copies the browser files to target/melsaren/<mode>.
   */
  static String appPom(String artifactId, String groupId, String melsarenVersion) {
    // Null and whitespace-only values both count as unset, since isBlank is true for them; any
    // other text is written into the melsaren.version property exactly as given, with no check
    // that such a version exists.
    String version = melsarenVersion == null || melsarenVersion.isBlank()
        ? io.melsaren.core.Melsaren.VERSION
        : melsarenVersion;
    // Text-block indentation is stripped before formatted runs, so the pom starts at column zero.
    // The three %s slots take groupId, artifactId and version in that order. ${melsaren.version},
    // ${javelle.mode} and ${project.build.directory} are Maven property references with no percent
    // sign, so formatted passes them through. Because the imported parent and melsaren-ui-core
    // both read ${melsaren.version}, changing that one property moves both, and the web default of
    // javelle.mode makes a plain `mvn package` copy resources to target/melsaren/web.
    return """
        <?xml version="1.0" encoding="UTF-8"?>
        <project xmlns="http://maven.apache.org/POM/4.0.0"
                 xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance"
                 xsi:schemaLocation="http://maven.apache.org/POM/4.0.0 https://maven.apache.org/xsd/maven-4.0.0.xsd">
          <modelVersion>4.0.0</modelVersion>

          <groupId>%s</groupId>
          <artifactId>%s</artifactId>
          <version>0.1.0-SNAPSHOT</version>
          <packaging>jar</packaging>

          <properties>
            <maven.compiler.release>17</maven.compiler.release>
            <project.build.sourceEncoding>UTF-8</project.build.sourceEncoding>
            <melsaren.version>%s</melsaren.version>
            <!-- melsaren build passes the target mode as -Djavelle.mode=<mode>. -->
            <javelle.mode>web</javelle.mode>
          </properties>

          <!-- The versions of the Melsaren modules that the ui and mvc commands add to the
               dependencies below, from the Melsaren build's own pom. -->
          <dependencyManagement>
            <dependencies>
              <dependency>
                <groupId>one.nextera.openat.melsaren</groupId>
                <artifactId>melsaren-parent</artifactId>
                <version>${melsaren.version}</version>
                <type>pom</type>
                <scope>import</scope>
              </dependency>
            </dependencies>
          </dependencyManagement>

          <dependencies>
            <dependency>
              <groupId>one.nextera.openat.melsaren</groupId>
              <artifactId>melsaren-ui-core</artifactId>
              <version>${melsaren.version}</version>
            </dependency>
          </dependencies>

          <build>
            <plugins>
              <plugin>
                <groupId>org.apache.maven.plugins</groupId>
                <artifactId>maven-compiler-plugin</artifactId>
                <version>3.13.0</version>
              </plugin>
              <plugin>
                <groupId>org.apache.maven.plugins</groupId>
                <artifactId>maven-surefire-plugin</artifactId>
                <version>3.5.3</version>
              </plugin>
              <plugin>
                <groupId>org.apache.maven.plugins</groupId>
                <artifactId>maven-jar-plugin</artifactId>
                <version>3.4.2</version>
              </plugin>
              <plugin>
                <groupId>org.apache.maven.plugins</groupId>
                <artifactId>maven-resources-plugin</artifactId>
                <version>3.3.1</version>
                <executions>
                  <!-- The browser files of the mode being built, beside the runtime that
                       melsaren build adds to the same folder. -->
                  <execution>
                    <id>melsaren-mode-assets</id>
                    <phase>prepare-package</phase>
                    <goals>
                      <goal>copy-resources</goal>
                    </goals>
                    <configuration>
                      <outputDirectory>${project.build.directory}/melsaren/${javelle.mode}</outputDirectory>
                      <resources>
                        <resource>
                          <directory>src/main/resources</directory>
                        </resource>
                      </resources>
                    </configuration>
                  </execution>
                </executions>
              </plugin>
            </plugins>
          </build>
        </project>
        """.formatted(groupId, artifactId, version);
  }

  /** Values the pages read at run time; the JVL demo home page renders {{ API_URL }}. */
  static String appProperties() {
    // Returned as is, with no formatting; each line is a key=value pair, and the line starting
    // with # is a comment in properties syntax.
    return """
        # Application settings. Templates can render any key, for example {{ API_URL }}.
        API_URL=http://localhost:8080/api
        """;
  }

  /** ./add.sh mobile ssr: enables each named target with `mode add`. */
  static String addSh(String launcher) {
    // Only the launcher path is substituted, inside double quotes so a path with spaces stays one
    // word. The shell's $#, $@ and $0 carry no percent sign, so formatted leaves them alone. Under
    // set -e the loop stops at the first `mode add` that fails, and later names are not tried.
    return """
        #!/usr/bin/env sh
        # Enables more targets, one `mode add` per name: ./add.sh mobile ssr
        set -e
        cd "$(dirname "$0")"
        if [ "$#" -eq 0 ]; then
          echo "Usage: ./add.sh <mode> [mode...]"
          exit 1
        fi
        for mode in "$@"; do
          "%s" mode add "$mode"
        done
        """.formatted(launcher);
  }

  /** The batch files use placeholders instead of formatted, because cmd syntax is full of '%'. */
  static String addBat(String launcher) {
    // %~dp0 is the script's own folder, %~1 its first argument, %* all arguments and %%M the loop
    // variable. `call` is needed because the launcher may be a batch file itself, and cmd would
    // otherwise not return to the loop after it; the errorlevel check then ends the script at the
    // first failing name.
    return """
        @echo off
        rem Enables more targets, one "mode add" per name: add.bat mobile ssr
        cd /d "%~dp0"
        if "%~1"=="" (
          echo Usage: add.bat ^<mode^> [mode...]
          exit /b 1
        )
        for %%M in (%*) do (
          call "{launcher}" mode add %%M
          if errorlevel 1 exit /b 1
        )
        """.replace("{launcher}", launcher);
  }

  /**
   * PowerShell does not turn a non-zero exit code of a native command into an error, even with
   * $ErrorActionPreference set to Stop, so each iteration checks $LASTEXITCODE itself and exits
   * with it. The doubled backslash in the Java text block becomes a single one, so the script
   * reads .\add.ps1.
   */
  static String addPs1(String launcher) {
    return """
        # Enables more targets, one "mode add" per name: .\\add.ps1 mobile ssr
        $ErrorActionPreference = "Stop"
        Set-Location $PSScriptRoot
        if ($args.Count -eq 0) {
          Write-Host "Usage: .\\add.ps1 <mode> [mode...]"
          exit 1
        }
        foreach ($mode in $args) {
          & "%s" mode add $mode
          if ($LASTEXITCODE -ne 0) { exit $LASTEXITCODE }
        }
        """.formatted(launcher);
  }

  /** ./run.sh [--mode m] [--port n]: the development server. */
  static String runSh(String launcher) {
    // exec replaces the shell with the launcher, so the launcher's exit code becomes the script's
    // and signals reach it directly; "$@" forwards every argument unchanged.
    return """
        #!/usr/bin/env sh
        # Runs the app with the development server; arguments go to `dev` (--mode, --port, ...).
        set -e
        cd "$(dirname "$0")"
        exec "%s" dev "$@"
        """.formatted(launcher);
  }

  /**
   * `call` lets the launcher be a batch file and still return here; %* forwards every argument as
   * typed, quotes included.
   */
  static String runBat(String launcher) {
    return """
        @echo off
        rem Runs the app with the development server; arguments go to "dev" (--mode, --port, ...).
        cd /d "%~dp0"
        call "{launcher}" dev %*
        """.replace("{launcher}", launcher);
  }

  static String runPs1(String launcher) {
    return """
        # Runs the app with the development server; arguments go to "dev" (--mode, --port, ...).
        Set-Location $PSScriptRoot
        & "%s" dev @args
        exit $LASTEXITCODE
        """.formatted(launcher);
  }

  /** Finds a free port from ${PORT:-8080} upwards and hands it to ./run.sh. */
  static String devSh() {
    // The shebang is bash because /dev/tcp is a bash feature, not a POSIX one. The subshell's exec
    // opens a TCP connection, which succeeds only when something already listens on that port, so
    // the loop walks upwards while ports are busy: with 8080 and 8081 taken, the server starts on
    // 8082. There is no formatted call, so the shell's ${...} and $((...)) need no escaping.
    return """
        #!/usr/bin/env bash
        # Development server with hot reload on the first free port from ${PORT:-8080}. Other
        # arguments go to ./run.sh, for example ./dev.sh --mode pwa.
        set -e
        cd "$(dirname "$0")"
        port="${PORT:-8080}"
        while (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null; do
          port=$((port + 1))
        done
        echo "Starting the development server on http://localhost:$port"
        exec ./run.sh --port "$port" "$@"
        """;
  }

  /** ./build.sh [mode|all]: `build --mode <mode>`, web by default. */
  static String buildSh(String launcher) {
    // ${1:-web} supplies web when no argument is given. `shift` runs only when there is a first
    // argument, because shifting an empty list is an error in POSIX sh and set -e would end the
    // script. So `./build.sh pwa --x` runs `build --mode pwa --x`, and `./build.sh` runs `build
    // --mode web`.
    return """
        #!/usr/bin/env sh
        # Builds one target, or every enabled one: ./build.sh [web|pwa|android|...|all]
        set -e
        cd "$(dirname "$0")"
        mode="${1:-web}"
        if [ "$#" -gt 0 ]; then
          shift
        fi
        exec "%s" build --mode "$mode" "$@"
        """.formatted(launcher);
  }

  /**
   * %~1 is the first argument with any surrounding quotes removed; an empty value makes MODE web.
   * The launcher sits behind `call` so that a batch launcher returns control to this script.
   */
  static String buildBat(String launcher) {
    return """
        @echo off
        rem Builds one target, or every enabled one: build.bat [web|pwa|android|...|all]
        cd /d "%~dp0"
        set "MODE=%~1"
        if "%MODE%"=="" set "MODE=web"
        call "{launcher}" build --mode %MODE%
        """.replace("{launcher}", launcher);
  }

  /**
   * The first argument, or web, becomes the mode; Select-Object -Skip 1 forwards the remaining
   * arguments after it. The doubled backslash in the Java text becomes the single one of
   * .\build.ps1.
   */
  static String buildPs1(String launcher) {
    return """
        # Builds one target, or every enabled one: .\\build.ps1 [web|pwa|android|...|all]
        Set-Location $PSScriptRoot
        $mode = if ($args.Count -gt 0) { $args[0] } else { "web" }
        & "%s" build --mode $mode @($args | Select-Object -Skip 1)
        exit $LASTEXITCODE
        """.formatted(launcher);
  }

  /**
   * scripts/run-<mode>.sh. "spa" is the web mode. Other targets are enabled first, since `dev` and
   * `build` need the mode in the config; `mode add` leaves existing files alone.
   */
  static String projectRunModeSh(String mode) {
    // Same script as projectBuildModeSh except for the launcher command, here dev, and the summary
    // line.
    return projectModeScript(mode, "dev", "Runs the app with the development server");
  }

  /**
   * Same script as projectRunModeSh except for the launcher command, here build, and the summary
   * line.
   */
  static String projectBuildModeSh(String mode) {
    return projectModeScript(mode, "build", "Builds the app");
  }

  /**
   * The five slots are filled with summary, target, enable line, command and target. The enable
   * slot sits at the start of the exec line, so an enable text ending in a newline becomes its own
   * line before exec, and an empty one leaves the exec line alone.
   */
  private static String projectModeScript(String mode, String command, String summary) {
    // Example: "spa" becomes "web", while "android" or "pwa" passes through unchanged.
    String target = "spa".equals(mode) ? "web" : mode;
    // For "android" this yields `"$MELSAREN" mode add android > /dev/null` and a newline, and its
    // output is discarded so only the dev or build output shows; web gets no such line.
    String enable = "web".equals(target) ? "" : "\"$MELSAREN\" mode add " + target + " > /dev/null\n";
    return """
        #!/usr/bin/env sh
        # %s in the %s mode. Set MELSAREN to the launcher if it is not on the PATH.
        set -e
        cd "$(dirname "$0")/.."
        MELSAREN="${MELSAREN:-melsaren}"
        %sexec "$MELSAREN" %s --mode %s "$@"
        """.formatted(summary, target, enable, command, target);
  }

  /**
   * Passes `all` as the mode and forwards any further arguments; MELSAREN defaults to a launcher
   * named melsaren on the PATH.
   */
  static String projectBuildAllSh() {
    return """
        #!/usr/bin/env sh
        # Builds every enabled mode. Set MELSAREN to the launcher if it is not on the PATH.
        set -e
        cd "$(dirname "$0")/.."
        exec "${MELSAREN:-melsaren}" build --mode all "$@"
        """;
  }

  /**
   * Builds a debug-signed APK from target/melsaren/android with the SDK build tools, then the AAB
   * unless --skip-aab is given.
   */
  static String projectBuildApkSh() {
    // The SDK is looked for in ANDROID_HOME, then ANDROID_SDK_ROOT, then tools/android-sdk, and
    // the newest build-tools and platform folder is chosen with a version sort, so 34.0.0 wins
    // over 9.0.0. The steps must run in order: aapt2 compiles and links resources and writes
    // R.java into gen, javac compiles the host sources with R, d8 turns the classes into
    // classes.dex, which is zipped into the linked APK, and zipalign runs before apksigner because
    // aligning after signing would invalidate the signature. The AAB step gets --skip-build so the
    // android build is not run a second time.
    return """
        #!/usr/bin/env sh
        # Builds a debug-signed APK: runs `build --mode android`, then compiles
        # target/melsaren/android with the Android SDK build tools (aapt2, javac, d8, zipalign,
        # apksigner). Also builds the AAB with scripts/build-aab.sh unless --skip-aab is given.
        # The SDK comes from ANDROID_HOME, ANDROID_SDK_ROOT or tools/android-sdk, where
        # scripts/install-android-tools.sh puts it.
        set -eu
        cd "$(dirname "$0")/.."
        skip_aab=0
        for arg in "$@"; do
          if [ "$arg" = "--skip-aab" ]; then
            skip_aab=1
          fi
        done
        SDK="${ANDROID_HOME:-${ANDROID_SDK_ROOT:-$PWD/tools/android-sdk}}"
        if [ ! -d "$SDK/build-tools" ] || [ ! -d "$SDK/platforms" ]; then
          echo "Android SDK not found at $SDK. Run scripts/install-android-tools.sh or set ANDROID_HOME." >&2
          exit 1
        fi
        BUILD_TOOLS="$SDK/build-tools/$(ls "$SDK/build-tools" | sort -V | tail -n 1)"
        ANDROID_JAR="$SDK/platforms/$(ls "$SDK/platforms" | sort -V | tail -n 1)/android.jar"
        MELSAREN="${MELSAREN:-melsaren}"

        "$MELSAREN" mode add android > /dev/null
        "$MELSAREN" build --mode android
        SRC=target/melsaren/android
        OUT=target/melsaren/android-apk
        rm -rf "$OUT"
        mkdir -p "$OUT/res" "$OUT/gen" "$OUT/classes" "$OUT/dex" "$OUT/assets"
        cp -R "$SRC/www" "$OUT/assets/www"
        "$BUILD_TOOLS/aapt2" compile --dir "$SRC/android/res" -o "$OUT/res/resources.zip"
        "$BUILD_TOOLS/aapt2" link -o "$OUT/unaligned.apk" -I "$ANDROID_JAR" --manifest "$SRC/android/AndroidManifest.xml" -A "$OUT/assets" --java "$OUT/gen" --min-sdk-version 24 --target-sdk-version 34 "$OUT/res/resources.zip"
        find "$SRC/android" "$OUT/gen" -name '*.java' > "$OUT/sources.txt"
        javac -nowarn -encoding UTF-8 -source 11 -target 11 -cp "$ANDROID_JAR" -d "$OUT/classes" @"$OUT/sources.txt"
        "$BUILD_TOOLS/d8" --min-api 24 --lib "$ANDROID_JAR" --output "$OUT/dex" $(find "$OUT/classes" -name '*.class')
        (cd "$OUT/dex" && zip -q ../unaligned.apk classes.dex)
        "$BUILD_TOOLS/zipalign" -f 4 "$OUT/unaligned.apk" "$OUT/aligned.apk"
        KEYSTORE=tools/debug.keystore
        if [ ! -f "$KEYSTORE" ]; then
          mkdir -p tools
          keytool -genkeypair -keystore "$KEYSTORE" -storepass android -keypass android -alias androiddebugkey -keyalg RSA -keysize 2048 -validity 10000 -dname "CN=Android Debug,O=Android,C=US"
        fi
        APK="target/melsaren/$(basename "$PWD")-debug.apk"
        "$BUILD_TOOLS/apksigner" sign --ks "$KEYSTORE" --ks-pass pass:android --out "$APK" "$OUT/aligned.apk"
        echo "APK: $APK"
        if [ "$skip_aab" -eq 0 ]; then
          scripts/build-aab.sh --skip-build
        fi
        """;
  }

  /** Builds an Android App Bundle with aapt2 (proto format), d8 and bundletool. */
  static String projectBuildAabSh() {
    // set -u makes reading an unset variable fatal, which is why the first argument is read as
    // ${1:-}. aapt2 links in proto format, the resource format a bundle needs; the output is
    // unpacked into base/, and the manifest is moved to base/manifest/ and the dex files go to
    // base/dex/, the module layout bundletool reads. Zipping from inside base/ keeps the base/
    // prefix out of the entry names, and the old bundle is removed before bundletool writes a new
    // one.
    return """
        #!/usr/bin/env sh
        # Builds an Android App Bundle for store upload from target/melsaren/android with aapt2,
        # d8 and bundletool (tools/bundletool.jar, or the jar named by BUNDLETOOL). --skip-build
        # reuses the current build output, as scripts/build-apk.sh does.
        set -eu
        cd "$(dirname "$0")/.."
        SDK="${ANDROID_HOME:-${ANDROID_SDK_ROOT:-$PWD/tools/android-sdk}}"
        if [ ! -d "$SDK/build-tools" ] || [ ! -d "$SDK/platforms" ]; then
          echo "Android SDK not found at $SDK. Run scripts/install-android-tools.sh or set ANDROID_HOME." >&2
          exit 1
        fi
        BUILD_TOOLS="$SDK/build-tools/$(ls "$SDK/build-tools" | sort -V | tail -n 1)"
        ANDROID_JAR="$SDK/platforms/$(ls "$SDK/platforms" | sort -V | tail -n 1)/android.jar"
        BUNDLETOOL="${BUNDLETOOL:-tools/bundletool.jar}"
        if [ ! -f "$BUNDLETOOL" ]; then
          echo "bundletool not found at $BUNDLETOOL. Run scripts/install-android-tools.sh." >&2
          exit 1
        fi
        if [ "${1:-}" != "--skip-build" ]; then
          MELSAREN="${MELSAREN:-melsaren}"
          "$MELSAREN" mode add android > /dev/null
          "$MELSAREN" build --mode android
        fi
        SRC=target/melsaren/android
        OUT=target/melsaren/android-aab
        rm -rf "$OUT"
        mkdir -p "$OUT/res" "$OUT/gen" "$OUT/classes" "$OUT/base/manifest" "$OUT/base/dex" "$OUT/base/assets"
        "$BUILD_TOOLS/aapt2" compile --dir "$SRC/android/res" -o "$OUT/res/resources.zip"
        "$BUILD_TOOLS/aapt2" link --proto-format -o "$OUT/linked.zip" -I "$ANDROID_JAR" --manifest "$SRC/android/AndroidManifest.xml" --java "$OUT/gen" --min-sdk-version 24 --target-sdk-version 34 "$OUT/res/resources.zip"
        (cd "$OUT/base" && unzip -q ../linked.zip)
        mv "$OUT/base/AndroidManifest.xml" "$OUT/base/manifest/AndroidManifest.xml"
        cp -R "$SRC/www" "$OUT/base/assets/www"
        find "$SRC/android" "$OUT/gen" -name '*.java' > "$OUT/sources.txt"
        javac -nowarn -encoding UTF-8 -source 11 -target 11 -cp "$ANDROID_JAR" -d "$OUT/classes" @"$OUT/sources.txt"
        "$BUILD_TOOLS/d8" --min-api 24 --lib "$ANDROID_JAR" --output "$OUT/base/dex" $(find "$OUT/classes" -name '*.class')
        (cd "$OUT/base" && zip -qr ../base.zip .)
        AAB="target/melsaren/$(basename "$PWD").aab"
        rm -f "$AAB"
        java -jar "$BUNDLETOOL" build-bundle --modules="$OUT/base.zip" --output="$AAB"
        echo "AAB: $AAB (sign it with your upload key before publishing)"
        """;
  }

  /** Installs the Android command-line tools, SDK packages and bundletool under tools/. */
  static String projectInstallAndroidToolsSh() {
    // uname picks the mac or linux download of the command-line tools. The archive unpacks to a
    // cmdline-tools folder, which is moved to cmdline-tools/latest, the path every later
    // sdkmanager call uses. Downloads are skipped when sdkmanager or tools/bundletool.jar already
    // exist, so a rerun only installs the SDK packages again; `|| true` keeps set -e from ending
    // the script when the licence step exits non-zero.
    return """
        #!/usr/bin/env sh
        # Installs the Android command-line tools, platform, build tools and bundletool into tools/,
        # where scripts/build-apk.sh and scripts/build-aab.sh find them. Needs curl, unzip and Java.
        # The versions can be changed with the variables below.
        set -eu
        cd "$(dirname "$0")/.."
        SDK="$PWD/tools/android-sdk"
        CMDLINE_TOOLS_VERSION="${CMDLINE_TOOLS_VERSION:-11076708}"
        PLATFORM="${ANDROID_PLATFORM:-android-34}"
        BUILD_TOOLS_VERSION="${BUILD_TOOLS_VERSION:-34.0.0}"
        BUNDLETOOL_VERSION="${BUNDLETOOL_VERSION:-1.17.2}"
        case "$(uname -s)" in
          Darwin) os=mac ;;
          *) os=linux ;;
        esac
        mkdir -p "$SDK/cmdline-tools"
        if [ ! -x "$SDK/cmdline-tools/latest/bin/sdkmanager" ]; then
          curl -fL -o tools/cmdline-tools.zip "https://dl.google.com/android/repository/commandlinetools-$os-${CMDLINE_TOOLS_VERSION}_latest.zip"
          rm -rf "$SDK/cmdline-tools/cmdline-tools" "$SDK/cmdline-tools/latest"
          unzip -q tools/cmdline-tools.zip -d "$SDK/cmdline-tools"
          mv "$SDK/cmdline-tools/cmdline-tools" "$SDK/cmdline-tools/latest"
          rm tools/cmdline-tools.zip
        fi
        yes | "$SDK/cmdline-tools/latest/bin/sdkmanager" --sdk_root="$SDK" --licenses > /dev/null || true
        "$SDK/cmdline-tools/latest/bin/sdkmanager" --sdk_root="$SDK" "platform-tools" "platforms;$PLATFORM" "build-tools;$BUILD_TOOLS_VERSION"
        if [ ! -f tools/bundletool.jar ]; then
          curl -fL -o tools/bundletool.jar "https://github.com/google/bundletool/releases/download/$BUNDLETOOL_VERSION/bundletool-all-$BUNDLETOOL_VERSION.jar"
        fi
        echo "Android tools installed in $SDK"
        """;
  }

  /**
   * Static Markdown for the tools folder; it names the three things the Android scripts above keep
   * there and where each comes from.
   */
  static String projectToolsReadme() {
    return """
        # tools/

        Local build tools for this app. Nothing here is needed for the web targets.

        - `android-sdk/`: the Android SDK (command-line tools, platform, build tools), installed by
          `scripts/install-android-tools.sh`. `ANDROID_HOME` or `ANDROID_SDK_ROOT` takes precedence.
        - `bundletool.jar`: builds the Android App Bundle in `scripts/build-aab.sh`.
        - `debug.keystore`: the debug signing key that `scripts/build-apk.sh` creates on first use.

        Keep this folder out of version control, apart from this file.
        """;
  }

  // -- create: app sources --

  static String appClass(String pkg, String appName) {
    return """
        package %s;

        import io.melsaren.core.Component;
        import io.melsaren.core.Template;

        /** The root component of %s; the router renders each page inside it. */
        @Component("app")
        public final class App {
          public static final String NAME = "%s";

          @Template("App.html")
          public String template() {
            return "";
          }
        }
        """.formatted(pkg, scaffoldJavaComment(appName), nativeCodeString(appName));
  }

  /**
   * The root markup only holds a router-view; routes declared in RouterBoot decide what renders
   * inside it.
   */
  static String appHtml() {
    return """
        <j-app>
          <router-view></router-view>
        </j-app>
        """;
  }

  /**
   * `generate page` adds routes to this file: it inserts its import before the NotFoundPage import
   * and its four-space `app.route(...)` line before `    app.notFound(`.
   */
  static String routerBoot(String pkg) {
    // All three slots take the same package. Text-block stripping removes the eight spaces every
    // line shares, which leaves the route lines at exactly four spaces, the indent that page
    // generation looks for. Its order of 10 is the value that generated boot classes are placed
    // after, with their order of 100.
    return """
        package %s.boot;

        import %s.pages.HomePage;
        import %s.pages.NotFoundPage;
        import io.melsaren.core.Boot;
        import io.melsaren.core.MelsarenApp;
        import io.melsaren.core.MelsarenBoot;

        @Boot(order = 10)
        public final class RouterBoot implements MelsarenBoot {
          @Override
          public void boot(MelsarenApp app) {
            app.route("/", HomePage.class, "MainLayout");
            app.notFound(NotFoundPage.class);
          }
        }
        """.formatted(pkg, pkg, pkg);
  }

  /** A layout class whose template is `<className>.<ext>` beside it. */
  static String layout(String pkg, String className, String ext) {
    // The component tag comes from NameStyle.kebab of the class name, while the template file
    // keeps the class name itself, so a rename must change both the class and its template file.
    return """
        package %s.layouts;

        import io.melsaren.core.Component;
        import io.melsaren.core.Template;

        @Component("%s")
        public final class %s {
          @Template("%s.%s")
          public String view() {
            return "";
          }
        }
        """.formatted(pkg, NameStyle.kebab(className), className, className, ext);
  }

  /** `generate layout` always writes an html template. */
  static String layout(String pkg, String className) {
    // Fixes the extension to html, so a layout from this overload never gets a .jvl template.
    return layout(pkg, className, "html");
  }

  /**
   * The app name is HTML-escaped because it becomes element text of the brand link; the nav starts
   * with one link, to the home route registered in RouterBoot.
   */
  static String layoutHtml(String appName) {
    return """
        <j-layout class="app-shell">
          <j-header class="app-header">
            <a class="app-brand" href="/" data-jv-router>%s</a>
            <nav class="app-nav" aria-label="Primary navigation">
              <a href="/" data-jv-router>Home</a>
            </nav>
          </j-header>
          <j-page-container class="app-main">
            <router-view></router-view>
          </j-page-container>
          <j-footer class="app-footer">Built with Melsaren</j-footer>
        </j-layout>
        """.formatted(HtmlEscaper.escape(appName));
  }

  /** A .jvl file keeps its markup inside a template element; html is written as it is. */
  static String asPageTemplate(String html, String ext) {
    // Only the exact text "jvl" wraps; "html", "JVL" and null all return the markup unchanged, and
    // null is accepted because "jvl".equals(null) is false.
    if (!"jvl".equals(ext)) {
      return html;
    }
    // Example: "<j-page>\n  <h1>x</h1>\n</j-page>\n" becomes "<template>\n  <j-page>\n
    // <h1>x</h1>\n  </j-page>\n</template>\n": strip drops the trailing newline, so no blank
    // indented line is left before the closing tag, and every inner line gains two spaces.
    return "<template>\n  " + html.strip().replace("\n", "\n  ") + "\n</template>\n";
  }

  static String homePage(String pkg, String appName, String ext) {
    // The title is raw text here; scaffoldPage escapes it as a Java string literal, so quotes in
    // the app name cannot end that literal.
    return scaffoldPage(pkg, "HomePage", "Welcome to " + appName, ext);
  }

  static String homePageHtml(String appName) {
    // {{ title }} reads the title state field that scaffoldPage declares, and the metric cards use
    // the demo-metric-card tag that demoMetricCard registers; their "web" and "1" values are
    // literal text, not computed from the app.
    return """
        <j-page class="home-page">
          <h1>{{ title }}</h1>
          <p>%s is running. Edit this page and its class in the pages package to make it yours.</p>
          <div class="metric-grid">
            <demo-metric-card label="Targets" value="web"></demo-metric-card>
            <demo-metric-card label="Routes" value="1"></demo-metric-card>
          </div>
        </j-page>
        """.formatted(HtmlEscaper.escape(appName));
  }

  static String demoMetricCard(String pkg, String ext) {
    // The two @Prop fields match the label and value attributes used in homePageHtml, and ext
    // picks the template file, so the html or jvl template must be written under
    // DemoMetricCard.<ext>.
    return """
        package %s.components;

        import io.melsaren.core.Component;
        import io.melsaren.core.Prop;
        import io.melsaren.core.Template;

        @Component("demo-metric-card")
        public final class DemoMetricCard {
          @Prop
          public String label = "";

          @Prop
          public String value = "";

          @Template("DemoMetricCard.%s")
          public String template() {
            return "";
          }
        }
        """.formatted(pkg, ext);
  }

  static String demoMetricCardHtml() {
    // Reads the label and value props of DemoMetricCard; the BEM-style class names are the ones
    // starterAppCss styles.
    return """
        <j-card class="demo-metric-card">
          <span class="demo-metric-card__label">{{ label }}</span>
          <strong class="demo-metric-card__value">{{ value }}</strong>
        </j-card>
        """;
  }

  static String notFoundPage(String pkg, String ext) {
    // The page title goes through scaffoldPage like any generated page, so the class has a title
    // state field that notFoundPageHtml renders.
    return scaffoldPage(pkg, "NotFoundPage", "Page not found", ext);
  }

  static String notFoundPageHtml() {
    // The home link carries data-jv-router, like the links of the layout.
    return """
        <j-page class="not-found-page">
          <h1>{{ title }}</h1>
          <p>There is no page at this address.</p>
          <a href="/" data-jv-router>Back to the home page</a>
        </j-page>
        """;
  }

  /**
   * The browser entry. `ui` inserts its stylesheet links before the app.css line; the dev server
   * mounts the app at the entry-point marker.
   */
  static String indexHtml(String appName) {
    // The app name is HTML-escaped for the title element. The runtime script comes after the #app
    // element, so that element is already parsed when the script runs; the fixed strings of this
    // file are matched elsewhere, ssrEntry replacing `<div id="app"></div>` exactly.
    return """
        <!doctype html>
        <html lang="en">
          <head>
            <meta charset="utf-8" />
            <meta name="viewport" content="width=device-width, initial-scale=1" />
            <title>%s</title>
            <link rel="stylesheet" href="/styles/app.css" />
          </head>
          <body>
            <!-- melsaren:entry-point -->
            <div id="app"></div>
            <script src="/melsaren-runtime.js"></script>
          </body>
        </html>
        """.formatted(HtmlEscaper.escape(appName));
  }

  static String notFoundHtml(String appName) {
    // Escaped once and used for both the title and the body sentence.
    String name = HtmlEscaper.escape(appName);
    // A static page with no runtime script, so it shows even when the app itself does not load;
    // its link is a plain href without the router attribute.
    return """
        <!doctype html>
        <html lang="en">
          <head>
            <meta charset="utf-8" />
            <meta name="viewport" content="width=device-width, initial-scale=1" />
            <title>Page not found · %s</title>
            <link rel="stylesheet" href="/styles/app.css" />
          </head>
          <body>
            <main class="not-found-page">
              <h1>Page not found</h1>
              <p>%s has no page at this address.</p>
              <a href="/">Back to the home page</a>
            </main>
          </body>
        </html>
        """.formatted(name, name);
  }

  /** Describes the anchor router mode (`mode routing web anchor`), where routes live in the fragment. */
  static String anchorRoutingTxt(String appName) {
    // A plain-text note, so the app name goes in as given, unlike the JSON form below, which
    // escapes it.
    return """
        # Anchor routing for %s
        # With the anchor router every page is served by the one entry document and the route is
        # the part after "#": /#/about opens the page registered for /about. It needs no server
        # rewrite rules. Turn it on with: melsaren mode routing web anchor
        mode: anchor
        entry: /index.html
        route: /#/<path>
        """.formatted(appName);
  }

  static String anchorRoutingJson(String appName) {
    // Same facts as anchorRoutingTxt, as JSON; only the app name varies and it is JSON-escaped so
    // quotes or backslashes keep the document valid.
    return """
        {
          "app": "%s",
          "mode": "anchor",
          "entry": "/index.html",
          "route": "/#/<path>",
          "enable": "melsaren mode routing web anchor"
        }
        """.formatted(Json.escape(appName));
  }

  /** The app's own styles, for the shell and pages the scaffold writes. */
  static String starterAppCss() {
    // Every custom property has a fallback, as in var(--j-primary, #0f766e), so the shell looks
    // right before `melsaren ui` writes the theme file that defines them; once that file loads,
    // its values win. No formatted call runs, so the 100% widths need no escaping.
    return """
        /* App styles. The melsaren-*.css files before this one come from `melsaren ui`. */
        * {
          box-sizing: border-box;
        }

        body {
          margin: 0;
          font-family: var(--j-font-family, system-ui, -apple-system, "Segoe UI", Roboto, sans-serif);
          color: var(--j-on-surface, #1f2937);
          background: var(--j-surface, #ffffff);
        }

        .app-shell {
          display: flex;
          flex-direction: column;
          min-height: 100vh;
        }

        .app-header {
          display: flex;
          align-items: center;
          justify-content: space-between;
          gap: 1rem;
          padding: 0.75rem 1.5rem;
          color: #ffffff;
          background: var(--j-primary, #0f766e);
        }

        .app-brand {
          color: inherit;
          font-weight: 700;
          text-decoration: none;
        }

        .app-nav {
          display: flex;
          gap: 1rem;
        }

        .app-nav a {
          color: inherit;
          text-decoration: none;
        }

        .app-main {
          flex: 1;
          width: 100%;
          max-width: 960px;
          margin: 0 auto;
          padding: 2rem 1.5rem;
        }

        .app-footer {
          padding: 1rem 1.5rem;
          font-size: 0.875rem;
          opacity: 0.7;
        }

        .metric-grid {
          display: grid;
          grid-template-columns: repeat(auto-fit, minmax(180px, 1fr));
          gap: 1rem;
          margin-top: 1.5rem;
        }

        .demo-metric-card {
          display: flex;
          flex-direction: column;
          gap: 0.25rem;
          padding: 1rem;
          border-radius: 8px;
          box-shadow: 0 1px 3px rgba(0, 0, 0, 0.15);
        }

        .demo-metric-card__value {
          font-size: 1.5rem;
        }

        .not-found-page {
          padding: 3rem 1.5rem;
          text-align: center;
        }
        """;
  }

  static String starterAppScss() {
    // Uses $j-space-lg, which uiVariablesScss defines, so compiling this file needs
    // melsaren-ui.variables.scss beside it; `as *` exposes its variables without a namespace
    // prefix.
    return """
        // Sass source for app styles. `melsaren build` serves styles/app.css; compile this file into
        // it if you prefer Sass, for example: sass src/main/resources/styles/app.scss src/main/resources/styles/app.css
        @use "melsaren-ui.variables" as *;

        $app-max-width: 960px;

        .app-main {
          max-width: $app-max-width;
          margin: 0 auto;
          padding: $j-space-lg;
        }
        """;
  }

  // -- create: package metadata (checked by `law validate`, `permissions check` and the package validator) --

  /** author.name is the publisher SoftID without its "~". */
  static String jvlPackageManifest(
      String appId, String name, String version, String minRuntime, String publisher, String entry) {
    // Only one leading "~" is removed: "~studio" gives author "studio" while softId keeps
    // "~studio", and a publisher without "~" is used for both.
    String author = publisher.startsWith("~") ? publisher.substring(1) : publisher;
    // All six values are JSON-escaped. The storage.local permission must match the one entry of
    // jvlPermissions, and the icon, law and signature entries are fixed relative paths, so those
    // files have to be written under exactly these names.
    return """
        {
          "id": "%s",
          "name": "%s",
          "version": "%s",
          "runtime": "melsaren",
          "entry": "%s",
          "minRuntime": "%s",
          "author": {
            "name": "%s",
            "softId": "%s"
          },
          "permissions": [
            "storage.local"
          ],
          "icon": "meta/icon.visig.json",
          "law": "law.json",
          "signature": "signature.jws"
        }
        """.formatted(Json.escape(appId), Json.escape(name), Json.escape(version), Json.escape(entry),
        Json.escape(minRuntime), Json.escape(author), Json.escape(publisher));
  }

  /** One entry, with a reason, for each permission the manifest declares. */
  static String jvlPermissions() {
    // Static; the single entry names storage.local, the one permission jvlPackageManifest
    // declares, and marks it required with its reason.
    return """
        {
          "permissions": [
            {"name":"storage.local","required":true,"reason":"Keep the app's data in its app-scoped local storage."}
          ]
        }
        """;
  }

  static String jvlLaw(String appId, String appName) {
    // The law id is "law." followed by the app id, and the app name appears twice, in the title
    // and in article A1, each time JSON-escaped.
    return """
        {
          "id": "law.%s",
          "version": "1.0.0",
          "title": "%s App Law",
          "articles": [
            {"id":"A1","type":"right","text":"The user owns all %s data stored on this device."},
            {"id":"A2","type":"obligation","text":"Core features must work offline with local data."},
            {"id":"A3","type":"obligation","text":"Export, backup and restore happen only when the user starts them."},
            {"id":"A4","type":"evidence","text":"Important local actions are recorded in OpenLogs."}
          ]
        }
        """.formatted(Json.escape(appId), Json.escape(appName), Json.escape(appName));
  }

  /** A non-empty event list turns OpenLogs on for the package. */
  static String jvlOpenLogsPolicy() {
    // Static list; the four event names are the default OpenLogs events of a new package.
    return """
        {
          "events": [
            "app.installed",
            "app.started",
            "permission.granted",
            "data.exported"
          ]
        }
        """;
  }

  /**
   * The VISIG icon metadata for token "app.<appId>", as `icon generate` writes it. The label comes
   * from the token, so appName is not used.
   */
  static String jvlVisigIcon(String appId, String appName) {
    // Resolves the icon token "app.<appId>" in the fabric icon registry and renders it in the
    // "expanded" form with IconCommand.visigJson; the added newline ends the file with a line
    // break like the text-block templates.
    return IconCommand.visigJson(io.melsaren.ui.icons.fabric.FabricIconRegistry.resolve("app." + appId), "expanded") + "\n";
  }

  /** The development signature: no key, only the publisher and the payload hash. */
  static String jvlDevSignature(String publisher, String payloadSha256) {
    // Both values are JSON-escaped; the algorithm name marks a development signature, which
    // carries a payload hash and no signing key.
    return """
        {
          "alg": "JVL-DEV-SHA256",
          "publisher": "%s",
          "payloadSha256": "%s"
        }
        """.formatted(Json.escape(publisher), Json.escape(payloadSha256));
  }

  // -- generate --

  static String page(String pkg, String className, String title, String ext) {
    // Same class shape as the home and not-found pages, so generated pages and scaffold pages
    // differ only in name, title and template extension.
    return scaffoldPage(pkg, className, title, ext);
  }

  /** The markup of a generated page; `--kind list` and `--kind form` give a list or a form to start from. */
  static String pageHtml(String kind) {
    // A null kind becomes "" and falls to the default; lower-casing with Locale.ROOT avoids
    // locale-specific case rules, so "LIST" and "List" both pick the list body. Any other kind
    // gets the one-paragraph body.
    String body = switch (kind == null ? "" : kind.toLowerCase(java.util.Locale.ROOT)) {
      // The closing delimiter of each inner text block sits two columns left of its markup, so
      // every body line keeps two leading spaces and lines up under the <h1> that the return
      // statement adds.
      case "list" -> """
            <j-list>
              <j-item>First item</j-item>
              <j-item>Second item</j-item>
            </j-list>
          """;
      case "form" -> """
            <j-form>
              <j-input label="Name" name="name"></j-input>
              <j-button type="submit">Save</j-button>
            </j-form>
          """;
      default -> """
            <p>This page is ready for its content.</p>
          """;
    };
    // Example: kind "form" yields "<j-page>\n  <h1>{{ title }}</h1>\n  <j-form>\n" and so on,
    // ending with "</j-page>\n"; the body already ends in a newline, so the closing tag starts its
    // own line.
    return "<j-page>\n  <h1>{{ title }}</h1>\n" + body + "</j-page>\n";
  }

  /**
   * The tag comes from NameStyle.kebab of the class name and the template is always
   * <className>.html; the label prop is what componentHtml renders.
   */
  static String component(String pkg, String className) {
    return """
        package %s.components;

        import io.melsaren.core.Component;
        import io.melsaren.core.Prop;
        import io.melsaren.core.Template;

        @Component("%s")
        public final class %s {
          @Prop
          public String label = "";

          @Template("%s.html")
          public String template() {
            return "";
          }
        }
        """.formatted(pkg, NameStyle.kebab(className), className, className);
  }

  /**
   * The slot element lets the caller's child content render inside the component next to the
   * label.
   */
  static String componentHtml() {
    return """
        <div class="component">
          <span>{{ label }}</span>
          <slot></slot>
        </div>
        """;
  }

  /** A store class in `<pkg>.stores`; className already ends in "Store". */
  static String store(String pkg, String className) {
    // Drops the last five characters, the length of "Store", and storeTemplate adds them back, so
    // "CartStore" ends up as class CartStore in <pkg>.stores. A name shorter than five characters
    // makes substring throw.
    return storeTemplate(pkg + ".stores", className.substring(0, className.length() - "Store".length()));
  }

  /** A store class `<pascalName>Store` in the given package. */
  static String storeTemplate(String storePackage, String pascalName) {
    String className = pascalName + "Store";
    // The generated store keeps values in a LinkedHashMap, so keys iterate in the order they were
    // first set; get returns null for a key never set, and clear empties the map.
    return """
        package %s;

        import io.melsaren.core.Store;

        import java.util.LinkedHashMap;
        import java.util.Map;

        /** Shared state that pages and components read and change. */
        @Store("%s")
        public final class %s {
          private final Map<String, Object> state = new LinkedHashMap<>();

          public Object get(String key) {
            return state.get(key);
          }

          public void set(String key, Object value) {
            state.put(key, value);
          }

          public void clear() {
            state.clear();
          }
        }
        """.formatted(storePackage, NameStyle.kebab(className), className);
  }

  static String service(String pkg, String className) {
    return """
        package %s.services;

        import io.melsaren.core.Service;

        /** Application logic and data access shared by pages; add its operations here. */
        @Service("%s")
        public final class %s {
        }
        """.formatted(pkg, NameStyle.kebab(className), className);
  }

  /**
   * Generated boot classes get order 100, larger than the 10 of RouterBoot, which is the ordering
   * their generated Javadoc describes; the boot method starts empty.
   */
  static String boot(String pkg, String className) {
    return """
        package %s.boot;

        import io.melsaren.core.Boot;
        import io.melsaren.core.MelsarenApp;
        import io.melsaren.core.MelsarenBoot;

        /** Runs at start-up, after RouterBoot (order 10); provide services or register routes here. */
        @Boot(order = 100)
        public final class %s implements MelsarenBoot {
          @Override
          public void boot(MelsarenApp app) {
          }
        }
        """.formatted(pkg, className);
  }

  /** The feature module class; its routes come from `<Pascal>Routes`. */
  static String module(String pkg, String moduleName, String modulePackage, String className) {
    // The slots take pkg, modulePackage, className, moduleName and the Pascal form of moduleName.
    // routes() refers to <Pascal>Routes, which moduleRoutes names with the same NameStyle.pascal
    // call, so the two files agree whatever className is.
    return """
        package %s.modules.%s;

        import io.melsaren.core.MelsarenFeatureModule;
        import io.melsaren.core.ModuleId;
        import io.melsaren.core.ModuleRoute;

        import java.util.List;

        public final class %s implements MelsarenFeatureModule {
          @Override
          public ModuleId id() {
            return ModuleId.of("%s");
          }

          @Override
          public List<ModuleRoute> routes() {
            return %sRoutes.routes();
          }
        }
        """.formatted(pkg, modulePackage, className, moduleName, NameStyle.pascal(moduleName));
  }

  static String moduleRoutes(String pkg, String moduleName, String modulePackage) {
    // Computed once and used for the page import, the page class reference and both names of the
    // Routes class.
    String pascal = NameStyle.pascal(moduleName);
    // Eleven slots, filled in order: package twice with modulePackage, three Pascal names, the raw
    // module name as route id and as path, and the title label. For a module named reports the
    // route id is "reports" and the path "/reports". The label goes through nativeCodeString so a
    // quote in the title cannot end the Java literal.
    return """
        package %s.modules.%s;

        import %s.modules.%s.pages.%sPage;
        import io.melsaren.core.ModuleRoute;

        import java.util.List;

        public final class %sRoutes {
          private %sRoutes() {
          }

          public static List<ModuleRoute> routes() {
            return List.of(
                ModuleRoute.builder("%s", "/%s", %sPage.class)
                    .nav("%s", "", 100)
                    .build());
          }
        }
        """.formatted(pkg, modulePackage, pkg, modulePackage, pascal, pascal, pascal, moduleName, moduleName,
        pascal, nativeCodeString(NameStyle.title(moduleName)));
  }

  static String modulePage(String pkg, String moduleName, String modulePackage) {
    // The page class is <Pascal>Page, the name moduleRoutes imports, so both files must derive it
    // from the same module name.
    String pascal = NameStyle.pascal(moduleName);
    // The tag is the raw module name plus "-page", and the title literal is escaped with
    // nativeCodeString; the template file <Pascal>Page.html is what modulePageHtml provides.
    return """
        package %s.modules.%s.pages;

        import io.melsaren.core.Component;
        import io.melsaren.core.State;
        import io.melsaren.core.Template;

        @Component("%s-page")
        public final class %sPage {
          @State
          public String title = "%s";

          @Template("%sPage.html")
          public String template() {
            return "";
          }
        }
        """.formatted(pkg, modulePackage, moduleName, pascal, nativeCodeString(NameStyle.title(moduleName)), pascal);
  }

  /**
   * The module name appears twice, in the sentence and in the enable command, both HTML-escaped.
   */
  static String modulePageHtml(String moduleName) {
    return """
        <j-page class="module-page">
          <h1>{{ title }}</h1>
          <p>The %s module is ready. Turn it on with: melsaren module enable %s</p>
        </j-page>
        """.formatted(HtmlEscaper.escape(moduleName), HtmlEscaper.escape(moduleName));
  }

  // -- modes --

  /**
   * The router block of a mode descriptor. It stays a flat object with a bare boolean, because
   * `mode routing` finds and rewrites it with regular expressions, and is indented to sit under a
   * top-level key.
   */
  static String routerJson(String mode, boolean historyFallback) {
    // The boolean is formatted as a bare true or false, not a quoted string, as the regular
    // expressions of `mode routing` expect. routerJson("history", false) yields "{\n    \"mode\":
    // \"history\",\n    \"historyFallback\": false\n  }\n": the inner lines carry four spaces and
    // the closing brace two, ready to follow a key at two spaces.
    return """
        {
            "mode": "%s",
            "historyFallback": %s
          }
        """.formatted(Json.escape(mode), historyFallback);
  }

  /** src/main/melsaren/modes/<mode>.json; the closing brace starts the last line. */
  static String modeDescriptor(String name, String description, String entry, String output) {
    // Passes null for the id key, so a plain mode descriptor has no packageId or bundleId line.
    return scaffoldDescriptor(name, description, entry, output, null, null);
  }

  static String androidModeDescriptor(String description, String entry, String output, String packageId) {
    // The same descriptor with a packageId line, inserted before the router block.
    return scaffoldDescriptor("android", description, entry, output, "packageId", packageId);
  }

  static String iosModeDescriptor(String description, String entry, String output, String bundleId) {
    // The same descriptor with a bundleId line, inserted before the router block.
    return scaffoldDescriptor("ios", description, entry, output, "bundleId", bundleId);
  }

  private static String scaffoldDescriptor(
      String name, String description, String entry, String output, String idKey, String id) {
    // With idKey "packageId" and id "app.id" this gives `  "packageId": "app.id",` and a newline:
    // two spaces of indent, a trailing comma because the router entry follows, and only the value
    // escaped, since the keys come from the two callers above.
    String idLine = idKey == null ? "" : "  \"" + idKey + "\": \"" + Json.escape(id) + "\",\n";
    // The id line ends in a newline, so it sits on its own line before "router", and an empty one
    // leaves the router line with its own two spaces. stripTrailing removes the router block's
    // final newline, so its closing brace is followed by the template's newline and then the
    // descriptor's closing brace starts the last line. Every descriptor starts with history
    // routing and no fallback.
    return """
        {
          "name": "%s",
          "description": "%s",
          "entry": "%s",
          "output": "%s",
        %s  "router": %s
        }
        """.formatted(Json.escape(name), Json.escape(description), Json.escape(entry), Json.escape(output), idLine,
        routerJson("history", false).stripTrailing());
  }

  /**
   * The app name and package id are JSON-escaped; the entry points at www/index.html, the folder
   * that the native asset index and the APK script use.
   */
  static String androidHost(String appName, String packageId) {
    return """
        {
          "appName": "%s",
          "packageId": "%s",
          "entry": "www/index.html",
          "minSdk": 24,
          "targetSdk": 34
        }
        """.formatted(Json.escape(appName), Json.escape(packageId));
  }

  /**
   * The iOS host mirrors the Android one with a bundle id and a deployment target in place of the
   * SDK levels.
   */
  static String iosHost(String appName, String bundleId) {
    return """
        {
          "appName": "%s",
          "bundleId": "%s",
          "entry": "www/index.html",
          "deploymentTarget": "16.0"
        }
        """.formatted(Json.escape(appName), Json.escape(bundleId));
  }

  /**
   * Only the app name varies; it is JSON-escaped, and the framework matches the one in
   * ubuntuTouchManifest.
   */
  static String ubuntuTouchHost(String appName) {
    return """
        {
          "appName": "%s",
          "entry": "www/index.html",
          "framework": "ubuntu-sdk-20.04"
        }
        """.formatted(Json.escape(appName));
  }

  /**
   * Only the app name varies and is JSON-escaped; the entry is the same www/index.html as the
   * other hosts.
   */
  static String windowsMobileHost(String appName) {
    return """
        {
          "appName": "%s",
          "entry": "www/index.html",
          "minWindowsVersion": "10.0.19041.0"
        }
        """.formatted(Json.escape(appName));
  }

  /**
   * Name and short name are the same escaped app name; the theme colour is the teal used by the
   * other defaults, and the icon list starts empty.
   */
  static String pwaManifest(String appName) {
    return """
        {
          "name": "%s",
          "short_name": "%s",
          "start_url": "/",
          "scope": "/",
          "display": "standalone",
          "background_color": "#ffffff",
          "theme_color": "#0F766E",
          "icons": []
        }
        """.formatted(Json.escape(appName), Json.escape(appName));
  }

  /**
   * index.html of the pwa mode: it links manifest.webmanifest and registers service-worker.js,
   * unless it links the manifest already.
   */
  static String pwaIndex(String indexHtml) {
    // The contains check makes this idempotent: on its own output it returns the text unchanged.
    // replaceFirst only touches the first </head> and </body>, and does nothing if one is missing.
    // Since indexHtml writes "  </head>", the inserted link lands at four spaces, like the other
    // head children, and the closing tag keeps two; the replacements hold no $ or backslash, so
    // replaceFirst treats them as literal text.
    return indexHtml.contains("manifest.webmanifest") ? indexHtml : indexHtml.replaceFirst("</head>", "  <link rel=\"manifest\" href=\"/manifest.webmanifest\" />\n  </head>")
        .replaceFirst("</body>", "  <script>if ('serviceWorker' in navigator) navigator.serviceWorker.register('/service-worker.js');</script>\n  </body>");
  }

  /** Cache-first: the shell is cached on install, other GET responses after their first fetch. */
  static String serviceWorker() {
    // Static script. Activation deletes every cache whose name differs from CACHE, so a new cache
    // name drops old entries. Only GET requests are intercepted. A response body can be read only
    // once, so a clone goes into the cache while the original is returned to the page.
    return """
        // Cache-first service worker for the pwa target.
        const CACHE = "melsaren-app-v1";
        const SHELL = ["/", "/index.html", "/styles/app.css", "/melsaren-runtime.js"];

        self.addEventListener("install", (event) => {
          event.waitUntil(caches.open(CACHE).then((cache) => cache.addAll(SHELL)));
        });

        self.addEventListener("activate", (event) => {
          event.waitUntil(caches.keys().then((keys) =>
            Promise.all(keys.filter((key) => key !== CACHE).map((key) => caches.delete(key)))));
        });

        self.addEventListener("fetch", (event) => {
          if (event.request.method !== "GET") {
            return;
          }
          event.respondWith(caches.match(event.request).then((cached) => cached || fetch(event.request).then((response) => {
            const copy = response.clone();
            caches.open(CACHE).then((cache) => cache.put(event.request, copy));
            return response;
          })));
        });
        """;
  }

  /**
   * Only the title varies; the size and minimum size are fixed and the window is resizable.
   */
  static String desktopWindow(String appName) {
    return """
        {
          "title": "%s",
          "width": 1200,
          "height": 800,
          "minWidth": 640,
          "minHeight": 480,
          "resizable": true
        }
        """.formatted(Json.escape(appName));
  }

  /**
   * Names JavaFX as the toolkit and points at window.json, the file desktopWindow describes, by a
   * relative name.
   */
  static String desktopHost(String appName) {
    return """
        {
          "appName": "%s",
          "toolkit": "javafx",
          "window": "window.json"
        }
        """.formatted(Json.escape(appName));
  }

  /**
   * The generated bridge reads user.home from the JVM system properties on each call.
   */
  static String desktopBridge(String pkg) {
    return """
        package %s.desktop;

        import io.melsaren.core.Service;

        /**
         * Java side of the desktop target. The window itself is described by
         * src/main/melsaren/desktop/window.json; put desktop-only operations here.
         */
        @Service("desktop-bridge")
        public final class DesktopBridge {
          public String platform() {
            return "desktop";
          }

          public String userHome() {
            return System.getProperty("user.home");
          }
        }
        """.formatted(pkg);
  }

  /**
   * Static list; mobileBridge repeats the same five names in Java, so a change here has to be made
   * there too.
   */
  static String mobileCapabilities() {
    return """
        {
          "capabilities": [
            "network",
            "storage",
            "haptics",
            "notifications",
            "share"
          ]
        }
        """;
  }

  /**
   * The list is immutable, so callers cannot change it through capabilities(); supports is an
   * exact, case-sensitive match.
   */
  static String mobileBridge(String pkg) {
    return """
        package %s.mobile;

        import io.melsaren.core.Service;

        import java.util.List;

        /**
         * Java side of the mobile targets. The native hosts offer the capabilities listed in
         * src/main/melsaren/mobile/capabilities.json; keep this list in step with it.
         */
        @Service("mobile-bridge")
        public final class MobileBridge {
          private static final List<String> CAPABILITIES = List.of("network", "storage", "haptics", "notifications", "share");

          public List<String> capabilities() {
            return CAPABILITIES;
          }

          public boolean supports(String capability) {
            return CAPABILITIES.contains(capability);
          }
        }
        """.formatted(pkg);
  }

  /**
   * Static paths: the entry, the page whose markup is rendered and the output folder, which
   * ssrEntry uses as its default.
   */
  static String ssrRendering() {
    return """
        {
          "entry": "index.html",
          "page": "pages/HomePage.html",
          "output": "target/melsaren/ssr",
          "hydrate": true
        }
        """;
  }

  /** Pre-renders the home page into index.html with the JDK alone. */
  static String ssrEntry(String pkg, String appName) {
    // The slots take the package, the app name made Javadoc-safe, and the package with dots turned
    // into slashes for the resource path, so "org.demo" reads "org/demo/pages/HomePage.html". The
    // doubled backslash-quote pairs become \" in the generated Java. The replace only takes effect
    // when index.html holds `<div id="app"></div>` exactly as indexHtml writes it; otherwise the
    // page is written without the pre-rendered markup.
    return """
        package %s.ssr;

        import java.io.IOException;
        import java.io.InputStream;
        import java.nio.charset.StandardCharsets;
        import java.nio.file.Files;
        import java.nio.file.Path;

        /**
         * Server-side entry of %s: writes index.html with the home page markup already inside the app
         * element, so the first paint needs no script; the browser runtime takes over from there.
         * Run it after the build, with the output folder as the optional argument.
         */
        public final class SsrEntry {
          private SsrEntry() {
          }

          public static void main(String[] args) throws IOException {
            Path output = Path.of(args.length > 0 ? args[0] : "target/melsaren/ssr");
            String page = resource("%s/pages/HomePage.html");
            String html = resource("index.html").replace("<div id=\\"app\\"></div>", "<div id=\\"app\\">" + page + "</div>");
            Files.createDirectories(output);
            Files.writeString(output.resolve("index.html"), html);
            System.out.println("Rendered " + output.resolve("index.html"));
          }

          private static String resource(String name) throws IOException {
            try (InputStream in = SsrEntry.class.getClassLoader().getResourceAsStream(name)) {
              if (in == null) {
                throw new IOException("Missing resource " + name);
              }
              return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
          }
        }
        """.formatted(pkg, scaffoldJavaComment(appName), pkg.replace('.', '/'));
  }

  // -- ui: stylesheets and catalogs (rewritten by every ui, icon and font command) --

  /** Base styles of the j-* components; the colours and sizes come from melsaren-theme.css. */
  static String uiCss() {
    // Static CSS. Every var() carries a fallback, so the components look right even when
    // melsaren-theme.css is not loaded; the custom element names get display: block first, since
    // unknown elements are inline by default.
    return """
        /* Melsaren UI framework styles for the j-* components. Generated by melsaren ui. */
        j-app, j-layout, j-header, j-footer, j-page, j-page-container, j-drawer, j-toolbar,
        j-card, j-list, j-item, j-form, j-field {
          display: block;
        }

        j-layout, .j-layout {
          display: flex;
          flex-direction: column;
          min-height: 100vh;
        }

        j-layout.j-layout--row, .j-layout--row {
          flex-direction: row;
        }

        j-header, .j-header, j-toolbar, .j-toolbar {
          display: flex;
          align-items: center;
          gap: var(--j-space, 8px);
          min-height: 56px;
          padding: 0 calc(var(--j-space, 8px) * 2);
          color: var(--j-on-primary, #ffffff);
          background: var(--j-primary, #0f766e);
        }

        j-footer, .j-footer {
          padding: calc(var(--j-space, 8px) * 2);
          color: var(--j-on-surface-muted, #6b7280);
        }

        j-page-container, .j-page-container {
          flex: 1;
        }

        j-page, .j-page {
          padding: calc(var(--j-space, 8px) * 3);
        }

        j-drawer, .j-drawer {
          width: 280px;
          padding: var(--j-space, 8px);
          background: var(--j-surface-variant, #f3f4f6);
        }

        j-card, .j-card {
          padding: calc(var(--j-space, 8px) * 2);
          border-radius: var(--j-radius, 4px);
          background: var(--j-surface, #ffffff);
          box-shadow: 0 1px 3px rgba(0, 0, 0, 0.12), 0 1px 2px rgba(0, 0, 0, 0.08);
        }

        .j-button, j-button {
          display: inline-flex;
          align-items: center;
          justify-content: center;
          gap: var(--j-space, 8px);
          min-height: 36px;
          padding: 0 calc(var(--j-space, 8px) * 2);
          border: 1px solid transparent;
          border-radius: var(--j-radius, 4px);
          font: inherit;
          font-weight: 500;
          text-decoration: none;
          cursor: pointer;
          color: var(--j-on-primary, #ffffff);
          background: var(--j-primary, #0f766e);
          transition: filter 120ms ease-out;
        }

        .j-button:hover {
          filter: brightness(1.08);
        }

        .j-button--outlined, .j-button--outline {
          color: var(--j-primary, #0f766e);
          background: transparent;
          border-color: currentColor;
        }

        .j-button--text, .j-button--flat {
          color: var(--j-primary, #0f766e);
          background: transparent;
        }

        .j-button--secondary {
          background: var(--j-secondary, #475569);
        }

        .j-button--negative, .j-button--error {
          background: var(--j-error, #b91c1c);
        }

        .j-button--round {
          border-radius: 999px;
        }

        .j-button--block {
          display: flex;
          width: 100%;
        }

        .j-button--disabled, .j-button:disabled {
          opacity: 0.5;
          cursor: not-allowed;
        }

        .j-field {
          display: flex;
          flex-direction: column;
          gap: 4px;
          margin-bottom: calc(var(--j-space, 8px) * 2);
        }

        .j-field__label {
          font-size: 0.875rem;
          font-weight: 500;
        }

        .j-field__hint, .j-field__error {
          font-size: 0.75rem;
        }

        .j-field__error {
          color: var(--j-error, #b91c1c);
        }

        .j-input, .j-textarea, .j-select, j-input input, j-input textarea, j-select select {
          width: 100%;
          padding: var(--j-space, 8px);
          border: 1px solid var(--j-outline, #d1d5db);
          border-radius: var(--j-radius, 4px);
          font: inherit;
          color: inherit;
          background: var(--j-surface, #ffffff);
        }

        .j-input:focus, .j-textarea:focus, .j-select:focus {
          outline: 2px solid var(--j-primary, #0f766e);
          outline-offset: 1px;
        }

        j-list, .j-list {
          margin: 0;
          padding: 0;
          list-style: none;
        }

        j-item, .j-item, .j-list-item {
          display: flex;
          align-items: center;
          gap: calc(var(--j-space, 8px) * 2);
          min-height: 48px;
          padding: 0 calc(var(--j-space, 8px) * 2);
        }

        .j-chip, j-chip, .j-badge, j-badge {
          display: inline-flex;
          align-items: center;
          gap: 4px;
          padding: 2px 10px;
          border-radius: 999px;
          font-size: 0.8125rem;
          background: var(--j-surface-variant, #f3f4f6);
        }

        .j-badge, j-badge {
          color: var(--j-on-primary, #ffffff);
          background: var(--j-primary, #0f766e);
        }

        .j-avatar, j-avatar {
          display: inline-flex;
          align-items: center;
          justify-content: center;
          width: 40px;
          height: 40px;
          overflow: hidden;
          border-radius: 50%;
          background: var(--j-surface-variant, #f3f4f6);
        }

        .j-separator, j-separator {
          display: block;
          height: 1px;
          border: 0;
          background: var(--j-outline, #d1d5db);
        }

        .j-tabs, j-tabs {
          display: flex;
          gap: var(--j-space, 8px);
          border-bottom: 1px solid var(--j-outline, #d1d5db);
        }

        .j-progress, j-linear-progress {
          display: block;
          height: 4px;
          overflow: hidden;
          border-radius: 2px;
          background: var(--j-surface-variant, #f3f4f6);
        }

        .j-progress__fill {
          height: 100%;
          background: var(--j-primary, #0f766e);
        }

        .j-dialog, j-dialog {
          max-width: min(560px, 100vw - 32px);
          padding: calc(var(--j-space, 8px) * 3);
          border: 0;
          border-radius: var(--j-radius, 4px);
          background: var(--j-surface, #ffffff);
          box-shadow: 0 10px 30px rgba(0, 0, 0, 0.25);
        }

        .j-tooltip, j-tooltip {
          padding: 4px 8px;
          border-radius: 4px;
          font-size: 0.75rem;
          color: #ffffff;
          background: rgba(33, 33, 33, 0.9);
        }
        """;
  }

  /** Helper classes: spacing, flex grid, typography, visibility, positioning, sizing, elevation. */
  static String utilitiesCss() {
    // The header comment opens the spacing section that the loops below fill.
    StringBuilder css = new StringBuilder("/* Melsaren helper classes. Generated by melsaren ui. */\n\n/* spacing */\n");
    // Pairs of class suffix and CSS length; "none" maps to 0.
    String[][] sizes = {{"none", "0"}, {"xs", "4px"}, {"sm", "8px"}, {"md", "16px"}, {"lg", "24px"}, {"xl", "48px"}};
    // Pairs of class letter and property suffix; "a" means all sides and adds no suffix, so it
    // sets the shorthand property.
    String[][] sides = {{"a", ""}, {"t", "-top"}, {"r", "-right"}, {"b", "-bottom"}, {"l", "-left"}};
    // Six sizes by five sides by two properties give 60 padding and margin rules, plus one gap
    // rule per size.
    for (String[] size : sizes) {
      for (String[] side : sides) {
        // Size md with side t yields ".j-pt-md { padding-top: 16px; }"; with side a it yields
        // ".j-pa-md { padding: 16px; }".
        css.append(".j-p").append(side[0]).append('-').append(size[0]).append(" { padding").append(side[1]).append(": ")
            .append(size[1]).append("; }\n");
        // The margin twin of the padding rule: ".j-mt-md { margin-top: 16px; }".
        css.append(".j-m").append(side[0]).append('-').append(size[0]).append(" { margin").append(side[1]).append(": ")
            .append(size[1]).append("; }\n");
      }
      // Outside the side loop, so each size gets exactly one gap class, for example ".j-gap-lg {
      // gap: 24px; }".
      css.append(".j-gap-").append(size[0]).append(" { gap: ").append(size[1]).append("; }\n");
    }
    // The rest is static; its colour helpers read theme properties without fallbacks, so they need
    // melsaren-theme.css to show any colour.
    css.append("""

        /* flex grid */
        .j-row { display: flex; flex-wrap: wrap; }
        .j-column { display: flex; flex-direction: column; }
        .j-col { flex: 1 1 0; min-width: 0; }
        .j-col-auto { flex: 0 0 auto; }
        .j-items-start { align-items: flex-start; }
        .j-items-center { align-items: center; }
        .j-items-end { align-items: flex-end; }
        .j-justify-start { justify-content: flex-start; }
        .j-justify-center { justify-content: center; }
        .j-justify-end { justify-content: flex-end; }
        .j-justify-between { justify-content: space-between; }
        .j-no-wrap { flex-wrap: nowrap; }
        @media (max-width: 599px) { .j-row-sm-column { flex-direction: column; } }

        /* typography */
        .j-text-h1 { font-size: 2.5rem; font-weight: 400; line-height: 1.2; }
        .j-text-h2 { font-size: 2rem; font-weight: 400; line-height: 1.25; }
        .j-text-h3 { font-size: 1.5rem; font-weight: 500; line-height: 1.3; }
        .j-text-body { font-size: 1rem; line-height: 1.5; }
        .j-text-caption { font-size: 0.75rem; line-height: 1.4; }
        .j-text-bold { font-weight: 700; }
        .j-text-left { text-align: left; }
        .j-text-center { text-align: center; }
        .j-text-right { text-align: right; }
        .j-ellipsis { overflow: hidden; white-space: nowrap; text-overflow: ellipsis; }

        /* colours */
        .j-text-primary { color: var(--j-primary); }
        .j-text-secondary { color: var(--j-secondary); }
        .j-text-error { color: var(--j-error); }
        .j-bg-primary { background: var(--j-primary); color: var(--j-on-primary); }
        .j-bg-surface { background: var(--j-surface); color: var(--j-on-surface); }

        /* visibility */
        .j-hidden { display: none !important; }
        .j-invisible { visibility: hidden !important; }
        @media (max-width: 599px) { .j-gt-xs { display: none !important; } }
        @media (min-width: 600px) { .j-xs-only { display: none !important; } }

        /* positioning */
        .j-relative { position: relative; }
        .j-absolute { position: absolute; }
        .j-fixed { position: fixed; }
        .j-sticky { position: sticky; top: 0; }
        .j-fullscreen { position: fixed; inset: 0; }

        /* sizing */
        .j-full-width { width: 100%; }
        .j-full-height { height: 100%; }
        .j-window-height { min-height: 100vh; }

        /* elevation */
        .j-shadow-1 { box-shadow: 0 1px 3px rgba(0, 0, 0, 0.2); }
        .j-shadow-2 { box-shadow: 0 2px 6px rgba(0, 0, 0, 0.2); }
        .j-shadow-4 { box-shadow: 0 4px 12px rgba(0, 0, 0, 0.2); }
        .j-rounded { border-radius: var(--j-radius); }

        /* transitions */
        .j-transition { transition: all 180ms ease-in-out; }
        """);
    return css.toString();
  }

  /** The theme tokens as Sass variables (styles/melsaren-ui.variables.scss). */
  static String uiVariablesScss() {
    // Static Sass; the colour variables hold var() references rather than literal colours, so they
    // follow the live theme, and !default lets a file that sets them first keep its own values.
    return """
        // Melsaren UI tokens for Sass. The values are the CSS custom properties of
        // melsaren-theme.css, so a theme change in melsaren.config.json reaches Sass code too.
        $j-primary: var(--j-primary) !default;
        $j-secondary: var(--j-secondary) !default;
        $j-tertiary: var(--j-tertiary) !default;
        $j-error: var(--j-error) !default;
        $j-surface: var(--j-surface) !default;
        $j-on-surface: var(--j-on-surface) !default;
        $j-radius: var(--j-radius) !default;
        $j-space: var(--j-space) !default;

        $j-space-xs: 4px !default;
        $j-space-sm: 8px !default;
        $j-space-md: 16px !default;
        $j-space-lg: 24px !default;
        $j-space-xl: 48px !default;

        $j-breakpoint-sm: 600px !default;
        $j-breakpoint-md: 1024px !default;
        $j-breakpoint-lg: 1440px !default;
        """;
  }

  /**
   * CSS custom properties from ui.theme and its extra colours (`--j-color-<name>`). darkMode "auto"
   * follows the system setting, "dark" always uses the dark surface, "light" never does.
   */
  static String themeCss(MelsarenConfig.UiConfig ui) {
    // Reads ui.theme directly, so the theme must be set; nativeTheme, unlike this method, replaces
    // a missing theme with a minimal one.
    MelsarenConfig.ThemeConfig theme = ui.theme;
    StringBuilder css = new StringBuilder();
    // The preset name goes into the header as text; null would print as "null".
    css.append("/* Melsaren theme (preset ").append(ui.preset).append(
        "). Generated from melsaren.config.json by melsaren ui; change the config, not this file. */\n");
    css.append(":root {\n");
    // The four main colours are copied as given, with no format check, so any CSS colour syntax
    // works here, unlike in nativeTheme.
    css.append("  --j-primary: ").append(theme.primary).append(";\n");
    css.append("  --j-secondary: ").append(theme.secondary).append(";\n");
    css.append("  --j-tertiary: ").append(theme.tertiary).append(";\n");
    css.append("  --j-error: ").append(theme.error).append(";\n");
    // The text colour on primary is fixed white, whatever the primary colour is.
    css.append("  --j-on-primary: #ffffff;\n");
    // Radius and spacing names are mapped to CSS lengths; for example radius "md" gives 8px and
    // density "spacious" gives 12px.
    css.append("  --j-radius: ").append(scaffoldRadius(theme.radius)).append(";\n");
    css.append("  --j-space: ").append(scaffoldSpace(theme.density)).append(";\n");
    // Each extra colour becomes a custom property: a "brand" entry gives "--j-color-brand", in the
    // theme's map order.
    for (java.util.Map.Entry<String, String> color : theme.colors.entrySet()) {
      css.append("  --j-color-").append(color.getKey()).append(": ").append(color.getValue()).append(";\n");
    }
    // The light surfaces complete the first :root block; its final line closes that block.
    css.append("""
          --j-surface: #ffffff;
          --j-surface-variant: #f3f4f6;
          --j-on-surface: #1f2937;
          --j-on-surface-muted: #6b7280;
          --j-outline: #d1d5db;
          color-scheme: light;
        }
        """);
    // Each line of this text block carries two spaces of indent, which the two branches below rely
    // on.
    String dark = """
          --j-surface: #121212;
          --j-surface-variant: #1f2937;
          --j-on-surface: #e5e7eb;
          --j-on-surface-muted: #9ca3af;
          --j-outline: #374151;
          color-scheme: dark;
        """;
    // A second :root block later in the file overrides the light values by cascade order. The
    // match is case-sensitive, so "Dark" does not select this branch.
    if ("dark".equals(ui.darkMode)) {
      css.append("\n:root {\n").append(dark).append("}\n");
    } else if (!"light".equals(ui.darkMode)) {
      css.append("\n@media (prefers-color-scheme: dark) {\n  :root {\n")
          .append(dark.indent(2)).append("  }\n}\n");
    }
    // Helper classes per extra colour, matching the built-in j-text-* and j-bg-* helpers: "brand"
    // gives .j-text-brand and .j-bg-brand.
    for (String color : theme.colors.keySet()) {
      css.append("\n.j-text-").append(color).append(" { color: var(--j-color-").append(color).append("); }\n");
      css.append(".j-bg-").append(color).append(" { background: var(--j-color-").append(color).append("); }\n");
    }
    return css.toString();
  }

  /**
   * The icon font: Material Symbols from Google Fonts in cdn mode, otherwise an @font-face on
   * /icons/<set>/<set>-<style>.woff2 (the folder `icon add` creates).
   */
  static String iconCss(MelsarenConfig.UiConfig ui) {
    // Set and style come straight from ui.icons and name both the font family and the files of the
    // self-hosted branch.
    String set = ui.icons.set;
    String style = ui.icons.style;
    // Only the material-symbols set gets the Material family name and the material-symbols-<style>
    // class; any other set uses its title-cased name and the set itself as class.
    boolean material = "material-symbols".equals(set);
    String family = material ? "Material Symbols " + NameStyle.title(style) : NameStyle.title(set);
    String cssClass = material ? "material-symbols-" + style : set;
    StringBuilder css = new StringBuilder("/* Icon font (" + set + ", " + style + ", " + ui.icons.mode
        + "). Generated from melsaren.config.json by melsaren icon. */\n");
    // The cdn branch needs both a Material set and cdn mode; another set in cdn mode still gets
    // the self-hosted @font-face.
    if (material && "cdn".equals(ui.icons.mode)) {
      // Spaces in the family become '+' for the query string; the axis ranges request the variable
      // font over optical size, weight, fill and grade, which the font-variation-settings below
      // adjust.
      css.append("@import url(\"https://fonts.googleapis.com/css2?family=")
          .append(family.replace(' ', '+'))
          .append(":opsz,wght,FILL,GRAD@20..48,100..700,0..1,-50..200&display=block\");\n");
    } else {
      // The weight range 100 700 declares one variable font file for all weights, at
      // /icons/<set>/<set>-<style>.woff2.
      css.append("@font-face {\n  font-family: \"").append(family).append("\";\n  font-style: normal;\n")
          .append("  font-weight: 100 700;\n  font-display: block;\n  src: url(\"/icons/").append(set).append('/')
          .append(set).append('-').append(style).append(".woff2\") format(\"woff2\");\n}\n");
    }
    // Both the set class and .j-icon get the family. --jv-icon-size is unitless, so multiplying by
    // 1px turns 24 into 24px, and fill and weight default to 0 and 400 through their own
    // variables.
    css.append("\n.").append(cssClass).append(", .j-icon {\n  font-family: \"").append(family).append("\";\n")
        .append("""
              font-weight: normal;
              font-style: normal;
              font-size: calc(var(--jv-icon-size, 24) * 1px);
              line-height: 1;
              display: inline-block;
              white-space: nowrap;
              direction: ltr;
              -webkit-font-smoothing: antialiased;
              font-variation-settings: "FILL" var(--jv-icon-fill, 0), "wght" var(--jv-icon-weight, 400);
            }
            """);
    return css.toString();
  }

  /**
   * The text fonts: one Google Fonts import in cdn mode, otherwise an @font-face per family and
   * weight on /fonts/<family>/<family>-<weight>.woff2. The first family is the body font.
   */
  static String fontCss(MelsarenConfig.UiConfig ui) {
    // The header names the font mode; the branches below cover self-host, any other non-empty
    // case, and an empty list.
    StringBuilder css = new StringBuilder("/* Fonts (" + ui.fonts.mode
        + "). Generated from melsaren.config.json by melsaren font. */\n");
    java.util.List<MelsarenConfig.FontFamilyConfig> families = ui.fonts.families;
    // Self-hosting writes one @font-face per family and weight, with the weights in the order the
    // config lists them.
    if (!families.isEmpty() && "self-host".equals(ui.fonts.mode)) {
      for (MelsarenConfig.FontFamilyConfig family : families) {
        // The folder is the kebab form of the family name and is used for both the folder and the
        // file prefix, the layout fontReadme describes.
        String folder = NameStyle.kebab(family.name);
        for (Integer weight : family.weights) {
          css.append("@font-face {\n  font-family: \"").append(family.name).append("\";\n  font-style: normal;\n")
              .append("  font-weight: ").append(weight).append(";\n  font-display: swap;\n  src: url(\"/fonts/")
              .append(folder).append('/').append(folder).append('-').append(weight)
              .append(".woff2\") format(\"woff2\");\n}\n\n");
        }
      }
    } else if (!families.isEmpty()) {
      StringBuilder url = new StringBuilder("https://fonts.googleapis.com/css2?");
      for (MelsarenConfig.FontFamilyConfig family : families) {
        // The family name is trimmed and its spaces become '+', so "My Font" becomes
        // "family=My+Font:wght@".
        url.append("family=").append(family.name.trim().replace(' ', '+')).append(":wght@");
        // A TreeSet sorts and dedupes the weights, so [700, 400, 400] yields "400;700".
        java.util.List<Integer> weights = new java.util.ArrayList<>(new java.util.TreeSet<>(family.weights));
        for (int i = 0; i < weights.size(); i++) {
          url.append(i == 0 ? "" : ";").append(weights.get(i));
        }
        // Every family ends with '&', so the trailing "display=swap" completes the last one:
        // "family=My+Font:wght@400;700&display=swap".
        url.append('&');
      }
      css.append("@import url(\"").append(url).append("display=swap\");\n\n");
    }
    // The first family is quoted and put before the system stack; with no families the stack alone
    // sets --j-font-family, and no font is loaded.
    String first = families.isEmpty() ? "" : "\"" + families.get(0).name + "\", ";
    css.append(":root {\n  --j-font-family: ").append(first)
        .append("system-ui, -apple-system, \"Segoe UI\", Roboto, sans-serif;\n}\n\nbody {\n")
        .append("  font-family: var(--j-font-family);\n}\n");
    return css.toString();
  }

  /**
   * Animate.css-style classes: `animated <name>` on an element plays the animation once, for each
   * name in MotionAnimation.
   */
  static String animationCss() {
    // The speed modifiers scale --animate-duration: fast is 0.8 times, faster half, slow twice.
    // Under a reduced-motion preference every animation shrinks to 1ms and plays once, whatever
    // modifier is set.
    StringBuilder css = new StringBuilder("""
        /* Melsaren animations: add "animated <name>" to an element, e.g. class="animated fadeIn".
           Generated by melsaren extras animations. */
        :root {
          --animate-duration: 1s;
        }

        .animated {
          animation-duration: var(--animate-duration);
          animation-fill-mode: both;
        }

        .animated.infinite {
          animation-iteration-count: infinite;
        }

        .animated.fast {
          animation-duration: calc(var(--animate-duration) * 0.8);
        }

        .animated.faster {
          animation-duration: calc(var(--animate-duration) / 2);
        }

        .animated.slow {
          animation-duration: calc(var(--animate-duration) * 2);
        }

        @media (prefers-reduced-motion: reduce) {
          .animated {
            animation-duration: 1ms !important;
            animation-iteration-count: 1 !important;
          }
        }
        """);
    // One @keyframes block and one rule per animation, named by its CSS class, in the order
    // MotionAnimation.all returns them.
    for (io.melsaren.ui.motion.MotionAnimation animation : io.melsaren.ui.motion.MotionAnimation.all()) {
      String name = animation.cssClass();
      css.append("\n@keyframes ").append(name).append(" {\n").append(scaffoldKeyframes(name)).append("}\n\n")
          .append(".animated.").append(name).append(" {\n  animation-name: ").append(name).append(";\n");
      // hinge gets twice the base duration by default, set after animation-name in its own rule.
      if ("hinge".equals(name)) {
        css.append("  animation-duration: calc(var(--animate-duration) * 2);\n");
      }
      css.append("}\n");
    }
    return css.toString();
  }

  /** A snapshot of the current theme as src/main/melsaren/ui/themes/<name>.json. */
  static String themeJson(String name, MelsarenConfig.UiConfig ui) {
    // Reads ui.theme directly, like themeCss, so the theme must be present.
    MelsarenConfig.ThemeConfig theme = ui.theme;
    StringBuilder colors = new StringBuilder();
    // Each extra colour starts with a comma and a newline, so it follows "error" inside the same
    // colors object; with {"brand": "#123456"} the error line ends in a comma and "brand" comes
    // next, and with no extras the error line closes the object.
    for (java.util.Map.Entry<String, String> color : theme.colors.entrySet()) {
      colors.append(",\n    \"").append(Json.escape(color.getKey())).append("\": \"")
          .append(Json.escape(color.getValue())).append('"');
    }
    // All strings are JSON-escaped, including the preset and dark mode, so the snapshot stays
    // valid JSON whatever the config holds.
    return """
        {
          "name": "%s",
          "preset": "%s",
          "darkMode": "%s",
          "colors": {
            "primary": "%s",
            "secondary": "%s",
            "tertiary": "%s",
            "error": "%s"%s
          },
          "radius": "%s",
          "density": "%s"
        }
        """.formatted(Json.escape(name), Json.escape(ui.preset), Json.escape(ui.darkMode), Json.escape(theme.primary),
        Json.escape(theme.secondary), Json.escape(theme.tertiary), Json.escape(theme.error), colors,
        Json.escape(theme.radius), Json.escape(theme.density));
  }

  static String fontReadme(String family) {
    // The family appears unchanged in the heading and in kebab form for the folder and file names,
    // which are the names fontCss's self-host branch loads.
    String folder = NameStyle.kebab(family);
    return """
        # %s

        Place the self-hosted font files here, one woff2 file per weight, named %s-<weight>.woff2
        (for example %s-400.woff2). styles/melsaren-fonts.css loads them from /fonts/%s/.
        """.formatted(family, folder, folder, folder);
  }

  static String componentCatalogJson() {
    // One string per line, as scaffoldJsonArray writes, from the catalog's component list.
    return scaffoldJsonArray(UiFeatureCatalog.COMPONENTS);
  }

  static String directiveCatalogJson() {
    // The same format, from the directive list of UiFeatureCatalog.
    return scaffoldJsonArray(UiFeatureCatalog.DIRECTIVES);
  }

  static String pluginCatalogJson() {
    // The same format, from the plugin list.
    return scaffoldJsonArray(UiFeatureCatalog.PLUGINS);
  }

  static String utilityCatalogJson() {
    // The same format, from the utility list.
    return scaffoldJsonArray(UiFeatureCatalog.UTILS);
  }

  // -- helpers of the scaffolding templates --

  /**
   * A page class like the startup pages: component name in kebab case, a title state field and the
   * template `<className>.<ext>` beside it.
   */
  private static String scaffoldPage(String pkg, String className, String title, String ext) {
    // The slots take the package, the kebab tag, the class name, the title as an escaped Java
    // literal, then the class name and extension of the template file.
    return """
        package %s.pages;

        import io.melsaren.core.Component;
        import io.melsaren.core.State;
        import io.melsaren.core.Template;

        @Component("%s")
        public final class %s {
          @State
          public String title = "%s";

          @Template("%s.%s")
          public String template() {
            return "";
          }
        }
        """.formatted(pkg, NameStyle.kebab(className), className, nativeCodeString(title), className, ext);
  }

  /** theme.radius is a size name (none, xs … xl) or a CSS length. */
  private static String scaffoldRadius(String radius) {
    // Null and "" both give 4px, the same as "sm". Any other value passes through as a CSS length,
    // so "10px" stays "10px"; the match is case-sensitive, so "MD" also passes through unchanged.
    return switch (radius == null ? "" : radius) {
      case "none" -> "0";
      case "xs" -> "2px";
      case "sm", "" -> "4px";
      case "md" -> "8px";
      case "lg" -> "16px";
      case "xl" -> "24px";
      default -> radius;
    };
  }

  /** The base spacing step for theme.density. */
  private static String scaffoldSpace(String density) {
    // "dense" and "compact" both give 4px and "spacious" 12px; everything else, null included,
    // gives the 8px default.
    return switch (density == null ? "" : density) {
      case "dense", "compact" -> "4px";
      case "spacious" -> "12px";
      default -> "8px";
    };
  }

  /** Keyframes of the fifteen attention seekers; the entrances and exits come from their names. */
  private static String scaffoldKeyframes(String name) {
    // The attention seekers return fixed keyframes; null marks every other name, which is built
    // from its parts below.
    String general = switch (name) {
      case "bounce" -> "from, 20%, 53%, to { transform: translate3d(0, 0, 0); }\n"
          + "40%, 43% { transform: translate3d(0, -30px, 0); }\n70% { transform: translate3d(0, -15px, 0); }\n"
          + "90% { transform: translate3d(0, -4px, 0); }\n";
      case "flash" -> "from, 50%, to { opacity: 1; }\n25%, 75% { opacity: 0; }\n";
      case "flip" -> "from { transform: perspective(400px) rotate3d(0, 1, 0, -360deg); }\n"
          + "to { transform: perspective(400px) rotate3d(0, 1, 0, 0deg); }\n";
      case "headShake" -> "0%, 50% { transform: translateX(0); }\n6.5% { transform: translateX(-6px) rotateY(-9deg); }\n"
          + "18.5% { transform: translateX(5px) rotateY(7deg); }\n31.5% { transform: translateX(-3px) rotateY(-5deg); }\n"
          + "43.5% { transform: translateX(2px) rotateY(3deg); }\n";
      case "heartBeat" -> "0%, 28%, 70% { transform: scale(1); }\n14%, 42% { transform: scale(1.3); }\n";
      case "hinge" -> "0% { transform-origin: top left; }\n"
          + "20%, 60% { transform: rotate3d(0, 0, 1, 80deg); transform-origin: top left; }\n"
          + "40%, 80% { transform: rotate3d(0, 0, 1, 60deg); transform-origin: top left; opacity: 1; }\n"
          + "to { transform: translate3d(0, 700px, 0); opacity: 0; }\n";
      case "jello" -> "from, 11.1%, to { transform: none; }\n22.2% { transform: skewX(-12.5deg) skewY(-12.5deg); }\n"
          + "33.3% { transform: skewX(6.25deg) skewY(6.25deg); }\n44.4% { transform: skewX(-3.125deg) skewY(-3.125deg); }\n"
          + "55.5% { transform: skewX(1.5625deg) skewY(1.5625deg); }\n";
      case "pulse" -> "from, to { transform: scale3d(1, 1, 1); }\n50% { transform: scale3d(1.05, 1.05, 1.05); }\n";
      case "rubberBand" -> "from, to { transform: scale3d(1, 1, 1); }\n30% { transform: scale3d(1.25, 0.75, 1); }\n"
          + "40% { transform: scale3d(0.75, 1.25, 1); }\n50% { transform: scale3d(1.15, 0.85, 1); }\n"
          + "65% { transform: scale3d(0.95, 1.05, 1); }\n75% { transform: scale3d(1.05, 0.95, 1); }\n";
      // shake and shakeX share one definition; shakeY moves along the vertical axis instead.
      case "shake", "shakeX" -> "from, to { transform: translate3d(0, 0, 0); }\n"
          + "10%, 30%, 50%, 70%, 90% { transform: translate3d(-10px, 0, 0); }\n"
          + "20%, 40%, 60%, 80% { transform: translate3d(10px, 0, 0); }\n";
      case "shakeY" -> "from, to { transform: translate3d(0, 0, 0); }\n"
          + "10%, 30%, 50%, 70%, 90% { transform: translate3d(0, -10px, 0); }\n"
          + "20%, 40%, 60%, 80% { transform: translate3d(0, 10px, 0); }\n";
      case "swing" -> "20% { transform: rotate3d(0, 0, 1, 15deg); }\n40% { transform: rotate3d(0, 0, 1, -10deg); }\n"
          + "60% { transform: rotate3d(0, 0, 1, 5deg); }\n80% { transform: rotate3d(0, 0, 1, -5deg); }\n"
          + "to { transform: rotate3d(0, 0, 1, 0deg); }\n";
      case "tada" -> "from, to { transform: scale3d(1, 1, 1); }\n"
          + "10%, 20% { transform: scale3d(0.9, 0.9, 0.9) rotate3d(0, 0, 1, -3deg); }\n"
          + "30%, 50%, 70%, 90% { transform: scale3d(1.1, 1.1, 1.1) rotate3d(0, 0, 1, 3deg); }\n"
          + "40%, 60%, 80% { transform: scale3d(1.1, 1.1, 1.1) rotate3d(0, 0, 1, -3deg); }\n";
      case "wobble" -> "from, to { transform: translate3d(0, 0, 0); }\n"
          + "15% { transform: translate3d(-25%, 0, 0) rotate3d(0, 0, 1, -5deg); }\n"
          + "30% { transform: translate3d(20%, 0, 0) rotate3d(0, 0, 1, 3deg); }\n"
          + "45% { transform: translate3d(-15%, 0, 0) rotate3d(0, 0, 1, -3deg); }\n"
          + "60% { transform: translate3d(10%, 0, 0) rotate3d(0, 0, 1, 2deg); }\n"
          + "75% { transform: translate3d(-5%, 0, 0) rotate3d(0, 0, 1, -1deg); }\n";
      case "jackInTheBox" -> "from { opacity: 0; transform: scale(0.1) rotate(30deg); transform-origin: center bottom; }\n"
          + "50% { transform: rotate(-10deg); }\n70% { transform: rotate(3deg); }\nto { opacity: 1; transform: scale(1); }\n";
      // null marks a name not in this table.
      default -> null;
    };
    if (general != null) {
      // indent(2) adds two spaces to every line, matching the generated frames below.
      return general.indent(2);
    }
    // Splits a name into kind, In or Out, and the rest: "fadeInLeftBig" gives fade, In and
    // "LeftBig".
    java.util.regex.Matcher parts = java.util.regex.Pattern
        .compile("(back|bounce|fade|flip|lightSpeed|rotate|roll|slide|zoom)(In|Out)(.*)").matcher(name);
    if (!parts.matches()) {
      // Names that match neither the table nor the pattern get a plain fade from opacity 0 to 1.
      return "  from { opacity: 0; }\n  to { opacity: 1; }\n";
    }
    String kind = parts.group(1);
    boolean in = "In".equals(parts.group(2));
    String direction = parts.group(3);
    // "Big" only changes the distance of fade; after removing it, "LeftBig" becomes "Left".
    boolean big = direction.endsWith("Big");
    direction = direction.replace("Big", "");
    // Entrances come from the named side and exits leave towards it, so "Down" starts above the
    // element on the way in and ends below it on the way out.
    int dx = direction.contains("Left") ? -1 : direction.contains("Right") ? 1 : 0;
    int dy = direction.contains("Top") ? -1 : direction.contains("Bottom") ? 1
        : direction.contains("Down") ? (in ? -1 : 1) : direction.contains("Up") ? (in ? 1 : -1) : 0;
    // The distance of the shift: fadeInLeftBig gives translate3d(-2000px, 0, 0), fadeInLeft
    // translate3d(-100%, 0, 0). The 1000px default serves zoom and the other kinds.
    String far = switch (kind) {
      case "fade" -> big ? "2000px" : "100%";
      case "slide" -> "100%";
      case "back" -> "1200px";
      case "bounce" -> "2000px";
      default -> "1000px";
    };
    String shift = "translate3d(" + scaffoldOffset(dx, far) + ", " + scaffoldOffset(dy, far) + ", 0)";
    String origin = "";
    // The transform of the off-screen frame. bounceIn with no direction shrinks to scale3d(0.3,
    // 0.3, 0.3); zoomInUp gives "scale3d(0.1, 0.1, 0.1) translate3d(0, 1000px, 0)".
    String away = switch (kind) {
      case "fade", "slide" -> dx == 0 && dy == 0 ? "none" : shift;
      case "back" -> shift + " scale(0.7)";
      case "bounce" -> dx == 0 && dy == 0 ? "scale3d(0.3, 0.3, 0.3)" : shift;
      case "zoom" -> "scale3d(0.1, 0.1, 0.1)" + (dx == 0 && dy == 0 ? "" : " " + shift);
      // Only the exact direction "Y" turns around the vertical axis; flipInX and any other rest
      // turn around the horizontal one, at 90deg.
      case "flip" -> "perspective(400px) rotate3d(" + ("Y".equals(direction) ? "0, 1" : "1, 0") + ", 0, 90deg)";
      // lightSpeedInRight has dx 1 and in true, so the test is false and it enters skewed by
      // -30deg; lightSpeedOutRight leaves skewed by 30deg.
      case "lightSpeed" -> "translate3d(" + (dx < 0 ? "-100%" : "100%") + ", 0, 0) skewX("
          + ((dx < 0) == in ? "30deg" : "-30deg") + ")";
      // roll ignores the direction: it enters from the left turned -120deg and leaves to the right
      // turned 120deg.
      case "roll" -> in
          ? "translate3d(-100%, 0, 0) rotate3d(0, 0, 1, -120deg)"
          : "translate3d(100%, 0, 0) rotate3d(0, 0, 1, 120deg)";
      // The rotate kind. Without a side it spins ±200deg about its centre; with one it pivots
      // 45deg around the bottom corner on that side.
      default -> {
        if (dx == 0) {
          yield "rotate3d(0, 0, 1, " + (in ? "-200deg" : "200deg") + ")";
        }
        // Written into the outer local so both frames below get the same origin and the pivot does
        // not move during the animation.
        origin = " transform-origin: " + (dx < 0 ? "left" : "right") + " bottom;";
        // rotateInDownLeft has Down and dx < 0, so the flag is true, and in is true, giving
        // -45deg; rotateInDownRight gives 45deg, and rotateOutDownLeft 45deg.
        boolean downLeftOrUpRight = direction.contains("Down") == (dx < 0);
        yield "rotate3d(0, 0, 1, " + (downLeftOrUpRight == in ? "-45deg" : "45deg") + ")";
      }
    };
    // Slides stay opaque and are hidden once they are out; everything else fades while it moves.
    String hidden = "slide".equals(kind) ? (in ? "visibility: visible;" : "visibility: hidden;") : "opacity: 0;";
    // The rest frame always shows the element with no transform.
    String shown = "slide".equals(kind) ? "visibility: visible;" : "opacity: 1;";
    // Example, fadeInLeft: the away frame is "{ opacity: 0; transform: translate3d(-100%, 0, 0);
    // }" and the rest frame "{ opacity: 1; transform: none; }".
    String awayFrame = "{ " + hidden + " transform: " + away + ";" + origin + " }";
    String restFrame = "{ " + shown + " transform: none;" + origin + " }";
    // Entrances go from the away frame to rest and exits the other way, so one away frame serves
    // both verbs.
    return in
        ? "  from " + awayFrame + "\n  to " + restFrame + "\n"
        : "  from " + restFrame + "\n  to " + awayFrame + "\n";
  }

  private static String scaffoldOffset(int sign, String distance) {
    // Example: sign -1 with "100%" gives "-100%", sign 0 gives "0", a positive sign the distance
    // itself.
    return sign == 0 ? "0" : sign < 0 ? "-" + distance : distance;
  }

  /** A JSON array of strings, one per line, for the ui catalog files. */
  private static String scaffoldJsonArray(String[] values) {
    // ["a", "b"] gives "[\n  \"a\",\n  \"b\"\n]\n"; an empty array gives "[\n]\n". Each value is
    // JSON-escaped.
    StringBuilder json = new StringBuilder("[\n");
    for (int i = 0; i < values.length; i++) {
      // Only the last element has no comma, which keeps the JSON valid.
      json.append("  \"").append(Json.escape(values[i])).append('"').append(i + 1 < values.length ? ",\n" : "\n");
    }
    return json.append("]\n").toString();
  }

  /** For text inside a Java comment: a star-slash would end it. */
  private static String scaffoldJavaComment(String value) {
    return value.replace("*/", "* /");
  }

  // -- Android, native and build outputs --

  /** A hardware feature the Android manifest declares with uses-feature. */
  record AndroidFeature(String name, boolean required) {
  }

  /**
   * What androidManifest declares beyond the INTERNET permission: the launcher activity, cleartext
   * traffic, extra permissions and hardware features. The sets keep their insertion order.
   */
  record AndroidManifestOptions(
      String activityName,
      boolean usesCleartextTraffic,
      java.util.Set<String> permissions,
      java.util.Set<AndroidFeature> features) {

    /**
     * The sets are copied into insertion-ordered sets and wrapped as unmodifiable, so later
     * changes to the caller's sets do not reach the record and the manifest lists entries in the
     * caller's order. A null set fails here with a NullPointerException from the copy.
     */
    AndroidManifestOptions {
      permissions = java.util.Collections.unmodifiableSet(new java.util.LinkedHashSet<>(permissions));
      features = java.util.Collections.unmodifiableSet(new java.util.LinkedHashSet<>(features));
    }

    /** The native-view build launches NativeMainActivity, which AndroidNativeHost writes. */
    static AndroidManifestOptions nativeView(
        boolean usesCleartextTraffic,
        java.util.Set<String> permissions,
        java.util.Set<AndroidFeature> features) {
      // Only the activity differs from the WebView shell, which uses .MainActivity.
      return new AndroidManifestOptions(".NativeMainActivity", usesCleartextTraffic, permissions, features);
    }
  }

  /** target/melsaren/<mode>/build.json. */
  static String buildManifest(String appName, String mode, String projectDirName) {
    // builtAt is Instant.now() in ISO-8601 UTC form, so the file differs on every build; the
    // output path repeats the escaped mode.
    return """
        {
          "appName": "%s",
          "mode": "%s",
          "project": "%s",
          "output": "target/melsaren/%s",
          "builtAt": "%s"
        }
        """.formatted(Json.escape(appName), Json.escape(mode), Json.escape(projectDirName), Json.escape(mode),
        java.time.Instant.now());
  }

  /**
   * www/index.html of a native shell. The page is loaded from files, so every URL is relative,
   * and the routes, templates, page sources, keep-alive settings and env that the dev server
   * injects are embedded as window.__MELSAREN_BOOT__ before melsaren-runtime.js loads.
   */
  static String nativeAssetIndex(
      String appName,
      String routesJson,
      String templatesJson,
      String sourcePackage,
      boolean hasExtraRuntime,
      String keepAliveJson,
      int keepAliveMax,
      String envJson) {
    // The extra script comes after melsaren-runtime.js, so it loads once the runtime has.
    String extraRuntime = hasExtraRuntime ? "\n    <script src=\"extra-runtime.js\"></script>" : "";
    // Nine slots: title, the app name and package as JSON strings, routes, templates, keep-alive,
    // the keep-alive maximum as %d, env, and the optional extra script. The routes, templates,
    // keep-alive and env arguments go in as raw JSON, so they must already be valid JSON text.
    // Each JSON value passes through nativeScriptJson, so a "</script>" inside a template becomes
    // "<\/script>" and cannot end the boot script early.
    return """
        <!doctype html>
        <html lang="en">
          <head>
            <meta charset="utf-8" />
            <meta name="viewport" content="width=device-width, initial-scale=1, viewport-fit=cover" />
            <title>%s</title>
            <link rel="stylesheet" href="styles/app.css" />
          </head>
          <body>
            <div id="app"></div>
            <script>
              window.__MELSAREN_BOOT__ = {
                "appName": "%s",
                "sourcePackage": "%s",
                "routes": %s,
                "templates": %s,
                "keepAlive": %s,
                "keepAliveMax": %d,
                "env": %s
              };
            </script>
            <script src="melsaren-runtime.js"></script>%s
          </body>
        </html>
        """.formatted(HtmlEscaper.escape(appName), nativeScriptJson(Json.escape(appName)), nativeScriptJson(Json.escape(sourcePackage)),
        nativeScriptJson(routesJson), nativeScriptJson(templatesJson), nativeScriptJson(keepAliveJson), keepAliveMax,
        nativeScriptJson(envJson), extraRuntime);
  }

  /** The WebView shell manifest: it launches MainActivity, which AndroidWebViewHost writes. */
  static String androidManifest(String pkg, boolean usesCleartextTraffic) {
    // Empty permission and feature sets leave INTERNET as the only permission and declare no
    // features.
    return androidManifest(pkg, new AndroidManifestOptions(
        ".MainActivity", usesCleartextTraffic, java.util.Set.of(), java.util.Set.of()));
  }

  /**
   * BuildCommand edits the result: it swaps the @drawable/ic_launcher icon and adds roundIcon
   * after the four-space android:label line, so both must stay as written here.
   */
  static String androidManifest(String pkg, AndroidManifestOptions options) {
    // INTERNET goes in first and the set removes duplicates, so a caller that lists it again gets
    // it once.
    java.util.Set<String> permissions = new java.util.LinkedHashSet<>();
    permissions.add("android.permission.INTERNET");
    permissions.addAll(options.permissions());
    StringBuilder uses = new StringBuilder();
    for (String permission : permissions) {
      // Names are escaped because they land inside XML attributes.
      uses.append("  <uses-permission android:name=\"").append(HtmlEscaper.escape(permission)).append("\" />\n");
    }
    for (AndroidFeature feature : options.features()) {
      // required prints as true or false.
      uses.append("  <uses-feature android:name=\"").append(HtmlEscaper.escape(feature.name()))
          .append("\" android:required=\"").append(feature.required()).append("\" />\n");
    }
    // The newline and four spaces put the attribute on its own line under android:theme, before
    // the application tag's closing >; with false nothing is added.
    String cleartext = options.usesCleartextTraffic() ? "\n    android:usesCleartextTraffic=\"true\"" : "";
    // Four slots: the escaped package, the uses lines, the optional cleartext attribute and the
    // escaped activity name. Each uses line ends in a newline and starts with two spaces, so they
    // sit as children of manifest under uses-sdk.
    return """
        <?xml version="1.0" encoding="utf-8"?>
        <manifest xmlns:android="http://schemas.android.com/apk/res/android"
          package="%s">

          <uses-sdk android:minSdkVersion="24" android:targetSdkVersion="34" />
        %s
          <application
            android:icon="@drawable/ic_launcher"
            android:label="@string/app_name"
            android:theme="@style/AppTheme"%s>
            <activity
              android:name="%s"
              android:exported="true"
              android:configChanges="orientation|screenSize|keyboardHidden">
              <intent-filter>
                <action android:name="android.intent.action.MAIN" />
                <category android:name="android.intent.category.LAUNCHER" />
              </intent-filter>
            </activity>
          </application>
        </manifest>
        """.formatted(HtmlEscaper.escape(pkg), uses, cleartext, HtmlEscaper.escape(options.activityName()));
  }

  /**
   * Null becomes "". Backslashes are doubled first, so the backslashes added before apostrophes
   * and quotes are not doubled again: It's "Live" becomes It\'s \"Live\" before the XML escaping.
   */
  static String androidStrings(String appName) {
    // Android string resources also give backslashes, quotes and apostrophes a meaning.
    String value = HtmlEscaper.escape((appName == null ? "" : appName)
        .replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\""));
    return """
        <?xml version="1.0" encoding="utf-8"?>
        <resources>
          <string name="app_name">%s</string>
        </resources>
        """.formatted(value);
  }

  /** AppTheme with its colours inline, for shells that write no colors.xml. */
  static String androidStyles() {
    // Static; these theme colours are fixed and do not follow the ui theme in the config.
    return """
        <?xml version="1.0" encoding="utf-8"?>
        <resources>
          <style name="AppTheme" parent="@android:style/Theme.Material.Light.NoActionBar">
            <item name="android:colorPrimary">#0F766E</item>
            <item name="android:colorPrimaryDark">#0F766E</item>
            <item name="android:colorAccent">#2563EB</item>
            <item name="android:statusBarColor">#0F766E</item>
            <item name="android:windowBackground">#FFFFFF</item>
          </style>
        </resources>
        """;
  }

  /** The vector form of the placeholder icon BuildCommand draws for other platforms. */
  static String androidLauncherIcon() {
    return """
        <vector xmlns:android="http://schemas.android.com/apk/res/android"
          android:width="108dp"
          android:height="108dp"
          android:viewportWidth="108"
          android:viewportHeight="108">
          <path android:fillColor="#0F172A" android:pathData="M0,0h108v108h-108z" />
          <path android:fillColor="#38BDF8" android:pathData="M18,18h72v72h-72z" />
          <path android:fillColor="#F0F9FF" android:pathData="M51,30h6v48h-6zM30,51h48v6h-48z" />
        </vector>
        """;
  }

  /** styles/app.css of the Android demo app. */
  static String androidDemoAppCss() {
    // The safe-area insets keep content clear of notches and rounded corners. The adjacent-sibling
    // rule gives every button after the first an inverted, white style.
    return """
        * {
          box-sizing: border-box;
        }

        body {
          margin: 0;
          padding: env(safe-area-inset-top) env(safe-area-inset-right) env(safe-area-inset-bottom) env(safe-area-inset-left);
          background: #f8fafc;
          color: #0f172a;
          font-family: system-ui, -apple-system, "Segoe UI", Roboto, sans-serif;
          -webkit-tap-highlight-color: transparent;
        }

        j-page {
          display: block;
        }

        j-button,
        .j-button {
          display: inline-flex;
          align-items: center;
          justify-content: center;
          min-height: 40px;
          padding: 0 .9rem;
          border: 1px solid #6750a4;
          border-radius: 8px;
          background: #6750a4;
          color: #fff;
          font: inherit;
          cursor: pointer;
          user-select: none;
        }

        j-button + j-button,
        .j-button + .j-button {
          background: #fff;
          color: #6750a4;
        }
        """;
  }

  /*
   * The native project files written beside the screen that DeclarativeNativeRenderer exports
   * (MelsarenNativeScreen.swift, .java, .qml or .xaml), on its terms: MelsarenNativeState holds the
   * state as text keyed by the template expression (one key per state binding of the screen), and
   * the screen reports an action by its name, which MelsarenNativeActions.perform (Perform in C#)
   * handles. SwiftUI: MelsarenNativeScreen(state:onAction:) and @Published var values. JavaFX:
   * MelsarenNativeScreen.create(state, onAction) and values() as an ObservableMap. QML: the screen's
   * state property (values and set(key, value)) and action(name) signal. XAML: a UserControl whose
   * DataContext is the state, read through its string indexer, and whose buttons call OnAction
   * with the action name in Tag.
   */

  static String iosNativeAppSwift(
      String appName,
      java.util.List<String> actions,
      java.util.List<io.melsaren.nativeui.NativeStateBinding> stateBindings) {
    // Each distinct, trimmed action name gets a case that prints the action, escaped for a Swift
    // string literal.
    StringBuilder cases = new StringBuilder();
    for (String action : nativeActionNames(actions)) {
      cases.append("        case \"").append(nativeCodeString(action)).append("\":\n")
          .append("            print(\"[melsaren] action ").append(nativeCodeString(action)).append("\")\n");
    }
    // The slots take the app title, the state-key list for the doc comment and the cases. The
    // default case is needed because a Swift switch on String must be exhaustive. The doubled
    // backslash in the Java text becomes \(action), Swift string interpolation.
    return """
        import SwiftUI

        @main
        struct MelsarenNativeApp: App {
            @StateObject private var state = MelsarenNativeState()

            var body: some Scene {
                WindowGroup {
                    NavigationView {
                        MelsarenNativeScreen(state: state, onAction: MelsarenNativeActions(state: state).perform)
                            .navigationTitle("%s")
                    }
                    .onAppear { MelsarenNativeLifecycle.started() }
                }
            }
        }

        /// Runs the screen's actions. They may change the state: %s.
        struct MelsarenNativeActions {
            let state: MelsarenNativeState

            func perform(_ action: String) {
                switch action {
        %s        default:
                    print("[melsaren] unhandled action \\(action)")
                }
            }
        }
        """.formatted(nativeCodeString(appName), nativeStateList(stateBindings), cases);
  }

  /**
   * Each state key starts as an empty string, one line per key with a trailing comma, which Swift
   * dictionary literals allow.
   */
  static String iosNativeStateSwift(java.util.List<io.melsaren.nativeui.NativeStateBinding> stateBindings) {
    StringBuilder values = new StringBuilder();
    for (String key : nativeStateKeys(stateBindings)) {
      values.append("        \"").append(nativeCodeString(key)).append("\": \"\",\n");
    }
    // With no keys the body is a lone ":", so the literal reads [ : ], Swift's empty dictionary,
    // instead of an empty array that would not match the declared type.
    return """
        import SwiftUI

        /// The screen state as text, keyed by the template expressions the screen binds.
        final class MelsarenNativeState: ObservableObject {
            @Published var values: [String: String] = [
        %s    ]
        }
        """.formatted(values.isEmpty() ? "        :\n" : values);
  }

  /**
   * Static; started is what MelsarenNativeApp calls when its view appears.
   */
  static String iosNativeLifecycleSwift() {
    return """
        import Foundation

        /// Hooks of the app lifecycle.
        enum MelsarenNativeLifecycle {
            static func started() {
                print("[melsaren] native app started")
            }
        }
        """;
  }

  /**
   * Uses MelsarenNativeTheme, so this file compiles only together with the one iosNativeThemeSwift
   * writes.
   */
  static String iosNativeComponentsSwift() {
    return """
        import SwiftUI

        /// Stands in for a Melsaren component that has no SwiftUI view.
        struct MelsarenNativePlaceholder: View {
            let tag: String

            var body: some View {
                Text(tag)
                    .font(.footnote)
                    .foregroundColor(.secondary)
                    .padding(MelsarenNativeTheme.spacing)
                    .overlay(RoundedRectangle(cornerRadius: MelsarenNativeTheme.radius).stroke(MelsarenNativeTheme.outline))
            }
        }
        """;
  }

  /**
   * The theme values come from nativeTheme, so every colour is #RRGGBB and radius and spacing are
   * whole numbers.
   */
  static String iosNativeThemeSwift(MelsarenConfig.UiConfig ui) {
    NativeTheme theme = nativeTheme(ui);
    StringBuilder colors = new StringBuilder();
    // Keys are escaped as Swift literals; values are already normalized hex, so they go in as they
    // are.
    for (java.util.Map.Entry<String, String> color : theme.colors().entrySet()) {
      colors.append("        \"").append(nativeCodeString(color.getKey())).append("\": Color(melsarenHex: \"")
          .append(color.getValue()).append("\"),\n");
    }
    // Ten slots: seven colours, radius and spacing as %d, and the escaped font family, followed by
    // the extra colours or ":" for an empty dictionary. The hex initializer drops the '#' and
    // parses base 16; input it cannot parse becomes 0, black.
    return """
        import SwiftUI

        /// The app theme from melsaren.config.json.
        enum MelsarenNativeTheme {
            static let primary = Color(melsarenHex: "%s")
            static let secondary = Color(melsarenHex: "%s")
            static let tertiary = Color(melsarenHex: "%s")
            static let error = Color(melsarenHex: "%s")
            static let surface = Color(melsarenHex: "%s")
            static let onSurface = Color(melsarenHex: "%s")
            static let outline = Color(melsarenHex: "%s")
            static let radius: CGFloat = %d
            static let spacing: CGFloat = %d
            static let fontFamily = "%s"
            static let colors: [String: Color] = [
        %s    ]
        }

        extension Color {
            /// A colour written as #RRGGBB.
            init(melsarenHex hex: String) {
                let value = UInt64(hex.dropFirst(), radix: 16) ?? 0
                self.init(
                    red: Double((value >> 16) & 0xFF) / 255,
                    green: Double((value >> 8) & 0xFF) / 255,
                    blue: Double(value & 0xFF) / 255)
            }
        }
        """.formatted(theme.primary(), theme.secondary(), theme.tertiary(), theme.error(), theme.surface(),
        theme.onSurface(), theme.outline(), theme.radius(), theme.spacing(), nativeCodeString(theme.fontFamily()),
        colors.isEmpty() ? "        :\n" : colors);
  }

  /**
   * The positional %1$s is used twice for the app name, and %2$s for the bundle id; both are
   * XML-escaped. $(EXECUTABLE_NAME) is an Xcode build setting, which formatted leaves alone since
   * it has no percent sign.
   */
  static String iosNativeInfoPlist(String appName, String bundleId) {
    return """
        <?xml version="1.0" encoding="UTF-8"?>
        <!DOCTYPE plist PUBLIC "-//Apple//DTD PLIST 1.0//EN" "http://www.apple.com/DTDs/PropertyList-1.0.dtd">
        <plist version="1.0">
        <dict>
          <key>CFBundleDevelopmentRegion</key>
          <string>en</string>
          <key>CFBundleDisplayName</key>
          <string>%1$s</string>
          <key>CFBundleExecutable</key>
          <string>$(EXECUTABLE_NAME)</string>
          <key>CFBundleIdentifier</key>
          <string>%2$s</string>
          <key>CFBundleInfoDictionaryVersion</key>
          <string>6.0</string>
          <key>CFBundleName</key>
          <string>%1$s</string>
          <key>CFBundlePackageType</key>
          <string>APPL</string>
          <key>CFBundleShortVersionString</key>
          <string>1.0</string>
          <key>CFBundleVersion</key>
          <string>1</string>
          <key>LSRequiresIPhoneOS</key>
          <true/>
          <key>UILaunchScreen</key>
          <dict/>
          <key>UISupportedInterfaceOrientations</key>
          <array>
            <string>UIInterfaceOrientationPortrait</string>
          </array>
        </dict>
        </plist>
        """.formatted(HtmlEscaper.escape(appName), HtmlEscaper.escape(bundleId));
  }

  /** MelsarenNative.xcodeproj/project.pbxproj: one app target over the Swift files beside it. */
  static String iosNativeXcodeProject(String appName, String bundleId) {
    // MelsarenNativeScreen.swift is the exported screen the comment above this group describes;
    // the other five are written by the iOS methods here.
    String[] sources = {
        "MelsarenNativeApp.swift", "MelsarenNativeScreen.swift", "MelsarenNativeState.swift",
        "MelsarenNativeLifecycle.swift", "MelsarenNativeComponents.swift", "MelsarenNativeTheme.swift"};
    StringBuilder buildFiles = new StringBuilder();
    StringBuilder fileRefs = new StringBuilder();
    StringBuilder groupChildren = new StringBuilder();
    StringBuilder sourceFiles = new StringBuilder();
    // Each file gets a build-file entry, a file reference, a place in the main group and a place
    // in the Sources phase, all linked by the two IDs made here.
    for (int i = 0; i < sources.length; i++) {
      // "A1" plus a 22-digit zero-padded number is 24 characters, like the fixed IDs below: i = 0
      // gives A10000000000000000000001, and its file reference A20000000000000000000001. The
      // generated A2 numbers run from 1 to 6, so they cannot meet the fixed A2 IDs ending in 100
      // and 200.
      String buildId = String.format("A1%022d", i + 1);
      String refId = String.format("A2%022d", i + 1);
      buildFiles.append("    ").append(buildId).append(" /* ").append(sources[i])
          .append(" in Sources */ = {isa = PBXBuildFile; fileRef = ").append(refId).append("; };\n");
      fileRefs.append("    ").append(refId).append(" /* ").append(sources[i])
          .append(" */ = {isa = PBXFileReference; lastKnownFileType = sourcecode.swift; path = ")
          .append(sources[i]).append("; sourceTree = \"<group>\"; };\n");
      groupChildren.append("        ").append(refId).append(",\n");
      sourceFiles.append("        ").append(buildId).append(",\n");
    }
    return """
        // !$*UTF8*$!
        /* %s */
        {
          archiveVersion = 1;
          classes = {
          };
          objectVersion = 56;
          objects = {
        %s%s    A20000000000000000000100 /* Info.plist */ = {isa = PBXFileReference; lastKnownFileType = text.plist.xml; path = Info.plist; sourceTree = "<group>"; };
            A20000000000000000000200 /* MelsarenNative.app */ = {isa = PBXFileReference; explicitFileType = wrapper.application; includeInIndex = 0; path = MelsarenNative.app; sourceTree = BUILT_PRODUCTS_DIR; };
            A30000000000000000000001 /* Frameworks */ = {isa = PBXFrameworksBuildPhase; buildActionMask = 2147483647; files = (
              ); runOnlyForDeploymentPostprocessing = 0; };
            A30000000000000000000002 /* Sources */ = {isa = PBXSourcesBuildPhase; buildActionMask = 2147483647; files = (
        %s      ); runOnlyForDeploymentPostprocessing = 0; };
            A30000000000000000000003 /* Resources */ = {isa = PBXResourcesBuildPhase; buildActionMask = 2147483647; files = (
              ); runOnlyForDeploymentPostprocessing = 0; };
            A40000000000000000000001 = {isa = PBXGroup; children = (
        %s        A20000000000000000000100,
                A40000000000000000000002,
              ); sourceTree = "<group>"; };
            A40000000000000000000002 /* Products */ = {isa = PBXGroup; children = (
                A20000000000000000000200,
              ); name = Products; sourceTree = "<group>"; };
            A50000000000000000000001 /* MelsarenNative */ = {
              isa = PBXNativeTarget;
              buildConfigurationList = A80000000000000000000002;
              buildPhases = (
                A30000000000000000000002,
                A30000000000000000000001,
                A30000000000000000000003,
              );
              buildRules = (
              );
              dependencies = (
              );
              name = MelsarenNative;
              productName = MelsarenNative;
              productReference = A20000000000000000000200;
              productType = "com.apple.product-type.application";
            };
            A60000000000000000000001 /* Project object */ = {
              isa = PBXProject;
              buildConfigurationList = A80000000000000000000001;
              compatibilityVersion = "Xcode 14.0";
              developmentRegion = en;
              hasScannedForEncodings = 0;
              knownRegions = (
                en,
                Base,
              );
              mainGroup = A40000000000000000000001;
              productRefGroup = A40000000000000000000002;
              projectDirPath = "";
              projectRoot = "";
              targets = (
                A50000000000000000000001,
              );
            };
            A70000000000000000000001 /* Debug */ = {isa = XCBuildConfiguration; buildSettings = {
                IPHONEOS_DEPLOYMENT_TARGET = 16.0;
                SDKROOT = iphoneos;
                SWIFT_VERSION = 5.0;
              }; name = Debug; };
            A70000000000000000000002 /* Release */ = {isa = XCBuildConfiguration; buildSettings = {
                IPHONEOS_DEPLOYMENT_TARGET = 16.0;
                SDKROOT = iphoneos;
                SWIFT_VERSION = 5.0;
              }; name = Release; };
            A70000000000000000000003 /* Debug */ = {isa = XCBuildConfiguration; buildSettings = {
                INFOPLIST_FILE = Info.plist;
                PRODUCT_BUNDLE_IDENTIFIER = "%s";
                PRODUCT_NAME = "$(TARGET_NAME)";
                TARGETED_DEVICE_FAMILY = "1,2";
              }; name = Debug; };
            A70000000000000000000004 /* Release */ = {isa = XCBuildConfiguration; buildSettings = {
                INFOPLIST_FILE = Info.plist;
                PRODUCT_BUNDLE_IDENTIFIER = "%s";
                PRODUCT_NAME = "$(TARGET_NAME)";
                TARGETED_DEVICE_FAMILY = "1,2";
              }; name = Release; };
            A80000000000000000000001 = {isa = XCConfigurationList; buildConfigurations = (
                A70000000000000000000001,
                A70000000000000000000002,
              ); defaultConfigurationIsVisible = 0; defaultConfigurationName = Release; };
            A80000000000000000000002 = {isa = XCConfigurationList; buildConfigurations = (
                A70000000000000000000003,
                A70000000000000000000004,
              ); defaultConfigurationIsVisible = 0; defaultConfigurationName = Release; };
          };
          rootObject = A60000000000000000000001;
        }
        """.formatted(appName.replace("*/", "* /"), buildFiles, fileRefs, sourceFiles, groupChildren,
        nativeCodeString(bundleId), nativeCodeString(bundleId));
  }

  /**
   * The doubled backslash leaves one backslash at the end of the line, a shell line continuation;
   * a single one would be read by Java as its own text-block line join. CODE_SIGNING_ALLOWED=NO
   * lets the simulator build run with no signing identity.
   */
  static String iosNativeBuildSh() {
    return """
        #!/usr/bin/env sh
        # Builds the SwiftUI app for the iOS simulator. Needs macOS with Xcode.
        set -e
        cd "$(dirname "$0")"
        xcodebuild -project MelsarenNative.xcodeproj -target MelsarenNative -sdk iphonesimulator \\
          -configuration Debug CODE_SIGNING_ALLOWED=NO build "$@"
        """;
  }

  /**
   * The stylesheet is loaded by a path relative to the working directory, which works because
   * run-desktop-native.sh first changes into this folder. The state is created once and shared by
   * the screen and the actions. stop calls the lifecycle's stopped hook, which
   * desktopNativeLifecycleJava defines.
   */
  static String desktopNativeAppJava(String appName) {
    return """
        import javafx.application.Application;
        import javafx.scene.Scene;
        import javafx.scene.control.ScrollPane;
        import javafx.stage.Stage;

        import java.nio.file.Path;

        /** The JavaFX window of the app. run-desktop-native.sh starts it in this folder. */
        public final class MelsarenNativeApp extends Application {
            @Override
            public void start(Stage stage) {
                MelsarenNativeState state = new MelsarenNativeState();
                ScrollPane root = new ScrollPane(MelsarenNativeScreen.create(state, new MelsarenNativeActions(state)::perform));
                root.setFitToWidth(true);
                Scene scene = new Scene(root, 420, 720);
                scene.getStylesheets().add(Path.of("MelsarenNativeTheme.css").toUri().toString());
                stage.setTitle("%s");
                stage.setScene(scene);
                stage.show();
                MelsarenNativeLifecycle.started();
            }

            @Override
            public void stop() {
                MelsarenNativeLifecycle.stopped();
            }

            public static void main(String[] args) {
                launch(args);
            }
        }
        """.formatted(nativeCodeString(appName));
  }

  /**
   * Each distinct key is put with an empty value in the constructor; the map is an observable hash
   * map, so its iteration order need not follow the binding order.
   */
  static String desktopNativeStateJava(java.util.List<io.melsaren.nativeui.NativeStateBinding> stateBindings) {
    StringBuilder keys = new StringBuilder();
    for (String key : nativeStateKeys(stateBindings)) {
      keys.append("        values.put(\"").append(nativeCodeString(key)).append("\", \"\");\n");
    }
    return """
        import javafx.collections.FXCollections;
        import javafx.collections.ObservableMap;

        /** The screen state as text, keyed by the template expressions the screen binds. */
        public final class MelsarenNativeState {
            private final ObservableMap<String, String> values = FXCollections.observableHashMap();

            public MelsarenNativeState() {
        %s    }

            public ObservableMap<String, String> values() {
                return values;
            }
        }
        """.formatted(keys);
  }

  /**
   * Arrow cases need no break; each prints its action, and the default reports unhandled ones.
   */
  static String desktopNativeActionsJava(
      java.util.List<String> actions, java.util.List<io.melsaren.nativeui.NativeStateBinding> stateBindings) {
    StringBuilder cases = new StringBuilder();
    for (String action : nativeActionNames(actions)) {
      cases.append("            case \"").append(nativeCodeString(action))
          .append("\" -> System.out.println(\"[melsaren] action ").append(nativeCodeString(action)).append("\");\n");
    }
    return """
        /** Runs the screen's actions. They may change the state: %s. */
        public final class MelsarenNativeActions {
            private final MelsarenNativeState state;

            public MelsarenNativeActions(MelsarenNativeState state) {
                this.state = state;
            }

            public void perform(String action) {
                switch (action) {
        %s            default -> System.out.println("[melsaren] unhandled action " + action);
                }
            }
        }
        """.formatted(nativeStateList(stateBindings), cases);
  }

  /**
   * Static; started and stopped are the two hooks MelsarenNativeApp calls from start and stop.
   */
  static String desktopNativeLifecycleJava() {
    return """
        /** Hooks of the app lifecycle. */
        public final class MelsarenNativeLifecycle {
            private MelsarenNativeLifecycle() {
            }

            public static void started() {
                System.out.println("[melsaren] native app started");
            }

            public static void stopped() {
                System.out.println("[melsaren] native app stopped");
            }
        }
        """;
  }

  /**
   * The placeholder style class is the one desktopNativeThemeCss defines.
   */
  static String desktopNativeComponentsJava() {
    return """
        import javafx.scene.control.Label;

        /** Views for Melsaren components that have no JavaFX control. */
        public final class MelsarenNativeComponents {
            private MelsarenNativeComponents() {
            }

            public static Label placeholder(String tag) {
                Label label = new Label(tag);
                label.getStyleClass().add("melsaren-placeholder");
                return label;
            }
        }
        """;
  }

  /**
   * The -melsaren-* entries are JavaFX looked-up colours: defined once on .root, they are
   * referenced by name in the rules below.
   */
  static String desktopNativeThemeCss(MelsarenConfig.UiConfig ui) {
    NativeTheme theme = nativeTheme(ui);
    StringBuilder colors = new StringBuilder();
    // Extra colours become -melsaren-color-<name> looked-up colours on .root.
    for (java.util.Map.Entry<String, String> color : theme.colors().entrySet()) {
      colors.append("    -melsaren-color-").append(color.getKey()).append(": ").append(color.getValue()).append(";\n");
    }
    // Sixteen slots, seven colours, the extra colours, the font family with its quotes removed
    // because it sits inside quotes, then radius and spacing in the order the rules use them. With
    // radius 6 and spacing 16, the button padding reads "8 16 8 16".
    return """
        .root {
            -melsaren-primary: %s;
            -melsaren-secondary: %s;
            -melsaren-tertiary: %s;
            -melsaren-error: %s;
            -melsaren-surface: %s;
            -melsaren-on-surface: %s;
            -melsaren-outline: %s;
        %s    -fx-font-family: "%s";
            -fx-background-color: -melsaren-surface;
        }

        .label {
            -fx-text-fill: -melsaren-on-surface;
        }

        .button {
            -fx-background-color: -melsaren-primary;
            -fx-text-fill: white;
            -fx-background-radius: %d;
            -fx-padding: 8 %d 8 %d;
        }

        .text-field, .text-area, .combo-box {
            -fx-background-radius: %d;
            -fx-border-color: -melsaren-outline;
            -fx-border-radius: %d;
        }

        .melsaren-placeholder {
            -fx-border-color: -melsaren-outline;
            -fx-border-radius: %d;
            -fx-padding: %d;
            -fx-opacity: 0.7;
        }
        """.formatted(theme.primary(), theme.secondary(), theme.tertiary(), theme.error(), theme.surface(),
        theme.onSurface(), theme.outline(), colors, theme.fontFamily().replace("\"", ""), theme.radius(),
        theme.spacing(), theme.spacing(), theme.radius(), theme.radius(), theme.radius(), theme.spacing());
  }

  /**
   * ${JAVAFX_HOME:?...} stops the script with that message when the variable is unset or empty;
   * every .java file in the folder is compiled into out, which is then the class path.
   */
  static String desktopNativeRunSh() {
    return """
        #!/usr/bin/env sh
        # Compiles and starts the JavaFX app. JAVAFX_HOME must point to a JavaFX SDK.
        set -e
        cd "$(dirname "$0")"
        : "${JAVAFX_HOME:?Set JAVAFX_HOME to a JavaFX SDK folder}"
        javac --module-path "$JAVAFX_HOME/lib" --add-modules javafx.controls -d out *.java
        java --module-path "$JAVAFX_HOME/lib" --add-modules javafx.controls -cp out MelsarenNativeApp "$@"
        """;
  }

  /**
   * Wires the four QML objects by id: the screen's action signal passes its name to
   * nativeActions.perform, and the state object is handed to both the screen and the actions.
   */
  static String ubuntuTouchMainQml(String appName) {
    return """
        import QtQuick 2.12
        import QtQuick.Controls 2.12

        ApplicationWindow {
            id: window
            visible: true
            width: 360
            height: 640
            title: "%s"
            color: nativeTheme.surface

            MelsarenNativeTheme { id: nativeTheme }
            MelsarenNativeState { id: nativeState }
            MelsarenNativeActions { id: nativeActions; appState: nativeState }
            MelsarenNativeLifecycle { id: lifecycle }

            header: ToolBar {
                Label {
                    anchors.centerIn: parent
                    text: window.title
                }
            }

            MelsarenNativeScreen {
                anchors.fill: parent
                state: nativeState
                onAction: nativeActions.perform(name)
            }

            Component.onCompleted: lifecycle.started()
        }
        """.formatted(nativeCodeString(appName));
  }

  /** The click package manifest. */
  static String ubuntuTouchManifest(String appName, String appId) {
    // The click name is the app id and the title the app name; the hook names must match the
    // AppArmor and desktop file names listed here.
    return """
        {
          "name": "%s",
          "title": "%s",
          "description": "%s, built with Melsaren.",
          "version": "1.0.0",
          "maintainer": "Melsaren Developer <developer@example.com>",
          "framework": "ubuntu-sdk-20.04",
          "architecture": "all",
          "hooks": {
            "melsaren-native": {
              "apparmor": "melsaren-native.apparmor",
              "desktop": "melsaren-native.desktop"
            }
          }
        }
        """.formatted(Json.escape(appId), Json.escape(appName), Json.escape(appName));
  }

  /**
   * formatted turns %%U into a single %U, the desktop-entry field code; nativeLine keeps the name
   * on one line, since each key takes exactly one line.
   */
  static String ubuntuTouchDesktopFile(String appName, String appId) {
    return """
        [Desktop Entry]
        Name=%s
        Exec=qmlscene %%U Main.qml
        Icon=assets/icon.png
        Terminal=false
        Type=Application
        X-Lomiri-Touch=true
        """.formatted(nativeLine(appName));
  }

  /** The AppArmor policy of the app: network access only. */
  static String ubuntuTouchAppArmor(String appId) {
    // Static policy: only the networking policy group is granted.
    return """
        {
          "policy_groups": [
            "networking"
          ],
          "policy_version": 20.04
        }
        """;
  }

  /**
   * nativeLine keeps the app id inside its one comment line.
   */
  static String ubuntuTouchClickableYaml(String appId) {
    return """
        # clickable build of %s: the QML files are packaged as they are.
        clickable_minimum_required: 7
        builder: pure
        kill: qmlscene
        """.formatted(nativeLine(appId));
  }

  /**
   * Keys are joined with ", " into one object literal; two keys give "\"a\": \"\", \"b\": \"\"".
   */
  static String ubuntuTouchNativeStateQml(java.util.List<io.melsaren.nativeui.NativeStateBinding> stateBindings) {
    StringBuilder values = new StringBuilder();
    for (String key : nativeStateKeys(stateBindings)) {
      values.append(values.isEmpty() ? "" : ", ").append('"').append(nativeCodeString(key)).append("\": \"\"");
    }
    // The parentheses make QML read the braces as a JavaScript object literal, not a code block;
    // with no keys the result is an empty object.
    return """
        import QtQuick 2.12

        // The screen state as text, keyed by the template expressions the screen binds. set()
        // replaces the object so that bindings on values update.
        QtObject {
            property var values: ({ %s })

            function set(key, value) {
                var next = {}
                for (var name in values) {
                    next[name] = values[name]
                }
                next[key] = String(value)
                values = next
            }
        }
        """.formatted(values);
  }

  /**
   * Static; started is what Main.qml calls when its window completes.
   */
  static String ubuntuTouchNativeLifecycleQml() {
    return """
        import QtQuick 2.12

        // Hooks of the app lifecycle.
        QtObject {
            function started() {
                console.log("[melsaren] native app started")
            }
        }
        """;
  }

  /**
   * The break after each case is needed because JavaScript switch cases fall through to the next
   * one.
   */
  static String ubuntuTouchNativeActionsQml(
      java.util.List<String> actions, java.util.List<io.melsaren.nativeui.NativeStateBinding> stateBindings) {
    StringBuilder cases = new StringBuilder();
    for (String action : nativeActionNames(actions)) {
      cases.append("        case \"").append(nativeCodeString(action)).append("\":\n")
          .append("            console.log(\"[melsaren] action ").append(nativeCodeString(action)).append("\")\n")
          .append("            break\n");
    }
    return """
        import QtQuick 2.12

        // Runs the screen's actions. They may change the state: %s.
        QtObject {
            property var appState

            function perform(action) {
                switch (action) {
        %s        default:
                    console.log("[melsaren] unhandled action " + action)
                }
            }
        }
        """.formatted(nativeStateList(stateBindings), cases);
  }

  /** Stands in for a Melsaren component that has no QML view: MelsarenNativeComponents { tag: "j-x" }. */
  static String ubuntuTouchNativeComponentsQml() {
    // Static; the tag property sets the text the label shows.
    return """
        import QtQuick 2.12
        import QtQuick.Controls 2.12

        Label {
            property string tag: ""
            text: tag
            padding: 8
            opacity: 0.7
        }
        """;
  }

  /**
   * Extra colours are joined into one object literal, keys escaped and values already hex.
   * onSurface is published under the name surfaceText.
   */
  static String ubuntuTouchNativeThemeQml(MelsarenConfig.UiConfig ui) {
    NativeTheme theme = nativeTheme(ui);
    StringBuilder colors = new StringBuilder();
    for (java.util.Map.Entry<String, String> color : theme.colors().entrySet()) {
      colors.append(colors.isEmpty() ? "" : ", ").append('"').append(nativeCodeString(color.getKey()))
          .append("\": \"").append(color.getValue()).append('"');
    }
    return """
        import QtQuick 2.12

        // The app theme from melsaren.config.json.
        QtObject {
            readonly property color primary: "%s"
            readonly property color secondary: "%s"
            readonly property color tertiary: "%s"
            readonly property color error: "%s"
            readonly property color surface: "%s"
            readonly property color surfaceText: "%s"
            readonly property color outline: "%s"
            readonly property int radius: %d
            readonly property int spacing: %d
            readonly property string fontFamily: "%s"
            readonly property var colors: ({ %s })
        }
        """.formatted(theme.primary(), theme.secondary(), theme.tertiary(), theme.error(), theme.surface(),
        theme.onSurface(), theme.outline(), theme.radius(), theme.spacing(), nativeCodeString(theme.fontFamily()),
        colors);
  }

  /**
   * The doubled backslash becomes the single one of Assets\*.png, the MSBuild path form.
   */
  static String windowsMobileCsproj() {
    return """
        <Project Sdk="Microsoft.NET.Sdk">
          <PropertyGroup>
            <OutputType>WinExe</OutputType>
            <TargetFramework>net8.0-windows10.0.19041.0</TargetFramework>
            <TargetPlatformMinVersion>10.0.17763.0</TargetPlatformMinVersion>
            <RootNamespace>MelsarenNative</RootNamespace>
            <Platforms>x64;ARM64</Platforms>
            <RuntimeIdentifiers>win-x64;win-arm64</RuntimeIdentifiers>
            <UseWinUI>true</UseWinUI>
            <EnableMsixTooling>true</EnableMsixTooling>
            <Nullable>enable</Nullable>
          </PropertyGroup>
          <ItemGroup>
            <Content Include="Assets\\*.png" />
          </ItemGroup>
          <ItemGroup>
            <PackageReference Include="Microsoft.WindowsAppSDK" Version="1.5.240311000" />
            <PackageReference Include="Microsoft.Windows.SDK.BuildTools" Version="10.0.22621.756" />
          </ItemGroup>
        </Project>
        """;
  }

  /**
   * The theme dictionary is merged after the WinUI control resources, so its brushes are available
   * to the screen; the file name must match the one windowsMobileThemeXaml output is saved under.
   */
  static String windowsMobileAppXaml() {
    return """
        <Application
            x:Class="MelsarenNative.App"
            xmlns="http://schemas.microsoft.com/winfx/2006/xaml/presentation"
            xmlns:x="http://schemas.microsoft.com/winfx/2006/xaml">
            <Application.Resources>
                <ResourceDictionary>
                    <ResourceDictionary.MergedDictionaries>
                        <XamlControlsResources xmlns="using:Microsoft.UI.Xaml.Controls" />
                        <ResourceDictionary Source="MelsarenNativeTheme.xaml" />
                    </ResourceDictionary.MergedDictionaries>
                </ResourceDictionary>
            </Application.Resources>
        </Application>
        """;
  }

  /**
   * OnLaunched creates and activates the window first, then calls the lifecycle hook.
   */
  static String windowsMobileAppCode() {
    return """
        using Microsoft.UI.Xaml;

        namespace MelsarenNative;

        public partial class App : Application
        {
            private Window? window;

            public App()
            {
                InitializeComponent();
            }

            protected override void OnLaunched(LaunchActivatedEventArgs args)
            {
                window = new MainWindow();
                window.Activate();
                MelsarenNativeLifecycle.Started();
            }
        }
        """;
  }

  /**
   * x:Name="Screen" gives MainWindow's code-behind the Screen field it calls Attach on.
   */
  static String windowsMobileMainWindowXaml() {
    return """
        <Window
            x:Class="MelsarenNative.MainWindow"
            xmlns="http://schemas.microsoft.com/winfx/2006/xaml/presentation"
            xmlns:x="http://schemas.microsoft.com/winfx/2006/xaml"
            xmlns:local="using:MelsarenNative">
            <ScrollViewer>
                <local:MelsarenNativeScreen x:Name="Screen" />
            </ScrollViewer>
        </Window>
        """;
  }

  /**
   * One state instance is shared by the screen, for binding, and by the actions, which may change
   * it.
   */
  static String windowsMobileMainWindowCode() {
    return """
        using Microsoft.UI.Xaml;

        namespace MelsarenNative;

        public sealed partial class MainWindow : Window
        {
            public MainWindow()
            {
                InitializeComponent();
                var state = new MelsarenNativeState();
                Screen.Attach(state, new MelsarenNativeActions(state));
            }
        }
        """;
  }

  /** Code-behind of the exported MelsarenNativeScreen.xaml. */
  static String windowsMobileScreenCode() {
    // Until Attach runs, Actions is null and the null-conditional call makes button clicks do
    // nothing. Setting DataContext to the state is what lets the XAML bind [key] through the
    // state's indexer.
    return """
        using Microsoft.UI.Xaml;
        using Microsoft.UI.Xaml.Controls;

        namespace MelsarenNative;

        // The XAML binds to the state through DataContext; its buttons call OnAction with the
        // action name in Tag.
        public sealed partial class MelsarenNativeScreen : UserControl
        {
            public MelsarenNativeState? State { get; private set; }
            public MelsarenNativeActions? Actions { get; private set; }

            public MelsarenNativeScreen()
            {
                InitializeComponent();
            }

            public void Attach(MelsarenNativeState state, MelsarenNativeActions actions)
            {
                State = state;
                Actions = actions;
                DataContext = state;
            }

            private void OnAction(object sender, RoutedEventArgs e)
            {
                if (sender is FrameworkElement element && element.Tag is string action)
                {
                    Actions?.Perform(action);
                }
            }
        }
        """;
  }

  /**
   * Unknown keys read as ""; the setter raises PropertyChanged with an empty name, which by
   * convention tells bindings that every property changed, so each indexer binding refreshes.
   */
  static String windowsMobileStateCode(java.util.List<io.melsaren.nativeui.NativeStateBinding> stateBindings) {
    StringBuilder keys = new StringBuilder();
    for (String key : nativeStateKeys(stateBindings)) {
      keys.append("        [\"").append(nativeCodeString(key)).append("\"] = \"\",\n");
    }
    // The initializer entries end in commas, which C# collection initializers allow.
    return """
        using System.Collections.Generic;
        using System.ComponentModel;
        using Microsoft.UI.Xaml.Data;

        namespace MelsarenNative;

        // The screen state as text, keyed by the template expressions the screen binds; the XAML
        // reads it as {Binding [key]}.
        [Bindable]
        public sealed class MelsarenNativeState : INotifyPropertyChanged
        {
            private readonly Dictionary<string, string> values = new()
            {
        %s    };

            public event PropertyChangedEventHandler? PropertyChanged;

            public string this[string key]
            {
                get => values.TryGetValue(key, out var value) ? value : "";
                set
                {
                    values[key] = value;
                    PropertyChanged?.Invoke(this, new PropertyChangedEventArgs(string.Empty));
                }
            }
        }
        """.formatted(keys);
  }

  /**
   * Static; Started is what App.OnLaunched calls.
   */
  static String windowsMobileLifecycleCode() {
    return """
        using System.Diagnostics;

        namespace MelsarenNative;

        // Hooks of the app lifecycle.
        public static class MelsarenNativeLifecycle
        {
            public static void Started()
            {
                Debug.WriteLine("[melsaren] native app started");
            }
        }
        """;
  }

  /**
   * Each case ends with break because C# does not allow one non-empty case section to fall into
   * the next.
   */
  static String windowsMobileActionsCode(
      java.util.List<String> actions, java.util.List<io.melsaren.nativeui.NativeStateBinding> stateBindings) {
    StringBuilder cases = new StringBuilder();
    for (String action : nativeActionNames(actions)) {
      cases.append("            case \"").append(nativeCodeString(action)).append("\":\n")
          .append("                Debug.WriteLine(\"[melsaren] action ").append(nativeCodeString(action)).append("\");\n")
          .append("                break;\n");
    }
    // The slots take the state-key list for the comment and the generated cases, which sit before
    // the default.
    return """
        using System.Diagnostics;

        namespace MelsarenNative;

        // Runs the screen's actions. They may change the state: %s.
        public sealed class MelsarenNativeActions
        {
            public MelsarenNativeActions(MelsarenNativeState state)
            {
                State = state;
            }

            public MelsarenNativeState State { get; }

            public void Perform(string action)
            {
                switch (action)
                {
        %s            default:
                        Debug.WriteLine("[melsaren] unhandled action " + action);
                        break;
                }
            }
        }
        """.formatted(nativeStateList(stateBindings), cases);
  }

  /**
   * Static; the placeholder is a semi-transparent text block with the tag as its text.
   */
  static String windowsMobileComponentsCode() {
    return """
        using Microsoft.UI.Xaml;
        using Microsoft.UI.Xaml.Controls;

        namespace MelsarenNative;

        // Views for Melsaren components that have no WinUI control.
        public static class MelsarenNativeComponents
        {
            public static TextBlock Placeholder(string tag)
            {
                return new TextBlock { Text = tag, Opacity = 0.7, Margin = new Thickness(8) };
            }
        }
        """;
  }

  /**
   * Extra colours become SolidColorBrush resources keyed MelsarenColor-<name>, the key
   * XML-escaped; the radius is one value for all corners and the font family is escaped as element
   * text.
   */
  static String windowsMobileThemeXaml(MelsarenConfig.UiConfig ui) {
    NativeTheme theme = nativeTheme(ui);
    StringBuilder colors = new StringBuilder();
    for (java.util.Map.Entry<String, String> color : theme.colors().entrySet()) {
      colors.append("    <SolidColorBrush x:Key=\"MelsarenColor-").append(HtmlEscaper.escape(color.getKey()))
          .append("\" Color=\"").append(color.getValue()).append("\" />\n");
    }
    return """
        <ResourceDictionary
            xmlns="http://schemas.microsoft.com/winfx/2006/xaml/presentation"
            xmlns:x="http://schemas.microsoft.com/winfx/2006/xaml">
            <SolidColorBrush x:Key="MelsarenPrimaryBrush" Color="%s" />
            <SolidColorBrush x:Key="MelsarenSecondaryBrush" Color="%s" />
            <SolidColorBrush x:Key="MelsarenTertiaryBrush" Color="%s" />
            <SolidColorBrush x:Key="MelsarenErrorBrush" Color="%s" />
            <SolidColorBrush x:Key="MelsarenSurfaceBrush" Color="%s" />
            <SolidColorBrush x:Key="MelsarenOnSurfaceBrush" Color="%s" />
            <SolidColorBrush x:Key="MelsarenOutlineBrush" Color="%s" />
        %s    <CornerRadius x:Key="MelsarenRadius">%d</CornerRadius>
            <x:Double x:Key="MelsarenSpacing">%d</x:Double>
            <FontFamily x:Key="MelsarenFontFamily">%s</FontFamily>
        </ResourceDictionary>
        """.formatted(theme.primary(), theme.secondary(), theme.tertiary(), theme.error(), theme.surface(),
        theme.onSurface(), theme.outline(), colors, theme.radius(), theme.spacing(), HtmlEscaper.escape(theme.fontFamily()));
  }

  /**
   * %1$s repeats the escaped app name in three places and %2$s is the escaped app id. The
   * $targetnametoken$ and $targetentrypoint$ tokens hold no percent sign, so formatted leaves them
   * for the packaging tools.
   */
  static String windowsMobilePackageManifest(String appName, String appId) {
    return """
        <?xml version="1.0" encoding="utf-8"?>
        <Package
          xmlns="http://schemas.microsoft.com/appx/manifest/foundation/windows10"
          xmlns:uap="http://schemas.microsoft.com/appx/manifest/uap/windows10"
          xmlns:rescap="http://schemas.microsoft.com/appx/manifest/foundation/windows10/restrictedcapabilities"
          IgnorableNamespaces="uap rescap">
          <Identity Name="%2$s" Publisher="CN=Melsaren" Version="1.0.0.0" />
          <Properties>
            <DisplayName>%1$s</DisplayName>
            <PublisherDisplayName>Melsaren</PublisherDisplayName>
            <Logo>Assets\\StoreLogo.png</Logo>
          </Properties>
          <Dependencies>
            <TargetDeviceFamily Name="Windows.Universal" MinVersion="10.0.17763.0" MaxVersionTested="10.0.22621.0" />
            <TargetDeviceFamily Name="Windows.Desktop" MinVersion="10.0.17763.0" MaxVersionTested="10.0.22621.0" />
          </Dependencies>
          <Resources>
            <Resource Language="x-generate" />
          </Resources>
          <Applications>
            <Application Id="App" Executable="$targetnametoken$.exe" EntryPoint="$targetentrypoint$">
              <uap:VisualElements
                DisplayName="%1$s"
                Description="%1$s"
                BackgroundColor="transparent"
                Square150x150Logo="Assets\\Square150x150Logo.png"
                Square44x44Logo="Assets\\Square44x44Logo.png" />
            </Application>
          </Applications>
          <Capabilities>
            <rescap:Capability Name="runFullTrust" />
          </Capabilities>
        </Package>
        """.formatted(HtmlEscaper.escape(appName), HtmlEscaper.escape(appId));
  }

  static String windowsMobileBuildPs1() {
    return """
        # Builds the WinUI app. Needs Windows with the .NET SDK and the Windows App SDK.
        $ErrorActionPreference = "Stop"
        Set-Location $PSScriptRoot
        dotnet build MelsarenNative.csproj -c Release -p:Platform=x64 @args
        """;
  }

  /** The theme values every native target writes, with colours as #RRGGBB. */
  private record NativeTheme(
      String primary,
      String secondary,
      String tertiary,
      String error,
      String surface,
      String onSurface,
      String outline,
      int radius,
      int spacing,
      String fontFamily,
      java.util.Map<String, String> colors) {
  }

  /**
   * The same choices as the Android theme compiler: colours that are not #RGB or #RRGGBB fall back
   * (custom ones are dropped), radius xs/md/lg or 6, and only darkMode "dark" picks dark surfaces.
   */
  private static NativeTheme nativeTheme(MelsarenConfig.UiConfig ui) {
    // A null ui falls back to UiConfig.defaults and a null theme to ThemeConfig.minimal.
    MelsarenConfig.UiConfig config = ui == null ? MelsarenConfig.UiConfig.defaults() : ui;
    MelsarenConfig.ThemeConfig theme = config.theme == null ? MelsarenConfig.ThemeConfig.minimal() : config.theme;
    // Unlike themeCss, the match ignores case, and "auto" counts as light here.
    boolean dark = "dark".equalsIgnoreCase(config.darkMode);
    // Only "dense", in any case, gives the 12 spacing; "compact", which scaffoldSpace also treats
    // as small, gives 16 here.
    boolean dense = "dense".equalsIgnoreCase(theme.density);
    // The name is trimmed and lower-cased first, so " MD " gives 8; "sm", "none", "xl" and CSS
    // lengths all fall to 6.
    int radius = switch (theme.radius == null ? "" : theme.radius.trim().toLowerCase(java.util.Locale.ROOT)) {
      case "xs" -> 4;
      case "md" -> 8;
      case "lg" -> 12;
      default -> 6;
    };
    String fontFamily = "Inter";
    // The first configured family wins; no fonts config or an empty list keeps Inter.
    if (config.fonts != null && config.fonts.families != null && !config.fonts.families.isEmpty()) {
      fontFamily = config.fonts.families.get(0).name;
    }
    java.util.Map<String, String> colors = new java.util.LinkedHashMap<>();
    // A custom colour is kept only when both its name and its value come out non-blank: "#abc"
    // becomes "#AABBCC", while a value like rgb(1, 2, 3) gets the "" fallback and the entry is
    // dropped.
    for (java.util.Map.Entry<String, String> color : theme.colors.entrySet()) {
      String name = MelsarenConfig.themeColorName(color.getKey());
      String value = nativeHexColor(color.getValue(), "");
      if (!name.isBlank() && !value.isBlank()) {
        colors.put(name, value);
      }
    }
    // Main colours that are not hex fall back to the constants given here, so each colour in the
    // result is #RRGGBB.
    return new NativeTheme(
        nativeHexColor(theme.primary, "#0F766E"),
        nativeHexColor(theme.secondary, "#475569"),
        nativeHexColor(theme.tertiary, "#2563EB"),
        nativeHexColor(theme.error, "#B91C1C"),
        dark ? "#111827" : "#FFFFFF",
        dark ? "#F8FAFC" : "#16181D",
        dark ? "#334155" : "#D7DDE7",
        radius,
        dense ? 12 : 16,
        fontFamily,
        colors);
  }

  /** "#abc" and "#aabbcc" give "#AABBCC"; anything else gives the fallback. */
  private static String nativeHexColor(String value, String fallback) {
    // Null becomes "", and surrounding spaces are trimmed, so " #0f766e " is accepted.
    String color = value == null ? "" : value.trim();
    if (color.matches("#[0-9a-fA-F]{3}")) {
      // Each digit is doubled: "#abc" becomes "#aabbcc", which the check below then upper-cases.
      color = "#" + color.charAt(1) + color.charAt(1) + color.charAt(2) + color.charAt(2) + color.charAt(3) + color.charAt(3);
    }
    // Exactly six hex digits pass, upper-cased; eight-digit forms with alpha, names and "" get the
    // fallback.
    return color.matches("#[0-9a-fA-F]{6}") ? color.toUpperCase(java.util.Locale.ROOT) : fallback;
  }

  /** The state keys (template expressions), once each, in the order the screen binds them. */
  private static java.util.List<String> nativeStateKeys(
      java.util.List<io.melsaren.nativeui.NativeStateBinding> stateBindings) {
    // An insertion-ordered set keeps the first occurrence, so expressions a, b, a give [a, b];
    // null gives an empty list.
    java.util.Set<String> keys = new java.util.LinkedHashSet<>();
    if (stateBindings != null) {
      for (io.melsaren.nativeui.NativeStateBinding binding : stateBindings) {
        keys.add(binding.expression());
      }
    }
    return new java.util.ArrayList<>(keys);
  }

  private static String nativeStateList(java.util.List<io.melsaren.nativeui.NativeStateBinding> stateBindings) {
    // Used in the generated comments: "none" with no keys, otherwise the keys joined with ", ".
    java.util.List<String> keys = nativeStateKeys(stateBindings);
    return keys.isEmpty() ? "none" : String.join(", ", keys);
  }

  /** Non-blank action names, trimmed, once each. */
  private static java.util.List<String> nativeActionNames(java.util.List<String> actions) {
    // " save ", "save", "" and null give just ["save"]; null and blank entries are skipped and the
    // rest trimmed before the dedupe.
    java.util.Set<String> names = new java.util.LinkedHashSet<>();
    if (actions != null) {
      for (String action : actions) {
        if (action != null && !action.isBlank()) {
          names.add(action.trim());
        }
      }
    }
    return new java.util.ArrayList<>(names);
  }

  /** JSON text placed inside a script element must not close it. */
  private static String nativeScriptJson(String json) {
    // "</script>" becomes "<\/script>"; inside a JSON string "\/" still reads as "/", so the data
    // is unchanged once parsed.
    return json.replace("</", "<\\/");
  }

  /** A string literal body for Swift, Java, C# and QML. */
  private static String nativeCodeString(String value) {
    // Backslashes are doubled first so the escapes added next are not doubled again: a"b\c becomes
    // a\"b\\c. Newlines become \n and carriage returns are dropped.
    return (value == null ? "" : value)
        .replace("\\", "\\\\")
        .replace("\"", "\\\"")
        .replace("\n", "\\n")
        .replace("\r", "");
  }

  /** One line of a key=value or comment line. */
  private static String nativeLine(String value) {
    // Null becomes ""; both line breaks become spaces, so "a\nb" gives "a b" and the value stays
    // on its one line.
    return (value == null ? "" : value).replace('\n', ' ').replace('\r', ' ');
  }
}
