/*
 * Implements "melsaren generate <kind> <name>", writing Java sources and resource templates for a
 * page, component, store, service, boot class, layout or module into the project's source package.
 * Each generator derives a class name with NameStyle and places files under javaPackagePath and
 * resourcePackagePath. Existing files are refused, except for pages given --force. Pages are also
 * routed by editing RouterBoot.java as text. Boot classes and modules are recorded in
 * melsaren.config.json, so those generators save the config after writing their files.
 */
package io.melsaren.cli;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

final class GenerateCommand {
    private GenerateCommand() {}

    static void run(Path root, Args args) {
        root = FileSupport.requireProjectRoot(root);
        List<String> positional = args.positionalFrom(1);
        // A kind and a name are both required; any further positional values are not used.
        if (positional.size() < 2) {
            throw new CliException("Usage: melsaren generate <page|component|store|service|boot|layout|module> <name>");
        }
        MelsarenConfig config = MelsarenConfig.load(root);
        String kind = positional.get(0);
        String name = positional.get(1);
        switch (kind) {
            case "page" -> page(root, config, name, args);
            case "component" -> component(root, config, name);
            case "store" -> store(root, config, name);
            case "service" -> service(root, config, name);
            case "boot" -> boot(root, config, name);
            case "layout" -> layout(root, config, name);
            case "module" -> module(root, config, name);
            default -> throw new CliException("Unknown generator '" + kind + "'.");
        }
    }

    private static void page(Path root, MelsarenConfig config, String name, Args args) {
        String className = NameStyle.withSuffix(name, "Page");
        String pageKind = args.option("--kind", null);
        String routePath = args.option("--route", null);
        boolean noRoute = args.has("--no-route");
        boolean force = args.has("--force");

        String ext = config.pageExtension();
        // The Java file and its template mirror each other: pages/<class>.java under src/main/java
        // and pages/<class>.<ext> under src/main/resources, both inside the source package
        // directory, with the extension taken from the config.
        Path javaFile = FileSupport.javaPackagePath(root, config.sourcePackage).resolve("pages/" + className + ".java");
        Path htmlFile = FileSupport.resourcePackagePath(root, config.sourcePackage)
                .resolve("pages/" + className + "." + ext);
        String javaSrc = Templates.page(config.sourcePackage, className, NameStyle.title(name), ext);
        String htmlSrc = Templates.asPageTemplate(Templates.pageHtml(pageKind), ext);
        // With --force both files are replaced. Without it, a conflict on the Java file stops
        // before the template is written, but a conflict only on the template leaves the newly
        // written Java file in place.
        if (force) {
            FileSupport.write(javaFile, javaSrc);
            FileSupport.write(htmlFile, htmlSrc);
        } else {
            FileSupport.writeNew(javaFile, javaSrc);
            FileSupport.writeNew(htmlFile, htmlSrc);
        }
        System.out.println("Generated page " + className);

        if (!noRoute) {
            // Without --route the URL is "/" followed by NameStyle.kebab of the name as typed, not
            // of the suffixed class name.
            String url = routePath != null ? routePath : "/" + NameStyle.kebab(name);
            registerRoute(root, config, className, url);
        }
    }

    /** Best-effort: insert {@code app.route(...)} into RouterBoot.boot(), before app.notFound(). Skips if exists. */
    private static void registerRoute(Path root, MelsarenConfig config, String className, String url) {
        Path bootFile = FileSupport.javaPackagePath(root, config.sourcePackage).resolve("boot/RouterBoot.java");
        // A project without RouterBoot.java gets the page files only, and no error is raised.
        if (!Files.exists(bootFile)) return;
        try {
            String src = Files.readString(bootFile);
            // The duplicate check matches only this exact text, including the four-space indent
            // and the trailing newline.
            String routeLine = "    app.route(\"" + url + "\", " + className + ".class);\n";
            if (src.contains(routeLine)) return; // idempotent
            // add import near the top
            String importLine = "import " + config.sourcePackage + ".pages." + className + ";\n";
            // Import placement is tried in this order: before the NotFoundPage import, then before
            // the first io.melsaren.core import, then after the first ";\n\n". If none is found, no
            // import is added.
            if (!src.contains(importLine)) {
                // Inserting at this index puts the new import on the line directly before the
                // NotFoundPage import, keeping page imports together.
                int notFoundImport = src.indexOf("import " + config.sourcePackage + ".pages.NotFoundPage;");
                if (notFoundImport >= 0) {
                    src = src.substring(0, notFoundImport) + importLine + src.substring(notFoundImport);
                } else {
                    // fallback: before first io.melsaren.core import
                    int firstCoreImport = src.indexOf("import io.melsaren.core.");
                    if (firstCoreImport >= 0) {
                        src = src.substring(0, firstCoreImport) + importLine + src.substring(firstCoreImport);
                    } else {
                        // Adding 3 moves past ";\n\n", so the import lands after the blank line
                        // that follows the first statement, normally the package declaration.
                        int packageEnd = src.indexOf(";\n\n");
                        if (packageEnd >= 0) {
                            src = src.substring(0, packageEnd + 3) + importLine + src.substring(packageEnd + 3);
                        }
                    }
                }
            }
            // insert route before app.notFound(
            String marker = "    app.notFound(";
            // The marker includes four leading spaces, so it only matches an app.notFound( call
            // indented exactly that way.
            int idx = src.indexOf(marker);
            if (idx >= 0) {
                src = src.substring(0, idx) + routeLine + src.substring(idx);
            } else {
                // fallback: before the closing of boot method
                int bootMethod = src.indexOf("public void boot");
                // The search looks after "public void boot" for a method's closing brace followed
                // by the class's closing brace. If it is not found, src carries only any import
                // change when it is written back.
                int methodEnd = bootMethod >= 0 ? src.indexOf("  }\n}", bootMethod) : -1;
                if (methodEnd >= 0) {
                    src = src.substring(0, methodEnd) + routeLine + src.substring(methodEnd);
                }
            }
            Files.writeString(bootFile, src);
            System.out.println("Registered route " + url + " -> " + className);
        } catch (IOException e) {
            // Only I/O failures land here, and the page files already written remain on disk.
            throw new CliException("Failed to update RouterBoot: " + e.getMessage());
        }
    }

