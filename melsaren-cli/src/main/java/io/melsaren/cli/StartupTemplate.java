/*
 * Turns a scaffolded project into a startup marketing site by writing generated Java sources, page
 * templates and a stylesheet straight to disk. apply is the single entry point: it writes a router
 * boot class, a layout class and six page classes, and removes the base demo card. It then writes
 * the matching layout and page templates and app.css. The project config supplies the source
 * package, app name and page extension. When that extension is jvl, every template is wrapped in a
 * template element and the JVL command is run over the resources afterwards.
 */
package io.melsaren.cli;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Static utility; apply is its only non-private member.
 */
final class StartupTemplate {
    private StartupTemplate() {}

    static void apply(Path root, MelsarenConfig config) {
        String ext = config.pageExtension();
        // Any extension other than exactly jvl, such as html, writes the templates as raw HTML.
        boolean jvl = "jvl".equals(ext);
        // Java classes go under the package path and their templates under the matching resource
        // package path, so pages/HomePage.java and pages/HomePage.<ext> share the same relative
        // path.
        Path javaRoot = FileSupport.javaPackagePath(root, config.sourcePackage);
        Path resourceRoot = FileSupport.resourcePackagePath(root, config.sourcePackage);

        FileSupport.write(javaRoot.resolve("boot/RouterBoot.java"), routerBoot(config.sourcePackage));
        FileSupport.write(javaRoot.resolve("layouts/MainLayout.java"), layoutJava(config.sourcePackage));
        // Removes the demo card's Java class and both template variants, .html and .jvl, whatever
        // extension is configured. Files that are absent are skipped.
        deleteBaseDemoComponent(javaRoot, resourceRoot);
        // Each title becomes the page's @State title field, which its template renders through {{
        // title }`}. The home hero therefore reads "Launch faster with a Melsaren app…".
        writePageJava(javaRoot, config.sourcePackage, "HomePage", "Launch faster");
        // These class names must match the imports in routerBoot, or the generated boot class will
        // not compile. They must also match the template files written below.
        writePageJava(javaRoot, config.sourcePackage, "ProductPage", "Product");
        writePageJava(javaRoot, config.sourcePackage, "TractionPage", "Traction");
        writePageJava(javaRoot, config.sourcePackage, "PricingPage", "Pricing");
        writePageJava(javaRoot, config.sourcePackage, "ContactPage", "Contact");
        // NotFoundPage gets a class and a template but no route; routerBoot registers it through
        // app.notFound instead.
        writePageJava(javaRoot, config.sourcePackage, "NotFoundPage", "Not found");

        // Only the layout and home templates embed the app name, HTML-escaped; the other pages are
        // fixed text.
        writeTemplate(resourceRoot.resolve("layouts/MainLayout." + ext), layoutTemplate(config.appName), jvl);
        writeTemplate(resourceRoot.resolve("pages/HomePage." + ext), homePage(config.appName), jvl);
        writeTemplate(resourceRoot.resolve("pages/ProductPage." + ext), productPage(), jvl);
        writeTemplate(resourceRoot.resolve("pages/TractionPage." + ext), tractionPage(), jvl);
        writeTemplate(resourceRoot.resolve("pages/PricingPage." + ext), pricingPage(), jvl);
        writeTemplate(resourceRoot.resolve("pages/ContactPage." + ext), contactPage(), jvl);
        writeTemplate(resourceRoot.resolve("pages/NotFoundPage." + ext), notFoundPage(), jvl);
        // The stylesheet goes under the plain resources root, not the package path, and is written
        // as CSS in both modes.
        FileSupport.write(FileSupport.resourcesPath(root).resolve("styles/app.css"), css());

        ModeScaffolder.configureRouter(root, "web", "history", true);
        if (jvl) {
            // Runs the JVL command as if it were invoked with the arguments jvl
            // src/main/resources, over the templates just written.
            JvlCommand.run(root, new Args(new String[]{"jvl", "src/main/resources"}));
        }
    }

    /**
     * Writes pages/<className>.java under the Java package root. The title reaches the generated
     * field through pageJava, which escapes it.
     */
    private static void writePageJava(Path javaRoot, String packageName, String className, String title) {
        FileSupport.write(javaRoot.resolve("pages/" + className + ".java"), pageJava(packageName, className, title));
    }

