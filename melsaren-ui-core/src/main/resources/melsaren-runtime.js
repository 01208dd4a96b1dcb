/*
 * melsaren-runtime.js: the browser runtime of a Melsaren app.
 *
 * It reads window.__MELSAREN_BOOT__ ({routes, router: {mode}, keepAlive, keepAliveMax, sourcePackage,
 * env, templates}), routes by history, hash or anchor (#path), loads each page template into the
 * <router-view> of its layout and runs the data-jv-* markers of the page against the page state.
 * A page's state, computed values, actions, watchers and lifecycle hooks are read from the
 * <code lang="java"> block of its .jvl source (route.template) or, for .html pages, from its class
 * (route.source) as the dev server serves it or, off http(s), the boot data holds it under
 * "__melsaren/source/" in templates. Without routes the document itself is one page.
 * Entries with "component" instead of "path" name a component's tag: each such tag renders the
 * component's template against its own state, the tag's attributes setting its props.
 */
(function () {
  'use strict';

  var boot, routes, routerMode, root, pkgPath;
  var layoutName = null, layoutView = null, current = null, renderToken = 0;
  var loaded = {}, keptAlive = new Map(), exprCache = {}, components = {}, componentsLoaded = null;
  var HOOKS = ['OnCreated', 'OnMounted', 'BeforeUpdate', 'OnUpdated', 'BeforeUnmount', 'OnUnmounted'];

  function start() {
    boot = window.__MELSAREN_BOOT__ || {};
    routes = boot.routes || [];
    routerMode = (boot.router && boot.router.mode) || (location.protocol === 'file:' ? 'hash' : 'history');
    pkgPath = String(boot.sourcePackage || 'app').replace(/\./g, '/');
    root = document.getElementById('app') || document.body;
    document.addEventListener('click', onClick);
    document.addEventListener('input', onInput);
    document.addEventListener('submit', onSubmit);
    if (!routes.length) {
      var page = new Component(parseJava(''), { path: currentPath(), params: {} });
      page.create(root);
      page.mounted();
      current = { comp: page };
      return;
    }
    window.addEventListener(routerMode === 'history' ? 'popstate' : 'hashchange', render);
    render();
  }

  // ---- router ----

  function currentPath() {
    if (routerMode === 'history') return decodeURI(location.pathname).replace(/\/index\.html$/, '/');
    return '/' + location.hash.replace(/^#!?\/?/, '').split('?')[0];
  }

  function navigate(path, replace) {
    if (!path) return;
    path = path.charAt(0) === '#' ? '/' + path.replace(/^#\/?/, '') : path;
    if (path === currentPath() && !replace) return;
    if (routerMode === 'history') {
      history[replace ? 'replaceState' : 'pushState'](null, '', path);
      render();
    } else {
      var hash = '#' + (routerMode === 'anchor' ? path.slice(1) : path);
      if (replace) location.replace(hash); else location.hash = hash;
    }
  }

  function match(path) {
    path = path.replace(/\/+$/, '') || '/';
    for (var i = 0; i < routes.length; i++) {
      if (!routes[i].path) continue;
      var keys = [];
      var source = (routes[i].path.replace(/\/+$/, '') || '/').split('/').map(function (part) {
        if (part.charAt(0) === ':') { keys.push(part.slice(1)); return '([^/]+)'; }
        if (part === '*') { keys.push('rest'); return '(.*)'; }
        return part.replace(/[.*+?^${}()|[\]\\]/g, '\\$&');
      }).join('/');
      var found = new RegExp('^' + source + '$').exec(path);
      if (found) {
        var params = {};
        keys.forEach(function (key, k) { params[key] = decodeURIComponent(found[k + 1]); });
        return { route: routes[i], params: params, path: path };
      }
    }
    var notFound = routes.filter(function (r) { return r.notFound; })[0];
    return notFound ? { route: notFound, params: {}, path: path } : null;
  }

  function render() {
    var token = ++renderToken, found = match(currentPath());
    if (!found) return;
    mountLayout(found.route.layout || 'MainLayout').then(function (view) {
      if (token === renderToken) return showPage(found, view, token);
    }).then(markActive).catch(function (error) { console.error('[melsaren]', error); });
  }

  function load(url) {
    if (!loaded[url]) {
      var embedded = boot.templates && boot.templates[url];
      loaded[url] = embedded != null ? Promise.resolve(embedded)
        : fetch((/^https?:/.test(location.protocol) ? '/' : '') + url).then(function (response) {
          if (!response.ok) throw new Error(url + ': ' + response.status);
          return response.text();
        });
    }
    return loaded[url];
  }

  function mountLayout(name) {
    if (name === layoutName) return Promise.resolve(layoutView);
    return load(pkgPath + '/layouts/' + name + '.html').then(function (html) {
      var layout = new Component(parseJava(''), { path: currentPath(), params: {} });
      root.replaceChildren(layout.create(fragment(html)));
      layoutView = root.querySelector('router-view') || root;
    }, function () {
      layoutView = root; // no such layout: pages go straight into the app root
    }).then(function () {
      layoutName = name;
      return layoutView;
    });
  }

  function showPage(found, view, token) {
    var route = found.route;
    if (current) leave(current);
    current = null;
    var kept = keptAlive.get(found.path);
    if (kept) {
      keptAlive.delete(found.path);
      view.replaceChildren.apply(view, kept.nodes);
      current = kept;
      kept.comp.route = found;
      kept.comp.update(false);
      return;
    }
    var template = route.template || pkgPath + '/pages/' + route.page + '.html';
    var html = template.replace(/\.jvl$/, '.html');
    return Promise.all([load(html), code(template, route.source), loadComponents()])
      .then(function (sources) {
        if (token !== renderToken) return;
        var page = new Component(parseJava(sources[1]), found);
        var content = page.create(fragment(sources[0]));
        var nodes = Array.prototype.slice.call(content.childNodes);
        view.replaceChildren(content);
        current = { comp: page, nodes: nodes, path: found.path, keep: isKeptAlive(route) };
        document.querySelectorAll('[data-jv-tab-panel][active]').forEach(selectTab);
        page.mounted();
      });
  }

  /**
   * The state comes from the .jvl code block, or else from the class the dev server serves or,
   * off http(s), the boot data holds.
   */
  function code(template, source) {
    var url = '__melsaren/source/' + source;
    var java = /\.jvl$/.test(template) ? load(template)
      : source && (/^https?:/.test(location.protocol) || url in (boot.templates || {})) ? load(url) : Promise.resolve('');
    return java.catch(function () { return ''; });
  }

  /** Loads every component's template and code once; a component whose template fails is left out. */
  function loadComponents() {
    return componentsLoaded || (componentsLoaded = Promise.all(routes.filter(function (r) { return r.component; }).map(function (c) {
      return Promise.all([load(c.template.replace(/\.jvl$/, '.html')), code(c.template, c.source)]).then(function (sources) {
        components[c.component] = { html: sources[0], java: parseJava(sources[1]) };
      }, function () {});
    })));
  }

  function isKeptAlive(route) {
    return !!route.keepAlive || (boot.keepAlive || []).some(function (k) { return k === route.path || k === route.page; });
  }

  function leave(page) {
    if (!page.keep) { page.comp.unmount(); return; }
    keptAlive.set(page.path, page);
    var max = boot.keepAliveMax;
    while (max > 0 && keptAlive.size > max) {
      var oldest = keptAlive.keys().next().value;
      keptAlive.get(oldest).comp.unmount();
      keptAlive.delete(oldest);
    }
  }

  function markActive() {
    var path = currentPath().replace(/\/+$/, '') || '/';
    root.querySelectorAll('[to], a[data-jv-router]').forEach(function (link) {
      var target = link.getAttribute('to') || link.getAttribute('href') || '';
      if (target.charAt(0) !== '/') return;
      var exact = link.hasAttribute('exact') || link.hasAttribute('data-jv-router-exact') || target === '/';
      var active = path === target || (!exact && path.indexOf(target + '/') === 0);
      link.classList.toggle(link.getAttribute('active-class') || 'is-active', active);
      if (active) link.setAttribute('aria-current', 'page'); else link.removeAttribute('aria-current');
    });
  }

  // ---- document-level markers: links, actions, drawers, tabs, calendar, flow, forms ----

  function onClick(event) {
    var el = event.target.closest ? event.target : event.target.parentElement;
    if (!el || event.button) return;
    var hit;
    if ((hit = el.closest('[data-jv-drawer-toggle]'))) drawer(hit.getAttribute('data-jv-drawer-toggle'), null);
    if ((hit = el.closest('[data-jv-drawer-close]'))) drawer(hit.getAttribute('data-jv-drawer-close'), false);
    if ((hit = el.closest('[data-jv-tab-panel]'))) selectTab(hit);
    if ((hit = el.closest('[data-jv-scroll-target]'))) {
      var target = find(hit.getAttribute('data-jv-scroll-target'));
      if (target) target.scrollIntoView({ behavior: 'smooth' });
    }
    if ((hit = el.closest('[data-jv-calendar-action]'))) calendar(hit);
    if ((hit = el.closest('[data-jv-flow-action]'))) flow(hit);
    if ((hit = el.closest('j-button[type="submit"]')) && hit.closest('form')) hit.closest('form').requestSubmit();
    if ((hit = el.closest('[data-jv-action]'))) action(hit, event);
    if (event.defaultPrevented || event.metaKey || event.ctrlKey || event.shiftKey || event.altKey) return;
    var link = el.closest('[to], a[data-jv-router]');
    if (!link || link.hasAttribute('data-jv-router-ignore')) return;
    var to = link.getAttribute('to') || link.getAttribute('href') || '';
    if (!/^(\/(?!\/)|#\/)/.test(to)) return;
    event.preventDefault();
    navigate(to, link.hasAttribute('data-jv-router-replace'));
  }

  function action(el, event) {
    var name = el.getAttribute('data-jv-action');
    var data = function (key) { return el.getAttribute('data-jv-' + key); };
    var target = find(data('target')), out = '';
    if (el.tagName === 'A' && !el.hasAttribute('data-jv-action-allow-default')) event.preventDefault();
    switch (name) {
      case 'notify':
        toast(data('message') || el.textContent.trim(), data('level'));
        out = 'Notified: ' + (data('message') || '');
        break;
      case 'notify-form': {
        var form = el.closest('form, j-form');
        var field = function (key) { var input = form && form.querySelector('[name="' + key + '"]'); return input ? input.value : ''; };
        var message = field('message') || 'Notification';
        toast(message, field('level') || 'info', Number(field('timeout')) || 3000, field('position'));
        out = 'Toast shown: ' + message;
        break;
      }
      case 'navigate':
        navigate(data('to'));
        out = 'Navigated to ' + data('to');
        break;
      case 'copy':
        if (navigator.clipboard) navigator.clipboard.writeText(data('copy') || '').catch(function () {});
        out = 'Copied: ' + data('copy');
        break;
      case 'toggle':
        if (target) {
          var on = target.getAttribute('aria-checked') !== 'true';
          target.setAttribute('aria-checked', String(on));
          target.classList.toggle('is-on', on);
          out = 'Toggled ' + (on ? 'on' : 'off');
        }
        break;
      case 'dark-toggle': {
        var dark = document.documentElement.classList.toggle('dark');
        document.documentElement.setAttribute('data-theme', dark ? 'dark' : 'light');
        out = 'Dark mode ' + (dark ? 'on' : 'off');
        break;
      }
      case 'loading-demo':
        el.setAttribute('aria-busy', 'true');
        el.classList.add('is-loading');
        out = 'Loading...';
        setTimeout(function () {
          el.removeAttribute('aria-busy');
          el.classList.remove('is-loading');
          output(el, 'Loaded');
        }, 800);
        break;
      case 'drawer-open':
      case 'drawer-close':
        if (target) drawer(target.id, name === 'drawer-open');
        break;
      case 'dialog-open':
      case 'dialog-close':
        if (target) target.hidden = name === 'dialog-close';
        break;
      case 'dialog-ok':
      case 'dialog-cancel': {
        var open = el.closest('j-dialog, [role="dialog"]');
        var callback = name === 'dialog-cancel' ? open && open.getAttribute('data-jv-cancel-callback')
          : data('callback') || open && open.getAttribute('data-jv-callback');
        if (open) open.hidden = true;
        if (callback && current) current.comp.run(callback, current.comp.state);
        break;
      }
      case 'dialog-info':
      case 'dialog-confirmation':
        dialog(data('title') || data('dialog-title') || 'Information', data('message'),
          name === 'dialog-info' ? ['OK'] : [data('cancel-label') || 'Cancel', data('confirm-label') || 'OK'],
          function (label) { output(el, 'Dialog: ' + label); });
        break;
      case 'counter':
        counter(el.closest('[data-jv-counter]'), data('counter-op'));
        break;
      default:
        console.warn('[melsaren] unknown data-jv-action "' + name + '"');
    }
    if (out) output(el, out);
  }

  function output(el, text) {
    var target = find(el.getAttribute('data-jv-action-output'));
    if (target) target.textContent = text;
  }

  function find(selector) {
    try { return selector ? document.querySelector(selector) : null; } catch (e) { return null; }
  }

  /** A docked drawer (wide screen) toggles the layout's closed state; otherwise it slides over. */
  function drawer(id, open) {
    var el = document.getElementById(id);
    if (!el) return;
    var toggles = document.querySelectorAll('[data-jv-drawer-toggle="' + id + '"]');
    var over = el.getAttribute('data-drawer-mode') === 'above' || innerWidth <= (Number(el.getAttribute('data-breakpoint')) || 0);
    if (!over) {
      if (open !== null) return;
      var closed = (el.closest('j-layout') || document.body).classList.toggle('demo-layout--drawer-closed');
      toggles.forEach(function (t) { t.setAttribute('aria-expanded', String(!closed)); });
      return;
    }
    var show = open === null ? !el.classList.contains('j-drawer--open') : open;
    el.classList.toggle('j-drawer--open', show);
    el.classList.toggle('j-drawer--above', el.getAttribute('data-drawer-mode') === 'above');
    document.querySelectorAll('[data-jv-drawer-scrim="' + id + '"]').forEach(function (s) { s.hidden = !show; });
    toggles.forEach(function (t) { t.setAttribute('aria-expanded', String(show)); });
  }

  function selectTab(tab) {
    Array.prototype.forEach.call(tab.parentNode.children, function (t) { t.toggleAttribute('active', t === tab); });
    var panel = document.getElementById(tab.getAttribute('data-jv-tab-panel'));
    if (!panel) return;
    Array.prototype.forEach.call(panel.parentNode.children, function (p) {
      p.toggleAttribute('active', p === panel);
      p.hidden = p !== panel;
    });
  }

  function calendar(button) {
    var cal = button.closest('j-calendar');
    if (!cal) return;
    var pad = function (n) { return (n < 10 ? '0' : '') + n; };
    var iso = function (d) { return d.getFullYear() + '-' + pad(d.getMonth() + 1) + '-' + pad(d.getDate()); };
    var today = (cal.getAttribute('data-today') || iso(new Date())).split('-');
    var shown = (cal.getAttribute('data-value') || today.join('-')).split('-');
    var step = { previous: -1, next: 1 }[button.getAttribute('data-jv-calendar-action')];
    var month = step ? new Date(+shown[0], shown[1] - 1 + step, 1) : new Date(+today[0], today[1] - 1, 1);
    cal.setAttribute('data-value', iso(month).slice(0, 7));
    var title = cal.querySelector('.j-calendar__title');
    if (title) title.textContent = month.toLocaleString('en', { month: 'long', year: 'numeric' });
    var grid = cal.querySelector('.j-calendar__grid');
    if (!grid) return;
    // Kept on the element, so events of a month survive paging away from it.
    var events = cal.__jvEvents = cal.__jvEvents || Array.prototype.slice.call(cal.querySelectorAll('j-calendar-event[data-date]'));
    var first = (month.getDay() + 6) % 7, days = new Date(month.getFullYear(), month.getMonth() + 1, 0).getDate(), cells = [];
    for (var i = 0; i < Math.ceil((first + days) / 7) * 7; i++) {
      var day = new Date(month.getFullYear(), month.getMonth(), i - first + 1), key = iso(day);
      var cell = document.createElement('div');
      cell.className = 'j-calendar__day' + (day.getMonth() !== month.getMonth() ? ' j-calendar__day--outside' : '')
        + (key === today.join('-') ? ' j-calendar__day--today' : '')
        + (key === cal.getAttribute('data-selected') ? ' j-calendar__day--selected' : '');
      cell.setAttribute('role', 'gridcell');
      cell.innerHTML = '<button class="j-calendar__day-button" type="button">' + day.getDate() + '</button>';
      var own = events.filter(function (e) { return e.getAttribute('data-date') === key; });
      if (own.length) {
        var list = document.createElement('div');
        list.className = 'j-calendar__events';
        list.setAttribute('role', 'list');
        own.forEach(function (e) { list.appendChild(e); });
        cell.appendChild(list);
      }
      cells.push(cell);
    }
    grid.replaceChildren.apply(grid, cells);
  }

  function flow(button) {
    var graph = button.closest('j-flow');
    if (!graph) return;
    var zoom = Number(graph.getAttribute('data-zoom')) || 1, act = button.getAttribute('data-jv-flow-action');
    zoom = act === 'zoom-in' ? Math.min(zoom * 1.2, 3) : act === 'zoom-out' ? Math.max(zoom / 1.2, 0.3) : 1;
    graph.setAttribute('data-zoom', String(zoom));
    graph.querySelectorAll('.j-flow__nodes, .j-flow__edges').forEach(function (layer) {
      layer.style.transformOrigin = '0 0';
      layer.style.transform = 'scale(' + zoom + ')';
    });
  }

  function counter(box, op) {
    if (!box) return;
    var value = Number(box.getAttribute('data-jv-counter-value')) || 0;
    value = op === 'increment' ? value + 1 : op === 'decrement' ? value - 1 : 0;
    box.setAttribute('data-jv-counter-value', String(value));
    var set = function (key, text) { var el = box.querySelector('[data-jv-counter-' + key + ']'); if (el) el.textContent = text; };
    set('count', value);
    set('doubled', value * 2);
    set('parity', value % 2 === 0 ? 'even' : 'odd');
    var log = box.querySelector('[data-jv-counter-log]');
    if (log) log.appendChild(Object.assign(document.createElement('li'), { textContent: op + ' -> ' + value }));
  }

  function onInput(event) {
    var input = event.target;
    if (input.closest && input.closest('[data-jv-compose-form]') && input.willValidate) validate(input);
  }

  /** Compose forms show the browser's validation message in the field's .j-field__error. */
  function validate(input) {
    var field = input.closest('[data-field], label, j-field');
    var error = field && field.querySelector('.j-field__error');
    if (error) error.textContent = input.validationMessage;
    if (field) field.classList.toggle('j-field--error', !input.validity.valid);
  }

  function onSubmit(event) {
    var form = event.target;
    if (!form.hasAttribute('data-jv-compose-form')) return;
    event.preventDefault();
    Array.prototype.forEach.call(form.elements, function (input) { if (input.willValidate) validate(input); });
    var status = find(form.getAttribute('data-jv-form-status')), out = find(form.getAttribute('data-jv-form-output'));
    if (status) status.textContent = form.checkValidity() ? 'submitted' : 'invalid';
    if (out) out.textContent = JSON.stringify(Object.fromEntries(new FormData(form)));
  }

  function toast(message, level, timeout, position) {
    var box = document.getElementById('jv-notify');
    if (!box) {
      box = document.body.appendChild(document.createElement('div'));
      box.id = 'jv-notify';
      box.className = 'j-notify-container';
    }
    var place = String(position || 'bottom-right').split('-');
    box.style.cssText = 'position:fixed;z-index:9999;display:flex;flex-direction:column;gap:8px;' + place[0] + ':16px;'
      + (place[1] === 'center' ? 'left:50%;transform:translateX(-50%)' : place[1] + ':16px');
    var note = document.createElement('div');
    note.className = 'j-notify j-notify--' + (level || 'info');
    note.setAttribute('role', 'status');
    note.textContent = message;
    note.style.cssText = 'padding:10px 14px;border-radius:8px;color:#fff;font:14px system-ui,sans-serif;box-shadow:0 6px 20px rgba(0,0,0,.2);background:'
      + ({ success: '#16a34a', error: '#dc2626', warning: '#d97706' }[level] || '#2563eb');
    box.appendChild(note);
    setTimeout(function () { note.remove(); }, timeout > 0 ? timeout : 3000);
  }

  function dialog(title, message, labels, done) {
    var back = document.createElement('div');
    back.style.cssText = 'position:fixed;inset:0;z-index:9998;background:rgba(15,23,42,.4);display:flex;align-items:center;justify-content:center';
    var box = back.appendChild(document.createElement('div'));
    box.className = 'j-dialog';
    box.setAttribute('role', 'dialog');
    box.setAttribute('aria-modal', 'true');
    box.style.cssText = 'background:#fff;border-radius:12px;padding:20px;min-width:280px;max-width:90vw;font:14px system-ui,sans-serif';
    box.appendChild(document.createElement('h3')).textContent = title;
    box.appendChild(document.createElement('p')).textContent = message || '';
    labels.forEach(function (label) {
      var button = box.appendChild(document.createElement('button'));
      button.type = 'button';
      button.textContent = label;
      button.style.marginLeft = '8px';
      button.onclick = function () { back.remove(); done(label); };
    });
    document.body.appendChild(back);
  }

  // ---- pages: state from the Java code block, markers bound to it ----

  function fragment(html) {
    var template = document.createElement('template');
    template.innerHTML = html;
    return template.content;
  }

  function evaluate(expr, scope) {
    try {
      var fn = exprCache[expr] || (exprCache[expr] = new Function('__s', 'with (__s) { return (' + expr + '); }'));
      return fn(scope);
    } catch (e) {
      if (!(e instanceof ReferenceError)) console.warn('[melsaren] ' + expr + ': ' + e.message);
      return undefined; // unknown names leave the markup as written
    }
  }

  function Component(java, route) {
    var self = this, state;
    this.route = route;
    this.hooks = {};
    this.watchers = [];
    this.bindings = [];
    this.observers = [];
    this.onMount = [];
    this.state = state = Object.create(globals(this));
    var fields = {};
    java.fields.forEach(function (f) { fields[f.name] = true; });
    java.methods.forEach(function (m) {
      var fn = compileMethod(m), call = function () { return fn(state, arguments); };
      HOOKS.forEach(function (hook) { if (hook in m.annotations) (self.hooks[hook] = self.hooks[hook] || []).push(call); });
      if ('Watch' in m.annotations) {
        var spec = m.annotations.Watch, name = /"([^"]+)"/.exec(spec);
        if (name) self.watchers.push({ expr: name[1], fn: call, immediate: /immediate\s*=\s*true/.test(spec) });
      }
      // A field of the same name wins, as the template reads the field.
      if (fields[m.name]) return;
      if ('Computed' in m.annotations && !m.params.length) Object.defineProperty(state, m.name, { get: call, enumerable: true });
      else state[m.name] = call;
    });
    java.fields.forEach(function (f) {
      state[f.name] = f.init === null ? defaultValue(f.type) : runJava('return (' + javaToJs(f.init) + ');', state);
    });
  }

  Component.prototype.create = function (content) {
    var self = this;
    this.hook('OnCreated');
    this.watchers.forEach(function (w) {
      w.previous = evaluate(w.expr, self.state);
      w.last = snapshot(w.previous);
      if (w.immediate) w.fn(w.previous, null);
    });
    this.compile(content, this.state, this.bindings);
    this.render();
    return content;
  };

  Component.prototype.mounted = function () {
    this.hook('OnMounted');
    this.onMount.forEach(function (fn) { fn(); });
    this.update(false);
  };

  Component.prototype.unmount = function () {
    this.hook('BeforeUnmount');
    this.observers.forEach(function (o) { o.disconnect(); });
    this.hook('OnUnmounted');
  };

  Component.prototype.hook = function (name) {
    (this.hooks[name] || []).forEach(function (fn) { fn(); });
  };

  Component.prototype.render = function () {
    this.bindings.forEach(function (binding) { binding(); });
    markActive();
  };

  /** Re-renders after a change; user changes also run the update hooks. */
  Component.prototype.update = function (byUser) {
    if (byUser) this.hook('BeforeUpdate');
    this.watch();
    this.render();
    if (byUser && this.hooks.OnUpdated) {
      this.hook('OnUpdated');
      this.watch();
      this.render();
    }
  };

  Component.prototype.watch = function () {
    var self = this;
    for (var round = 0; round < 10; round++) {
      var changed = false;
      this.watchers.forEach(function (w) {
        var value = evaluate(w.expr, self.state), now = snapshot(value);
        if (now === w.last) return;
        var previous = w.previous;
        w.last = now;
        w.previous = value;
        changed = true;
        w.fn(value, previous === undefined ? null : previous);
      });
      if (!changed) return;
    }
  };

  /** Runs an event expression: a method name is called, anything else is evaluated. */
  Component.prototype.run = function (expr, scope, event) {
    var local = Object.create(scope);
    local.$event = event;
    var result = evaluate(expr, local);
    if (typeof result === 'function') result(event);
    this.update(true);
  };

  Component.prototype.compile = function (node, scope, list) {
    var self = this;
    if (node.nodeType === 3) {
      if (node.nodeValue.indexOf('{{') >= 0) interpolate(node, scope, list);
      return;
    }
    if (node.nodeType === 1) {
      // v-else branches are compiled with the v-if they follow.
      if (node.hasAttribute('v-pre') || node.hasAttribute('v-else') || node.hasAttribute('v-else-if')
        || /^(STYLE|SCRIPT)$/.test(node.tagName)) return;
      if (node.hasAttribute('data-jv-for')) return this.loop(node, scope, list);
      if (node.hasAttribute('data-jv-if') || node.hasAttribute('v-if')) return this.branches(node, scope, list);
      if (components.hasOwnProperty(node.localName)) return this.component(node, components[node.localName]);
      this.element(node, scope, list);
      if (/^(TEMPLATE|TEXTAREA)$/.test(node.tagName)) return;
    } else if (node.nodeType !== 11) {
      return;
    }
    Array.prototype.slice.call(node.childNodes).forEach(function (child) { self.compile(child, scope, list); });
  };

  /** A component's tag: its template rendered against its own state, with the tag's attributes as props. */
  Component.prototype.component = function (el, def) {
    var child = new Component(def.java, this.route);
    el.getAttributeNames().forEach(function (name) { child.state[name] = el.getAttribute(name); });
    el.replaceChildren(child.create(fragment(def.html)));
  };

  Component.prototype.element = function (el, scope, list) {
    var self = this;
    el.getAttributeNames().forEach(function (name) {
      var value = el.getAttribute(name), m;
      if (name === 'data-jv-text' || name === 'v-text' || name === 'data-jv-bind') {
        list.push(function () { var v = evaluate(value, scope); if (v !== undefined) el.textContent = v === null ? '' : v; });
      } else if (name === 'data-jv-html' || name === 'v-html') {
        list.push(function () { var v = evaluate(value, scope); if (v !== undefined) el.innerHTML = v === null ? '' : v; });
      } else if (name === 'data-jv-show' || name === 'v-show') {
        list.push(function () { var v = evaluate(value, scope); if (v !== undefined) el.style.display = v ? '' : 'none'; });
      } else if (name === 'data-jv-list') {
        list.push(function () {
          var items = evaluate(value, scope);
          if (Array.isArray(items)) el.replaceChildren.apply(el, items.map(function (item) {
            return Object.assign(document.createElement('li'), { textContent: item });
          }));
        });
      } else if (name === 'data-jv-class') {
        list.push(function () { classes(el, evaluate(value, scope)); });
      } else if (name === 'data-jv-style') {
        list.push(function () { Object.assign(el.style, evaluate(value, scope) || {}); });
      } else if (name.charAt(0) === ':') {
        list.push(function () { var v = evaluate(value, scope); if (v !== undefined && v !== null) el.setAttribute(name.slice(1), v); });
      } else if (name === 'data-jv-model' || /^v-model(\.|$)/.test(name)) {
        self.model(el, value, name.split('.').slice(1).concat((el.getAttribute('data-jv-model-mods') || '').split(',')), scope, list);
      } else if ((m = /^(?:data-jvl?-on-|v-on:|@)([a-z]+)((?:\.[a-z]+)*)$/.exec(name))) {
        self.on(el, m[1], value, m[2].split('.').concat((el.getAttribute(name + '-mods') || '').split(',')), scope);
      } else if ((m = /^data-jv-directive-([a-z-]+)$/.exec(name))) {
        self.directive(el, m[1], value, scope);
      }
    });
    el.removeAttribute('v-cloak');
  };

  Component.prototype.model = function (el, expr, mods, scope, list) {
    var self = this, check = el.type === 'checkbox' || el.type === 'radio';
    var number = mods.indexOf('number') >= 0 || el.type === 'number' || el.type === 'range';
    var lazy = mods.indexOf('lazy') >= 0 || check || el.tagName === 'SELECT';
    el.addEventListener(lazy ? 'change' : 'input', function () {
      var value = check ? el.checked : el.value;
      if (mods.indexOf('trim') >= 0) value = value.trim();
      if (number && value !== '' && !isNaN(value)) value = Number(value);
      var owner = scope;
      while (owner && !Object.prototype.hasOwnProperty.call(owner, expr)) owner = Object.getPrototypeOf(owner);
      (owner || self.state)[expr] = value;
      self.update(true);
    });
    list.push(function () {
      var value = evaluate(expr, scope);
      if (value === undefined || document.activeElement === el) return;
      if (check) el.checked = !!value;
      else el.value = value === null ? '' : value;
    });
  };

  Component.prototype.on = function (el, type, expr, mods, scope) {
    var self = this;
    el.addEventListener(type, function handler(event) {
      if (mods.indexOf('self') >= 0 && event.target !== el) return;
      if (mods.indexOf('prevent') >= 0 || type === 'submit' && el.hasAttribute('data-jv-event-prevent')) event.preventDefault();
      if (mods.indexOf('stop') >= 0) event.stopPropagation();
      if (mods.indexOf('once') >= 0) el.removeEventListener(type, handler);
      self.run(expr, scope, event);
    });
  };

  Component.prototype.directive = function (el, kind, method, scope) {
    var self = this, call = function () { if (method) self.run(method, scope); };
    if (kind === 'scroll') el.addEventListener('scroll', call);
    else if (kind === 'mutation') this.observe(new MutationObserver(call), el, { childList: true, subtree: true, characterData: true });
    else if (kind === 'intersection' || kind === 'scroll-fire') {
      var seen = new IntersectionObserver(function (entries) {
        entries.forEach(function (e) { if (e.isIntersecting) { call(); if (kind === 'scroll-fire') seen.disconnect(); } });
      });
      this.observe(seen, el);
    } else if (/^touch-/.test(kind)) touch(el, kind.slice(6), call);
    else if (kind === 'ripple') el.addEventListener('click', function () {
      el.classList.add('j-ripple--active');
      setTimeout(function () { el.classList.remove('j-ripple--active'); }, 400);
    });
    else if (kind === 'close-popup') el.addEventListener('click', function () {
      var popup = find(el.getAttribute('data-jv-target')) || el.closest('j-popup-proxy, j-menu, j-dialog');
      if (popup) popup.hidden = true;
    });
    else if (kind === 'morph') el.addEventListener('click', function () {
      var target = find(el.getAttribute('data-jv-morph'));
      if (target) target.classList.toggle('is-morphed');
    });
  };

  Component.prototype.observe = function (observer, el, options) {
    observer.observe(el, options);
    this.observers.push(observer);
  };

  /** hold: a long press; repeat: every 300 ms while pressed; pan: a drag; swipe: a fast stroke. */
  function touch(el, kind, call) {
    var down = null, timer = null;
    var stop = function () { clearTimeout(timer); clearInterval(timer); down = null; };
    el.addEventListener('pointerdown', function (e) {
      down = { x: e.clientX, y: e.clientY, at: Date.now(), moved: false };
      if (kind === 'hold') timer = setTimeout(call, 600);
      if (kind === 'repeat') { call(); timer = setInterval(call, 300); }
    });
    el.addEventListener('pointermove', function (e) {
      if (down && kind === 'pan' && !down.moved && Math.abs(e.clientX - down.x) + Math.abs(e.clientY - down.y) > 10) { down.moved = true; call(); }
    });
    el.addEventListener('pointerup', function (e) {
      if (down && kind === 'swipe' && Math.abs(e.clientX - down.x) > 40 && Date.now() - down.at < 500) call();
      stop();
    });
    el.addEventListener('pointerleave', stop);
    el.addEventListener('pointercancel', stop);
  }

  Component.prototype.branches = function (head, scope, list) {
    var self = this, chain = [head], next = head.nextElementSibling;
    while (next && (next.hasAttribute('v-else-if') || next.hasAttribute('v-else'))) {
      chain.push(next);
      next = next.nextElementSibling;
    }
    var anchor = document.createComment('jv-if');
    head.parentNode.insertBefore(anchor, head);
    chain.forEach(function (el) {
      el.remove();
      self.element(el, scope, list);
      Array.prototype.slice.call(el.childNodes).forEach(function (child) { self.compile(child, scope, list); });
    });
    list.push(function () {
      var shown = null;
      chain.forEach(function (el) {
        var test = el.getAttribute('data-jv-if') || el.getAttribute('v-if') || el.getAttribute('v-else-if');
        if (!shown && (test === null || evaluate(test, scope))) shown = el;
        if (el !== shown) el.remove();
      });
      if (shown && shown.parentNode !== anchor.parentNode) anchor.parentNode.insertBefore(shown, anchor.nextSibling);
    });
  };

  Component.prototype.loop = function (el, scope, list) {
    var self = this;
    var spec = /^\s*(?:\(\s*(\w+)\s*(?:,\s*(\w+))?\s*\)|(\w+))\s+(?:in|of)\s+([\s\S]+)$/.exec(el.getAttribute('data-jv-for'));
    var anchor = document.createComment('jv-for'), clones = [];
    el.parentNode.replaceChild(anchor, el);
    el.removeAttribute('data-jv-for');
    if (!spec) return;
    list.push(function () {
      clones.forEach(function (clone) { clone.remove(); });
      clones = [];
      var items = evaluate(spec[4], scope), after = anchor;
      Array.prototype.slice.call(items || []).forEach(function (item, index) {
        var child = Object.create(scope), bindings = [], clone = el.cloneNode(true);
        child[spec[1] || spec[3]] = item;
        if (spec[2]) child[spec[2]] = index;
        self.compile(clone, child, bindings);
        bindings.forEach(function (binding) { binding(); });
        after.parentNode.insertBefore(clone, after.nextSibling);
        after = clone;
        clones.push(clone);
      });
    });
  };

  function interpolate(node, scope, list) {
    var text = node.nodeValue;
    list.push(function () {
      node.nodeValue = text.replace(/\{\{([\s\S]+?)\}\}/g, function (all, expr) {
        var v = evaluate(expr.trim(), scope);
        return v === undefined ? all : v === null ? '' : v;
      });
    });
  }

  function classes(el, value) {
    (el.__jvClasses || []).forEach(function (c) { el.classList.remove(c); });
    var add = typeof value === 'string' ? value.split(/\s+/) : Array.isArray(value) ? value
      : Object.keys(value || {}).filter(function (k) { return value[k]; });
    add = add.filter(Boolean);
    add.forEach(function (c) { el.classList.add(c); });
    el.__jvClasses = add;
  }

  function snapshot(value) {
    return value !== null && typeof value === 'object' ? JSON.stringify(value) : value;
  }

  function defaultValue(type) {
    return /^(int|long|short|byte|double|float)$/.test(type) ? 0 : type === 'boolean' ? false : null;
  }

  /** What the page's Java code may call on Composables. */
  function globals(page) {
    var scope = Object.assign({}, boot.env || {});
    var notify = {
      info: function (m) { toast(m, 'info'); },
      success: function (m) { toast(m, 'success'); },
      warning: function (m) { toast(m, 'warning'); },
      error: function (m) { toast(m, 'error'); },
      notify: function (m, level, timeout) { toast(m, level, timeout); }
    };
    scope.Composables = {
      useNotify: function () { return notify; },
      useRouter: function () { return { push: function (p) { navigate(p); }, replace: function (p) { navigate(p, true); } }; },
      useRoute: function () { return { path: function () { return page.route.path; }, params: function () { return page.route.params; } }; },
      useDark: function () { return { mode: function () { return document.documentElement.getAttribute('data-theme') || 'auto'; } }; },
      useScreen: function () {
        return { name: function () { var w = innerWidth; return w < 600 ? 'xs' : w < 1024 ? 'sm' : w < 1440 ? 'md' : w < 1920 ? 'lg' : 'xl'; } };
      },
      usePlatform: function () { return { isMobile: function () { return /Mobi|Android|iPhone|iPad/i.test(navigator.userAgent); } }; },
      onMounted: function (fn) { page.onMount.push(fn); }
    };
    return scope;
  }

  // ---- the Java code block ----

  /** Blanks comments and the text of string and char literals, keeping every offset. */
  function blank(text) {
    return text.replace(/\/\*[\s\S]*?\*\/|\/\/[^\n]*|"(?:\\.|[^"\\\n])*"|'(?:\\.|[^'\\\n])*'/g, function (s) {
      return s.charAt(0) === '/' ? s.replace(/[^\n]/g, ' ') : s.charAt(0) + s.slice(1, -1).replace(/./g, ' ') + s.charAt(0);
    });
  }

  function closing(text, open) {
    var pair = { '(': ')', '{': '}' }, depth = 0;
    for (var i = open; i < text.length; i++) {
      if (text[i] === text[open]) depth++;
      else if (text[i] === pair[text[open]] && --depth === 0) return i;
    }
    return text.length;
  }

  /** Fields and methods of a page class: a .jvl's <code lang="java"> block or a .java file. */
  function parseJava(source) {
    var java = { fields: [], methods: [] };
    var block = /<(code|script)\s+lang="java"[^>]*>([\s\S]*?)<\/\1>/.exec(source || '');
    var src = block ? block[2] : /^\s*</.test(source || '<') ? '' : source, masked = blank(src), type = masked.search(/\bclass\b/);
    if (type < 0) return java;
    var open = masked.indexOf('{', type), end = closing(masked, open), from = open + 1, parens = 0;
    for (var i = from; i < end; i++) {
      var c = masked[i];
      if (c === '(') parens++;
      else if (c === ')') parens--;
      if (parens || (c !== ';' && c !== '{')) continue;
      var annotations = {}, head = src.slice(from, i), headMasked = masked.slice(from, i), at = /@(\w+)(\s*\()?/g, a;
      var decl = head.split('');
      while ((a = at.exec(headMasked))) {
        var stop = a[2] ? closing(headMasked, a.index + a[0].length - 1) + 1 : a.index + a[0].length;
        annotations[a[1]] = a[2] ? head.slice(a.index + a[0].length, stop - 1) : '';
        for (var k = a.index; k < stop; k++) decl[k] = ' ';
        at.lastIndex = stop;
      }
      decl = decl.join('');
      if (c === ';') {
        var eq = blank(decl).indexOf('=');
        var words = (eq < 0 ? decl : decl.slice(0, eq)).trim().split(/\s+/);
        var name = words[words.length - 1];
        if (/^[A-Za-z_$][\w$]*$/.test(name)) {
          java.fields.push({ name: name, type: words[words.length - 2] || '', init: eq < 0 ? null : decl.slice(eq + 1).trim(), annotations: annotations });
        }
        from = i + 1;
      } else {
        var body = closing(masked, i);
        var sig = /(\w+)\s*\(([^)]*)\)[\w\s.,]*$/.exec(decl.trim());
        if (sig && !/\b(class|interface|enum|record)\b/.test(decl)) {
          java.methods.push({
            name: sig[1],
            params: sig[2].split(',').map(function (p) { return p.trim().split(/\s+/).pop(); }).filter(Boolean),
            body: src.slice(i + 1, body),
            annotations: annotations
          });
        }
        i = body;
        from = body + 1;
      }
    }
    return java;
  }

  /** Rewrites the Java of method bodies and initializers into JavaScript. */
  function javaToJs(code) {
    var strings = [];
    code = code.replace(/"(?:\\.|[^"\\\n])*"|'(?:\\.|[^'\\\n])*'/g, function (s) { strings.push(s); return '\u0001' + (strings.length - 1) + '\u0001'; });
    code = switchExpressions(code)
      .replace(/new\s+[\w.]*(?:ArrayList|LinkedList)\s*<[^>]*>\s*\(\s*\)/g, '[]')
      .replace(/(?:java\.util\.)?List\.of\(/g, '[].concat(')
      .replace(/->/g, '=>')
      .replace(/\.add\(/g, '.push(')
      .replace(/\.clear\(\)/g, '.splice(0)')
      .replace(/\.(?:length|size)\(\)/g, '.length')
      .replace(/\.replace\(/g, '.replaceAll(')
      .replace(/\b(?:final\s+)?(?:var|int|long|double|boolean|String)\s+(?=[A-Za-z_]\w*\s*=[^=])/g, 'let ');
    return code.replace(/\u0001(\d+)\u0001/g, function (all, i) { return strings[+i]; });
  }

  /** switch (x) { case A -> a; default -> b; } becomes a function call returning the branch. */
  function switchExpressions(code) {
    var re = /\bswitch\s*\(/g, m;
    while ((m = re.exec(code))) {
      var open = m.index + m[0].length - 1, close = closing(code, open), bodyOpen = code.indexOf('{', close), bodyClose = closing(code, bodyOpen);
      var cases = code.slice(bodyOpen + 1, bodyClose);
      if (cases.indexOf('->') < 0) continue;
      cases = cases.replace(/\bcase\s+([^;]+?)\s*->/g, function (all, labels) {
        return labels.split(',').map(function (l) { return 'case ' + l.trim() + ':'; }).join(' ') + ' return ';
      }).replace(/\bdefault\s*->/g, 'default: return ');
      code = code.slice(0, m.index) + '(function (__v) { switch (__v) {' + cases + '} })(' + code.slice(open + 1, close) + ')' + code.slice(bodyClose + 1);
    }
    return code;
  }

  function compileMethod(method) {
    try {
      return new Function('__s', '__a', 'with (__s) { return (function (' + method.params.join(', ') + ') {'
        + javaToJs(method.body) + '\n}).apply(__s, __a); }');
    } catch (e) {
      console.warn('[melsaren] could not read method ' + method.name + ': ' + e.message);
      return function () {};
    }
  }

  function runJava(js, scope) {
    try {
      return new Function('__s', 'with (__s) { ' + js + ' }')(scope);
    } catch (e) {
      console.warn('[melsaren] ' + js + ': ' + e.message);
      return null;
    }
  }

  if (document.readyState === 'loading') document.addEventListener('DOMContentLoaded', start);
  else start();
})();
