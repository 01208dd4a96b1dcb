/*
 * Holds the source text of a demo application written as .jvl single-file components: one static
 * String constant per page, plus a shared layout. Each page constant puts three blocks into one
 * text block: a template of markup, a code block holding a Java component class, and a scoped
 * style sheet. MAIN_LAYOUT has only template and style blocks, and it places a router-view element
 * where the pages appear. The pages are linked by route paths: anchors and buttons name paths such
 * as /forms, and the layout's top nav and drawer list the same paths. Every constant is a fixed
 * literal, so nothing here is computed at run time. The Java inside the strings is only text and
 * is not compiled as part of this class.
 */
package io.melsaren.cli;

/**
 * Every text block below ends with its closing delimiter on its own line, indented six spaces.
 * Java strips the smallest shared indentation of the content lines and that delimiter, so each
 * constant starts at column zero with its first tag, and ends with a newline. A line indented
 * eight spaces in the source keeps two. The stripping shows inside pre elements: in FORMS_PAGE,
 * JForm.create() lands at column zero and .id("compose-email") at column four. Moving a closing
 * delimiter changes the indentation of every line in that constant. No backslash escapes appear,
 * so quotes, braces and HTML entities pass through unchanged.
 */
final class JvlDemoTemplates {

  /**
   * HOME_PAGE is a grid of eleven cards. Each card is an anchor with data-jv-router and an href
   * naming one demo route; every one but /golden-runtime is also listed in MAIN_LAYOUT. {{ API_URL
   * }} is the only interpolation in this page, and its Java section holds no state. The grid fits
   * as many 220px-minimum columns as its 980px maximum width allows, with 16px gaps at 16px per
   * rem. Four columns need 4 × 220 + 3 × 16 = 928 and five would need 1164, so the eleven cards
   * run in rows of 4, 4 and 3. The !important on the margin-top and colour of .jvl-home__env is
   * needed because .jvl-home__hero p (one class and one element) outranks .jvl-home__env (one
   * class) and sets margin 0 and a slate colour on the same paragraph. Without it the pill would
   * sit flush under the text in that colour.
   */
  static final String HOME_PAGE = """
      <template>
        <j-page class="j-page jvl-home">
          <header class="jvl-home__hero">
            <h1>Welcome to Melsaren <span class="jvl-home__accent">.jvl</span></h1>
            <p>Single-File Components for Java &mdash; template, code and scoped style in one file.</p>
            <p class="jvl-home__env">API_URL <code>{{ API_URL }}</code></p>
          </header>

          <section class="jvl-grid">
            <a class="jvl-card" href="/reactivity" data-jv-router>
              <div class="jvl-card__icon">&#x21bb;</div>
              <h3>Reactivity</h3>
              <p>ref &middot; computed &middot; watchEffect</p>
            </a>
            <a class="jvl-card" href="/notify" data-jv-router>
              <div class="jvl-card__icon">&#x1f514;</div>
              <h3>Notify / Toast</h3>
              <p>success &middot; error &middot; warning &middot; info</p>
            </a>
            <a class="jvl-card" href="/composables" data-jv-router>
              <div class="jvl-card__icon">&#x1f9f0;</div>
              <h3>Composables</h3>
              <p>useRoute &middot; useDark &middot; useScreen &middot; usePlatform</p>
            </a>
            <a class="jvl-card" href="/cards" data-jv-router>
              <div class="jvl-card__icon">&#x1f4c4;</div>
              <h3>Cards</h3>
              <p>j-card &middot; j-card-section &middot; j-card-actions</p>
            </a>
            <a class="jvl-card" href="/lists" data-jv-router>
              <div class="jvl-card__icon">&#x1f4cb;</div>
              <h3>Lists</h3>
              <p>j-list &middot; j-item &middot; j-item-section &middot; j-item-label</p>
            </a>
            <a class="jvl-card" href="/fab" data-jv-router>
              <div class="jvl-card__icon">&#x2795;</div>
              <h3>FAB</h3>
              <p>j-fab &middot; j-fab-action &middot; directions &middot; sub-actions</p>
            </a>
            <a class="jvl-card" href="/forms" data-jv-router>
              <div class="jvl-card__icon">&#x2709;</div>
              <h3>Forms</h3>
              <p>compose email &middot; labels &middot; validation &middot; inputs</p>
            </a>
            <a class="jvl-card" href="/waveform" data-jv-router>
              <div class="jvl-card__icon">&#x1f3a7;</div>
              <h3>Waveform</h3>
              <p>wavesurfer.js &middot; npm module &middot; browser widget</p>
            </a>
            <a class="jvl-card" href="/golden-runtime" data-jv-router>
              <div class="jvl-card__icon">&#x2705;</div>
              <h3>Golden Runtime</h3>
              <p>click &middot; model &middot; text &middot; list through the shared runtime</p>
            </a>
            <a class="jvl-card" href="/calendar-flow" data-jv-router>
              <div class="jvl-card__icon">&#x1f5d3;</div>
              <h3>Calendar + Flow</h3>
              <p>j-calendar &middot; j-flow &middot; graph controls</p>
            </a>
            <a class="jvl-card" href="/all-features" data-jv-router>
              <div class="jvl-card__icon">&#x2699;</div>
              <h3>All Features</h3>
              <p>all directives &middot; shortcuts &middot; component tags</p>
            </a>
          </section>
        </j-page>
      </template>

      <code lang="java">
      @Component("home-page")
      public final class HomePage {
        @Template("HomePage.html")
        public String view() {
          return "";
        }
      }
      </code>

      <style scoped>
      .jvl-home__hero {
        padding: 2.5rem 1rem 1rem;
        text-align: center;
      }
      .jvl-home__hero h1 {
        margin: 0 0 .5rem;
        font-size: 2.25rem;
        font-weight: 600;
        letter-spacing: -.01em;
      }
      .jvl-home__accent {
        color: #6750a4;
      }
      .jvl-home__hero p {
        margin: 0;
        color: #64748b;
      }
      .jvl-home__env {
        display: inline-flex;
        gap: .5rem;
        align-items: center;
        margin-top: 1rem !important;
        padding: .4rem .7rem;
        border: 1px solid rgba(103, 80, 164, .18);
        border-radius: .5rem;
        background: rgba(103, 80, 164, .08);
        color: #4f378b !important;
        font-size: .85rem;
      }
      .jvl-home__env code {
        color: #1f2937;
        font-weight: 600;
      }
      .jvl-grid {
        display: grid;
        grid-template-columns: repeat(auto-fit, minmax(220px, 1fr));
        gap: 1rem;
        padding: 2rem 1rem;
        max-width: 980px;
        margin: 0 auto;
      }
      .jvl-card {
        display: block;
        padding: 1.25rem 1.25rem 1rem;
        background: #ffffff;
        border: 1px solid #e2e8f0;
        border-radius: 12px;
        text-decoration: none;
        color: inherit;
        transition: border-color .15s, box-shadow .15s, transform .1s;
      }
      .jvl-card:hover {
        border-color: #6750a4;
        box-shadow: 0 4px 16px rgba(15, 23, 42, .08);
        transform: translateY(-1px);
      }
      .jvl-card__icon {
        font-size: 1.5rem;
        margin-bottom: .25rem;
      }
      .jvl-card h3 {
        margin: 0 0 .25rem;
        font-size: 1.05rem;
        color: #0f172a;
      }
      .jvl-card p {
        margin: 0;
        font-size: .875rem;
        color: #64748b;
      }
      </style>
      """;

  /**
   * The counter state starts at 0 and step at 1, and the fallback texts created, 0, even and 1
   * match what the computed values and fields give at those starting values. increment and
   * decrement move count by step. With step 3, one increment gives count 3, doubled 6 and parity
   * odd, and two decrements from 0 give -6. Parity compares count % 2 with zero. For -3, Java
   * gives -1, which is not zero, so negative odd counts still read odd. reset clears only count
   * and leaves step and the log alone. The watcher's Integer parameters are boxed, so a null value
   * prints as null in the log line.
   */
  static final String REACTIVITY_PAGE = """
      <template>
        <j-page class="j-page jvl-demo" data-jv-component="reactivity-page">
          <h1>Reactivity</h1>
          <p class="jvl-demo__lead">
            Template bindings backed by Java <code>@State</code>, <code>@Computed</code>,
            <code>@Watch</code>, lifecycle hooks, and action methods compiled from
            the <code>&lt;code lang="java"&gt;</code> block.
          </p>

          <section class="jvl-card jvl-counter">
            <header>
              <h3>Counter</h3>
              <span class="jvl-pill" data-jv-text="mountedLabel">created</span>
            </header>
            <div class="jvl-counter__row">
              <j-button class="j-button jvl-btn" data-jvl-on-click="decrement">&minus;</j-button>
              <output class="jvl-counter__num" data-jv-text="count">0</output>
              <j-button class="j-button jvl-btn jvl-btn--primary" data-jvl-on-click="increment">&plus;</j-button>
              <j-button class="j-button jvl-btn jvl-btn--ghost" data-jvl-on-click="reset">Reset</j-button>
            </div>
            <label class="jvl-step">
              <span>Step</span>
              <input type="number" min="1" max="10" data-jv-model="step" />
            </label>
            <dl class="jvl-stats">
              <dt>Doubled (computed)</dt><dd data-jv-text="doubled">0</dd>
              <dt>Parity (computed)</dt><dd data-jv-text="parity">even</dd>
              <dt>Step state</dt><dd data-jv-text="step">1</dd>
            </dl>

            <header class="jvl-log__head">
              <h3>Watch log</h3>
              <j-button class="j-button jvl-link" data-jvl-on-click="clearLog">Clear</j-button>
            </header>
            <ul class="jvl-log" data-jv-list="history">
              <li>counter ready</li>
            </ul>
          </section>
        </j-page>
      </template>

      <code lang="java">
      @Component("reactivity-page")
      public final class ReactivityPage {
        @State
        private int count = 0;

        @State
        private int step = 1;

        @State
        private boolean mounted = false;

        @State
        private java.util.List<String> history = new java.util.ArrayList<>();

        @Computed
        public int doubled() {
          return count * 2;
        }

        @Computed
        public String parity() {
          return count % 2 == 0 ? "even" : "odd";
        }

        @Computed
        public String mountedLabel() {
          return mounted ? "mounted" : "created";
        }

        @OnCreated
        public void created() {
          history.add("component created");
        }

        @OnMounted
        public void mounted() {
          mounted = true;
          history.add("component mounted");
        }

        @BeforeUnmount
        public void beforeUnmount() {
          history.add("component beforeUnmount");
        }

        public void increment() {
          count += step;
        }

        public void decrement() {
          count -= step;
        }

        public void reset() {
          count = 0;
        }

        public void clearLog() {
          history.clear();
        }

        @Watch(value = "count", immediate = true)
        public void onCountChanged(Integer next, Integer previous) {
          history.add("count: " + previous + " -> " + next);
        }
      }
      </code>

      <style scoped>
      .jvl-demo { max-width: 720px; margin: 0 auto; padding: 1rem; }
      .jvl-demo h1 { margin: 0 0 .25rem; font-size: 1.75rem; }
      .jvl-demo__lead { margin: 0 0 1.25rem; color: #475569; }
      .jvl-demo code { background: #eef2ff; padding: 1px 6px; border-radius: 4px; font-size: .85em; }
      .jvl-card {
        background: #fff; border: 1px solid #e2e8f0; border-radius: 12px;
        padding: 1rem 1.25rem; margin-bottom: 1rem;
      }
      .jvl-card header {
        display: flex; align-items: center; justify-content: space-between; gap: .75rem;
      }
      .jvl-card header h3 { margin: 0 0 .75rem; font-size: 1rem; color: #334155; }
      .jvl-pill {
        display: inline-block; padding: 2px 8px; border-radius: 999px;
        background: #eef2ff; color: #4338ca; font-size: .75rem; font-weight: 500;
      }
      .jvl-log__head { margin-top: 1rem; }
      .jvl-counter__row { display: flex; align-items: center; gap: .75rem; }
      .jvl-counter__num {
        font-variant-numeric: tabular-nums; font-size: 2rem; font-weight: 600;
        min-width: 4ch; text-align: center; color: #0f172a;
      }
      .jvl-step {
        display: flex; align-items: center; gap: .5rem; margin-top: .85rem;
        color: #475569; font-size: .875rem;
      }
      .jvl-step input {
        width: 5rem; padding: .4rem .5rem; border: 1px solid #cbd5e1;
        border-radius: 6px; font: inherit;
      }
      .jvl-btn {
        border: 1px solid #cbd5e1; background: #fff; color: #0f172a;
        padding: .5rem .9rem; border-radius: 8px; cursor: pointer;
        font: inherit; transition: background .12s, border-color .12s;
      }
      .jvl-btn:hover { background: #f1f5f9; }
      .jvl-btn--primary { background: #6750a4; color: #fff; border-color: #6750a4; }
      .jvl-btn--primary:hover { background: #5d4699; }
      .jvl-btn--ghost { background: transparent; }
      .jvl-link {
        border: 0; background: transparent; color: #6750a4; cursor: pointer;
        padding: .25rem 0; font: inherit; font-size: .8125rem;
      }
      .jvl-stats {
        display: grid; grid-template-columns: max-content 1fr;
        gap: .25rem 1rem; margin: 1rem 0 0; font-size: .9rem;
      }
      .jvl-stats dt { color: #64748b; }
      .jvl-stats dd { margin: 0; font-weight: 500; }
      .jvl-log {
        list-style: none; margin: 0; padding: 0;
        font: 12px/1.6 ui-monospace, SFMono-Regular, Menlo, monospace;
        color: #334155; max-height: 160px; overflow: auto;
      }
      .jvl-log li { padding: 2px 0; border-bottom: 1px dashed #e2e8f0; }
      .jvl-log li:last-child { border-bottom: 0; color: #6750a4; font-weight: 500; }
      </style>
      """;

  /**
   * The initial name and clicks give summary() the text "Melsaren clicked 0 times", which is
   * exactly the dd fallback. increment() raises clicks before it builds the log line, so the first
   * click logs "Melsaren clicked 1 times", the same text summary() then returns. reset() clears
   * history before adding "reset", so after a reset the list holds exactly one entry, and the name
   * is kept. The name input and the Name dd both refer to name, so typing "Ada" and clicking twice
   * gives "Ada clicked 2 times". The log uses a monospace font at 12px with a 1.6 line height,
   * which gives a 19.2px row.
   */
  static final String GOLDEN_RUNTIME_PAGE = """
      <template>
        <j-page class="j-page jvl-golden" data-jv-component="golden-runtime-page">
          <header class="jvl-golden__header">
            <h1>Golden Runtime</h1>
            <p>
              This page is the P0 acceptance path: a compiled <code>.jvl</code> page,
              local state, text binding, two-way model binding, list rendering, and
              click handlers all running through <code>melsaren-runtime.js</code>.
            </p>
          </header>

          <section class="jvl-golden__panel">
            <label class="jvl-golden__field">
              <span>Name</span>
              <input type="text" data-jv-model="name" />
            </label>

            <div class="jvl-golden__actions">
              <j-button class="j-button" data-jvl-on-click="increment">Add click</j-button>
              <j-button class="j-button" data-jvl-on-click="reset">Reset</j-button>
            </div>

            <dl class="jvl-golden__stats">
              <dt>Name</dt><dd data-jv-text="name">Melsaren</dd>
              <dt>Clicks</dt><dd data-jv-text="clicks">0</dd>
              <dt>Summary</dt><dd data-jv-text="summary">Melsaren clicked 0 times</dd>
            </dl>

            <ul class="jvl-golden__log" data-jv-list="history">
              <li>created</li>
            </ul>
          </section>
        </j-page>
      </template>

      <code lang="java">
      @Component("golden-runtime-page")
      public final class GoldenRuntimePage {
        @State
        private String name = "Melsaren";

        @State
        private int clicks = 0;

        @State
        private java.util.List<String> history = new java.util.ArrayList<>();

        @Computed
        public String summary() {
          return name + " clicked " + clicks + " times";
        }

        @OnMounted
        public void mounted() {
          history.add("mounted through shared runtime");
        }

        public void increment() {
          clicks++;
          history.add(name + " clicked " + clicks + " times");
        }

        public void reset() {
          clicks = 0;
          history.clear();
          history.add("reset");
        }
      }
      </code>

      <style scoped>
      .jvl-golden {
        max-width: 760px;
        margin: 0 auto;
        padding: 1rem;
      }
      .jvl-golden__header h1 {
        margin: 0 0 .35rem;
        font-size: 1.8rem;
      }
      .jvl-golden__header p {
        margin: 0 0 1.25rem;
        color: #475569;
        line-height: 1.55;
      }
      .jvl-golden__header code {
        background: #eef2ff;
        border-radius: 4px;
        padding: 1px 6px;
      }
      .jvl-golden__panel {
        background: #fff;
        border: 1px solid #e2e8f0;
        border-radius: 12px;
        padding: 1rem;
      }
      .jvl-golden__field {
        display: grid;
        gap: .35rem;
        color: #334155;
        font-size: .875rem;
      }
      .jvl-golden__field input {
        min-height: 40px;
        border: 1px solid #cbd5e1;
        border-radius: 8px;
        padding: 0 .75rem;
        font: inherit;
      }
      .jvl-golden__actions {
        display: flex;
        gap: .5rem;
        margin: 1rem 0;
      }
      .jvl-golden__actions button {
        border: 1px solid #6750a4;
        border-radius: 8px;
        background: #6750a4;
        color: #fff;
        min-height: 40px;
        padding: 0 .9rem;
        font: inherit;
        cursor: pointer;
      }
      .jvl-golden__actions button + button {
        background: #fff;
        color: #6750a4;
      }
      .jvl-golden__stats {
        display: grid;
        grid-template-columns: max-content 1fr;
        gap: .35rem 1rem;
        margin: 0 0 1rem;
      }
      .jvl-golden__stats dt {
        color: #64748b;
      }
      .jvl-golden__stats dd {
        margin: 0;
        font-weight: 600;
      }
      .jvl-golden__log {
        margin: 0;
        padding-left: 1.2rem;
        color: #334155;
        font: 12px/1.6 ui-monospace, SFMono-Regular, Menlo, monospace;
      }
      </style>
      """;

