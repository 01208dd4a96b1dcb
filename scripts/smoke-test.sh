#!/usr/bin/env bash
# End-to-end smoke run of the melsaren CLI of this repository: creates an app in a temp folder,
# adds a page, builds, compiles .jvl, packages, verifies the package and checks the dev server.
# Needs the project built and installed first (mvn -B install at the repository root): bin/melsaren
# runs melsaren-cli/target/*-all.jar and the app's Maven build resolves melsaren from ~/.m2.
# Exits non-zero at the first failing step.
set -euo pipefail
repo="$(cd "$(dirname "${BASH_SOURCE[0]}")/.." && pwd)"
melsaren="$repo/bin/melsaren"
work="$(mktemp -d)"
trap 'rm -rf "$work"' EXIT

step() {
  echo "==> melsaren $*"
  "$melsaren" "$@"
}

# The first port from 3100 on that nothing listens on.
port=3100
while (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null; do
  port=$((port + 1))
done

cd "$work"
step create smoke-app --package app
cd smoke-app
step generate page About
step build
step jvl
step package
step verify target/melsaren/packages/*.jvlpkg
step dev --check --no-open --port "$port"
echo "smoke test passed"