    /**
     * The extension is already part of path. The HTML is wrapped by asJvl only when jvl is true
     * and is otherwise written unchanged.
     */
    private static void writeTemplate(Path path, String html, boolean jvl) {
        FileSupport.write(path, jvl ? asJvl(html) : html);
    }

    private static void deleteBaseDemoComponent(Path javaRoot, Path resourceRoot) {
        deleteIfExists(javaRoot.resolve("components/DemoMetricCard.java"));
        deleteIfExists(resourceRoot.resolve("components/DemoMetricCard.html"));
        deleteIfExists(resourceRoot.resolve("components/DemoMetricCard.jvl"));
    }

    /**
     * Files.deleteIfExists returns quietly when the path is absent. Any IOException is rethrown as
     * a CliException naming the path, which stops apply partway with the earlier files already
     * written.
     */
    private static void deleteIfExists(Path path) {
        try {
            Files.deleteIfExists(path);
        } catch (IOException e) {
            throw new CliException("Could not remove startup scaffold artifact " + path + ": " + e.getMessage());
        }
    }

    /**
     * Strips surrounding whitespace, indents each line by two spaces and wraps the result. For
     * example, "<a>\n<b>\n" becomes "<template>\n  <a>\n  <b>\n</template>\n". The strip drops the
     * text block's trailing newline, which would otherwise become an indented blank line before
     * the closing tag.
     */
    private static String asJvl(String html) {
        return "<template>\n" + indent(html.strip(), "  ") + "\n</template>\n";
    }

    /**
     * Puts prefix before the first line and after every \n, so each line is indented, blank ones
     * included. Only \n counts as a line break, which fits text blocks because they normalise line
     * endings to \n.
     */
    private static String indent(String value, String prefix) {
        return prefix + value.replace("\n", "\n" + prefix);
    }

    /**
     * Every %s is the package name, so the number of formatted arguments must equal the number of
     * placeholders, seven here; adding an import means adding an argument. The routes match the
     * hrefs in layoutTemplate and homePage.
     */
    private static String routerBoot(String packageName) {
        return """
                package %s.boot;

                import %s.pages.ContactPage;
                import %s.pages.HomePage;
                import %s.pages.NotFoundPage;
                import %s.pages.PricingPage;
                import %s.pages.ProductPage;
                import %s.pages.TractionPage;
                import io.melsaren.core.Boot;
                import io.melsaren.core.MelsarenApp;
                import io.melsaren.core.MelsarenBoot;

                @Boot(order = 10)
                public final class RouterBoot implements MelsarenBoot {
                  @Override
                  public void boot(MelsarenApp app) {
                    app.route("/", HomePage.class, "MainLayout");
                    app.route("/product", ProductPage.class, "MainLayout");
                    app.route("/traction", TractionPage.class, "MainLayout");
                    app.route("/pricing", PricingPage.class, "MainLayout");
                    app.route("/contact", ContactPage.class, "MainLayout");
                    app.notFound(NotFoundPage.class);
                  }
                }
                """.formatted(packageName, packageName, packageName, packageName, packageName, packageName, packageName);
    }

    private static String layoutJava(String packageName) {
        return """
                package %s.layouts;

                import io.melsaren.core.Component;
                import io.melsaren.core.Template;

                @Component("main-layout")
                public final class MainLayout {
                  @Template("MainLayout.html")
                  public String view() {
                    return "";
                  }
                }
                """.formatted(packageName);
    }

    /**
     * Five placeholders are filled in order: package, component name from NameStyle.kebab of the
     * class name, class name, title escaped as a Java string literal, and the class name again for
     * the .html template name. Only the title is escaped, because it is the only value placed
     * inside quotes in the Java source.
     */
    private static String pageJava(String packageName, String className, String title) {
        return """
                package %s.pages;

                import io.melsaren.core.Component;
                import io.melsaren.core.State;
                import io.melsaren.core.Template;

                @Component("%s")
                public final class %s {
                  @State
                  public String title = "%s";

                  @Template("%s.html")
                  public String template() {
                    return "";
                  }
                }
                """.formatted(packageName, NameStyle.kebab(className), className, escapeJava(title), className);
    }

