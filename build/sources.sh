#!/bin/bash
# Lays out the compile set as links under the folder given (target/aar/src by default): every file
# of src/main/java but those that build/excluded.txt names (the README says why each stays out),
# and the library stand-ins of stubs/ (stubs/server, the backend stand-in, goes with the tests).
set -euo pipefail
cd "$(dirname "$0")/.."
SET=${1:-target/aar/src}
rm -rf "$SET" && mkdir -p "$SET"
link() {
    mkdir -p "$SET/$(dirname "$2")"
    ln -s "$PWD/$1/$2" "$SET/$2"
}
(cd src/main/java && find . -name '*.kt' -o -name '*.java') | sed 's|^\./||' | sort \
    | comm -23 - <(grep -v '^#' build/excluded.txt | sed '/^$/d' | sort) | while read -r f; do
    link src/main/java "$f"
done
(cd stubs && find . -path ./server -prune -o \( -name '*.kt' -o -name '*.java' \) -print) | sed 's|^\./||' | while read -r f; do
    link stubs "$f"
done
