#!/usr/bin/env bash
# The Android part of the Maven build (generate-sources): unpacks the AARs' classes into
# target/classes, compiles the app's res, assets and manifest together with the AARs' res by
# Debian's aapt into target/resources.apk, writes the libraries' R classes and the Robolectric
# test config, and mirrors src/main/java less the pom's exclude list into target/app-src.
# Usage: android-resources.sh TARGET_DIR ANDROID_ALL_JAR "EXCLUDES"
set -euo pipefail
target=$1
android_all=$2
excludes=$3
here=$(cd "$(dirname "$0")" && pwd)
root=$(dirname "$here")

mkdir -p "$target/classes" "$target/test-classes"
stamp=$target/aar/.unpacked
if [ ! -f "$stamp" ] || [ -n "$(find "$target/aars" "$target/test-aars" -newer "$stamp" -name '*.aar' 2>/dev/null)" ]; then
  rm -rf "$target/aar" "$target/aar-test"
  mkdir -p "$target/aar" "$target/aar-test"
  for kind in aars test-aars; do
    out=$target/classes base=$target/aar
    [ "$kind" = test-aars ] && out=$target/test-classes base=$target/aar-test
    for aar in "$target/$kind"/*.aar; do
      [ -e "$aar" ] || continue
      dir=$base/$(basename "$aar" .aar)
      unzip -q -o "$aar" -d "$dir"
      # META-INF stays: it holds the *.kotlin_module files that Kotlin's top-level extensions need.
      for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$out"
      done
    done
  done
  touch "$stamp"
fi

python3 "$here/android_res.py" "$root" "$target" "$android_all" "$excludes"