  /**
   * The first card's four buttons use the same data-jv-action, notify. They differ only in their
   * level and message attributes and in their colour modifier class, and each level has its own
   * background, text colour and border. The form's button names #notify-status as its output
   * target, and that id exists once, on the status paragraph. The timeout input starts at 3000
   * with min 0 and step 500, so its spinner moves through 2500, 3000, 3500 and so on. In the Java
   * block, setup runs at creation but only registers a callback with Composables.onMounted, so the
   * info toast waits until the component is mounted. In the form grid, the button and status span
   * both columns (1 / -1). Below 520px the form drops to a single column.
   */
  static final String NOTIFY_PAGE = """
      <template>
        <j-page class="j-page jvl-demo">
          <h1>Notify / Toast</h1>
          <p class="jvl-demo__lead">
            Template-driven buttons can use the runtime notify action. Java component
            code can call <code>Composables.useNotify()</code> from action methods.
          </p>

          <section class="jvl-card">
            <header><h3>Try the four levels</h3></header>
            <div class="jvl-buttons">
              <j-button class="j-button jvl-btn jvl-btn--success" data-jv-action="notify" data-jv-level="success" data-jv-message="Saved from a .jvl template.">Success</j-button>
              <j-button class="j-button jvl-btn jvl-btn--error" data-jv-action="notify" data-jv-level="error" data-jv-message="Something needs attention.">Error</j-button>
              <j-button class="j-button jvl-btn jvl-btn--warning" data-jv-action="notify" data-jv-level="warning" data-jv-message="Check this before continuing.">Warning</j-button>
              <j-button class="j-button jvl-btn jvl-btn--info" data-jv-action="notify" data-jv-level="info" data-jv-message="Template action fired.">Info</j-button>
            </div>
          </section>

          <section class="jvl-card">
            <header><h3>Java action shape</h3></header>
            <form class="jvl-form">
              <label>
                <span>Message</span>
                <input type="text" name="message" value="Hello from .jvl" />
              </label>
              <label>
                <span>Position</span>
                <select name="position">
                  <option>bottom-right</option>
                  <option>bottom-left</option>
                  <option>top-right</option>
                  <option>top-left</option>
                  <option>top-center</option>
                  <option>bottom-center</option>
                </select>
              </label>
              <label>
                <span>Timeout (ms)</span>
                <input type="number" name="timeout" value="3000" min="0" step="500" />
              </label>
              <j-button class="j-button jvl-btn jvl-btn--primary" data-jv-action="notify-form" data-jv-action-output="#notify-status">Show toast</j-button>
              <p id="notify-status" class="jvl-status" role="status" aria-live="polite">Ready.</p>
            </form>
          </section>
        </j-page>
      </template>

      <code lang="java">
      @Component("notify-page")
      public final class NotifyPage {
        @OnCreated
        public void setup() {
          Composables.onMounted(() ->
              Composables.useNotify().info("NotifyPage mounted"));
        }

        public void showCustomToast(String message, String position, int timeout) {
          Composables.useNotify().notify(message, "info", timeout);
        }
      }
      </code>

      <style scoped>
      .jvl-demo { max-width: 720px; margin: 0 auto; padding: 1rem; }
      .jvl-demo h1 { margin: 0 0 .25rem; font-size: 1.75rem; }
      .jvl-demo__lead { margin: 0 0 1.25rem; color: #475569; }
      .jvl-demo code { background: #eef2ff; padding: 1px 6px; border-radius: 4px; font-size: .85em; }
      .jvl-card {
        background: #fff; border: 1px solid #e2e8f0; border-radius: 12px;
        padding: 1rem 1.25rem; margin-bottom: 1rem;
      }
      .jvl-card header h3 { margin: 0 0 .75rem; font-size: 1rem; color: #334155; }
      .jvl-buttons { display: flex; flex-wrap: wrap; gap: .5rem; }
      .jvl-btn {
        border: 1px solid #cbd5e1; background: #fff; color: #0f172a;
        padding: .5rem 1rem; border-radius: 8px; cursor: pointer;
        font: inherit; transition: filter .12s;
      }
      .jvl-btn:hover { filter: brightness(1.05); }
      .jvl-btn--primary { background: #6750a4; color: #fff; border-color: #6750a4; }
      .jvl-btn--success { background: #1b5e20; color: #e8f5e9; border-color: #1b5e20; }
      .jvl-btn--error   { background: #b71c1c; color: #ffebee; border-color: #b71c1c; }
      .jvl-btn--warning { background: #e65100; color: #fff3e0; border-color: #e65100; }
      .jvl-btn--info    { background: #01579b; color: #e1f5fe; border-color: #01579b; }
      .jvl-form {
        display: grid; grid-template-columns: 1fr 1fr; gap: .75rem 1rem; align-items: end;
      }
      .jvl-form label { display: flex; flex-direction: column; gap: .25rem; font-size: .875rem; color: #475569; }
      .jvl-form input, .jvl-form select {
        font: inherit; padding: .45rem .6rem; border: 1px solid #cbd5e1; border-radius: 6px; background: #fff;
      }
      .jvl-form button,
      .jvl-status { grid-column: 1 / -1; justify-self: start; }
      .jvl-status { margin: 0; color: #64748b; font-size: .875rem; }
      @media (max-width: 520px) {
        .jvl-form { grid-template-columns: 1fr; }
      }
      </style>
      """;

  /**
   * setup() runs once at creation. It reads four composables and copies one value from each into
   * the matching state field. It replaces the initializers "/", "auto", "md" and "desktop", so the
   * template's fallback texts show only until binding. platformName turns the boolean from
   * isMobile() into "mobile" or "desktop". goHome() and notifyFromCode() do in Java what the
   * template's two data-jv-action buttons express with attributes: the same target, "/", and the
   * same success message. The demo's content width is at most 980px. In the grid, four 260px
   * columns would need 4 × 260 + 3 × 16 = 1088px, while three need 812, so the six cards sit in
   * two rows of three.
   */
  static final String COMPOSABLES_PAGE = """
      <template>
        <j-page class="j-page jvl-demo" data-jv-component="composables-page">
          <h1>Composables</h1>
          <p class="jvl-demo__lead">
            Java composables are read in component code and surfaced to the template
            through state fields and action methods.
          </p>

          <section class="jvl-grid2">
            <div class="jvl-card">
              <header><h3>useRoute</h3></header>
              <p>Read current route path and params from Java.</p>
              <code class="jvl-code" data-jv-text="routePath">/composables</code>
            </div>

            <div class="jvl-card">
              <header><h3>useRouter</h3></header>
              <p>Navigate from a Java action method.</p>
              <j-button class="j-button jvl-btn jvl-btn--primary" data-jv-action="navigate" data-jv-to="/">Go home</j-button>
            </div>

            <div class="jvl-card">
              <header><h3>useNotify</h3></header>
              <p>Trigger a toast from Java code.</p>
              <j-button class="j-button jvl-btn" data-jv-action="notify" data-jv-level="success" data-jv-message="Hello from Java composables.">Notify</j-button>
            </div>

            <div class="jvl-card">
              <header><h3>useDark</h3></header>
              <p>Read theme mode from the current Melsaren context.</p>
              <span class="jvl-pill" data-jv-text="darkMode">auto</span>
            </div>

            <div class="jvl-card">
              <header><h3>useScreen</h3></header>
              <p>Expose breakpoint information as state.</p>
              <code class="jvl-code" data-jv-text="screenName">md</code>
            </div>

            <div class="jvl-card">
              <header><h3>usePlatform</h3></header>
              <p>Branch behavior by desktop/mobile platform.</p>
              <code class="jvl-code" data-jv-text="platformName">desktop</code>
            </div>
          </section>
        </j-page>
      </template>

      <code lang="java">
      @Component("composables-page")
      public final class ComposablesPage {
        @State private String routePath = "/";
        @State private String darkMode = "auto";
        @State private String screenName = "md";
        @State private String platformName = "desktop";

        @OnCreated
        public void setup() {
          var route = Composables.useRoute();
          var dark = Composables.useDark();
          var screen = Composables.useScreen();
          var platform = Composables.usePlatform();

          routePath = route.path();
          darkMode = dark.mode();
          screenName = screen.name();
          platformName = platform.isMobile() ? "mobile" : "desktop";
        }

        public void goHome() {
          Composables.useRouter().push("/");
        }

        public void notifyFromCode() {
          Composables.useNotify().success("Hello from Java composables.");
        }
      }
      </code>

      <style scoped>
      .jvl-demo { max-width: 980px; margin: 0 auto; padding: 1rem; }
      .jvl-demo h1 { margin: 0 0 .25rem; font-size: 1.75rem; }
      .jvl-demo__lead { margin: 0 0 1.25rem; color: #475569; }
      .jvl-demo code { background: #eef2ff; padding: 1px 6px; border-radius: 4px; font-size: .85em; }
      .jvl-grid2 {
        display: grid; grid-template-columns: repeat(auto-fit, minmax(260px, 1fr));
        gap: 1rem;
      }
      .jvl-card {
        background: #fff; border: 1px solid #e2e8f0; border-radius: 12px;
        padding: 1rem 1.25rem;
      }
      .jvl-card header h3 { margin: 0 0 .5rem; font-size: 1rem; color: #334155; }
      .jvl-card p { margin: 0 0 .75rem; color: #475569; font-size: .875rem; }
      .jvl-btn {
        border: 1px solid #cbd5e1; background: #fff; color: #0f172a;
        padding: .45rem .85rem; border-radius: 8px; cursor: pointer; font: inherit;
      }
      .jvl-btn:hover { background: #f1f5f9; }
      .jvl-btn--primary { background: #6750a4; color: #fff; border-color: #6750a4; }
      .jvl-btn--primary:hover { background: #5d4699; }
      .jvl-pill {
        display: inline-block; margin-left: .5rem; padding: 2px 8px;
        border-radius: 999px; background: #eef2ff; color: #4338ca;
        font-size: .75rem; font-weight: 500;
      }
      .jvl-code {
        display: inline-block; background: #0f172a; color: #e2e8f0;
        padding: .35rem .55rem; border-radius: 6px;
        font: 12px/1.4 ui-monospace, SFMono-Regular, Menlo, monospace;
      }
      </style>
      """;

  /**
   * The page is static: the Java view() returns an empty string and has no state. The CSS
   * qualifies its selectors with the tag, as in j-card.jvl-jcard, so the rules apply only to those
   * custom elements. In the row cards, the media section keeps its 80px minimum width (flex-shrink
   * 0), and the grow section's flex 1 1 0 takes the rest of the width. The four alignment cards
   * map to justify-content values: flex-start by default, flex-end, and space-between. The
   * vertical variant turns the direction to a column and aligns items to the start.
   * .jvl-section__title declares font-size twice, and the later .8rem wins. In the 860px demo,
   * 220px columns fit three across, since four need 928, so the fourth card wraps.
   */
  static final String CARDS_PAGE = """
      <template>
        <j-page class="j-page jvl-demo">
          <h1>Cards</h1>
          <p class="jvl-demo__lead">
            <code>j-card</code> composes <code>j-card-section</code> (vertical or horizontal)
            and <code>j-card-actions</code> (six alignment modes). Default tag is <code>div</code>.
          </p>

          <section class="jvl-section">
            <h2 class="jvl-section__title">Vertical sections + actions</h2>
            <j-card class="jvl-jcard">
              <j-card-section class="jvl-jcard__section">
                <h3 class="jvl-jcard__title">Mountain Vista</h3>
                <p class="jvl-jcard__body">A breathtaking alpine trail with panoramic views at every turn along the ridge.</p>
              </j-card-section>
              <j-card-section class="jvl-jcard__section jvl-jcard__section--muted">
                <p class="jvl-jcard__meta">&#x1f4cd; Alps &middot; 12 km &middot; 4&ndash;5 h</p>
              </j-card-section>
              <j-card-actions class="jvl-jcard__actions jvl-jcard__actions--right">
                <j-button class="j-button jvl-btn jvl-btn--ghost"
                  data-jv-action="notify" data-jv-level="info"
                  data-jv-message="Bookmarked!">Bookmark</j-button>
                <j-button class="j-button jvl-btn jvl-btn--primary"
                  data-jv-action="notify" data-jv-level="success"
                  data-jv-message="Trail details opened.">Details</j-button>
              </j-card-actions>
            </j-card>
          </section>

          <section class="jvl-section">
            <h2 class="jvl-section__title">Horizontal section (media + text)</h2>
            <div class="jvl-jcard-row-group">
              <j-card class="jvl-jcard jvl-jcard--row">
                <j-card-section class="jvl-jcard__section jvl-jcard__section--media">
                  <span class="jvl-jcard__media-icon" aria-hidden="true">&#x1f3d4;</span>
                </j-card-section>
                <j-card-section class="jvl-jcard__section jvl-jcard__section--grow">
                  <h3 class="jvl-jcard__title">Coastal Cliffs</h3>
                  <p class="jvl-jcard__body">Dramatic sea cliffs and hidden coves along the rugged Atlantic coast.</p>
                </j-card-section>
              </j-card>
              <j-card class="jvl-jcard jvl-jcard--row">
                <j-card-section class="jvl-jcard__section jvl-jcard__section--media jvl-jcard__section--media--green">
                  <span class="jvl-jcard__media-icon" aria-hidden="true">&#x1f33f;</span>
                </j-card-section>
                <j-card-section class="jvl-jcard__section jvl-jcard__section--grow">
                  <h3 class="jvl-jcard__title">Forest Loop</h3>
                  <p class="jvl-jcard__body">Ancient woodland trails winding through towering old-growth trees.</p>
                </j-card-section>
              </j-card>
            </div>
          </section>

          <section class="jvl-section">
            <h2 class="jvl-section__title">Action alignment variants</h2>
            <div class="jvl-grid2">
              <j-card class="jvl-jcard">
                <j-card-section class="jvl-jcard__section"><h3 class="jvl-jcard__title">Left (default)</h3></j-card-section>
                <j-card-actions class="jvl-jcard__actions">
                  <j-button class="j-button jvl-btn jvl-btn--ghost">Cancel</j-button>
                  <j-button class="j-button jvl-btn jvl-btn--primary">OK</j-button>
                </j-card-actions>
              </j-card>
              <j-card class="jvl-jcard">
                <j-card-section class="jvl-jcard__section"><h3 class="jvl-jcard__title">Right</h3></j-card-section>
                <j-card-actions class="jvl-jcard__actions jvl-jcard__actions--right">
                  <j-button class="j-button jvl-btn jvl-btn--ghost">Cancel</j-button>
                  <j-button class="j-button jvl-btn jvl-btn--primary">OK</j-button>
                </j-card-actions>
              </j-card>
              <j-card class="jvl-jcard">
                <j-card-section class="jvl-jcard__section"><h3 class="jvl-jcard__title">Between</h3></j-card-section>
                <j-card-actions class="jvl-jcard__actions jvl-jcard__actions--between">
                  <j-button class="j-button jvl-btn jvl-btn--ghost">Cancel</j-button>
                  <j-button class="j-button jvl-btn jvl-btn--primary">OK</j-button>
                </j-card-actions>
              </j-card>
              <j-card class="jvl-jcard">
                <j-card-section class="jvl-jcard__section"><h3 class="jvl-jcard__title">Vertical actions</h3></j-card-section>
                <j-card-actions class="jvl-jcard__actions jvl-jcard__actions--vert">
                  <j-button class="j-button jvl-btn jvl-btn--ghost">Share</j-button>
                  <j-button class="j-button jvl-btn jvl-btn--primary">Save</j-button>
                </j-card-actions>
              </j-card>
            </div>
          </section>
        </j-page>
      </template>

      <code lang="java">
      @Component("cards-page")
      public final class CardsPage {
        @Template("CardsPage.html")
        public String view() {
          return "";
        }
      }
      </code>

      <style scoped>
      .jvl-demo { max-width: 860px; margin: 0 auto; padding: 1rem; }
      .jvl-demo h1 { margin: 0 0 .25rem; font-size: 1.75rem; }
      .jvl-demo__lead { margin: 0 0 1.5rem; color: #475569; }
      .jvl-demo code { background: #eef2ff; padding: 1px 6px; border-radius: 4px; font-size: .85em; }
      .jvl-section { margin-bottom: 2rem; }
      .jvl-section__title { margin: 0 0 .75rem; font-size: 1rem; font-weight: 600; color: #334155; text-transform: uppercase; letter-spacing: .04em; font-size: .8rem; }
      .jvl-grid2 { display: grid; grid-template-columns: repeat(auto-fit, minmax(220px, 1fr)); gap: 1rem; }
      .jvl-jcard-row-group { display: grid; gap: .75rem; }
      /* j-card base */
      j-card.jvl-jcard {
        display: block;
        background: #ffffff;
        border: 1px solid #e2e8f0;
        border-radius: 12px;
        overflow: hidden;
        box-shadow: 0 1px 4px rgba(15, 23, 42, .06);
      }
      j-card.jvl-jcard--row {
        display: flex;
        flex-direction: row;
      }
      /* j-card-section */
      j-card-section.jvl-jcard__section {
        display: block;
        padding: 1rem 1.25rem;
      }
      j-card-section.jvl-jcard__section--muted {
        background: #f8fafc;
        border-top: 1px solid #e2e8f0;
        padding-top: .65rem;
        padding-bottom: .65rem;
      }
      j-card-section.jvl-jcard__section--media {
        display: flex;
        align-items: center;
        justify-content: center;
        min-width: 80px;
        background: #eef2ff;
        flex-shrink: 0;
      }
      j-card-section.jvl-jcard__section--media--green {
        background: #dcfce7;
      }
      j-card-section.jvl-jcard__section--grow {
        flex: 1 1 0;
      }
      /* j-card-actions */
      j-card-actions.jvl-jcard__actions {
        display: flex;
        flex-direction: row;
        flex-wrap: wrap;
        gap: .5rem;
        padding: .65rem 1rem;
        border-top: 1px solid #f1f5f9;
        justify-content: flex-start;
      }
      j-card-actions.jvl-jcard__actions--right { justify-content: flex-end; }
      j-card-actions.jvl-jcard__actions--between { justify-content: space-between; }
      j-card-actions.jvl-jcard__actions--vert { flex-direction: column; align-items: flex-start; }
      /* card internals */
      .jvl-jcard__title { margin: 0 0 .35rem; font-size: 1.05rem; color: #0f172a; }
      .jvl-jcard__body { margin: 0; color: #475569; font-size: .875rem; line-height: 1.55; }
      .jvl-jcard__meta { margin: 0; font-size: .8125rem; color: #64748b; }
      .jvl-jcard__media-icon { font-size: 2rem; }
      /* buttons */
      .jvl-btn {
        border: 1px solid #cbd5e1; background: #fff; color: #0f172a;
        padding: .45rem .9rem; border-radius: 8px; cursor: pointer;
        font: inherit; font-size: .875rem; transition: background .12s;
      }
      .jvl-btn:hover { background: #f1f5f9; }
      .jvl-btn--primary { background: #6750a4; color: #fff; border-color: #6750a4; }
      .jvl-btn--primary:hover { background: #5d4699; }
      .jvl-btn--ghost { background: transparent; border-color: transparent; color: #6750a4; }
      .jvl-btn--ghost:hover { background: #eef2ff; }
      </style>
      """;

