#!/usr/bin/env bash
# Starts the app as Android would, with Robolectric as the host (src/run/java/.../StartApp.kt):
#   bash run.sh                      the launcher activity (MainActivity)
#   bash run.sh StatsActivity scrollToCurrentSession=true
# prints the text on screen and writes target/screen.png.
set -uo pipefail
cd "$(dirname "$0")"
activity=${1:-}
extras=$(IFS=,; echo "${*:2}")
mkdir -p target
bash build.sh -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Dsurefire.useFile=false \
  "-Dlaunch.activity=$activity" "-Dlaunch.extras=$extras" "-Dlaunch.screenshot=$PWD/target/screen.png" \
  > target/run.log 2>&1
status=$?
if [ $status -eq 0 ]; then
  sed -n '/^Application:/,/^Screenshot\|^No screenshot/p' target/run.log
else
  grep -v '^\s*at ' target/run.log | tail -40
fi
exit $status
