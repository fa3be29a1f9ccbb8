#!/usr/bin/env bash
# The start command: builds the app and starts it under Robolectric (the host) from its MAIN/LAUNCHER
# intent; prints the activities it goes through and the texts on screen, and saves target/start/screen.png.
set -euo pipefail
cd "$(dirname "$0")/.."
bash scripts/install-system-deps.sh
mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false "$@" | sed "s/\x1b\[[0-9;]*m//g" | grep -E '^(start|screen|text|png|nas):'