  /**
   * Three lists show the item layout. Each j-item is a non-wrapping flex row, and each section is
   * a column. Main sections set min-width 0 and flex 1 1 0. Without that min-width, a flex item
   * will not shrink below its content width, so a nowrap label would overflow instead of ending in
   * an ellipsis. The separator rule uses j-item + j-item, which puts a border on every row except
   * the first. The disabled Trash row sets pointer-events none and opacity .45, so it receives no
   * clicks and appears faded. Dense rows drop the minimum height from 48px to 36px. Top side
   * sections align to the start with 10px of padding, which keeps timestamps level with the
   * overline.
   */
  static final String LISTS_PAGE = """
      <template>
        <j-page class="j-page jvl-demo">
          <h1>Lists</h1>
          <p class="jvl-demo__lead">
            <code>j-list</code> wraps <code>j-item</code> rows. Each item composes
            <code>j-item-section</code> (avatar / side / main) and
            <code>j-item-label</code> (header / overline / caption / line-clamp).
          </p>

          <section class="jvl-section">
            <h2 class="jvl-section__title">Basic list &mdash; bordered + separator</h2>
            <j-list class="jvl-jlist jvl-jlist--bordered jvl-jlist--separator">
              <j-item class="jvl-jitem jvl-jitem--clickable"
                data-jv-action="notify" data-jv-level="info" data-jv-message="Inbox clicked.">
                <j-item-section class="jvl-jitem__section jvl-jitem__section--avatar">
                  <span class="jvl-avatar jvl-avatar--blue">&#x2709;</span>
                </j-item-section>
                <j-item-section class="jvl-jitem__section jvl-jitem__section--main">
                  <j-item-label class="jvl-jitem__label">Inbox</j-item-label>
                  <j-item-label class="jvl-jitem__label jvl-jitem__label--caption">12 unread messages</j-item-label>
                </j-item-section>
                <j-item-section class="jvl-jitem__section jvl-jitem__section--side">
                  <span class="jvl-badge">12</span>
                </j-item-section>
              </j-item>
              <j-item class="jvl-jitem jvl-jitem--clickable"
                data-jv-action="notify" data-jv-level="info" data-jv-message="Sent clicked.">
                <j-item-section class="jvl-jitem__section jvl-jitem__section--avatar">
                  <span class="jvl-avatar jvl-avatar--teal">&#x2197;</span>
                </j-item-section>
                <j-item-section class="jvl-jitem__section jvl-jitem__section--main">
                  <j-item-label class="jvl-jitem__label">Sent</j-item-label>
                  <j-item-label class="jvl-jitem__label jvl-jitem__label--caption">47 sent messages</j-item-label>
                </j-item-section>
              </j-item>
              <j-item class="jvl-jitem jvl-jitem--clickable"
                data-jv-action="notify" data-jv-level="info" data-jv-message="Drafts clicked.">
                <j-item-section class="jvl-jitem__section jvl-jitem__section--avatar">
                  <span class="jvl-avatar jvl-avatar--orange">&#x1f4dd;</span>
                </j-item-section>
                <j-item-section class="jvl-jitem__section jvl-jitem__section--main">
                  <j-item-label class="jvl-jitem__label">Drafts</j-item-label>
                  <j-item-label class="jvl-jitem__label jvl-jitem__label--caption">3 unsent drafts</j-item-label>
                </j-item-section>
              </j-item>
              <j-item class="jvl-jitem jvl-jitem--clickable jvl-jitem--disabled" aria-disabled="true">
                <j-item-section class="jvl-jitem__section jvl-jitem__section--avatar">
                  <span class="jvl-avatar">&#x1f5d1;</span>
                </j-item-section>
                <j-item-section class="jvl-jitem__section jvl-jitem__section--main">
                  <j-item-label class="jvl-jitem__label">Trash</j-item-label>
                  <j-item-label class="jvl-jitem__label jvl-jitem__label--caption">Empty &mdash; disabled item</j-item-label>
                </j-item-section>
              </j-item>
            </j-list>
          </section>

          <section class="jvl-section">
            <h2 class="jvl-section__title">Overline &amp; header labels</h2>
            <j-list class="jvl-jlist jvl-jlist--padding">
              <j-item class="jvl-jitem">
                <j-item-section class="jvl-jitem__section jvl-jitem__section--main">
                  <j-item-label class="jvl-jitem__label jvl-jitem__label--overline">Latest</j-item-label>
                  <j-item-label class="jvl-jitem__label">Melsaren 0.2 released</j-item-label>
                  <j-item-label class="jvl-jitem__label jvl-jitem__label--caption">New routing model and server-side FAB</j-item-label>
                </j-item-section>
                <j-item-section class="jvl-jitem__section jvl-jitem__section--side jvl-jitem__section--top">
                  <span class="jvl-timestamp">2d ago</span>
                </j-item-section>
              </j-item>
              <j-item class="jvl-jitem">
                <j-item-section class="jvl-jitem__section jvl-jitem__section--main">
                  <j-item-label class="jvl-jitem__label jvl-jitem__label--overline">Community</j-item-label>
                  <j-item-label class="jvl-jitem__label">Feedback thread open</j-item-label>
                  <j-item-label class="jvl-jitem__label jvl-jitem__label--caption">Share what you are building</j-item-label>
                </j-item-section>
                <j-item-section class="jvl-jitem__section jvl-jitem__section--side jvl-jitem__section--top">
                  <span class="jvl-timestamp">5d ago</span>
                </j-item-section>
              </j-item>
            </j-list>
          </section>

          <section class="jvl-section">
            <h2 class="jvl-section__title">Dense list with active &amp; inset items</h2>
            <j-list class="jvl-jlist jvl-jlist--bordered jvl-jlist--dense">
              <j-item class="jvl-jitem jvl-jitem--dense">
                <j-item-section class="jvl-jitem__section jvl-jitem__section--main">
                  <j-item-label class="jvl-jitem__label jvl-jitem__label--header">Settings</j-item-label>
                </j-item-section>
              </j-item>
              <j-item class="jvl-jitem jvl-jitem--dense jvl-jitem--clickable jvl-jitem--active">
                <j-item-section class="jvl-jitem__section jvl-jitem__section--main">
                  <j-item-label class="jvl-jitem__label">Account</j-item-label>
                </j-item-section>
              </j-item>
              <j-item class="jvl-jitem jvl-jitem--dense jvl-jitem--clickable jvl-jitem--inset">
                <j-item-section class="jvl-jitem__section jvl-jitem__section--main">
                  <j-item-label class="jvl-jitem__label">Profile info</j-item-label>
                </j-item-section>
              </j-item>
              <j-item class="jvl-jitem jvl-jitem--dense jvl-jitem--clickable jvl-jitem--inset">
                <j-item-section class="jvl-jitem__section jvl-jitem__section--main">
                  <j-item-label class="jvl-jitem__label">Notifications</j-item-label>
                </j-item-section>
              </j-item>
              <j-item class="jvl-jitem jvl-jitem--dense jvl-jitem--clickable">
                <j-item-section class="jvl-jitem__section jvl-jitem__section--main">
                  <j-item-label class="jvl-jitem__label">Privacy</j-item-label>
                </j-item-section>
              </j-item>
            </j-list>
          </section>
        </j-page>
      </template>

      <code lang="java">
      @Component("lists-page")
      public final class ListsPage {
        @Template("ListsPage.html")
        public String view() {
          return "";
        }
      }
      </code>

      <style scoped>
      .jvl-demo { max-width: 720px; margin: 0 auto; padding: 1rem; }
      .jvl-demo h1 { margin: 0 0 .25rem; font-size: 1.75rem; }
      .jvl-demo__lead { margin: 0 0 1.5rem; color: #475569; }
      .jvl-demo code { background: #eef2ff; padding: 1px 6px; border-radius: 4px; font-size: .85em; }
      .jvl-section { margin-bottom: 2rem; }
      .jvl-section__title { margin: 0 0 .75rem; font-size: .8rem; font-weight: 600; color: #334155; text-transform: uppercase; letter-spacing: .04em; }
      /* j-list */
      j-list.jvl-jlist {
        display: block;
        background: #ffffff;
        border-radius: 12px;
      }
      j-list.jvl-jlist--bordered { border: 1px solid #e2e8f0; }
      j-list.jvl-jlist--separator j-item + j-item { border-top: 1px solid #f1f5f9; }
      j-list.jvl-jlist--padding { padding: .5rem 0; }
      /* j-item */
      j-item.jvl-jitem {
        display: flex;
        flex-direction: row;
        flex-wrap: nowrap;
        align-items: center;
        min-height: 48px;
        padding: 0 12px;
      }
      j-item.jvl-jitem--dense { min-height: 36px; }
      j-item.jvl-jitem--clickable { cursor: pointer; transition: background .12s; }
      j-item.jvl-jitem--clickable:hover { background: #f8fafc; }
      j-item.jvl-jitem--active { background: #eef2ff; color: #4f46e5; }
      j-item.jvl-jitem--disabled { opacity: .45; pointer-events: none; }
      j-item.jvl-jitem--inset { padding-left: 68px; }
      /* j-item-section */
      j-item-section.jvl-jitem__section {
        display: flex;
        flex-direction: column;
        justify-content: center;
        min-width: 0;
      }
      j-item-section.jvl-jitem__section--main { flex: 1 1 0; padding: 8px 0; }
      j-item-section.jvl-jitem__section--avatar {
        flex-shrink: 0;
        width: 40px;
        margin-right: 12px;
        align-items: center;
      }
      j-item-section.jvl-jitem__section--side {
        flex-shrink: 0;
        align-items: flex-end;
        margin-left: 12px;
      }
      j-item-section.jvl-jitem__section--top { justify-content: flex-start; padding-top: 10px; }
      /* j-item-label */
      j-item-label.jvl-jitem__label {
        display: block;
        white-space: nowrap;
        overflow: hidden;
        text-overflow: ellipsis;
        line-height: 1.4;
        color: #0f172a;
        font-size: .9375rem;
      }
      j-item-label.jvl-jitem__label--caption { font-size: .75rem; color: #64748b; }
      j-item-label.jvl-jitem__label--overline { font-size: .7rem; font-weight: 600; text-transform: uppercase; letter-spacing: .06em; color: #94a3b8; }
      j-item-label.jvl-jitem__label--header { font-size: .8rem; font-weight: 700; text-transform: uppercase; letter-spacing: .04em; color: #6750a4; padding: 4px 0; }
      /* avatar */
      .jvl-avatar {
        display: flex; align-items: center; justify-content: center;
        width: 36px; height: 36px; border-radius: 50%;
        background: #e2e8f0; font-size: 1rem;
      }
      .jvl-avatar--blue   { background: #dbeafe; }
      .jvl-avatar--teal   { background: #ccfbf1; }
      .jvl-avatar--orange { background: #ffedd5; }
      .jvl-badge {
        display: inline-flex; align-items: center; justify-content: center;
        min-width: 20px; height: 20px; padding: 0 5px; border-radius: 999px;
        background: #6750a4; color: #fff; font-size: .75rem; font-weight: 600;
      }
      .jvl-timestamp { font-size: .75rem; color: #94a3b8; white-space: nowrap; }
      </style>
      """;

