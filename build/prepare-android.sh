#!/usr/bin/env bash
# Run by Maven before compiling: explodes the AARs that copy-dependencies put in target/aar, puts
# their classes on the class path, and runs Debian's aapt for R.java and the resources apk.
# Usage: prepare-android.sh <project dir> <target dir>
set -euo pipefail
base=$1
target=$2
aars=$target/aar

explode() { # explode <aar folder> <classes folder>
  mkdir -p "$2"
  for aar in "$aars/$1"/*.aar; do
    [ -e "$aar" ] || continue
    dir=${aar%.aar}
    rm -rf "$dir"
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    if [ -f "$dir/classes.jar" ]; then
      (cd "$2" && jar xf "$dir/classes.jar")
    fi
  done
}

explode main "$target/classes"
explode test "$target/test-classes"

mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay --extra-packages uk.co.chrisjenx.calligraphy \
  -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" -S "$aars/main/uk.co.chrisjenx.calligraphy-2.3.0/res" \
  -A "$base/src/main/assets" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" \
  -F "$target/resources.ap_"
