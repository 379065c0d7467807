#!/bin/bash
# Builds in a private folder and runs the tests named (surefire's -Dtest pattern, e.g.
# 'LoginTest' or 'account.*Test'), so that several people can test at once. The folder is kept
# for the next run: bash build/test.sh PATTERN [FOLDER]
set -uo pipefail
cd "$(dirname "$0")/.."
dir=${2:-/tmp/build-main}
rm -rf "$dir/out/surefire-reports"
source build/slot.sh
bash build/prepare.sh "$dir/aar" >/dev/null || exit 1
mvn -o -q -B -Daar.dir="$dir/aar" -Dbuild.dir="$dir/out" -Dtest.forks=2 test -Dtest="$1" -Dsurefire.failIfNoSpecifiedTests=false \
    > "$dir/mvn.log" 2>&1
status=$?
grep -E '^\[ERROR\] (e: )?file|^e: |Tests run:|FAIL' "$dir/mvn.log" | sed "s|file://$dir/aar/src/||" | sort -u | head -60
for f in "$dir"/out/surefire-reports/*.txt; do
    [ -f "$f" ] || continue
    if grep -q 'FAILURE\|ERROR' "$f"; then sed -n 4,60p "$f"; else grep -h 'Tests run' "$f"; fi
done
exit $status