  /**
   * The panels open and close with CSS alone. Each actions panel is display none until its j-fab
   * matches :hover or :focus-within; the same selectors hide the normal icon and show the active
   * icon. Because j-fab is position relative, the absolute panel is placed against the trigger,
   * 10px beyond the edge named by its direction. The up and down panels centre themselves with
   * left 50% and translateX(-50%), and left and right use top 50% and translateY(-50%). The left
   * panel uses row-reverse, so its first action, Task, sits next to the trigger. The z-index of
   * 100 lifts open panels above the neighbouring demo boxes. Each action's notify attributes give
   * it its own level and message.
   */
  static final String FAB_PAGE = """
      <template>
        <j-page class="j-page jvl-demo">
          <h1>Floating Action Button</h1>
          <p class="jvl-demo__lead">
            <code>j-fab</code> renders a trigger button that expands a panel of
            <code>j-fab-action</code> sub-actions. Four directions &mdash; up, right, down, left
            &mdash; plus persistent mode and custom active-icon.
          </p>

          <section class="jvl-section">
            <h2 class="jvl-section__title">Direction variants</h2>
            <div class="jvl-fab-showcase">

              <div class="jvl-fab-demo">
                <p class="jvl-fab-demo__label">Up (default)</p>
                <j-fab class="jvl-jfab jvl-jfab--up" data-jv-fab-direction="up">
                  <j-button class="j-button jvl-jfab__trigger" aria-label="Add" aria-expanded="false">
                    <span class="jvl-jfab__icon">&#x2795;</span>
                    <span class="jvl-jfab__active-icon">&#x2716;</span>
                  </j-button>
                  <div class="jvl-jfab__actions jvl-jfab__actions--up" role="menu">
                    <j-fab-action class="jvl-jfab-action" role="menuitem"
                      data-jv-action="notify" data-jv-level="success" data-jv-message="Photo added.">
                      <span class="jvl-jfab-action__icon">&#x1f4f7;</span>
                      <span class="jvl-jfab-action__label">Photo</span>
                    </j-fab-action>
                    <j-fab-action class="jvl-jfab-action" role="menuitem"
                      data-jv-action="notify" data-jv-level="info" data-jv-message="Note created.">
                      <span class="jvl-jfab-action__icon">&#x1f4dd;</span>
                      <span class="jvl-jfab-action__label">Note</span>
                    </j-fab-action>
                    <j-fab-action class="jvl-jfab-action" role="menuitem"
                      data-jv-action="notify" data-jv-level="info" data-jv-message="File uploaded.">
                      <span class="jvl-jfab-action__icon">&#x1f4c2;</span>
                      <span class="jvl-jfab-action__label">File</span>
                    </j-fab-action>
                  </div>
                </j-fab>
              </div>

              <div class="jvl-fab-demo">
                <p class="jvl-fab-demo__label">Right</p>
                <j-fab class="jvl-jfab jvl-jfab--right" data-jv-fab-direction="right">
                  <j-button class="j-button jvl-jfab__trigger" aria-label="Share" aria-expanded="false">
                    <span class="jvl-jfab__icon">&#x1f4e4;</span>
                    <span class="jvl-jfab__active-icon">&#x2716;</span>
                  </j-button>
                  <div class="jvl-jfab__actions jvl-jfab__actions--right" role="menu">
                    <j-fab-action class="jvl-jfab-action" role="menuitem"
                      data-jv-action="notify" data-jv-level="info" data-jv-message="Shared via email.">
                      <span class="jvl-jfab-action__icon">&#x2709;</span>
                      <span class="jvl-jfab-action__label">Email</span>
                    </j-fab-action>
                    <j-fab-action class="jvl-jfab-action" role="menuitem"
                      data-jv-action="notify" data-jv-level="info" data-jv-message="Link copied.">
                      <span class="jvl-jfab-action__icon">&#x1f517;</span>
                      <span class="jvl-jfab-action__label">Link</span>
                    </j-fab-action>
                  </div>
                </j-fab>
              </div>

              <div class="jvl-fab-demo">
                <p class="jvl-fab-demo__label">Down</p>
                <j-fab class="jvl-jfab jvl-jfab--down" data-jv-fab-direction="down">
                  <j-button class="j-button jvl-jfab__trigger" aria-label="More" aria-expanded="false">
                    <span class="jvl-jfab__icon">&#x22ef;</span>
                    <span class="jvl-jfab__active-icon">&#x2716;</span>
                  </j-button>
                  <div class="jvl-jfab__actions jvl-jfab__actions--down" role="menu">
                    <j-fab-action class="jvl-jfab-action" role="menuitem"
                      data-jv-action="notify" data-jv-level="warning" data-jv-message="Archive complete.">
                      <span class="jvl-jfab-action__icon">&#x1f4e6;</span>
                      <span class="jvl-jfab-action__label">Archive</span>
                    </j-fab-action>
                    <j-fab-action class="jvl-jfab-action" role="menuitem"
                      data-jv-action="notify" data-jv-level="error" data-jv-message="Deleted.">
                      <span class="jvl-jfab-action__icon">&#x1f5d1;</span>
                      <span class="jvl-jfab-action__label">Delete</span>
                    </j-fab-action>
                  </div>
                </j-fab>
              </div>

              <div class="jvl-fab-demo">
                <p class="jvl-fab-demo__label">Left</p>
                <j-fab class="jvl-jfab jvl-jfab--left" data-jv-fab-direction="left">
                  <j-button class="j-button jvl-jfab__trigger" aria-label="Create" aria-expanded="false">
                    <span class="jvl-jfab__icon">&#x270f;</span>
                    <span class="jvl-jfab__active-icon">&#x2716;</span>
                  </j-button>
                  <div class="jvl-jfab__actions jvl-jfab__actions--left" role="menu">
                    <j-fab-action class="jvl-jfab-action" role="menuitem"
                      data-jv-action="notify" data-jv-level="success" data-jv-message="New task created.">
                      <span class="jvl-jfab-action__icon">&#x2611;</span>
                      <span class="jvl-jfab-action__label">Task</span>
                    </j-fab-action>
                    <j-fab-action class="jvl-jfab-action" role="menuitem"
                      data-jv-action="notify" data-jv-level="success" data-jv-message="Event added.">
                      <span class="jvl-jfab-action__icon">&#x1f4c5;</span>
                      <span class="jvl-jfab-action__label">Event</span>
                    </j-fab-action>
                  </div>
                </j-fab>
              </div>
            </div>
          </section>

          <section class="jvl-section">
            <h2 class="jvl-section__title">How it works</h2>
            <div class="jvl-info-card">
              <p>Click any FAB trigger above to toggle it open. The active-icon (<code>&#x2716;</code>) swaps in when expanded. <code>j-fab-action</code> items carry <code>role="menuitem"</code> for full accessibility. In Java, use <code>JFAB.create().direction(Direction.UP).action(JFabAction.create("icon").label("label"))</code>.</p>
            </div>
          </section>
        </j-page>
      </template>

      <code lang="java">
      @Component("fab-page")
      public final class FabPage {
        @Template("FabPage.html")
        public String view() {
          return "";
        }
      }
      </code>

      <style scoped>
      .jvl-demo { max-width: 860px; margin: 0 auto; padding: 1rem; }
      .jvl-demo h1 { margin: 0 0 .25rem; font-size: 1.75rem; }
      .jvl-demo__lead { margin: 0 0 1.5rem; color: #475569; }
      .jvl-demo code { background: #eef2ff; padding: 1px 6px; border-radius: 4px; font-size: .85em; }
      .jvl-section { margin-bottom: 2rem; }
      .jvl-section__title { margin: 0 0 .75rem; font-size: .8rem; font-weight: 600; color: #334155; text-transform: uppercase; letter-spacing: .04em; }
      /* showcase grid */
      .jvl-fab-showcase { display: flex; flex-wrap: wrap; gap: 1.5rem; }
      .jvl-fab-demo {
        display: flex; flex-direction: column; align-items: center; gap: .75rem;
        padding: 1.5rem 2rem;
        background: #ffffff; border: 1px solid #e2e8f0; border-radius: 12px;
        min-width: 160px;
      }
      .jvl-fab-demo__label { margin: 0; font-size: .8125rem; color: #64748b; font-weight: 500; }
      /* j-fab wrapper */
      j-fab.jvl-jfab { display: inline-block; position: relative; }
      /* trigger button */
      .jvl-jfab__trigger {
        display: flex; align-items: center; justify-content: center;
        width: 56px; height: 56px; border-radius: 50%;
        background: #6750a4; color: #ffffff; border: 0;
        cursor: pointer; font-size: 1.25rem;
        box-shadow: 0 3px 8px rgba(103, 80, 164, .4);
        transition: background .15s, transform .1s;
        position: relative; overflow: hidden;
      }
      .jvl-jfab__trigger:hover { background: #5d4699; }
      .jvl-jfab__trigger:active { transform: scale(.95); }
      /* icon toggling */
      .jvl-jfab__active-icon { display: none; position: absolute; }
      j-fab.jvl-jfab:hover .jvl-jfab__icon,
      j-fab.jvl-jfab:focus-within .jvl-jfab__icon { display: none; }
      j-fab.jvl-jfab:hover .jvl-jfab__active-icon,
      j-fab.jvl-jfab:focus-within .jvl-jfab__active-icon { display: inline; position: static; }
      /* actions panel */
      .jvl-jfab__actions {
        display: none; position: absolute;
        flex-direction: column; gap: .5rem;
        z-index: 100;
      }
      j-fab.jvl-jfab:hover .jvl-jfab__actions,
      j-fab.jvl-jfab:focus-within .jvl-jfab__actions { display: flex; }
      .jvl-jfab__actions--up    { bottom: calc(100% + 10px); left: 50%; transform: translateX(-50%); }
      .jvl-jfab__actions--down  { top:    calc(100% + 10px); left: 50%; transform: translateX(-50%); }
      .jvl-jfab__actions--right { left:   calc(100% + 10px); top:  50%; transform: translateY(-50%); flex-direction: row; }
      .jvl-jfab__actions--left  { right:  calc(100% + 10px); top:  50%; transform: translateY(-50%); flex-direction: row-reverse; }
      /* j-fab-action */
      j-fab-action.jvl-jfab-action {
        display: flex; flex-direction: column; align-items: center; gap: 4px;
        cursor: pointer; padding: 6px 8px;
      }
      .jvl-jfab-action__icon {
        display: flex; align-items: center; justify-content: center;
        width: 40px; height: 40px; border-radius: 50%;
        background: #ffffff; color: #6750a4;
        box-shadow: 0 2px 6px rgba(15, 23, 42, .14);
        font-size: 1rem;
        transition: transform .1s;
      }
      j-fab-action.jvl-jfab-action:hover .jvl-jfab-action__icon { transform: scale(1.1); }
      .jvl-jfab-action__label { font-size: .7rem; color: #475569; white-space: nowrap; }
      /* info card */
      .jvl-info-card {
        background: #f8fafc; border: 1px solid #e2e8f0; border-radius: 10px;
        padding: 1rem 1.25rem;
      }
      .jvl-info-card p { margin: 0; color: #475569; font-size: .875rem; line-height: 1.6; }
      </style>
      """;

  static final String FORMS_PAGE = """
      <template>
        <j-page class="j-page jvl-demo jvl-forms-demo" data-jv-component="forms-page">
          <h1>Forms and Validation</h1>
          <p class="jvl-demo__lead">
            A compose-email sample built with Melsaren form components, labeled controls,
            inline validation, helper text, dirty state, and a submit summary.
          </p>

          <section class="jvl-compose-shell">
            <j-form id="compose-email" class="j-form jvl-compose-form" novalidate data-jv-compose-form>
              <header class="jvl-compose-form__header">
                <div>
                  <h2>Compose email</h2>
                  <p>Validate recipient, subject, and message before sending.</p>
                </div>
                <span class="jvl-compose-form__status" data-jv-form-status data-jv-text="formStatus">Draft</span>
              </header>

              <div class="jvl-field-grid">
                <j-input class="j-field j-field--outlined j-field--required jvl-compose-field" data-field="to">
                  <span class="j-field__label" id="compose-to-label">To <span class="j-field__required" aria-hidden="true">*</span></span>
                  <input
                    class="j-input"
                    name="to"
                    type="email"
                    data-jv-model="to"
                    autocomplete="email"
                    placeholder="customer@example.com"
                    aria-labelledby="compose-to-label"
                    aria-describedby="to-help to-error"
                    required
                  >
                  <span class="j-field__hint" id="to-help">Use one valid email address.</span>
                  <span class="j-field__error" id="to-error" role="alert" aria-live="polite"></span>
                </j-input>

                <j-input class="j-field j-field--outlined jvl-compose-field" data-field="cc">
                  <span class="j-field__label" id="compose-cc-label">Cc</span>
                  <input
                    class="j-input"
                    name="cc"
                    type="email"
                    data-jv-model="cc"
                    autocomplete="email"
                    placeholder="team@example.com"
                    aria-labelledby="compose-cc-label"
                    aria-describedby="cc-help cc-error"
                  >
                  <span class="j-field__hint" id="cc-help">Optional, but must be valid if filled.</span>
                  <span class="j-field__error" id="cc-error" role="alert" aria-live="polite"></span>
                </j-input>
              </div>

              <j-input class="j-field j-field--outlined j-field--required jvl-compose-field" data-field="subject">
                <span class="j-field__label" id="compose-subject-label">Subject <span class="j-field__required" aria-hidden="true">*</span></span>
                <input
                  class="j-input"
                  name="subject"
                  type="text"
                  data-jv-model="subject"
                  placeholder="Project update"
                  minlength="4"
                  maxlength="72"
                  aria-labelledby="compose-subject-label"
                  aria-describedby="subject-help subject-error"
                  required
                >
                <span class="j-field__hint" id="subject-help">4 to 72 characters.</span>
                <span class="j-field__error" id="subject-error" role="alert" aria-live="polite"></span>
              </j-input>

              <j-textarea class="j-field j-field--outlined j-field--required jvl-compose-field" data-field="message">
                <span class="j-field__label" id="compose-message-label">Message <span class="j-field__required" aria-hidden="true">*</span></span>
                <textarea
                  class="j-textarea"
                  name="message"
                  data-jv-model="message"
                  rows="8"
                  minlength="20"
                  maxlength="600"
                  placeholder="Write a concise update..."
                  aria-labelledby="compose-message-label"
                  aria-describedby="message-help message-count message-error"
                  required
                ></textarea>
                <span class="j-field__hint" id="message-help">Minimum 20 characters.</span>
                <span class="j-field__meta" id="message-count" data-jv-message-count data-jv-text="messageCount">0 / 600</span>
                <span class="j-field__error" id="message-error" role="alert" aria-live="polite"></span>
              </j-textarea>

              <div class="jvl-compose-row">
                <j-select class="j-field j-select j-field--filled jvl-compose-field jvl-compose-field--compact" data-field="priority">
                  <span class="j-field__label" id="compose-priority-label">Priority</span>
                  <select class="j-select__native" name="priority" data-jv-model="priority" aria-labelledby="compose-priority-label">
                    <option value="normal">Normal</option>
                    <option value="high">High</option>
                    <option value="urgent">Urgent</option>
                  </select>
                </j-select>

                <j-field class="j-field jvl-copy-field">
                  <span class="jvl-check">
                    <input type="checkbox" name="copySelf" data-jv-model="copySelf">
                    <span>Send me a copy</span>
                  </span>
                </j-field>
              </div>

              <footer class="jvl-compose-form__actions">
                <j-button class="j-button j-button--text jvl-compose-action" role="button" tabindex="0" data-jvl-on-click="resetCompose">Reset</j-button>
                <j-button class="j-button j-button--filled jvl-compose-action" role="button" tabindex="0" data-jvl-on-click="submitCompose">Send message</j-button>
              </footer>

              <output class="jvl-form-output" data-jv-form-output data-jv-text="formOutput" role="status" aria-live="polite"></output>
            </j-form>

            <aside class="jvl-form-code">
              <h2>Melsaren components</h2>
              <pre><code>JForm.create()
          .id("compose-email")
          .novalidate(true);

      JInput.named("to")
          .label("To")
          .type("email")
          .outlined()
          .required();

      JTextarea.named("message")
          .label("Message")
          .rows(8)
          .outlined()
          .required();

      JSelect.create("Priority")
          .name("priority")
          .filled()
          .option("normal", "Normal")
          .option("high", "High");

      JButton.filled("Send message");</code></pre>

              <h2>Validation model</h2>
              <pre><code>Form compose = new Form();
      compose.field("to", "")
          .validator(Validator.required())
          .validator(Validator.email());
      compose.field("subject", "")
          .validator(Validator.required())
          .validator(Validator.minLength(4));
      compose.field("message", "")
          .validator(Validator.required())
          .validator(Validator.minLength(20));

      Map&lt;String, String&gt; errors = compose.errors();</code></pre>
            </aside>
          </section>
        </j-page>
      </template>

      <code lang="java">
      @Component("forms-page")
      public final class FormsPage {
        @State
        private String to = "";

        @State
        private String cc = "";

        @State
        private String subject = "";

        @State
        private String message = "";

        @State
        private String priority = "normal";

        @State
        private boolean copySelf = false;

        @State
        private String formStatus = "Draft";

        @State
        private String formOutput = "";

        @Computed
        public String messageCount() {
          return message.length() + " / 600";
        }

        public void submitCompose() {
          formStatus = "Ready to send";
          formOutput = "Message ready for " + to + " with " + priority + " priority" + (copySelf ? " and a self copy." : ".");
        }

        public void resetCompose() {
          to = "";
          cc = "";
          subject = "";
          message = "";
          priority = "normal";
          copySelf = false;
          formStatus = "Draft";
          formOutput = "";
        }
      }
      </code>

      <style scoped>
      .jvl-forms-demo {
        max-width: 1080px;
        margin: 0 auto;
        padding: 1rem;
      }
      .jvl-forms-demo h1 {
        margin: 0 0 .25rem;
        font-size: 1.75rem;
      }
      .jvl-compose-shell {
        display: grid;
        grid-template-columns: minmax(0, 1.35fr) minmax(300px, .85fr);
        gap: 1rem;
        align-items: start;
      }
      j-form.jvl-compose-form,
      .jvl-form-code {
        background: #ffffff;
        border: 1px solid #dbe3ee;
        border-radius: 12px;
        box-shadow: 0 10px 28px rgba(15, 23, 42, .06);
      }
      j-form.jvl-compose-form {
        display: block;
        padding: 1rem;
      }
      .jvl-compose-form__header {
        display: flex;
        justify-content: space-between;
        align-items: flex-start;
        gap: 1rem;
        padding-bottom: .9rem;
        border-bottom: 1px solid #e2e8f0;
        margin-bottom: 1rem;
      }
      .jvl-compose-form__header h2,
      .jvl-form-code h2 {
        margin: 0 0 .2rem;
        font-size: 1rem;
        color: #0f172a;
      }
      .jvl-compose-form__header p {
        margin: 0;
        color: #64748b;
        font-size: .875rem;
      }
      .jvl-compose-form__status {
        display: inline-flex;
        align-items: center;
        min-height: 28px;
        padding: 0 .65rem;
        border-radius: 999px;
        background: #eef2ff;
        color: #4338ca;
        font-size: .75rem;
        font-weight: 700;
      }
      .jvl-compose-form__status.is-valid { background: #dcfce7; color: #166534; }
      .jvl-compose-form__status.is-invalid { background: #fee2e2; color: #991b1b; }
      .jvl-field-grid {
        display: grid;
        grid-template-columns: repeat(2, minmax(0, 1fr));
        gap: .85rem;
      }
      .jvl-compose-field {
        display: grid;
        gap: .35rem;
        margin-bottom: .85rem;
      }
      .jvl-compose-field .j-field__label {
        color: #334155;
        font-size: .8rem;
        font-weight: 700;
      }
      .jvl-compose-field .j-input,
      .jvl-compose-field .j-textarea,
      .jvl-compose-field .j-select__native {
        width: 100%;
        box-sizing: border-box;
        border: 1px solid #cbd5e1;
        border-radius: 8px;
        background: #fff;
        color: #0f172a;
        font: inherit;
        outline: 0;
        transition: border-color .12s, box-shadow .12s;
      }
      .jvl-compose-field .j-input,
      .jvl-compose-field .j-select__native {
        min-height: 42px;
        padding: 0 .75rem;
      }
      .jvl-compose-field .j-textarea {
        resize: vertical;
        min-height: 148px;
        padding: .7rem .75rem;
      }
      .jvl-compose-field .j-input:focus,
      .jvl-compose-field .j-textarea:focus,
      .jvl-compose-field .j-select__native:focus {
        border-color: #6750a4;
        box-shadow: 0 0 0 3px rgba(103, 80, 164, .16);
      }
      .jvl-compose-field .j-field__hint,
      .jvl-compose-field .j-field__meta {
        color: #64748b;
        font-size: .75rem;
      }
      .jvl-compose-field .j-field__error {
        display: none;
        color: #b91c1c;
        font-size: .75rem;
        font-weight: 600;
      }
      .jvl-compose-field.j-field--invalid .j-input,
      .jvl-compose-field.j-field--invalid .j-textarea,
      .jvl-compose-field.j-field--invalid .j-select__native {
        border-color: #dc2626;
      }
      .jvl-compose-field.j-field--invalid .j-field__hint {
        display: none;
      }
      .jvl-compose-field.j-field--invalid .j-field__error {
        display: block;
      }
      .jvl-compose-row {
        display: flex;
        align-items: end;
        justify-content: space-between;
        gap: 1rem;
      }
      .jvl-compose-field--compact {
        min-width: 180px;
      }
      .jvl-copy-field {
        margin-bottom: .85rem;
      }
      .jvl-check {
        display: inline-flex;
        align-items: center;
        gap: .45rem;
        min-height: 42px;
        color: #475569;
        font-size: .875rem;
      }
      .jvl-compose-form__actions {
        display: flex;
        justify-content: flex-end;
        gap: .6rem;
        margin-top: .75rem;
      }
      j-button.jvl-compose-action {
        min-height: 38px;
        padding: 0 .9rem;
        border-radius: 8px;
        font-weight: 700;
      }
      j-button.jvl-compose-action:focus-visible {
        outline: 3px solid rgba(103, 80, 164, .26);
        outline-offset: 2px;
      }
      .jvl-form-output {
        display: block;
        min-height: 22px;
        margin-top: .85rem;
        color: #166534;
        font-size: .875rem;
        font-weight: 600;
      }
      .jvl-form-output.is-error {
        color: #b91c1c;
      }
      .jvl-form-code {
        padding: 1rem;
      }
      .jvl-form-code h2 + pre {
        margin-top: .75rem;
      }
      .jvl-form-code h2:not(:first-child) {
        margin-top: 1rem;
      }
      .jvl-form-code pre {
        margin: 0;
        overflow: auto;
        background: #0f172a;
        color: #e2e8f0;
        border-radius: 8px;
        padding: .9rem;
        font-size: .78rem;
        line-height: 1.55;
      }
      @media (max-width: 840px) {
        .jvl-compose-shell,
        .jvl-field-grid {
          grid-template-columns: 1fr;
        }
        .jvl-compose-row {
          align-items: stretch;
          flex-direction: column;
        }
      }
      </style>
      """;