    /**
     * appName is HTML-escaped before it fills the single %s, so a name such as A&B is shown as
     * text rather than parsed as markup. The nav links carry data-jv-router and point at the
     * routes registered in routerBoot.
     */
    private static String layoutTemplate(String appName) {
        return """
                <j-layout class="startup-shell">
                  <j-header class="startup-header">
                    <a class="startup-brand" href="/" data-jv-router>
                      <span class="startup-brand__mark">J</span>
                      <span>%s</span>
                    </a>
                    <nav class="startup-nav" aria-label="Primary navigation">
                      <a href="/product" data-jv-router>Product</a>
                      <a href="/traction" data-jv-router>Traction</a>
                      <a href="/pricing" data-jv-router>Pricing</a>
                      <a href="/contact" data-jv-router>Contact</a>
                    </nav>
                    <a class="startup-cta startup-cta--small" href="/contact" data-jv-router>Book demo</a>
                  </j-header>
                  <j-page-container class="startup-main">
                    <router-view></router-view>
                  </j-page-container>
                  <j-footer class="startup-footer">
                    <span>Built with Melsaren</span>
                    <a href="/contact" data-jv-router>Start a conversation</a>
                  </j-footer>
                </j-layout>
                """.formatted(escapeHtml(appName));
    }

    /**
     * {{ title }} is left for the page's title state, and the one %s takes the escaped app name.
     * Because this block goes through formatted, a literal percent sign added here would have to
     * be written %%.
     */
    private static String homePage(String appName) {
        return """
                <j-page class="startup-page startup-home">
                  <section class="startup-hero">
                    <p class="startup-kicker">Startup launch system</p>
                    <h1>{{ title }} with a Melsaren app that is ready for every target.</h1>
                    <p class="startup-lead">%s ships a focused product story, pricing, traction proof, and contact flow from the first commit.</p>
                    <div class="startup-actions">
                      <a class="startup-cta" href="/product" data-jv-router>Explore product</a>
                      <a class="startup-link" href="/pricing" data-jv-router>View pricing</a>
                    </div>
                  </section>
                  <section class="startup-proof-grid" aria-label="Highlights">
                    <article>
                      <span>01</span>
                      <strong>Java pages</strong>
                      <p>Routes and state stay in Java classes with @Template resources.</p>
                    </article>
                    <article>
                      <span>02</span>
                      <strong>HTML output</strong>
                      <p>JVL authoring compiles to browser-ready HTML beside the source.</p>
                    </article>
                    <article>
                      <span>03</span>
                      <strong>Targets</strong>
                      <p>SPA, SSR, MVC, PWA, mobile, Android, iOS, and desktop modes can be added.</p>
                    </article>
                  </section>
                </j-page>
                """.formatted(escapeHtml(appName));
    }

    private static String productPage() {
        return """
                <j-page class="startup-page">
                  <section class="startup-section">
                    <p class="startup-kicker">Product</p>
                    <h1>{{ title }}</h1>
                    <p class="startup-lead">A compact operating surface for the first version of a startup product.</p>
                    <div class="startup-feature-list">
                      <article><strong>Landing story</strong><span>Explain the product, buyer, and outcome.</span></article>
                      <article><strong>Conversion flow</strong><span>Guide visitors from proof to a demo request.</span></article>
                      <article><strong>Mode-ready base</strong><span>Add runtime targets without rewriting the app shape.</span></article>
                    </div>
                  </section>
                </j-page>
                """;
    }

    /**
     * This block is returned without formatted, so 42% stays literal. Passing it through formatted
     * would make the % be read as a format specifier.
     */
    private static String tractionPage() {
        return """
                <j-page class="startup-page">
                  <section class="startup-section">
                    <p class="startup-kicker">Traction</p>
                    <h1>{{ title }}</h1>
                    <div class="startup-metrics">
                      <article><strong>42%</strong><span>Pipeline lift after launch</span></article>
                      <article><strong>18 days</strong><span>Prototype to first customer demo</span></article>
                      <article><strong>6 targets</strong><span>One app model across web and native shells</span></article>
                    </div>
                  </section>
                </j-page>
                """;
    }

    /**
     * There are two article cards; the second carries startup-pricing__featured, which the
     * stylesheet highlights.
     */
    private static String pricingPage() {
        return """
                <j-page class="startup-page">
                  <section class="startup-section">
                    <p class="startup-kicker">Pricing</p>
                    <h1>{{ title }}</h1>
                    <div class="startup-pricing">
                      <article>
                        <h2>Launch</h2>
                        <p>For founders validating the first product motion.</p>
                        <strong>$49</strong>
                      </article>
                      <article class="startup-pricing__featured">
                        <h2>Scale</h2>
                        <p>For teams adding targets, native bridges, and workflows.</p>
                        <strong>$149</strong>
                      </article>
                    </div>
                  </section>
                </j-page>
                """;
    }

