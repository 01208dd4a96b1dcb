// Tests of the browser runtime (melsaren-ui-core/src/main/resources/melsaren-runtime.js) in jsdom.
// Run from the repository root: npm install && npm test. The bundle tests run bin/melsaren, so the
// CLI is built first (mvn -B install).
import { test } from 'node:test';
import assert from 'node:assert/strict';
import { execFileSync } from 'node:child_process';
import { mkdtempSync, readFileSync } from 'node:fs';
import { tmpdir } from 'node:os';
import { join } from 'node:path';
import { JSDOM } from 'jsdom';

const runtime = readFileSync(new URL('../../melsaren-ui-core/src/main/resources/melsaren-runtime.js', import.meta.url), 'utf8');
const tick = () => new Promise((resolve) => setTimeout(resolve, 20));
const templates = {
  'app/layouts/MainLayout.html': '<nav><a to="/about">About</a></nav><main><router-view></router-view></main>',
  'app/pages/Home.html': '<h1>Home</h1>',
  'app/pages/About.html': '<h1>About</h1>',
  'app/pages/Counter.jvl': `<code lang="java">
    public class Counter {
        int count = 0;
        String name = "World";
        List<String> items = List.of("a", "b");
        void increment() { count++; items.add("c" + count); }
    }
    </code>`,
  'app/pages/Counter.html': `<button data-jv-on-click="increment">+</button><span id="count" data-jv-text="count"></span>
    <input data-jv-model="name"><p id="hello" data-jv-text="'Hello ' + name"></p>
    <p id="if" data-jv-if="count > 0">positive</p><p id="show" data-jv-show="count > 1">many</p>
    <ul><li data-jv-for="item in items" data-jv-text="item"></li></ul>`,
  'app/components/MetricCard.html': '<span>{{ label }}</span>=<strong>{{ value }}</strong>',
  'app/pages/Cards.html': '<metric-card label="Targets" value="web"></metric-card><metric-card label="Routes" value="1"></metric-card>',
  'app/pages/Dialog.jvl': `<code lang="java">
    public class Dialog {
        String said = "";
        void confirmed() { said = "ok"; }
        void cancelled() { said = "cancel"; }
    }
    </code>`,
  // As JDialog renders a confirmation with onConfirm("confirmed") and onCancel("cancelled").
  'app/pages/Dialog.html': `<j-dialog role="dialog" data-jv-callback="confirmed" data-jv-cancel-callback="cancelled"><j-dialog-footer>
    <j-button data-jv-action="dialog-cancel">Cancel</j-button><j-button data-jv-action="dialog-ok">OK</j-button>
    </j-dialog-footer></j-dialog><p id="said" data-jv-text="said"></p>`,
};
const routes = [{ path: '/', page: 'Home' }, { path: '/about', page: 'About' }, { path: '/counter', template: 'app/pages/Counter.jvl' },
  { path: '/cards', template: 'app/pages/Cards.html' }, { path: '/dialog', template: 'app/pages/Dialog.jvl' },
  { component: 'metric-card', page: 'MetricCard', template: 'app/components/MetricCard.html' }];

async function open(url, mode) {
  const dom = new JSDOM('<!doctype html><body><div id="app"></div></body>', { url, runScripts: 'outside-only' });
  dom.window.__MELSAREN_BOOT__ = { routes, router: { mode }, templates };
  dom.window.eval(runtime);
  await tick();
  return dom.window;
}
const view = (window) => window.document.querySelector('router-view');

test('a route renders its page into the layout router-view in every router mode', async () => {
  for (const [mode, url] of [['history', 'http://localhost/about'], ['hash', 'http://localhost/#/about'], ['anchor', 'http://localhost/#about']]) {
    assert.equal(view(await open(url, mode)).textContent, 'About', mode);
  }
});

test('a router link navigates and marks itself active', async () => {
  const window = await open('http://localhost/', 'history');
  assert.equal(view(window).textContent, 'Home');
  window.document.querySelector('a[to="/about"]').click();
  await tick();
  assert.equal(window.location.pathname, '/about');
  assert.equal(view(window).textContent, 'About');
  assert.ok(window.document.querySelector('a[to="/about"]').classList.contains('is-active'));
});

test('page state drives text, model, if, show and for markers', async () => {
  const window = await open('http://localhost/counter', 'history');
  const $ = (selector) => window.document.querySelector(selector);
  assert.equal($('#count').textContent, '0');
  assert.equal($('#if'), null);
  assert.equal($('#show').style.display, 'none');
  assert.deepEqual([...window.document.querySelectorAll('li')].map((li) => li.textContent), ['a', 'b']);
  $('button').click();
  $('button').click();
  assert.equal($('#count').textContent, '2');
  assert.equal($('#if').textContent, 'positive');
  assert.equal($('#show').style.display, '');
  assert.deepEqual([...window.document.querySelectorAll('li')].map((li) => li.textContent), ['a', 'b', 'c1', 'c2']);
  assert.equal($('#hello').textContent, 'Hello World');
  $('input').value = 'Ada';
  $('input').dispatchEvent(new window.Event('input'));
  assert.equal($('#hello').textContent, 'Hello Ada');
});

test('a component tag renders its template with its attributes as props', async () => {
  const window = await open('http://localhost/cards', 'history');
  assert.deepEqual([...window.document.querySelectorAll('metric-card')].map((card) => card.textContent), ['Targets=web', 'Routes=1']);
});

test('a dialog\'s Cancel and OK close it and run its callbacks', async () => {
  const window = await open('http://localhost/dialog', 'history');
  const $ = (selector) => window.document.querySelector(selector);
  $('[data-jv-action="dialog-cancel"]').click();
  assert.equal($('j-dialog').hidden, true);
  assert.equal($('#said').textContent, 'cancel');
  $('j-dialog').hidden = false;
  $('[data-jv-action="dialog-ok"]').click();
  assert.equal($('j-dialog').hidden, true);
  assert.equal($('#said').textContent, 'ok');
});

const melsaren = (cwd, ...args) => execFileSync(new URL('../../bin/melsaren', import.meta.url).pathname, args, { cwd, stdio: 'pipe' });

/** Loads a written index.html from its file, as a WebView loads the bundled assets. */
async function openFile(file) {
  const dom = await JSDOM.fromFile(file, { runScripts: 'dangerously', resources: 'usable' });
  await new Promise((resolve) => dom.window.addEventListener('load', resolve));
  await tick();
  return dom.window;
}

test('the Android WebView bundle of a build fills its home page from its files', async () => {
  const dir = mkdtempSync(join(tmpdir(), 'melsaren-bundle-'));
  melsaren(dir, 'create', 'my-app', '--package', 'app');
  melsaren(join(dir, 'my-app'), 'mode', 'add', 'android');
  melsaren(join(dir, 'my-app'), 'build', '--mode', 'android', '--skip-maven');
  const window = await openFile(join(dir, 'my-app/target/melsaren/android/www/index.html'));
  assert.equal(window.document.querySelector('h1').textContent, 'Welcome to My App');
});

test('the android demo page counts clicks from its assets', async () => {
  const dir = mkdtempSync(join(tmpdir(), 'melsaren-demo-'));
  melsaren(dir, 'android', 'demo', '--app-dir', join(dir, 'demo'));
  const window = await openFile(join(dir, 'demo/android/src/main/assets/www/index.html'));
  const $ = (selector) => window.document.querySelector(selector);
  [...window.document.querySelectorAll('j-button')].find((button) => button.textContent === 'Add click').click();
  assert.equal($('input').value, 'Melsaren');
  assert.equal($('[data-jv-text="clicks"]').textContent, '1');
});