  /**
   * WAVEFORM_PAGE draws its placeholder waveform with CSS only. Twenty empty spans cycle through
   * three heights by :nth-child: 3n+1 at 42%, 3n+2 at 76% and 3n at 58%. Spans 1, 4 and 7 are
   * short, 2, 5 and 8 tall, and 3, 6 and 9 medium, and added spans keep the cycle. playLabel() and
   * waveStatus() both derive from the playing flag: false gives Play and Ready, true gives Pause
   * and Playing. togglePlayback() flips the flag and restartTrack() forces it false. The string
   * "0:00 / 0:07" appears three times, in the field initializer, in restartTrack() and as the
   * template fallback, and the three change together. installCommand() returns the same text as
   * the fallback inside the <pre>, and packageName, trackTitle and trackSummary start with the
   * text of their fallbacks too. The two columns sit at 1.35fr to .65fr with the side card at
   * least 280px wide; below 820px they stack and the player header turns into a column.
   */
  static final String WAVEFORM_PAGE = """
      <template>
        <j-page class="j-page jvl-demo jvl-waveform-demo" data-jv-component="waveform-page">
          <h1>Waveform package boundary</h1>
          <p class="jvl-demo__lead">
            Java owns the page state and Melsaren template. A package adapter can own
            real waveform rendering without putting JavaScript inside the .jvl file.
          </p>

          <section class="jvl-wave-shell">
            <div class="jvl-wave-player" data-jv-wavesurfer>
              <header class="jvl-wave-player__header">
                <div>
                  <p class="jvl-kicker" data-jv-text="packageName">wavesurfer.js</p>
                  <h2 data-jv-text="trackTitle">Generated pulse demo</h2>
                </div>
                <span class="jvl-wave-status" data-jv-text="waveStatus">Ready</span>
              </header>

              <div class="jvl-waveform" data-jv-waveform aria-label="Audio waveform">
                <span></span><span></span><span></span><span></span><span></span>
                <span></span><span></span><span></span><span></span><span></span>
                <span></span><span></span><span></span><span></span><span></span>
                <span></span><span></span><span></span><span></span><span></span>
              </div>

              <div class="jvl-wave-controls">
                <j-button class="j-button jvl-btn jvl-btn--primary" data-jvl-on-click="togglePlayback" data-jv-text="playLabel">Play</j-button>
                <j-button class="j-button jvl-btn" data-jvl-on-click="restartTrack">Restart</j-button>
                <output class="jvl-wave-time" data-jv-text="waveTime">0:00 / 0:07</output>
              </div>

              <p class="jvl-wave-summary" data-jv-text="trackSummary">
                A short generated WAV is loaded into WaveSurfer.
              </p>
            </div>

            <aside class="jvl-package-card">
              <h2>Package boundary</h2>
              <dl>
                <dt>Java</dt>
                <dd>@State values, computed labels, routing, template ownership.</dd>
                <dt>Adapter</dt>
                <dd>Native or packaged rendering plugs in outside the .jvl source.</dd>
              </dl>
              <pre><code data-jv-text="installCommand">npm install wavesurfer.js</code></pre>
            </aside>
          </section>
        </j-page>
      </template>

      <code lang="java">
      @Component("waveform-page")
      public final class WaveformPage {
        @State
        private String packageName = "wavesurfer.js";

        @State
        private String trackTitle = "Generated pulse demo";

        @State
        private String trackSummary = "A short generated WAV is loaded into WaveSurfer.";

        @State
        private boolean playing = false;

        @State
        private String waveTime = "0:00 / 0:07";

        @Computed
        public String installCommand() {
          return "npm install wavesurfer.js";
        }

        @Computed
        public String playLabel() {
          return playing ? "Pause" : "Play";
        }

        @Computed
        public String waveStatus() {
          return playing ? "Playing" : "Ready";
        }

        public void togglePlayback() {
          playing = !playing;
        }

        public void restartTrack() {
          playing = false;
          waveTime = "0:00 / 0:07";
        }

        @OnMounted
        public void mounted() {
          Composables.useNotify().info("WaveSurfer page mounted");
        }
      }
      </code>

      <style scoped>
      .jvl-waveform-demo {
        max-width: 1040px;
        margin: 0 auto;
        padding: 1rem;
      }
      .jvl-waveform-demo h1 {
        margin: 0 0 .25rem;
        font-size: 1.75rem;
      }
      .jvl-wave-shell {
        display: grid;
        grid-template-columns: minmax(0, 1.35fr) minmax(280px, .65fr);
        gap: 1rem;
        align-items: start;
      }
      .jvl-wave-player,
      .jvl-package-card {
        background: #ffffff;
        border: 1px solid #dbe3ee;
        border-radius: 12px;
        box-shadow: 0 10px 28px rgba(15, 23, 42, .06);
      }
      .jvl-wave-player {
        padding: 1rem;
      }
      .jvl-wave-player__header {
        display: flex;
        justify-content: space-between;
        align-items: flex-start;
        gap: 1rem;
        margin-bottom: 1rem;
      }
      .jvl-kicker {
        margin: 0 0 .25rem;
        color: #0f766e;
        font-size: .75rem;
        font-weight: 800;
        text-transform: uppercase;
        letter-spacing: .08em;
      }
      .jvl-wave-player__header h2,
      .jvl-package-card h2 {
        margin: 0;
        color: #0f172a;
        font-size: 1.05rem;
      }
      .jvl-wave-status {
        display: inline-flex;
        align-items: center;
        min-height: 28px;
        padding: 0 .65rem;
        border-radius: 999px;
        background: #ecfeff;
        color: #155e75;
        font-size: .75rem;
        font-weight: 800;
        white-space: nowrap;
      }
      .jvl-wave-status.is-error {
        background: #fee2e2;
        color: #991b1b;
      }
      .jvl-waveform {
        min-height: 128px;
        border: 1px solid #cbd5e1;
        border-radius: 10px;
        background: linear-gradient(180deg, #f8fafc, #e0f2fe);
        overflow: hidden;
        display: flex;
        align-items: center;
        gap: 6px;
        padding: 0 18px;
      }
      .jvl-waveform span {
        flex: 1 1 0;
        min-width: 4px;
        border-radius: 999px;
        background: #0f766e;
      }
      .jvl-waveform span:nth-child(3n + 1) {
        height: 42%;
      }
      .jvl-waveform span:nth-child(3n + 2) {
        height: 76%;
      }
      .jvl-waveform span:nth-child(3n) {
        height: 58%;
      }
      .jvl-wave-controls {
        display: flex;
        align-items: center;
        flex-wrap: wrap;
        gap: .65rem;
        margin-top: .9rem;
      }
      .jvl-btn {
        min-height: 38px;
        border: 1px solid #cbd5e1;
        background: #ffffff;
        color: #0f172a;
        padding: 0 .9rem;
        border-radius: 8px;
        cursor: pointer;
        font: inherit;
        font-weight: 700;
      }
      .jvl-btn:hover {
        background: #f1f5f9;
      }
      .jvl-btn--primary {
        background: #0f766e;
        border-color: #0f766e;
        color: #ffffff;
      }
      .jvl-btn--primary:hover {
        background: #115e59;
      }
      .jvl-wave-time {
        color: #475569;
        font-variant-numeric: tabular-nums;
        font-size: .875rem;
      }
      .jvl-wave-summary {
        margin: .9rem 0 0;
        color: #475569;
        line-height: 1.55;
      }
      .jvl-package-card {
        padding: 1rem;
      }
      .jvl-package-card dl {
        margin: .75rem 0 1rem;
      }
      .jvl-package-card dt {
        margin-top: .75rem;
        color: #334155;
        font-weight: 800;
      }
      .jvl-package-card dd {
        margin: .25rem 0 0;
        color: #64748b;
        line-height: 1.5;
      }
      .jvl-package-card pre {
        margin: 0;
        overflow: auto;
        background: #0f172a;
        color: #e2e8f0;
        border-radius: 8px;
        padding: .85rem;
        font-size: .82rem;
      }
      @media (max-width: 820px) {
        .jvl-wave-shell {
          grid-template-columns: 1fr;
        }
        .jvl-wave-player__header {
          flex-direction: column;
        }
      }
      </style>
      """;

  /**
   * The markup is static and its numbers depend on one another. The SVG viewBox is 760 by 360, the
   * same as the flow's 360px height, and node transforms use those units. Node idea sits at x 40
   * and is 130 wide, so its right edge is at 170, where the first edge starts. Design spans 320 to
   * 490, where the second edge starts, and build begins at 630, where that edge ends. The straight
   * edge runs at x 405 (320 + 170 / 2) down to qa's y of 230. data-node-count 4 and
   * data-edge-count 3 match the four nodes and three edge groups. The calendar's selected and
   * today attributes must name the cell marked today and selected.
   */
  static final String CALENDAR_FLOW_PAGE = """
      <template>
        <j-page class="j-page jvl-demo jvl-calendar-flow-demo">
          <header class="jvl-calendar-flow-demo__header">
            <div>
              <p class="jvl-demo__eyebrow">Component demo</p>
              <h1>Calendar + Flow</h1>
              <p class="jvl-demo__lead">
                A focused surface for the new <code>j-calendar</code> and
                <code>j-flow</code> component contracts.
              </p>
            </div>
            <j-button class="j-button jvl-btn jvl-btn--primary" to="/all-features" data-jv-router>All components</j-button>
          </header>

          <section class="jvl-demo-surface">
            <div class="jvl-section-title">
              <div>
                <p class="jvl-demo__eyebrow">j-calendar</p>
                <h2>Release calendar</h2>
              </div>
              <span class="jvl-demo-pill">May 2026</span>
            </div>

            <j-calendar class="j-calendar j-calendar--month j-calendar--bordered jvl-calendar-demo" view="month" data-value="2026-05" data-selected="2026-05-17" data-today="2026-05-17">
              <div class="j-calendar__header">
                <button class="j-calendar__nav" type="button" data-jv-calendar-action="previous" aria-label="Previous month">
                  <span class="material-symbols-rounded">chevron_left</span>
                </button>
                <div class="j-calendar__title" aria-live="polite">May 2026</div>
                <button class="j-calendar__nav" type="button" data-jv-calendar-action="today" aria-label="Today">
                  <span class="material-symbols-rounded">today</span>
                </button>
                <button class="j-calendar__nav" type="button" data-jv-calendar-action="next" aria-label="Next month">
                  <span class="material-symbols-rounded">chevron_right</span>
                </button>
              </div>
              <div class="j-calendar__weekdays" role="row">
                <div class="j-calendar__weekday" role="columnheader">Mon</div>
                <div class="j-calendar__weekday" role="columnheader">Tue</div>
                <div class="j-calendar__weekday" role="columnheader">Wed</div>
                <div class="j-calendar__weekday" role="columnheader">Thu</div>
                <div class="j-calendar__weekday" role="columnheader">Fri</div>
                <div class="j-calendar__weekday" role="columnheader">Sat</div>
                <div class="j-calendar__weekday" role="columnheader">Sun</div>
              </div>
              <div class="j-calendar__grid" role="grid">
                <div class="j-calendar__day j-calendar__day--outside" role="gridcell"><button class="j-calendar__day-button" type="button">27</button></div>
                <div class="j-calendar__day j-calendar__day--outside" role="gridcell"><button class="j-calendar__day-button" type="button">28</button></div>
                <div class="j-calendar__day j-calendar__day--outside" role="gridcell"><button class="j-calendar__day-button" type="button">29</button></div>
                <div class="j-calendar__day j-calendar__day--outside" role="gridcell"><button class="j-calendar__day-button" type="button">30</button></div>
                <div class="j-calendar__day" role="gridcell"><button class="j-calendar__day-button" type="button">1</button></div>
                <div class="j-calendar__day" role="gridcell"><button class="j-calendar__day-button" type="button">2</button></div>
                <div class="j-calendar__day" role="gridcell"><button class="j-calendar__day-button" type="button">3</button></div>
                <div class="j-calendar__day" role="gridcell"><button class="j-calendar__day-button" type="button">4</button></div>
                <div class="j-calendar__day" role="gridcell"><button class="j-calendar__day-button" type="button">5</button></div>
                <div class="j-calendar__day" role="gridcell"><button class="j-calendar__day-button" type="button">6</button></div>
                <div class="j-calendar__day" role="gridcell"><button class="j-calendar__day-button" type="button">7</button></div>
                <div class="j-calendar__day" role="gridcell"><button class="j-calendar__day-button" type="button">8</button></div>
                <div class="j-calendar__day" role="gridcell"><button class="j-calendar__day-button" type="button">9</button></div>
                <div class="j-calendar__day" role="gridcell"><button class="j-calendar__day-button" type="button">10</button></div>
                <div class="j-calendar__day" role="gridcell"><button class="j-calendar__day-button" type="button">11</button></div>
                <div class="j-calendar__day" role="gridcell"><button class="j-calendar__day-button" type="button">12</button></div>
                <div class="j-calendar__day" role="gridcell"><button class="j-calendar__day-button" type="button">13</button></div>
                <div class="j-calendar__day" role="gridcell"><button class="j-calendar__day-button" type="button">14</button></div>
                <div class="j-calendar__day" role="gridcell"><button class="j-calendar__day-button" type="button">15</button></div>
                <div class="j-calendar__day" role="gridcell"><button class="j-calendar__day-button" type="button">16</button></div>
                <div class="j-calendar__day j-calendar__day--today j-calendar__day--selected" role="gridcell" aria-selected="true">
                  <button class="j-calendar__day-button" type="button">17</button>
                  <div class="j-calendar__events" role="list">
                    <j-calendar-event class="j-calendar-event j-calendar-event--timed" timed data-date="2026-05-17" data-start="10:00" data-end="11:00" role="listitem">
                      <span class="j-calendar-event__time">10:00</span>
                      <span class="j-calendar-event__title">Design review</span>
                    </j-calendar-event>
                    <j-calendar-event class="j-calendar-event j-calendar-event--all-day" all-day color="primary" data-date="2026-05-17" role="listitem">
                      <span class="j-calendar-event__title">Release lock</span>
                    </j-calendar-event>
                  </div>
                </div>
              </div>
            </j-calendar>
          </section>

          <section class="jvl-demo-surface">
            <div class="jvl-section-title">
              <div>
                <p class="jvl-demo__eyebrow">j-flow</p>
                <h2>Workflow graph</h2>
              </div>
              <span class="jvl-demo-pill">Flow primitives</span>
            </div>

            <j-flow class="j-flow jvl-flow-demo" fit-view data-node-count="4" data-edge-count="3" aria-label="Release workflow graph">
              <j-flow-background class="j-flow-background j-flow-background--dots" variant="dots"></j-flow-background>
              <svg class="j-flow__edges" viewBox="0 0 760 360" aria-hidden="true">
                <defs>
                  <marker id="calendar-flow-arrow" markerWidth="10" markerHeight="10" refX="8" refY="3" orient="auto">
                    <path class="j-flow-edge__marker" d="M 0 0 L 8 3 L 0 6 z"></path>
                  </marker>
                </defs>
                <g class="j-flow-edge j-flow-edge--animated" data-source="idea" data-target="design">
                  <path class="j-flow-edge__path" d="M 170 96 C 240 96 250 96 320 96" fill="none" marker-end="url(#calendar-flow-arrow)"></path>
                  <text class="j-flow-edge__label" x="245" y="82">plan</text>
                </g>
                <g class="j-flow-edge" data-source="design" data-target="build">
                  <path class="j-flow-edge__path" d="M 490 96 C 560 96 560 174 630 174" fill="none" marker-end="url(#calendar-flow-arrow)"></path>
                </g>
                <g class="j-flow-edge j-flow-edge--straight" data-source="design" data-target="qa">
                  <path class="j-flow-edge__path" d="M 405 130 L 405 230" fill="none" marker-end="url(#calendar-flow-arrow)"></path>
                </g>
              </svg>
              <div class="j-flow__nodes">
                <j-flow-node class="j-flow-node j-flow-node--input j-flow-node--selected" type="input" selected data-node-id="idea" style="transform: translate(40px, 72px); width: 130px;">Idea</j-flow-node>
                <j-flow-node class="j-flow-node" data-node-id="design" style="transform: translate(320px, 72px); width: 170px;">Design review</j-flow-node>
                <j-flow-node class="j-flow-node j-flow-node--output" type="output" data-node-id="build" style="transform: translate(630px, 150px); width: 130px;">Build</j-flow-node>
                <j-flow-node class="j-flow-node" data-node-id="qa" style="transform: translate(320px, 230px); width: 170px;">QA signoff</j-flow-node>
              </div>
              <j-flow-panel class="j-flow-panel j-flow-panel--top-left" position="top-left">Release workflow</j-flow-panel>
              <j-flow-controls class="j-flow-controls" position="bottom-left">
                <button class="j-flow-controls__button" type="button" data-jv-flow-action="zoom-in" aria-label="Zoom in">+</button>
                <button class="j-flow-controls__button" type="button" data-jv-flow-action="zoom-out" aria-label="Zoom out">-</button>
                <button class="j-flow-controls__button" type="button" data-jv-flow-action="fit-view" aria-label="Fit view">fit</button>
              </j-flow-controls>
              <j-flow-minimap class="j-flow-minimap" aria-label="Flow mini map">
                <svg class="j-flow-minimap__svg" viewBox="0 0 160 100">
                  <rect class="j-flow-minimap__node" x="10" y="18" width="28" height="14" rx="2" ry="2"></rect>
                  <rect class="j-flow-minimap__node" x="68" y="18" width="36" height="14" rx="2" ry="2"></rect>
                  <rect class="j-flow-minimap__node" x="132" y="48" width="24" height="14" rx="2" ry="2"></rect>
                  <rect class="j-flow-minimap__node" x="68" y="72" width="36" height="14" rx="2" ry="2"></rect>
                </svg>
              </j-flow-minimap>
            </j-flow>
          </section>
        </j-page>
      </template>

      <code lang="java">
      @Component("calendar-flow-page")
      public final class CalendarFlowPage {
        @Template("CalendarFlowPage.html")
        public String view() {
          return "";
        }
      }
      </code>

      <style scoped>
      .jvl-calendar-flow-demo {
        max-width: 1180px;
        margin: 0 auto;
        padding: 1rem;
      }
      .jvl-calendar-flow-demo__header,
      .jvl-section-title {
        display: flex;
        align-items: center;
        justify-content: space-between;
        gap: 1rem;
      }
      .jvl-calendar-flow-demo h1,
      .jvl-calendar-flow-demo h2 {
        margin: 0;
      }
      .jvl-demo__eyebrow {
        margin: 0 0 .25rem;
        color: #2563eb;
        font-size: .75rem;
        font-weight: 700;
        letter-spacing: .08em;
        text-transform: uppercase;
      }
      .jvl-demo__lead {
        max-width: 680px;
      }
      .jvl-demo-surface {
        margin-top: 1rem;
        border: 1px solid #d9e2ef;
        border-radius: 8px;
        background: #ffffff;
        padding: 1rem;
      }
      .jvl-demo-pill {
        display: inline-flex;
        align-items: center;
        min-height: 28px;
        border-radius: 999px;
        background: #ecfdf5;
        color: #166534;
        padding: 0 .65rem;
        font-size: .8125rem;
        font-weight: 700;
      }
      .jvl-calendar-demo,
      .jvl-flow-demo {
        margin-top: 1rem;
      }
      .jvl-flow-demo {
        height: 360px;
      }
      .jvl-flow-demo .j-flow-node {
        min-height: 52px;
      }
      @media (max-width: 760px) {
        .jvl-calendar-flow-demo__header,
        .jvl-section-title {
          align-items: flex-start;
          flex-direction: column;
        }
        .jvl-calendar-demo .j-calendar__day {
          min-height: 74px;
        }
        .jvl-flow-demo {
          overflow-x: auto;
        }
      }
      </style>
      """;