    private static void component(Path root, MelsarenConfig config, String name) {
        String className = NameStyle.pascal(name);
        Path file = FileSupport.javaPackagePath(root, config.sourcePackage).resolve("components/" + className + ".java");
        // As with pages, the Java file is written before the HTML template, so a template conflict
        // leaves the Java file behind.
        FileSupport.writeNew(file, Templates.component(config.sourcePackage, className));
        FileSupport.writeNew(FileSupport.resourcePackagePath(root, config.sourcePackage).resolve("components/" + className + ".html"), Templates.componentHtml());
        System.out.println("Generated component " + className);
    }

    private static void store(Path root, MelsarenConfig config, String name) {
        String className = NameStyle.withSuffix(name, "Store");
        Path file = FileSupport.javaPackagePath(root, config.sourcePackage).resolve("stores/" + className + ".java");
        FileSupport.writeNew(file, Templates.store(config.sourcePackage, className));
        System.out.println("Generated store " + className);
    }

    private static void service(Path root, MelsarenConfig config, String name) {
        String className = NameStyle.withSuffix(name, "Service");
        Path file = FileSupport.javaPackagePath(root, config.sourcePackage).resolve("services/" + className + ".java");
        FileSupport.writeNew(file, Templates.service(config.sourcePackage, className));
        System.out.println("Generated service " + className);
    }

    private static void boot(Path root, MelsarenConfig config, String name) {
        String className = NameStyle.withSuffix(name, "Boot");
        Path file = FileSupport.javaPackagePath(root, config.sourcePackage).resolve("boot/" + className + ".java");
        FileSupport.writeNew(file, Templates.boot(config.sourcePackage, className));
        String fqcn = config.sourcePackage + ".boot." + className;
        // The contains check keeps the config's boot list free of duplicates, and the config is
        // saved only when the list actually changed.
        if (!config.boot.contains(fqcn)) {
            config.boot.add(fqcn);
            config.save(root);
        }
        System.out.println("Generated boot file " + className);
    }

    private static void layout(Path root, MelsarenConfig config, String name) {
        String className = NameStyle.withSuffix(name, "Layout");
        Path file = FileSupport.javaPackagePath(root, config.sourcePackage).resolve("layouts/" + className + ".java");
        FileSupport.writeNew(file, Templates.layout(config.sourcePackage, className));
        FileSupport.writeNew(FileSupport.resourcePackagePath(root, config.sourcePackage).resolve("layouts/" + className + ".html"), Templates.layoutHtml(config.appName));
        System.out.println("Generated layout " + className);
    }

    private static void module(Path root, MelsarenConfig config, String name) {
        String moduleName = NameStyle.kebab(name);
        // The kebab name is used for the config entry, its packageSegment for the directory, and
        // withSuffix of it for the class. Three Java files and five empty subdirectories share
        // moduleRoot, and the page template goes to the matching resources directory.
        String modulePackage = NameStyle.packageSegment(moduleName);
        String className = NameStyle.withSuffix(moduleName, "Module");
        Path moduleRoot = FileSupport.javaPackagePath(root, config.sourcePackage).resolve("modules/" + modulePackage);

        FileSupport.writeNew(moduleRoot.resolve(className + ".java"), Templates.module(config.sourcePackage, moduleName, modulePackage, className));
        FileSupport.writeNew(moduleRoot.resolve(NameStyle.pascal(moduleName) + "Routes.java"), Templates.moduleRoutes(config.sourcePackage, moduleName, modulePackage));
        FileSupport.writeNew(moduleRoot.resolve("pages/" + NameStyle.pascal(moduleName) + "Page.java"), Templates.modulePage(config.sourcePackage, moduleName, modulePackage));
        FileSupport.writeNew(FileSupport.resourcePackagePath(root, config.sourcePackage).resolve("modules/" + modulePackage + "/pages/" + NameStyle.pascal(moduleName) + "Page.html"), Templates.modulePageHtml(moduleName));
        // Files.createDirectories does not fail when the directory already exists, so these calls
        // cannot conflict with earlier content.
        FileSupport.ensureDirectory(moduleRoot.resolve("components"));
        FileSupport.ensureDirectory(moduleRoot.resolve("services"));
        FileSupport.ensureDirectory(moduleRoot.resolve("stores"));
        FileSupport.ensureDirectory(moduleRoot.resolve("policies"));
        FileSupport.ensureDirectory(moduleRoot.resolve("dto"));

        String fqcn = config.sourcePackage + ".modules." + modulePackage + "." + className;
        // The module is recorded and saved only after all its files are written, so a file
        // conflict earlier leaves melsaren.config.json untouched.
        config.addModule(moduleName, fqcn, false);
        config.save(root);
        System.out.println("Generated module " + moduleName);
    }
}
