#!/usr/bin/env bash
# Starts the app as Android would, with Robolectric as the host (src/run/java/.../StartApp.kt):
#   bash run.sh                      the launcher activity (MainActivity)
#   bash run.sh StatsActivity scrollToCurrentSession=true
# prints the text on screen and writes target/screen.png.
set -euo pipefail
cd "$(dirname "$0")"
activity=${1:-}
extras=$(IFS=,; echo "${*:2}")
bash build.sh -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false \
  "-Dlaunch.activity=$activity" "-Dlaunch.extras=$extras" "-Dlaunch.screenshot=$PWD/target/screen.png" \
  -DtrimStackTrace=false -Dsurefire.useFile=false | sed -n '/^Application:/,/^Screenshot\|^No screenshot/p'