  /**
   * routeFor() maps "Home" to "/" and "All Features" to "/all-features". Any other name is
   * lower-cased and its spaces become hyphens, so "Reactivity" gives "/reactivity" and "Calendar
   * Flow" gives "/calendar-flow". navItems comes from List.of and cannot change, while log is an
   * ArrayList that each action appends to. setMode() receives 'data-jv-on', 'v-on' or 'at-click'.
   * The first two pick the v-if and v-else-if branches, and 'at-click' or the initial "ready"
   * falls to v-else. trustedHtml() starts as "<strong>Melsaren</strong> amount 12". Directive
   * attributes name methods such as scrollEvent and touchEvent, which exist in the class, so
   * renaming one means changing both places.
   */
  static final String ALL_FEATURES_PAGE = """
      <template>
        <j-page class="j-page jvl-all" data-jv-component="all-features-page">
          <header class="jvl-all__header">
            <p class="jvl-kicker">Runtime verification</p>
            <h1>All Features</h1>
            <p>
              One .jvl page exercising directive bindings, router shortcuts, runtime
              actions, model modifiers, and every custom component tag advertised by
              the Melsaren tooling.
            </p>
          </header>

          <section class="jvl-panel jvl-panel--directives">
            <header class="jvl-section-head">
              <div>
                <p class="jvl-kicker">Directives</p>
                <h2>Reactive bindings and shortcuts</h2>
              </div>
              <j-chip class="j-chip jvl-chip" data-jv-text="statusText">Visible</j-chip>
            </header>

            <div class="jvl-controls">
              <j-button filled color="primary" data-jvl-on-click="toggleVisible">Toggle visibility</j-button>
              <j-button outlined data-jv-on-click="setMode('data-jv-on')" data-jv-on-click-mods="prevent">data-jv-on-click</j-button>
              <j-button flat v-on:click.prevent="setMode('v-on')">v-on:click</j-button>
              <j-button text @click.stop.once="setMode('at-click')">@click once</j-button>
              <j-button data-jv-action="notify" data-jv-level="success" data-jv-message="Notify action from All Features.">Notify</j-button>
              <j-button data-jv-action="dark-toggle" data-jv-action-output="#all-action-output">Dark toggle</j-button>
              <j-button data-jv-action="loading-demo" data-jv-action-output="#all-action-output">Loading</j-button>
              <j-button data-jv-action="copy" data-jv-copy="Copied from the All Features demo." data-jv-action-output="#all-action-output">Copy</j-button>
            </div>

            <div class="jvl-directive-grid">
              <article class="jvl-live-card" data-jv-class="{ 'is-active': visible, 'is-muted': !visible }" data-jv-style="{ borderColor: accentColor }">
                <h3 data-jv-text="name">Melsaren</h3>
                <p data-jv-html="trustedHtml"><strong>Melsaren</strong></p>
                <output data-jv-bind="mode">ready</output>
                <p data-jv-show="visible">data-jv-show keeps this node mounted.</p>
                <p data-jv-if="visible">data-jv-if creates and removes this node.</p>
                <p v-if="mode == 'data-jv-on'">v-if branch: data-jv-on-click was used.</p>
                <p v-else-if="mode == 'v-on'">v-else-if branch: v-on:click was used.</p>
                <p v-else>v-else branch: current mode is <span data-jv-text="mode">ready</span>.</p>
              </article>

              <form
                  class="jvl-live-card"
                  data-jv-compose-form
                  data-jv-form-output="#all-form-output"
                  data-jv-form-status="#all-form-status"
                  data-jv-on-submit="submitLocal"
                  data-jv-event-prevent>
                <h3>Model and form directives</h3>
                <label>
                  <span>Name</span>
                  <input name="name" type="text" v-model.trim="name" data-jv-on-input="logInput" />
                </label>
                <label>
                  <span>Amount</span>
                  <input name="amount" type="number" data-jv-model="amount" data-jv-model-mods="number" data-jv-on-change="logChange" />
                </label>
                <label>
                  <span>Lazy note</span>
                  <textarea name="message" v-model.lazy="lazyNote"></textarea>
                </label>
                <input type="hidden" name="level" value="info" />
                <div class="jvl-row">
                  <j-button type="submit" filled>Submit local</j-button>
                  <j-button data-jv-action="notify-form" data-jv-action-output="#all-action-output">Notify form</j-button>
                </div>
                <p>Status: <span id="all-form-status" data-jv-form-status>ready</span></p>
                <output id="all-form-output" data-jv-form-output>{}</output>
              </form>

              <article class="jvl-live-card">
                <h3>Lists and dynamic attrs</h3>
                <j-list class="j-list jvl-mini-list">
                  <j-item
                      data-jv-for="item in navItems"
                      :to="routeFor(item)"
                      data-jv-router
                      exact
                      active-class="is-current"
                      hover-class="is-hovered">
                    <j-item-section avatar>
                      <j-avatar class="j-avatar jvl-avatar" data-jv-text="item[0]">A</j-avatar>
                    </j-item-section>
                    <j-item-section>
                      <j-item-label data-jv-text="item + ''">Item</j-item-label>
                      <j-item-label caption :aria-label="'Route for ' + item" data-jv-text="routeFor(item)">/</j-item-label>
                    </j-item-section>
                  </j-item>
                </j-list>
                <ul class="jvl-log" data-jv-list="log">
                  <li>ready</li>
                </ul>
              </article>
            </div>

            <div class="jvl-action-row">
              <j-button data-jv-action="navigate" data-jv-to="/all-features" data-jv-action-output="#all-action-output">Navigate here</j-button>
              <j-button data-jv-action="toggle" data-jv-target="#all-toggle-target" data-jv-action-output="#all-action-output">Toggle target</j-button>
              <span id="all-toggle-target" class="jvl-toggle-target" role="switch" aria-checked="false">toggle target</span>
              <a href="/all-features" data-jv-router data-jv-router-replace data-jv-router-exact>replace/exact link</a>
              <a href="#native-action" data-jv-router-ignore data-jv-action-allow-default>ignored router link</a>
              <output id="all-action-output" class="jvl-action-output">Action output</output>
            </div>
          </section>

          <section class="jvl-panel">
            <header class="jvl-section-head">
              <div>
                <p class="jvl-kicker">Overlays and device directives</p>
                <h2>Drawers, dialogs, tabs, scroll, touch, and observers</h2>
              </div>
            </header>

            <div class="jvl-controls">
              <j-button data-jv-drawer-toggle="all-feature-drawer" aria-controls="all-feature-drawer">Toggle drawer attr</j-button>
              <j-button data-jv-action="drawer-open" data-jv-target="#all-feature-drawer">Open drawer action</j-button>
              <j-button data-jv-action="drawer-close" data-jv-target="#all-feature-drawer">Close drawer action</j-button>
              <j-button data-jv-action="dialog-info" data-jv-title="Information" data-jv-message="Runtime dialog created from data attributes.">Info dialog</j-button>
              <j-button data-jv-action="dialog-confirmation" data-jv-dialog-title="Confirm action" data-jv-message="Confirmation dialog action." data-jv-confirm-label="Confirm" data-jv-cancel-label="Cancel">Confirm dialog</j-button>
              <j-button data-jv-action="dialog-open" data-jv-target="#all-inline-dialog">Open inline dialog</j-button>
              <j-button data-jv-scroll-target="#all-feature-components">Scroll to components</j-button>
            </div>

            <j-drawer
                id="all-feature-drawer"
                class="j-drawer jvl-inline-drawer"
                side="right"
                data-drawer-mode="above"
                data-behavior="desktop"
                data-breakpoint="900"
                data-show-if-above="false">
              <j-toolbar class="j-toolbar">
                <j-toolbar-title>Feature drawer</j-toolbar-title>
                <j-space></j-space>
                <j-button text data-jv-drawer-close="all-feature-drawer">Close</j-button>
              </j-toolbar>
              <j-list class="j-list">
                <j-list-item to="/" router>
                  <j-item-section><j-item-label>Home</j-item-label></j-item-section>
                </j-list-item>
                <j-list-item to="/all-features" router exact>
                  <j-item-section><j-item-label>All Features</j-item-label></j-item-section>
                </j-list-item>
              </j-list>
            </j-drawer>
            <div class="jvl-scrim" data-jv-drawer-close="all-feature-drawer" data-jv-drawer-scrim="all-feature-drawer" hidden></div>

            <j-dialog id="all-inline-dialog" class="j-dialog jvl-inline-dialog" role="dialog" aria-modal="true" hidden>
              <h3 data-jv-dialog-title>Inline dialog</h3>
              <p data-jv-dialog-value="inline-dialog-value">Dialog markup using j-dialog plus dialog actions.</p>
              <div class="jvl-row">
                <j-button data-jv-action="dialog-ok" data-jv-callback="dialogAccepted">OK</j-button>
                <j-button data-jv-action="dialog-close" data-jv-target="#all-inline-dialog">Close</j-button>
              </div>
            </j-dialog>

            <j-tabs class="j-tabs jvl-tabs">
              <j-tab data-jv-tab-panel="directives-panel" active>Directives</j-tab>
              <j-tab data-jv-tab-panel="components-panel">Components</j-tab>
              <j-tab data-jv-tab-panel="runtime-panel">Runtime</j-tab>
              <j-route-tab to="/all-features" exact>Route tab</j-route-tab>
            </j-tabs>
            <j-tab-panels class="j-tab-panels">
              <j-tab-panel id="directives-panel" active>Tab panel with active state.</j-tab-panel>
              <j-tab-panel id="components-panel">Component gallery panel.</j-tab-panel>
              <j-tab-panel id="runtime-panel">Runtime actions panel.</j-tab-panel>
            </j-tab-panels>

            <div class="jvl-directive-strip">
              <j-chip data-jv-directive-ripple>ripple</j-chip>
              <j-chip data-jv-directive-close-popup data-jv-target="#all-popup">close-popup</j-chip>
              <j-chip data-jv-directive-morph data-jv-morph="#all-morph-target" data-jv-target="#all-morph-target">morph</j-chip>
              <j-chip data-jv-directive-mutation="mutationEvent">mutation</j-chip>
              <j-chip data-jv-directive-scroll="scrollEvent">scroll</j-chip>
              <j-chip data-jv-directive-scroll-fire="scrollFireEvent">scroll-fire</j-chip>
              <j-chip data-jv-directive-intersection="intersectionEvent">intersection</j-chip>
              <j-chip data-jv-directive-touch-repeat="touchEvent">touch-repeat</j-chip>
              <j-chip data-jv-directive-touch-hold="touchEvent">touch-hold</j-chip>
              <j-chip data-jv-directive-touch-pan="touchEvent">touch-pan</j-chip>
              <j-chip data-jv-directive-touch-swipe="touchEvent">touch-swipe</j-chip>
            </div>

            <j-popup-proxy id="all-popup" class="j-popup-proxy jvl-popup" data-jv-popup="#all-popup-button">
              <j-button id="all-popup-button" data-jv-directive-close-popup>Popup proxy trigger</j-button>
            </j-popup-proxy>
            <div id="all-morph-target" class="jvl-morph-target">Morph target</div>
            <div class="jvl-wave-lite" data-jv-waveform="demo-waveform" data-jv-wavesurfer="demo-wavesurfer">
              <span></span><span></span><span></span><span></span><span></span>
            </div>

            <section class="jvl-counter-lite" data-jv-counter="all-counter" data-jv-counter-value="2">
              <j-button data-jv-action="counter" data-jv-counter-op="decrement">-</j-button>
              <strong data-jv-counter-count>2</strong>
              <span data-jv-counter-doubled>4</span>
              <span data-jv-counter-parity>even</span>
              <j-button data-jv-action="counter" data-jv-counter-op="increment">+</j-button>
              <j-button data-jv-action="counter" data-jv-counter-op="reset">Reset</j-button>
              <ul data-jv-counter-log></ul>
            </section>
          </section>

          <section id="all-feature-components" class="jvl-panel">
            <header class="jvl-section-head">
              <div>
                <p class="jvl-kicker">Components</p>
                <h2>Every advertised j-* tag</h2>
              </div>
            </header>

            <div class="jvl-component-grid">
              <j-app class="jvl-component-card">
                <j-layout row full-height>
                  <j-header><j-toolbar><j-toolbar-title>j-app layout</j-toolbar-title><j-space></j-space><j-button dense text>Action</j-button></j-toolbar></j-header>
                  <j-page-container><j-page>j-page inside j-page-container</j-page></j-page-container>
                  <j-footer>j-footer</j-footer>
                  <j-page-sticky position="bottom-right"><j-button dense text>sticky</j-button></j-page-sticky>
                  <j-page-scroller position="bottom-left"><j-button dense text>top</j-button></j-page-scroller>
                </j-layout>
              </j-app>

              <j-card class="jvl-component-card" bordered>
                <j-card-section>
                  <j-avatar class="j-avatar">JV</j-avatar>
                  <j-badge class="j-badge">new</j-badge>
                  <j-chip class="j-chip" selected removable>chip</j-chip>
                </j-card-section>
                <j-card-actions align="right">
                  <j-button variant="filled" color="secondary">j-button</j-button>
                  <j-icon-button aria-label="Icon button"><j-icon>star</j-icon></j-icon-button>
                </j-card-actions>
              </j-card>

              <j-banner class="jvl-component-card" level="info">
                <j-bar>j-bar compact toolbar</j-bar>
                <j-alert level="warning">j-alert warning</j-alert>
                <j-notify level="success">j-notify success</j-notify>
                <j-snackbar>j-snackbar message</j-snackbar>
                <j-tooltip top>j-tooltip top</j-tooltip>
              </j-banner>

              <j-button-group class="jvl-component-card">
                <j-button-toggle value="one">toggle one</j-button-toggle>
                <j-button-dropdown label="Dropdown">
                  <j-menu class="j-menu">
                    <j-list-item clickable><j-item-section><j-item-label>Menu item</j-item-label></j-item-section></j-list-item>
                  </j-menu>
                </j-button-dropdown>
                <j-dropdown>j-dropdown surface</j-dropdown>
              </j-button-group>

              <j-breadcrumbs class="jvl-component-card">
                <j-breadcrumb to="/" router>Home</j-breadcrumb>
                <j-breadcrumb to="/all-features" router exact>All Features</j-breadcrumb>
                <j-pagination>1 2 3</j-pagination>
              </j-breadcrumbs>

              <j-stepper class="jvl-component-card" direction="horizontal">
                <j-step active>Step one</j-step>
                <j-step>Step two</j-step>
                <j-step done>Done</j-step>
                <j-stepper-navigation>
                  <j-button text>Back</j-button>
                  <j-button filled>Continue</j-button>
                </j-stepper-navigation>
              </j-stepper>

              <j-carousel class="jvl-component-card">
                <j-carousel-control position="top-right"><j-button dense text>Pause</j-button></j-carousel-control>
                <j-carousel-slide>Slide A</j-carousel-slide>
                <j-carousel-slide>Slide B</j-carousel-slide>
              </j-carousel>

              <j-chat-message class="jvl-component-card" sent>
                <j-avatar class="j-avatar">ME</j-avatar>
                Message sent with j-chat-message.
              </j-chat-message>

              <j-responsive class="jvl-component-card">
                <j-img class="j-img jvl-img" alt="Demo image"></j-img>
                <j-video class="j-video">Video placeholder</j-video>
                <j-parallax class="j-parallax">Parallax placeholder</j-parallax>
              </j-responsive>

              <j-list class="jvl-component-card">
                <j-item clickable active>
                  <j-item-section avatar><j-avatar>1</j-avatar></j-item-section>
                  <j-item-section>
                    <j-item-label header>j-item header</j-item-label>
                    <j-item-label overline>overline</j-item-label>
                    <j-item-label caption lines="1">caption with line clamp</j-item-label>
                  </j-item-section>
                </j-item>
                <j-list-item to="/forms" router>
                  <j-item-section thumbnail><j-avatar>2</j-avatar></j-item-section>
                  <j-item-section top no-wrap><j-item-label>j-list-item router row</j-item-label></j-item-section>
                </j-list-item>
              </j-list>

              <j-markup-table class="jvl-component-card">
                <table>
                  <thead><tr><th>Name</th><th>Value</th></tr></thead>
                  <tbody><tr><td>j-markup-table</td><td>ready</td></tr></tbody>
                </table>
              </j-markup-table>

              <j-table class="jvl-component-card">
                <table><tbody><tr><td>j-table</td><td>data table placeholder</td></tr></tbody></table>
                <div class="jvl-table-helper-demo">
                  <j-tr selected><j-th field="name" sortable>Name</j-th><j-td field="value">helper cells</j-td></j-tr>
                </div>
              </j-table>

              <j-calendar class="jvl-component-card" view="month" bordered>
                <div class="jvl-calendar-lite">
                  <span>Mon</span><span>Tue</span><span>Wed</span><span>Thu</span><span>Fri</span><span>Sat</span><span>Sun</span>
                  <button>11</button><button>12</button><button>13</button><button>14</button><button>15</button><button>16</button><button class="selected">17</button>
                </div>
                <j-calendar-event all-day color="primary">Release review</j-calendar-event>
              </j-calendar>

              <j-tree class="jvl-component-card">
                <j-tree-node expanded>Root
                  <j-tree-node selected>Child</j-tree-node>
                </j-tree-node>
              </j-tree>

              <j-timeline class="jvl-component-card">
                <j-timeline-entry title="Created">j-timeline-entry</j-timeline-entry>
                <j-timeline-entry title="Mounted">Runtime mounted</j-timeline-entry>
              </j-timeline>

              <j-form class="jvl-component-card">
                <j-field outlined required>
                  <span class="j-field__label">j-field</span>
                  <input class="j-input" type="text" value="field value" />
                </j-field>
                <j-input outlined><input class="j-input" type="text" value="j-input" /></j-input>
                <j-textarea outlined><textarea class="j-textarea">j-textarea</textarea></j-textarea>
                <j-select filled><select class="j-select__native"><option>j-select</option></select></j-select>
                <j-file><input type="file" /></j-file>
                <j-checkbox><input type="checkbox" checked /> checkbox</j-checkbox>
                <j-radio><input type="radio" checked /> radio</j-radio>
                <j-toggle role="switch" aria-checked="true">toggle</j-toggle>
                <j-option-group type="checkbox">option group</j-option-group>
                <j-slider><input type="range" value="45" /></j-slider>
                <j-range><input type="range" value="20" /><input type="range" value="80" /></j-range>
                <j-color-picker><input type="color" value="#2563eb" /></j-color-picker>
                <j-date-picker><input type="date" value="2026-05-01" /></j-date-picker>
                <j-time-picker><input type="time" value="09:30" /></j-time-picker>
                <j-editor contenteditable="true">j-editor content</j-editor>
              </j-form>

              <j-progress class="jvl-component-card" value="64" striped>
                <j-linear-progress value="64" striped><span class="j-progress__fill"></span></j-linear-progress>
                <j-circular-progress value="72">72%</j-circular-progress>
                <j-spinner>loading</j-spinner>
                <div class="jvl-spinner-matrix">
                  <j-spinner-audio>audio</j-spinner-audio>
                  <j-spinner-ball>ball</j-spinner-ball>
                  <j-spinner-bars>bars</j-spinner-bars>
                  <j-spinner-box>box</j-spinner-box>
                  <j-spinner-clock>clock</j-spinner-clock>
                  <j-spinner-comment>comment</j-spinner-comment>
                  <j-spinner-cube>cube</j-spinner-cube>
                  <j-spinner-dots>dots</j-spinner-dots>
                  <j-spinner-facebook>facebook</j-spinner-facebook>
                  <j-spinner-gears>gears</j-spinner-gears>
                  <j-spinner-grid>grid</j-spinner-grid>
                  <j-spinner-hearts>hearts</j-spinner-hearts>
                  <j-spinner-hourglass>hourglass</j-spinner-hourglass>
                  <j-spinner-infinity>infinity</j-spinner-infinity>
                  <j-spinner-ios>ios</j-spinner-ios>
                  <j-spinner-orbit>orbit</j-spinner-orbit>
                  <j-spinner-oval>oval</j-spinner-oval>
                  <j-spinner-pie>pie</j-spinner-pie>
                  <j-spinner-puff>puff</j-spinner-puff>
                  <j-spinner-radio>radio</j-spinner-radio>
                  <j-spinner-rings>rings</j-spinner-rings>
                  <j-spinner-tail>tail</j-spinner-tail>
                </div>
                <j-inner-loading showing>inner loading</j-inner-loading>
                <j-skeleton type="rect">skeleton</j-skeleton>
                <j-rating value="4">rating ****</j-rating>
                <j-ajax-bar position="top">ajax bar</j-ajax-bar>
              </j-progress>

              <j-virtual-scroll class="jvl-component-card">
                <j-scroll-area id="all-feature-scroll" data-jv-directive-scroll="scrollEvent">
                  <j-infinite-scroll>infinite scroll row</j-infinite-scroll>
                  <j-slide-item>slide item</j-slide-item>
                  <j-slide-transition>slide transition</j-slide-transition>
                  <j-pull-to-refresh>pull to refresh</j-pull-to-refresh>
                </j-scroll-area>
              </j-virtual-scroll>

              <j-uploader class="jvl-component-card">
                <j-uploader-add-trigger>Add files</j-uploader-add-trigger>
                <j-splitter>
                  <section>left pane</section>
                  <section>right pane</section>
                </j-splitter>
              </j-uploader>

              <j-flow class="jvl-component-card" fit-view>
                <j-flow-background variant="dots"></j-flow-background>
                <svg class="jvl-flow-lite-edges" viewBox="0 0 420 150" aria-hidden="true">
                  <path d="M 116 72 C 180 72 210 72 270 72"></path>
                </svg>
                <j-flow-node type="input" selected style="transform: translate(24px, 48px); width: 92px;">Start</j-flow-node>
                <j-flow-node type="output" style="transform: translate(270px, 48px); width: 104px;">Done</j-flow-node>
                <j-flow-controls><button>+</button><button>-</button><button>fit</button></j-flow-controls>
                <j-flow-minimap></j-flow-minimap>
                <j-flow-panel position="top-left">j-flow graph</j-flow-panel>
              </j-flow>

              <j-expansion-panel class="jvl-component-card">
                <j-expansion-item open>Expansion item content</j-expansion-item>
              </j-expansion-panel>

              <j-fab class="jvl-component-card" data-jv-fab-direction="up" actions-align="right" position="bottom-right">
                <j-button round aria-label="Create">+</j-button>
                <j-fab-action to="/forms" router>Form</j-fab-action>
                <j-fab-action data-jv-action="notify" data-jv-message="FAB action clicked.">Notify</j-fab-action>
              </j-fab>

              <j-knob class="jvl-component-card" value="42">knob 42</j-knob>
              <j-popup-edit class="jvl-component-card">popup edit</j-popup-edit>
              <j-intersection class="jvl-component-card" data-jv-directive-intersection="intersectionEvent">intersection</j-intersection>
              <j-resize-observer class="jvl-component-card">resize observer</j-resize-observer>
              <j-scroll-observer class="jvl-component-card" data-jv-directive-scroll="scrollEvent">scroll observer</j-scroll-observer>
              <j-separator class="jvl-component-card" inset horizontal></j-separator>
              <j-no-ssr class="jvl-component-card">no SSR client-only placeholder</j-no-ssr>
            </div>
          </section>

          <section class="jvl-panel">
            <header class="jvl-section-head">
              <div>
                <p class="jvl-kicker">Template compatibility</p>
                <h2>Vue-style aliases</h2>
              </div>
            </header>
            <div class="jvl-directive-strip">
              <span v-text="name">v-text</span>
              <span v-html="trustedHtml">v-html</span>
              <span v-show="visible">v-show</span>
              <span v-pre>{{ raw interpolation kept }}</span>
              <span v-cloak>v-cloak removed on hydrate</span>
              <span v-memo="[name, amount]">v-memo no-op marker</span>
              <template data-jv-slot="default"><span>data-jv-slot marker</span></template>
              <span data-jv-model-name="featureName" data-jv-model-value="name">model metadata</span>
            </div>
          </section>
        </j-page>
      </template>

      <code lang="java">
      @Component("all-features-page")
      public final class AllFeaturesPage {
        @State
        private String name = "Melsaren";

        @State
        private int amount = 12;

        @State
        private String lazyNote = "Lazy model value";

        @State
        private boolean visible = true;

        @State
        private String mode = "ready";

        @State
        private String accentColor = "#2563eb";

        @State
        private java.util.List<String> navItems = java.util.List.of("Home", "Reactivity", "All Features");

        @State
        private java.util.List<String> log = new java.util.ArrayList<>();

        @Computed
        public String statusText() {
          return visible ? "Visible" : "Hidden";
        }

        @Computed
        public String trustedHtml() {
          return "<strong>" + name + "</strong> amount " + amount;
        }

        @Computed
        public String routeFor(String item) {
          return switch (item) {
            case "Home" -> "/";
            case "All Features" -> "/all-features";
            default -> "/" + item.toLowerCase().replace(" ", "-");
          };
        }

        @OnMounted
        public void mounted() {
          log.add("all features mounted");
        }

        @BeforeUpdate
        public void beforeUpdate() {
          log.add("before update");
        }

        @OnUpdated
        public void updated() {
          log.add("updated");
        }

        public void toggleVisible() {
          visible = !visible;
          log.add("visibility toggled");
        }

        public void setMode(String next) {
          mode = next;
          log.add("mode: " + next);
        }

        public void submitLocal() {
          log.add("local submit");
        }

        public void logInput() {
          log.add("input event");
        }

        public void logChange() {
          log.add("change event");
        }

        public void dialogAccepted() {
          log.add("dialog accepted");
        }

        public void mutationEvent() {
          log.add("mutation directive");
        }

        public void scrollEvent() {
          log.add("scroll directive");
        }

        public void scrollFireEvent() {
          log.add("scroll-fire directive");
        }

        public void intersectionEvent() {
          log.add("intersection directive");
        }

        public void touchEvent() {
          log.add("touch directive");
        }
      }
      </code>

      <style scoped>
      .jvl-all {
        max-width: 1180px;
        margin: 0 auto;
        padding: 1rem;
        color: #172033;
      }
      .jvl-all__header {
        padding: 1rem 0 1.25rem;
      }
      .jvl-all__header h1,
      .jvl-section-head h2 {
        margin: 0;
        letter-spacing: 0;
      }
      .jvl-all__header h1 {
        font-size: 2rem;
      }
      .jvl-all__header p {
        max-width: 760px;
        color: #526071;
        line-height: 1.55;
      }
      .jvl-kicker {
        margin: 0 0 .25rem;
        color: #2563eb;
        font-size: .72rem;
        font-weight: 700;
        letter-spacing: .08em;
        text-transform: uppercase;
      }
      .jvl-panel {
        margin-bottom: 1rem;
        padding: 1rem;
        border: 1px solid #d9e2ef;
        border-radius: 8px;
        background: #fff;
      }
      .jvl-section-head {
        display: flex;
        align-items: center;
        justify-content: space-between;
        gap: 1rem;
        margin-bottom: 1rem;
      }
      .jvl-chip,
      j-chip {
        display: inline-flex;
        align-items: center;
        min-height: 28px;
        padding: 0 .65rem;
        border-radius: 999px;
        background: #eaf2ff;
        color: #1d4ed8;
        font-size: .8rem;
      }
      .jvl-controls,
      .jvl-action-row,
      .jvl-row,
      .jvl-directive-strip {
        display: flex;
        flex-wrap: wrap;
        align-items: center;
        gap: .5rem;
      }
      j-button,
      j-uploader-add-trigger,
      .j-button {
        display: inline-flex;
        align-items: center;
        justify-content: center;
        min-height: 36px;
        padding: 0 .75rem;
        border: 1px solid #c7d2e2;
        border-radius: 7px;
        background: #fff;
        color: #172033;
        cursor: pointer;
        font: inherit;
        text-decoration: none;
      }
      j-button.j-button--filled,
      j-button[filled],
      j-button[color="primary"] {
        border-color: #2563eb;
        background: #2563eb;
        color: #fff;
      }
      j-button.j-button--text,
      j-button[text],
      j-button.j-button--flat,
      j-button[flat] {
        border-color: transparent;
        background: transparent;
        color: #1d4ed8;
      }
      .jvl-directive-grid,
      .jvl-component-grid {
        display: grid;
        grid-template-columns: repeat(auto-fit, minmax(260px, 1fr));
        gap: .8rem;
      }
      .jvl-live-card,
      .jvl-component-card {
        display: block;
        min-width: 0;
        padding: .85rem;
        border: 1px solid #d9e2ef;
        border-radius: 8px;
        background: #f8fafc;
      }
      .jvl-live-card.is-active {
        box-shadow: inset 3px 0 0 #16a34a;
      }
      .jvl-live-card.is-muted {
        opacity: .7;
      }
      .jvl-live-card h3,
      .jvl-component-card h3 {
        margin: 0 0 .5rem;
      }
      .jvl-live-card label,
      j-field,
      j-input,
      j-textarea,
      j-select,
      j-file {
        display: grid;
        gap: .25rem;
        margin-bottom: .55rem;
      }
      .jvl-live-card input,
      .jvl-live-card textarea,
      j-field input,
      j-input input,
      j-textarea textarea,
      j-select select {
        width: 100%;
        min-height: 36px;
        border: 1px solid #c7d2e2;
        border-radius: 6px;
        padding: .35rem .5rem;
        font: inherit;
      }
      .jvl-live-card textarea,
      j-textarea textarea {
        min-height: 72px;
      }
      .jvl-log {
        max-height: 120px;
        overflow: auto;
        margin: .75rem 0 0;
        padding-left: 1rem;
        color: #475569;
        font: 12px/1.5 ui-monospace, SFMono-Regular, Menlo, monospace;
      }
      .jvl-action-output,
      .jvl-toggle-target,
      output {
        display: inline-flex;
        align-items: center;
        min-height: 32px;
        padding: .25rem .5rem;
        border-radius: 6px;
        background: #edf2f7;
        color: #334155;
      }
      .jvl-toggle-target[aria-checked="true"] {
        background: #dcfce7;
        color: #166534;
      }
      .jvl-inline-drawer,
      .jvl-inline-dialog,
      .jvl-popup {
        display: block;
        margin: .75rem 0;
        border: 1px solid #d9e2ef;
        border-radius: 8px;
        background: #f8fafc;
        padding: .75rem;
      }
      .jvl-inline-dialog[hidden],
      .jvl-scrim[hidden] {
        display: none;
      }
      .jvl-tabs,
      .j-tab-panels {
        display: flex;
        gap: .5rem;
        margin-top: .75rem;
      }
      j-tab,
      j-route-tab,
      j-tab-panel {
        display: block;
        padding: .5rem .65rem;
        border: 1px solid #d9e2ef;
        border-radius: 6px;
        background: #fff;
      }
      j-tab[active],
      j-route-tab[active],
      j-tab-panel[active] {
        border-color: #2563eb;
      }
      j-stepper-navigation {
        display: flex;
        flex-wrap: wrap;
        gap: .5rem;
        margin-top: .65rem;
      }
      j-carousel-control {
        display: inline-flex;
        margin-bottom: .5rem;
      }
      .jvl-wave-lite {
        display: flex;
        align-items: end;
        gap: 4px;
        height: 56px;
        margin-top: .75rem;
      }
      .jvl-wave-lite span {
        width: 16px;
        border-radius: 999px;
        background: #2563eb;
      }
      .jvl-wave-lite span:nth-child(1) { height: 24px; }
      .jvl-wave-lite span:nth-child(2) { height: 42px; }
      .jvl-wave-lite span:nth-child(3) { height: 32px; }
      .jvl-wave-lite span:nth-child(4) { height: 50px; }
      .jvl-wave-lite span:nth-child(5) { height: 28px; }
      .jvl-counter-lite {
        display: flex;
        flex-wrap: wrap;
        align-items: center;
        gap: .5rem;
        margin-top: .75rem;
      }
      j-toolbar {
        display: flex;
        align-items: center;
        gap: .5rem;
      }
      j-page-sticky,
      j-page-scroller {
        display: inline-flex;
        margin: .4rem .4rem 0 0;
      }
      j-space {
        flex: 1 1 auto;
      }
      j-avatar {
        display: inline-flex;
        align-items: center;
        justify-content: center;
        width: 38px;
        height: 38px;
        border-radius: 50%;
        background: #dbeafe;
        color: #1d4ed8;
        font-weight: 700;
      }
      j-badge {
        display: inline-flex;
        padding: .1rem .45rem;
        border-radius: 999px;
        background: #f97316;
        color: #fff;
        font-size: .75rem;
      }
      j-list,
      j-item,
      j-list-item,
      j-item-section,
      j-item-label {
        display: block;
      }
      j-item,
      j-list-item {
        padding: .45rem;
        border-radius: 6px;
      }
      j-item:hover,
      j-list-item:hover {
        background: #edf2f7;
      }
      j-item-section {
        margin-bottom: .2rem;
      }
      j-item-label[caption],
      .j-item__label--caption {
        color: #64748b;
        font-size: .8rem;
      }
      j-img.jvl-img {
        min-height: 88px;
        border-radius: 8px;
        background: linear-gradient(135deg, #2563eb, #16a34a);
      }
      j-markup-table table,
      j-table table {
        width: 100%;
        border-collapse: collapse;
      }
      j-markup-table th,
      j-markup-table td,
      j-table td {
        border-bottom: 1px solid #d9e2ef;
        padding: .35rem;
        text-align: left;
      }
      .jvl-table-helper-demo {
        margin-top: .5rem;
      }
      .jvl-table-helper-demo j-tr {
        display: grid;
        grid-template-columns: 1fr 1fr;
        border: 1px solid #d9e2ef;
        border-radius: 6px;
        overflow: hidden;
      }
      .jvl-table-helper-demo j-th,
      .jvl-table-helper-demo j-td {
        display: block;
        padding: .35rem;
        background: #fff;
      }
      .jvl-table-helper-demo j-th {
        font-weight: 700;
        background: #edf2f7;
      }
      .jvl-calendar-lite {
        display: grid;
        grid-template-columns: repeat(7, minmax(0, 1fr));
        gap: .25rem;
        margin-bottom: .5rem;
      }
      .jvl-calendar-lite span,
      .jvl-calendar-lite button {
        min-width: 0;
        border: 0;
        border-radius: 6px;
        padding: .35rem .2rem;
        text-align: center;
      }
      .jvl-calendar-lite span {
        color: #64748b;
        font-size: .72rem;
        font-weight: 700;
      }
      .jvl-calendar-lite button {
        background: #fff;
        color: #334155;
      }
      .jvl-calendar-lite button.selected {
        background: #2563eb;
        color: #fff;
      }
      j-calendar-event {
        display: inline-flex;
        border-radius: 6px;
        padding: .25rem .45rem;
        background: #dbeafe;
        color: #1e40af;
        font-size: .78rem;
      }
      j-flow {
        display: block;
        position: relative;
        min-height: 190px;
        overflow: hidden;
      }
      .jvl-flow-lite-edges {
        position: absolute;
        inset: 0;
        width: 100%;
        height: 100%;
      }
      .jvl-flow-lite-edges path {
        fill: none;
        stroke: #94a3b8;
        stroke-width: 2;
      }
      j-flow-background,
      j-flow-node,
      j-flow-controls,
      j-flow-minimap,
      j-flow-panel {
        display: block;
      }
      j-flow-node {
        position: absolute;
        border: 1px solid #cbd5e1;
        border-radius: 8px;
        padding: .55rem;
        background: #fff;
        box-shadow: 0 1px 3px rgba(15, 23, 42, .12);
        text-align: center;
      }
      j-flow-node[selected] {
        outline: 2px solid #2563eb;
        outline-offset: 2px;
      }
      j-flow-controls {
        position: absolute;
        left: .5rem;
        bottom: .5rem;
      }
      j-flow-minimap {
        position: absolute;
        right: .5rem;
        bottom: .5rem;
        width: 88px;
        height: 48px;
        border: 1px solid #cbd5e1;
        border-radius: 6px;
        background: #f8fafc;
      }
      j-flow-panel {
        position: absolute;
        top: .5rem;
        left: .5rem;
        color: #475569;
        font-size: .78rem;
      }
      j-progress,
      j-linear-progress,
      j-circular-progress,
      j-spinner,
      j-spinner-audio,
      j-spinner-tail,
      j-inner-loading,
      j-skeleton,
      j-rating,
      j-ajax-bar {
        display: block;
        margin-bottom: .45rem;
      }
      .jvl-spinner-matrix {
        display: grid;
        grid-template-columns: repeat(auto-fit, minmax(88px, 1fr));
        gap: .35rem;
        margin: .4rem 0 .6rem;
      }
      .jvl-spinner-matrix > * {
        display: block;
        min-width: 0;
        padding: .25rem .35rem;
        border-radius: 6px;
        background: #fff;
        color: #475569;
        font-size: .78rem;
      }
      j-linear-progress {
        height: 8px;
        overflow: hidden;
        border-radius: 999px;
        background: #d9e2ef;
      }
      j-linear-progress .j-progress__fill {
        display: block;
        width: 64%;
        height: 100%;
        background: #16a34a;
      }
      j-scroll-area {
        display: block;
        max-height: 120px;
        overflow: auto;
      }
      j-splitter {
        display: grid;
        grid-template-columns: 1fr 1fr;
        gap: .5rem;
      }
      j-separator {
        min-height: 1px;
        padding: 0;
        background: #c7d2e2;
      }
      @media (max-width: 720px) {
        .jvl-section-head {
          align-items: flex-start;
          flex-direction: column;
        }
        .jvl-directive-grid,
        .jvl-component-grid {
          grid-template-columns: 1fr;
        }
      }
      </style>
      """;

