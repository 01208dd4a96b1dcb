/*
 * Copies bundled MVC demo sources from the classpath into the project's source package and adds
 * the Melsaren artifacts they need to pom.xml. run serves the "mvc demo" command and picks a
 * template set from flags. scaffold serves mode scaffolding and picks it from a kind string. Both
 * add the dependencies before installing the files. install reads each template as UTF-8, renames
 * the app package in Java templates, and writes each file under the Java or resource tree for the
 * package.
 */
package io.melsaren.cli;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

final class MvcDemoCommand {
    /**
     * Classpath prefix joined to each template's resource path in readTemplate.
     */
    private static final String TEMPLATE_ROOT = "io/melsaren/cli/mvc/";
    /**
     * Each entry holds a template path under TEMPLATE_ROOT, the tree it goes to, and an output
     * path relative to the package directory. For example, basic/pages/MvcDashboardPage.html lands
     * at pages/MvcDashboardPage.html under the resource package path.
     */
    private static final TemplateFile[] BASIC_FILES = {
            new TemplateFile("basic/services/GreetingService.java", Target.JAVA, "services/GreetingService.java"),
            new TemplateFile("basic/controllers/StatusController.java", Target.JAVA, "controllers/StatusController.java"),
            new TemplateFile("basic/pages/MvcDashboardPage.java", Target.JAVA, "pages/MvcDashboardPage.java"),
            new TemplateFile("basic/MvcDemoServer.java", Target.JAVA, "MvcDemoServer.java"),
            new TemplateFile("basic/pages/MvcDashboardPage.html", Target.RESOURCE, "pages/MvcDashboardPage.html")
    };
    /**
     * Secure variant: seven templates, five of them Java sources and two HTML pages.
     */
    private static final TemplateFile[] SECURE_FILES = {
            new TemplateFile("secure/services/SecurityService.java", Target.JAVA, "services/SecurityService.java"),
            new TemplateFile("secure/controllers/AuthController.java", Target.JAVA, "controllers/AuthController.java"),
            new TemplateFile("secure/pages/LoginPage.java", Target.JAVA, "pages/LoginPage.java"),
            new TemplateFile("secure/pages/SecureDashboardPage.java", Target.JAVA, "pages/SecureDashboardPage.java"),
            new TemplateFile("secure/SecureMvcDemoServer.java", Target.JAVA, "SecureMvcDemoServer.java"),
            new TemplateFile("secure/pages/LoginPage.html", Target.RESOURCE, "pages/LoginPage.html"),
            new TemplateFile("secure/pages/SecureDashboardPage.html", Target.RESOURCE, "pages/SecureDashboardPage.html")
    };
    /**
     * SpringFabric variant. Its Java sources include an axis package of query, result and handler
     * classes.
     */
    private static final TemplateFile[] SPRING_FABRIC_FILES = {
            new TemplateFile("springfabric/axis/StatusQuery.java", Target.JAVA, "axis/StatusQuery.java"),
            new TemplateFile("springfabric/axis/StatusResult.java", Target.JAVA, "axis/StatusResult.java"),
            new TemplateFile("springfabric/axis/StatusAxisHandler.java", Target.JAVA, "axis/StatusAxisHandler.java"),
            new TemplateFile("springfabric/pages/SpringFabricDashboardPage.java", Target.JAVA, "pages/SpringFabricDashboardPage.java"),
            new TemplateFile("springfabric/SpringFabricMvcDemoServer.java", Target.JAVA, "SpringFabricMvcDemoServer.java"),
            new TemplateFile("springfabric/pages/SpringFabricDashboardPage.html", Target.RESOURCE, "pages/SpringFabricDashboardPage.html")
    };

    private MvcDemoCommand() {
    }

    static void run(Path cwd, Args args) {
        List<String> positional = args.positionalFrom(1);
        // The first positional argument must be exactly "demo".
        if (positional.isEmpty() || !"demo".equals(positional.get(0))) {
            throw new CliException("Usage: melsaren mvc demo [--secure|--spring-fabric]");
        }
        Path root = FileSupport.requireProjectRoot(cwd);
        MelsarenConfig config = MelsarenConfig.load(root);
        // --auth and --jwt are aliases for --secure, and --springfabric and --fabric are aliases
        // for --spring-fabric.
        boolean secure = args.has("--secure") || args.has("--auth") || args.has("--jwt");
        boolean springFabric = args.has("--spring-fabric") || args.has("--springfabric") || args.has("--fabric");
        if (secure && springFabric) {
            throw new CliException("Use either --secure or --spring-fabric for the MVC demo, not both.");
        }
        // Every variant uses the MVC runtime; inject its dependency
        // so the demo compiles against a generated project's pom.xml.
        ensureDependency(root, "melsaren-mvc");
        if (springFabric) {
            // SpringFabric needs both melsaren-mvc and melsaren-springfabric. melsaren-mvc is added
            // first.
            ensureDependency(root, "melsaren-springfabric");
            install(root, config.sourcePackage, SPRING_FABRIC_FILES);
            System.out.println("Installed SpringFabric MVC AXIS handler demo");
        } else {
            // Neither flag selects the basic endpoint demo.
            install(root, config.sourcePackage, secure ? SECURE_FILES : BASIC_FILES);
            System.out.println(secure ? "Installed secure MVC login/dashboard demo" : "Installed MVC backend endpoint demo");
        }
    }

