/*
 * Tests JvlCompiler. A good page compiles to its template with scoped-style attributes, plus its
 * style and none of its Java code, and gives one accessibility warning. Broken templates give an
 * error whose line and column point into the .jvl source.
 */
package io.melsaren.template.sfc;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CoreJvlCompilerTest {

    /**
     * The slot template inside j-card checks that the body ends at the outer </template>, not at
     * the nested one.
     */
    private static final String GOOD = """
            <template>
              <section class="counter">
                <b data-jv-text="count">{{ count }}</b>
                <input type="number" data-jv-model="step"/>
                <j-card><template data-jv-slot="default"><span>slot</span></template></j-card>
              </section>
            </template>

            <code lang="java">
            public final class CounterPage { }
            </code>

            <style scoped>
            .counter b { color: red; }
            </style>
            """;

    @Test
    void compilesAGoodPageKeepingMarkersAndScopingItsStyle() {
        JvlCompiler.Output out = JvlCompiler.compile(GOOD);
        String attr = ScopedCss.rewrite("", GOOD).attribute();

        assertFalse(out.hasErrors());
        assertEquals(List.of(new JvlCompiler.Diagnostic(JvlCompiler.DiagnosticSeverity.WARNING, 4, 1,
                "<input> needs an id (for label) or aria-label [input-label]")), out.diagnostics());
        assertEquals("<section " + attr + " class=\"counter\">\n"
                + "    <b " + attr + " data-jv-text=\"count\">{{ count }}</b>\n"
                + "    <input " + attr + " type=\"number\" data-jv-model=\"step\"/>\n"
                + "    <j-card " + attr + "><template " + attr + " data-jv-slot=\"default\"><span " + attr
                + ">slot</span></template></j-card>\n"
                + "  </section>\n"
                + "<style " + attr + ">\n.counter b[" + attr + "]{ color: red; }\n</style>\n", out.html());
        assertFalse(out.html().contains("CounterPage"));
    }

    @Test
    void reportsTheLineAndColumnOfABrokenPage() {
        JvlCompiler.Output out = JvlCompiler.compile("""
                <template>
                  <ul>
                    <li>one</li>
                    <li>two</span>
                  </ul>
                </template>
                """);
        assertTrue(out.hasErrors());
        JvlCompiler.Diagnostic error = out.diagnostics().get(0);
        assertEquals(List.of(4, 12), List.of(error.line(), error.column()));
        assertEquals("Mismatched tag: opened <li>, got </span>", error.message());
    }

    @Test
    void mapsParserOffsetsAndUnterminatedPartsToTheirStart() {
        // Column 8 falls on the x in "<br/ x>". An unterminated {{ is reported at its start,
        // column 7 after "<p>ok ". An unterminated tag is reported at its "<" after two spaces. A
        // source without a template block gives 1:1.
        assertEquals(List.of(3, 8), position("<template>\n<div>\n  <br/ x>\n</div>\n</template>"));
        assertEquals(List.of(2, 7), position("<template>\n<p>ok {{ name </p>\n</template>"));
        assertEquals(List.of(3, 3), position("<template>\n<div>\n  <img src=\"a.png\"\n</template>"));
        assertEquals(List.of(1, 1), position("<code>class A {}</code>"));
    }

    private static List<Integer> position(String source) {
        JvlCompiler.Diagnostic error = JvlCompiler.compile(source).diagnostics().get(0);
        assertEquals(JvlCompiler.DiagnosticSeverity.ERROR, error.severity());
        return List.of(error.line(), error.column());
    }
}
