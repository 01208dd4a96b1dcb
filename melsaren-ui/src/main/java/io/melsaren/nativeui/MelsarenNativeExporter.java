/*
 * Turns template markup into native output: Android requests go to the Android renderer, and every
 * other platform goes to the declarative renderer. The write variants render first and then store
 * the result as UTF-8 text, creating parent directories as needed. Overloads without a route use
 * "/", and Path-based overloads read the template as UTF-8 before delegating to the markup
 * overloads. Both renderers are created once per exporter and shared by every call on it.
 */
package io.melsaren.nativeui;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;

public final class MelsarenNativeExporter {
    private final AndroidNativeRenderer androidRenderer = new AndroidNativeRenderer();
    private final DeclarativeNativeRenderer declarativeRenderer = new DeclarativeNativeRenderer();

    public NativeRenderResult render(NativePlatform platform, String markup) {
        return render(platform, markup, "/");
    }

    /**
     * A null platform fails before dispatch; ANDROID goes through renderAndroidLayout, so
     * render(ANDROID, ...) and renderAndroidLayout give the same result.
     */
    public NativeRenderResult render(NativePlatform platform, String markup, String route) {
        Objects.requireNonNull(platform, "platform");
        if (platform == NativePlatform.ANDROID) {
            return renderAndroidLayout(markup, route);
        }
        return declarativeRenderer.render(platform, markup, route);
    }

    public NativeTreeResult renderAndroidTree(String markup) {
        return androidRenderer.renderTree(markup);
    }

    public NativeRenderResult renderAndroidLayout(String markup) {
        return androidRenderer.render(markup);
    }

    public NativeRenderResult renderAndroidLayout(String markup, String route) {
        return androidRenderer.render(markup, route);
    }

    public NativeRenderResult writeAndroidLayout(String markup, Path outputFile) throws IOException {
        return writeAndroidLayout(markup, outputFile, "/");
    }

    /**
     * Writes result.xml(), whereas the platform-generic write stores result.content(); the output
     * path is checked before rendering, and directories are created only after rendering succeeds.
     */
    public NativeRenderResult writeAndroidLayout(String markup, Path outputFile, String route) throws IOException {
        Objects.requireNonNull(outputFile, "outputFile");
        var result = renderAndroidLayout(markup, route);
        var parent = outputFile.getParent();
        // getParent is null for a bare file name, which resolves against the working directory;
        // createDirectories accepts directories that already exist.
        if (parent != null) {
            Files.createDirectories(parent);
        }
        // With default options writeString creates the file or truncates an existing one before
        // writing.
        Files.writeString(outputFile, result.xml(), StandardCharsets.UTF_8);
        return result;
    }

    public NativeRenderResult writeAndroidLayout(Path templateFile, Path outputFile) throws IOException {
        return writeAndroidLayout(templateFile, outputFile, "/");
    }

    public NativeRenderResult writeAndroidLayout(Path templateFile, Path outputFile, String route) throws IOException {
        Objects.requireNonNull(templateFile, "templateFile");
        var markup = Files.readString(templateFile, StandardCharsets.UTF_8);
        return writeAndroidLayout(markup, outputFile, route);
    }

    public NativeRenderResult write(NativePlatform platform, String markup, Path outputFile) throws IOException {
        return write(platform, markup, outputFile, "/");
    }

    /**
     * Same flow as writeAndroidLayout but for any platform, writing result.content() from the
     * dispatched render.
     */
    public NativeRenderResult write(NativePlatform platform, String markup, Path outputFile, String route) throws IOException {
        Objects.requireNonNull(outputFile, "outputFile");
        var result = render(platform, markup, route);
        var parent = outputFile.getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        Files.writeString(outputFile, result.content(), StandardCharsets.UTF_8);
        return result;
    }

    public NativeRenderResult write(NativePlatform platform, Path templateFile, Path outputFile) throws IOException {
        return write(platform, templateFile, outputFile, "/");
    }

    public NativeRenderResult write(
        NativePlatform platform,
        Path templateFile,
        Path outputFile,
        String route
    ) throws IOException {
        // The template is read fully into memory before the output path is checked in the
        // delegated overload.
        Objects.requireNonNull(templateFile, "templateFile");
        var markup = Files.readString(templateFile, StandardCharsets.UTF_8);
        return write(platform, markup, outputFile, route);
    }
}