    /**
     * Installs the MVC app for the given {@code kind} ("secure", "spring-fabric", or anything else for basic)
     * and adds the runtime dependencies.
     */
    static void scaffold(Path root, MelsarenConfig config, String kind) {
        // The match is exact. "springfabric" or "secure-mode" falls through to the basic set,
        // unlike the flag aliases run accepts.
        TemplateFile[] files = switch (kind) {
            case "secure" -> SECURE_FILES;
            case "spring-fabric" -> SPRING_FABRIC_FILES;
            default -> BASIC_FILES;
        };
        ensureDependency(root, "melsaren-mvc");
        if ("spring-fabric".equals(kind)) {
            ensureDependency(root, "melsaren-springfabric");
        }
        install(root, config.sourcePackage, files);
    }

    /**
     * Files are written in array order. A missing template throws partway through the loop, and
     * the files already written stay on disk.
     */
    private static void install(Path root, String packageName, TemplateFile[] files) {
        Path javaRoot = FileSupport.javaPackagePath(root, packageName);
        Path resourceRoot = FileSupport.resourcePackagePath(root, packageName);
        for (TemplateFile file : files) {
            String content = readTemplate(file.resource());
            if (file.target() == Target.JAVA) {
                content = repackage(content, packageName);
            }
            // Java templates go under the package's Java source directory and resources under its
            // resource directory.
            Path base = file.target() == Target.JAVA ? javaRoot : resourceRoot;
            FileSupport.write(base.resolve(file.output()), content);
        }
    }

    /**
     * Adds a Melsaren dependency (given by artifact id) to the generated
     * project's {@code pom.xml}, if it is not already present.
     */
    private static void ensureDependency(Path root, String artifactId) {
        Path pom = root.resolve("pom.xml");
        String xml = FileSupport.read(pom);
        // A match anywhere in the pom counts as present, except one inside
        // dependencyManagement.
        if (UiScaffolder.withoutDependencyManagement(xml).contains("<artifactId>" + artifactId + "</artifactId>")) return;
        // A negative result means no suitable project-level dependencies section was found.
        int dependenciesEnd = UiScaffolder.projectDependenciesEnd(xml);
        if (dependenciesEnd < 0) {
            throw new CliException("Cannot add " + artifactId + ": pom.xml has no </dependencies> section");
        }
        // No version element is written.
        String dependency = """
                    <dependency>
                      <groupId>one.nextera.openat.melsaren</groupId>
                      <artifactId>%s</artifactId>
                    </dependency>
                """.formatted(artifactId);
        // Splices the new dependency in just before the position UiScaffolder returned, then
        // rewrites the whole pom.
        FileSupport.write(pom, xml.substring(0, dependenciesEnd) + dependency + xml.substring(dependenciesEnd));
    }

    private static String repackage(String content, String packageName) {
        // Templates are written for package app, so no rewrite is needed in that case.
        if ("app".equals(packageName)) return content;
        // Only package and import prefixes are rewritten. For com.acme, "package app.pages;"
        // becomes "package com.acme.pages;" and "import app.services.GreetingService;" becomes
        // "import com.acme.services.GreetingService;".
        return content
                .replace("package app.", "package " + packageName + ".")
                .replace("package app;", "package " + packageName + ";")
                .replace("import app.", "import " + packageName + ".");
    }

    private static String readTemplate(String resource) {
        String path = TEMPLATE_ROOT + resource;
        // Loads the template through the class loader. try-with-resources closes the stream on
        // every path.
        try (InputStream input = MvcDemoCommand.class.getClassLoader().getResourceAsStream(path)) {
            // A null stream means the resource is absent, which is reported as a missing template.
            if (input == null) {
                throw new CliException("MVC demo template not found: " + path);
            }
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new CliException("Could not read MVC demo template " + path + ": " + e.getMessage());
        }
    }

    /**
     * Decides both the target directory and whether package renaming is applied.
     */
    private enum Target {
        JAVA,
        RESOURCE
    }

    private record TemplateFile(String resource, Target target, String output) {
    }
}
