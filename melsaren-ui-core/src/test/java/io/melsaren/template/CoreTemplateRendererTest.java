/*
 * Tests TemplateRenderer on plain component objects, and tests Scope's rules. Locals are searched
 * through parent scopes before the component. An assignment goes to the scope that owns the name,
 * else to the component, else to a new local.
 */
package io.melsaren.template;

import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

public class CoreTemplateRendererTest {

    /**
     * No field is named empty, so "empty" reads isEmpty(); done is private and is read through
     * reflection; title holds < and > to show escaping in both text and attributes.
     */
    public static class TaskPage {
        public String title = "Tasks <today>";
        public List<String> tasks = List.of("Write", "Test & ship");
        private int done = 1;

        public boolean isEmpty() { return tasks.isEmpty(); }
        public String shout(String s) { return s.toUpperCase(); }
    }

    public static class TodoPage {
        public String title = "Today";
        public List<String> tasks = List.of("Write", "Test & ship");
    }

    @Test
    void rendersComponentTemplateWithInterpolationDirectivesAndEscaping() {
        // The example of README.md, "Using the library".
        String html = new TemplateRenderer().render(
                "<h1>{{ title }}</h1><ul><li v-for=\"t in tasks\">{{ t }}</li></ul>", new TodoPage());
        assertEquals("<h1>Today</h1><ul><li>Write</li><li>Test &amp; ship</li></ul>", html);

        // Traced: shout(title) uppercases before escaping; empty is false, so v-else shows done =
        // 1; the class object gives first only where i == 0; the unknown name missing renders as
        // nothing.
        html = new TemplateRenderer().render("""
                <h1 :title="title">{{ shout(title) }}</h1>\
                <p v-if="empty">Nothing</p><p v-else>{{ done }} done</p>\
                <ul><li v-for="(t, i) in tasks" :class="{ first: i == 0 }">{{ t }}</li></ul>\
                <b>{{ missing }}</b>""", new TaskPage());
        assertEquals("<h1 title=\"Tasks &lt;today&gt;\">TASKS &lt;TODAY&gt;</h1>"
                + "<p>1 done</p>"
                + "<ul><li class=\"first\">Write</li><li>Test &amp; ship</li></ul>"
                + "<b></b>", html);

        // A textarea shows its model as content.
        assertEquals("<textarea data-jv-model=\"title\">Today</textarea>",
                new TemplateRenderer().render("<textarea v-model=\"title\"></textarea>", new TodoPage()));
        // v-bind with an object spreads its entries as attributes.
        assertEquals("<a href=\"/docs\">Docs</a>",
                new TemplateRenderer().render("<a v-bind=\"{ href: '/docs' }\">Docs</a>", new TodoPage()));
    }

    @Test
    void scopeLooksUpLocalsThroughParentsThenComponentAndAssignsToTheOwner() {
        // A mutable copy, because assign writes into the component map.
        Map<String, Object> component = new HashMap<>(Map.of("name", "root", "count", 1));
        Scope root = new Scope(component).bind("item", "outer");
        Scope child = root.child().bind("index", 0);

        assertEquals("outer", child.resolve("item"));
        assertEquals("root", child.resolve("name"));
        assertNull(child.resolve("nope"));

        // item is bound in root, so the child's assign updates root instead of binding its own
        // local.
        child.assign("item", "changed");
        assertEquals("changed", root.local("item"));
        child.assign("count", 2);
        assertEquals(2, component.get("count"));

        TaskPage page = new TaskPage();
        Scope pageScope = new Scope(page);
        assertEquals(false, pageScope.resolve("empty"));
        // The double 3.0 is narrowed to the int field, giving 3.
        pageScope.assign("done", 3.0);
        assertEquals(3, page.done);
        pageScope.assign("fresh", "local");
        assertEquals("local", pageScope.local("fresh"));
    }
}