    /**
     * The button has type button, so by HTML rules it does not submit the form. Its behaviour
     * comes from the data-jv-action and data-jv-message attributes.
     */
    private static String contactPage() {
        return """
                <j-page class="startup-page">
                  <section class="startup-section startup-contact">
                    <p class="startup-kicker">Contact</p>
                    <h1>{{ title }}</h1>
                    <p class="startup-lead">Tell us what you are building and which target you need first.</p>
                    <form class="startup-form">
                      <label>Name<input class="j-input" type="text" name="name"></label>
                      <label>Email<input class="j-input" type="email" name="email"></label>
                      <label>Message<textarea class="j-textarea" name="message" rows="5"></textarea></label>
                      <button class="startup-cta" type="button" data-jv-action="notify" data-jv-message="Demo request drafted.">Send request</button>
                    </form>
                  </section>
                </j-page>
                """;
    }

    /**
     * Rendered through app.notFound in routerBoot rather than through a route. Its link goes back
     * to / through the router.
     */
    private static String notFoundPage() {
        return """
                <j-page class="startup-page">
                  <section class="startup-section">
                    <p class="startup-kicker">404</p>
                    <h1>{{ title }}</h1>
                    <p class="startup-lead">The route you requested does not exist.</p>
                    <a class="startup-cta" href="/" data-jv-router>Go home</a>
                  </section>
                </j-page>
                """;
    }

