package io.melsaren.cli;

/*
 * The text of each file that the scaffolding and build commands write. Each template is the
 * plainest file that works.
 */
final class Templates {

  // ---- Project scaffolding: create, generate, modes, ui, icons, fonts, package metadata ----

  // ---- end of project scaffolding ----

  private Templates() {
  }

  // ---- Android, native and build outputs ----

  // ---- end of Android, native and build outputs ----
}
