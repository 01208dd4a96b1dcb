package io.melsaren.cli;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Lays a starter template or a sample over a freshly created app: its pages (with routes),
 * components and modules go through the generators, its plugins and preset into the config. The
 * "startup" starter has its own pages, written by StartupTemplate.
 */
final class TemplateApplier {
    private TemplateApplier() {
    }

    static void apply(Path root, MelsarenConfig config, StarterRegistry.Starter starter) {
        if ("startup".equals(starter.id())) {
            StartupTemplate.apply(root, config);
        }
        Path javaRoot = FileSupport.javaPackagePath(root, config.sourcePackage);
        // The generators read and save the config on disk, so it is saved first and their
        // module registrations are read back afterwards.
        config.save(root);
        for (StarterRegistry.Page page : starter.pages()) {
            // Pages the base scaffold already has (HomePage, NotFoundPage) are kept. A blank route
            // means the page gets no route.
            String className = NameStyle.withSuffix(page.name(), "Page");
            if (Files.exists(javaRoot.resolve("pages/" + className + ".java"))) {
                continue;
            }
            String[] argv = page.route() == null || page.route().isBlank()
                    ? new String[]{"generate", "page", page.name(), "--no-route"}
                    : new String[]{"generate", "page", page.name(), "--route", page.route()};
            GenerateCommand.run(root, new Args(argv));
        }
        for (String component : starter.components()) {
            if (!Files.exists(javaRoot.resolve("components/" + NameStyle.pascal(component) + ".java"))) {
                GenerateCommand.run(root, new Args(new String[]{"generate", "component", component}));
            }
        }
        for (String module : starter.modules()) {
            if (!Files.exists(javaRoot.resolve("modules/" + NameStyle.packageSegment(NameStyle.kebab(module))))) {
                GenerateCommand.run(root, new Args(new String[]{"generate", "module", module}));
            }
        }
        config.modules = MelsarenConfig.load(root).modules;
        // The template asks for its modules, so they start enabled.
        for (String module : starter.modules()) {
            config.setModuleEnabled(module, true);
        }
        for (String plugin : starter.plugins()) {
            if (!config.plugins.contains(plugin)) {
                config.plugins.add(plugin);
            }
        }
        if (starter.preset() != null) {
            UiScaffolder.applyPreset(root, config, starter.preset());
        }
        config.save(root);
    }
}
