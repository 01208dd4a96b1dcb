/*
 * Checks at compile time that every method or constructor carrying the Template annotation names a
 * file that can be found. For each annotated executable element it trims the annotation value,
 * finds the nearest enclosing type, turns that type's package into a slash-separated path and
 * prefixes it to the value. resourceExists then looks that path up, first in the class output
 * location and then in the source path, and a miss becomes an ERROR diagnostic on the method. The
 * processor never claims the annotation, so other processors still see it.
 */
package io.melsaren.core.processor;

import io.melsaren.core.Template;

import java.io.IOException;
import java.io.InputStream;
import java.util.Set;

import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.RoundEnvironment;
import javax.annotation.processing.SupportedAnnotationTypes;
import javax.lang.model.SourceVersion;
import javax.lang.model.element.Element;
import javax.lang.model.element.ExecutableElement;
import javax.lang.model.element.PackageElement;
import javax.lang.model.element.TypeElement;
import javax.tools.Diagnostic;
import javax.tools.FileObject;
import javax.tools.StandardLocation;

/**
 * Compile-time validation for {@link Template}: checks that the referenced file
 * exists under the same package as the declaring class and reports an
 * {@code ERROR} diagnostic when it cannot be found.
 */
@SupportedAnnotationTypes("io.melsaren.core.Template")
public final class TemplateProcessor extends AbstractProcessor {

    /**
     * Declares whatever source level the running compiler knows, rather than a fixed version.
     */
    @Override
    public SourceVersion getSupportedSourceVersion() {
        return SourceVersion.latestSupported();
    }

    @Override
    public boolean process(Set<? extends TypeElement> annotations, RoundEnvironment env) {
        for (Element el : env.getElementsAnnotatedWith(Template.class)) {
            // Only executable elements are checked; the annotation on any other kind of element is
            // skipped without a message.
            if (!(el instanceof ExecutableElement m)) continue;
            String resource = m.getAnnotation(Template.class).value().trim();
            // An empty or all-whitespace value is skipped rather than reported.
            if (resource.isEmpty()) continue;
            TypeElement enclosing = nearestType(m);
            if (enclosing == null) continue;
            PackageElement pkg = processingEnv.getElementUtils().getPackageOf(enclosing);
            // Example: package io.example.ui with value "book.html" gives
            // "io/example/ui/book.html"; in the unnamed package the qualified name is empty, so
            // the value is used on its own.
            String relativePath = pkg.getQualifiedName().toString().replace('.', '/');
            String full = relativePath.isEmpty() ? resource : relativePath + "/" + resource;
            if (!resourceExists(full)) {
                // An ERROR fails the compilation, and attaching the method element makes the
                // compiler point at that method.
                processingEnv.getMessager().printMessage(Diagnostic.Kind.ERROR,
                        "Melsaren: @Template resource not found on classpath: " + full, m);
            }
        }
        // Returning false leaves the annotation unclaimed for other processors.
        return false;
    }

    /**
     * The package argument is empty because the full relative path is passed as the name. Any
     * IOException from the first location, including a missing file, moves on to the second
     * lookup, and a failure there yields false.
     */
    private boolean resourceExists(String path) {
        try {
            FileObject fo = processingEnv.getFiler()
                    .getResource(StandardLocation.CLASS_OUTPUT, "", path);
            try (InputStream in = fo.openInputStream()) { return in != null; }
        } catch (IOException ignore) {
            try {
                FileObject fo = processingEnv.getFiler()
                        .getResource(StandardLocation.SOURCE_PATH, "", path);
                try (InputStream in = fo.openInputStream()) { return in != null; }
            } catch (IOException ignore2) {
                return false;
            }
        }
    }

    /**
     * Walks outward from el itself through its enclosing elements and stops at the first type. It
     * returns null only if the chain runs out without reaching one.
     */
    private static TypeElement nearestType(Element el) {
        for (Element e = el; e != null; e = e.getEnclosingElement()) {
            if (e instanceof TypeElement t) return t;
        }
        return null;
    }
}