    /**
     * Not passed through formatted, so percentages such as 100% need no escaping. The shell is a
     * three-row grid (header, content, footer) at least one small-viewport height tall, which
     * keeps the footer at the bottom of short pages. startup-pricing__featured needs !important
     * because .startup-pricing article, a class plus an element, outranks a single class. Below
     * 760px wide the header stacks, the nav scrolls sideways and the four card grids drop from
     * three columns to one.
     */
    private static String css() {
        return """
                :root {
                  color-scheme: light;
                  font-family: Inter, ui-sans-serif, system-ui, -apple-system, BlinkMacSystemFont, "Segoe UI", sans-serif;
                  background: #f7f8fa;
                  color: #111318;
                }

                body {
                  margin: 0;
                  background: #f7f8fa;
                }

                .startup-shell {
                  min-height: 100svh;
                  display: grid;
                  grid-template-rows: auto 1fr auto;
                  background: linear-gradient(180deg, #ffffff 0%, #f7f8fa 54%, #eef2f5 100%);
                }

                .startup-header,
                .startup-footer {
                  display: flex;
                  align-items: center;
                  justify-content: space-between;
                  gap: 24px;
                  padding: 18px clamp(20px, 5vw, 72px);
                }

                .startup-header {
                  position: sticky;
                  top: 0;
                  z-index: 20;
                  border-bottom: 1px solid rgba(17, 19, 24, 0.08);
                  background: rgba(255, 255, 255, 0.92);
                  backdrop-filter: blur(18px);
                }

                .startup-brand,
                .startup-nav,
                .startup-actions,
                .startup-footer {
                  display: flex;
                  align-items: center;
                }

                .startup-brand,
                .startup-nav a,
                .startup-link,
                .startup-footer a {
                  color: inherit;
                  text-decoration: none;
                }

                .startup-brand {
                  gap: 10px;
                  font-weight: 900;
                }

                .startup-brand__mark {
                  display: inline-grid;
                  place-items: center;
                  width: 34px;
                  height: 34px;
                  border-radius: 8px;
                  background: #0f766e;
                  color: #ffffff;
                }

                .startup-nav {
                  gap: 20px;
                  color: #4b5563;
                  font-size: 14px;
                  font-weight: 750;
                }

                .startup-main {
                  display: block;
                }

                .startup-page {
                  display: block;
                  padding: clamp(36px, 7vw, 92px) clamp(20px, 5vw, 72px);
                }

                .startup-hero,
                .startup-section {
                  max-width: 1040px;
                  margin: 0 auto;
                }

                .startup-hero {
                  padding: clamp(32px, 7vw, 92px) 0 48px;
                }

                .startup-kicker {
                  margin: 0 0 18px;
                  color: #0f766e;
                  font-size: 13px;
                  font-weight: 900;
                  letter-spacing: 0.08em;
                  text-transform: uppercase;
                }

                h1 {
                  max-width: 980px;
                  margin: 0;
                  font-size: clamp(42px, 8vw, 88px);
                  line-height: 0.96;
                  letter-spacing: 0;
                }

                h2 {
                  margin: 0;
                  font-size: 24px;
                }

                .startup-lead {
                  max-width: 720px;
                  margin: 24px 0 0;
                  color: #4b5563;
                  font-size: clamp(18px, 2.1vw, 23px);
                  line-height: 1.55;
                }

                .startup-actions {
                  gap: 14px;
                  margin-top: 34px;
                  flex-wrap: wrap;
                }

                .startup-cta,
                .startup-link {
                  display: inline-flex;
                  align-items: center;
                  justify-content: center;
                  min-height: 46px;
                  border-radius: 8px;
                  font-weight: 850;
                }

                .startup-cta {
                  border: 0;
                  padding: 0 18px;
                  background: #111318;
                  color: #ffffff;
                  text-decoration: none;
                  cursor: pointer;
                }

                .startup-cta--small {
                  min-height: 38px;
                  font-size: 14px;
                }

                .startup-link {
                  color: #111318;
                }

                .startup-proof-grid,
                .startup-feature-list,
                .startup-metrics,
                .startup-pricing {
                  display: grid;
                  grid-template-columns: repeat(3, minmax(0, 1fr));
                  gap: 16px;
                  max-width: 1040px;
                  margin: 34px auto 0;
                }

                .startup-proof-grid article,
                .startup-feature-list article,
                .startup-metrics article,
                .startup-pricing article {
                  display: grid;
                  gap: 10px;
                  min-height: 150px;
                  padding: 24px;
                  border: 1px solid rgba(17, 19, 24, 0.09);
                  border-radius: 8px;
                  background: #ffffff;
                  box-shadow: 0 18px 45px rgba(17, 19, 24, 0.06);
                }

                .startup-proof-grid span,
                .startup-feature-list span,
                .startup-metrics span {
                  color: #5b6573;
                  line-height: 1.55;
                }

                .startup-proof-grid strong,
                .startup-metrics strong,
                .startup-pricing strong {
                  font-size: 28px;
                }

                .startup-pricing__featured {
                  border-color: rgba(15, 118, 110, 0.35) !important;
                  background: #f0fdfa !important;
                }

                .startup-form {
                  display: grid;
                  gap: 16px;
                  max-width: 620px;
                  margin-top: 30px;
                }

                .startup-form label {
                  display: grid;
                  gap: 8px;
                  color: #374151;
                  font-weight: 750;
                }

                .startup-form input,
                .startup-form textarea {
                  width: 100%;
                  box-sizing: border-box;
                  border: 1px solid rgba(17, 19, 24, 0.14);
                  border-radius: 8px;
                  padding: 12px 14px;
                  font: inherit;
                  background: #ffffff;
                  color: #111318;
                }

                .startup-footer {
                  border-top: 1px solid rgba(17, 19, 24, 0.08);
                  color: #5b6573;
                  font-size: 14px;
                }

                @media (max-width: 760px) {
                  .startup-header {
                    align-items: flex-start;
                    flex-direction: column;
                  }

                  .startup-nav {
                    width: 100%;
                    overflow-x: auto;
                    padding-bottom: 4px;
                  }

                  .startup-proof-grid,
                  .startup-feature-list,
                  .startup-metrics,
                  .startup-pricing {
                    grid-template-columns: 1fr;
                  }
                }
                """;
    }

    /**
     * Backslashes are doubled first, so the backslashes added before quotes are not doubled again.
     * For example, a"b\c becomes a\"b\\c, which is valid inside a Java string literal.
     */
    private static String escapeJava(String value) {
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * & is replaced first, so the entities added by later replacements are not escaped again.
     * Example: A&B <x> becomes A&amp;B &lt;x&gt;. Single quotes are left unchanged.
     */
    private static String escapeHtml(String value) {
        // Covers element text and double-quoted attribute values; both callers place the app name
        // in element text.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
