#!/bin/bash
# Unpacks the AARs that Maven resolves but cannot put on a class path, links the resources with
# Debian's aapt (R.java for the app and every AAR package, resources.ap_ for Robolectric) and lays
# out the compile set (src/main/java less the files in build/excluded.txt) as links under target/aar/src.
# An other output folder may be given (mvn -Daar.dir=... then builds with it).
set -euo pipefail
cd "$(dirname "$0")/.."
mkdir -p "${1:-target/aar}"
OUT=$(realpath "${1:-target/aar}")
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$OUT" && mkdir -p "$OUT"/{files,unpacked,classes,test-classes,r,src,test-config/com/android/tools}

mvn -q -B -P prepare dependency:copy-dependencies -DincludeTypes=aar -DoutputDirectory="$OUT/files" -Dmdep.prependGroupId=true

packages=()
res_args=()
for aar in "$OUT"/files/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$OUT/unpacked/$name"
    mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    target="$OUT/classes"
    case "$name" in androidx.test.monitor-*) target="$OUT/test-classes" ;; esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$target"
    done
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # aapt v1 refuses <id name="x"/> in values; <item type="id"> says the same
        find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
        # API 29's framework has no android:lStar; an own attr keeps core's R.styleable field name
        find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i 's/<attr name="android:lStar"\/>/<attr format="float" name="android_lStar"\/>/' {} +
        res_args+=(-S "$dir/res")
        packages+=("$package")
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m -J "$OUT/r" -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    --auto-add-overlay --extra-packages "$extra" -I "$FRAMEWORK" -F "$OUT/resources.ap_"
# R for the app and each AAR package goes into the same jar as the AARs' classes
find "$OUT/r" -name R.java > "$OUT/r-sources.txt"
javac -nowarn -encoding UTF-8 -d "$OUT/classes" @"$OUT/r-sources.txt"
(cd "$OUT/classes" && jar cf ../classes.jar .)
(cd "$OUT/test-classes" && jar cf ../test-classes.jar .)

cat > "$OUT/test-config/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$OUT/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.cybeto.caihonglvxing
PROPS

mvn -q -B -Daar.dir="$OUT" dependency:build-classpath -Dmdep.outputFile="$OUT/classpath.txt"
bash build/sources.sh "$OUT/src"