  /**
   * Provides the page frame shared by all pages: the pages render into the router-view, and the
   * layout has no Java block. The grid rows auto, 1fr and auto, with a minimum height of 100vh,
   * keep the footer at the bottom of short pages. The drawer's id, jvl-drawer, appears in the menu
   * button's toggle and aria-controls, in each drawer button's close attribute and on the scrim,
   * so all five must change together. A layout with demo-layout--drawer-closed collapses the 240px
   * column to 0. At 820px, the same value as data-breakpoint, the top nav hides and the drawer
   * becomes a fixed panel shifted 102% left until j-drawer--open. There it sits at z-index 1200,
   * above the scrim at 1190.
   */
  static final String MAIN_LAYOUT = """
      <template>
        <j-layout class="j-layout j-layout--row jvl-layout">
          <j-header class="j-header jvl-header">
            <j-toolbar class="j-toolbar jvl-toolbar">
              <j-button
                  class="jvl-menu"
                  variant="text"
                  role="button"
                  tabindex="0"
                  data-jv-drawer-toggle="jvl-drawer"
                  aria-controls="jvl-drawer"
                  aria-expanded="true">Menu</j-button>
              <a class="jvl-brand" href="/" data-jv-router>
                <strong>Melsaren</strong> <span class="jvl-brand__ext">.jvl</span>
              </a>
              <nav class="jvl-nav jvl-nav--top" aria-label="Demo sections">
                <a href="/"            data-jv-router>Home</a>
                <a href="/reactivity"  data-jv-router>Reactivity</a>
                <a href="/notify"      data-jv-router>Notify</a>
                <a href="/composables" data-jv-router>Composables</a>
                <a href="/cards"       data-jv-router>Cards</a>
                <a href="/lists"       data-jv-router>Lists</a>
                <a href="/fab"         data-jv-router>FAB</a>
                <a href="/forms"       data-jv-router>Forms</a>
                <a href="/waveform"    data-jv-router>Waveform</a>
                <a href="/calendar-flow" data-jv-router>Calendar + Flow</a>
                <a href="/all-features" data-jv-router>All Features</a>
              </nav>
            </j-toolbar>
          </j-header>

          <div class="jvl-shell">
            <j-drawer
                id="jvl-drawer"
                class="j-drawer j-drawer--left jvl-drawer"
                data-drawer-mode="auto"
                data-behavior="default"
                data-show-if-above="true"
                data-breakpoint="820">
              <nav class="jvl-nav jvl-nav--drawer" aria-label="Demo drawer sections">
                <j-button variant="text" to="/" data-jv-drawer-close="jvl-drawer">Home</j-button>
                <j-button variant="text" to="/reactivity" data-jv-drawer-close="jvl-drawer">Reactivity</j-button>
                <j-button variant="text" to="/notify" data-jv-drawer-close="jvl-drawer">Notify</j-button>
                <j-button variant="text" to="/composables" data-jv-drawer-close="jvl-drawer">Composables</j-button>
                <j-button variant="text" to="/cards" data-jv-drawer-close="jvl-drawer">Cards</j-button>
                <j-button variant="text" to="/lists" data-jv-drawer-close="jvl-drawer">Lists</j-button>
                <j-button variant="text" to="/fab" data-jv-drawer-close="jvl-drawer">FAB</j-button>
                <j-button variant="text" to="/forms" data-jv-drawer-close="jvl-drawer">Forms</j-button>
                <j-button variant="text" to="/waveform" data-jv-drawer-close="jvl-drawer">Waveform</j-button>
                <j-button variant="text" to="/calendar-flow" data-jv-drawer-close="jvl-drawer">Calendar + Flow</j-button>
                <j-button variant="text" to="/all-features" data-jv-drawer-close="jvl-drawer">All Features</j-button>
              </nav>
            </j-drawer>

            <div
                class="jvl-scrim"
                data-jv-drawer-close="jvl-drawer"
                data-jv-drawer-scrim="jvl-drawer"
                hidden></div>

            <j-page-container class="j-page-container jvl-main">
              <router-view></router-view>
            </j-page-container>
          </div>

          <j-footer class="j-footer jvl-footer">
            <span>Built with Melsaren &middot; .jvl Single-File Components</span>
          </j-footer>
        </j-layout>
      </template>

      <style scoped>
      .jvl-layout {
        min-height: 100vh;
        display: grid;
        grid-template-rows: auto 1fr auto;
        background: #f8fafc;
      }
      .jvl-header {
        background: #ffffff;
        border-bottom: 1px solid #dbe3ee;
        position: sticky; top: 0; z-index: 5;
      }
      .jvl-toolbar {
        min-height: 56px;
        padding: 0 1rem;
        display: flex;
        align-items: center;
        gap: 1.25rem;
        flex-wrap: wrap;
      }
      .jvl-menu {
        border: 1px solid #dbe3ee;
        border-radius: 999px;
        padding: .45rem .75rem;
        color: #475569;
        background: #f8fafc;
      }
      .jvl-brand {
        text-decoration: none;
        color: #0f172a;
        font-size: 1rem;
        letter-spacing: -.01em;
        white-space: nowrap;
      }
      .jvl-brand__ext { color: #6750a4; font-weight: 600; }
      .jvl-nav {
        display: flex; gap: .1rem; flex-wrap: wrap;
      }
      .jvl-nav--top {
        margin-left: auto;
      }
      .jvl-nav--drawer {
        flex-direction: column;
        padding: .75rem;
      }
      .jvl-nav a,
      .jvl-nav j-button {
        text-decoration: none;
        color: #475569;
        padding: .35rem .6rem;
        border-radius: 6px;
        font-size: .875rem;
        transition: background .12s, color .12s;
      }
      .jvl-nav a:hover,
      .jvl-nav j-button:hover,
      .jvl-nav .is-active { background: #f1f5f9; color: #0f172a; }
      .jvl-shell {
        min-height: 0;
        display: grid;
        grid-template-columns: 240px minmax(0, 1fr);
      }
      .jvl-layout.demo-layout--drawer-closed .jvl-shell {
        grid-template-columns: 0 minmax(0, 1fr);
      }
      .jvl-drawer {
        width: 240px;
        background: #ffffff;
        border-right: 1px solid #dbe3ee;
        overflow: hidden;
        transition: width .16s ease, transform .16s ease;
      }
      .jvl-layout.demo-layout--drawer-closed .jvl-drawer:not(.j-drawer--above) {
        width: 0;
        border-right: 0;
      }
      .jvl-scrim {
        display: none;
      }
      .jvl-main {
        padding: 1rem 0;
      }
      .jvl-footer {
        background: #ffffff;
        border-top: 1px solid #dbe3ee;
        text-align: center;
        padding: .75rem 1rem;
        color: #475569;
        font-size: .875rem;
      }
      @media (max-width: 820px) {
        .jvl-nav--top {
          display: none;
        }
        .jvl-shell,
        .jvl-layout.demo-layout--drawer-closed .jvl-shell {
          grid-template-columns: minmax(0, 1fr);
        }
        .jvl-drawer {
          position: fixed;
          inset: 0 auto 0 0;
          z-index: 1200;
          width: min(82vw, 280px);
          transform: translateX(-102%);
          box-shadow: 0 18px 44px rgba(15, 23, 42, .22);
        }
        .jvl-drawer.j-drawer--open {
          transform: translateX(0);
        }
        .jvl-layout.demo-layout--drawer-closed .jvl-drawer:not(.j-drawer--above) {
          width: min(82vw, 280px);
          border-right: 1px solid #dbe3ee;
        }
        .jvl-scrim:not([hidden]) {
          display: block;
          position: fixed;
          inset: 0;
          z-index: 1190;
          background: rgba(15, 23, 42, .35);
        }
      }
      </style>
      """;

  /**
   * JvlDemoTemplates exposes only static constants, and the private constructor keeps other code
   * from creating an instance. Because the class is also final and package-private, only code in
   * io.melsaren.cli can reach the templates.
   */
  private JvlDemoTemplates() {
  }
}
