#!/bin/bash
# Compiles the Kotlin of the compile set and stubs/ into a private folder and prints the errors.
# Paths are printed from the package root (com/cybeto/... is src/main/java, the rest stubs/).
# For working on the code while others build: needs a finished build/prepare.sh (target/aar).
cd "$(dirname "$0")/.."
dir=$(mktemp -d /tmp/check.XXXXXX)
source build/slot.sh
bash build/sources.sh "$dir/src"
mvn -o -q -B -Dbuild.dir="$dir/out" -Dcompile.set="$dir/src" org.jetbrains.kotlin:kotlin-maven-plugin:2.2.0:compile@compile 2>&1 \
    | grep -E '^\[ERROR\] (e: )?file|^e: ' | sed "s|^\[ERROR\] ||; s|^e: ||; s|file://$dir/src/||; s|file://$PWD/||" | sort -u
rm -rf "$dir"
