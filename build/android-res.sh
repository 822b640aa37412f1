#!/bin/bash
# Unpack (with the JDK's jar) the AARs that maven-dependency-plugin copied, put their classes on the class path
# (target/classes, or target/test-classes for test-only AARs) and compile all resources with aapt.
# usage: android-res.sh <project.build.directory> <project.basedir>
set -euo pipefail
T=$1; B=$2
AAPT=${AAPT:-aapt}
FRAMEWORK=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
mkdir -p "$T/classes" "$T/test-classes" "$T/generated-sources/r"
res=() pkgs=()
for scope in main test; do
  for aar in "$T/aar-$scope"/*.aar; do
    [ -e "$aar" ] || continue
    d="$T/aars/$(basename "$aar" .aar)"
    rm -rf "$d"; mkdir -p "$d"; (cd "$d" && jar xf "$aar")
    out=$T/classes; [ "$scope" = test ] && out=$T/test-classes
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -e "$j" ] && (cd "$out" && jar xf "$j")
    done
    # aapt 1 rejects a format on a redeclared framework attr inside declare-styleable
    # (constraintlayout 2.x: <attr format="float" name="android:alpha"/>); aapt2 ignores it
    [ -d "$d/res/values" ] && sed -i -E 's/<attr format="[^"]*" name="android:/<attr name="android:/g' "$d"/res/values/*.xml
    # aapt 1 lacks aapt2's <id name=".."/> (lifecycle 2.3+, savedstate 1.1+) and forward @id/ refs (material 1.3+)
    [ -d "$d/res/values" ] && sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' "$d"/res/values/*.xml
    compgen -G "$d/res/layout*/*.xml" > /dev/null && sed -i 's#"@id/#"@+id/#g' "$d"/res/layout*/*.xml
    # libraries with resources get their res dir and an R class in their own package
    if [ "$scope" = main ] && [ -s "$d/R.txt" ]; then
      [ -d "$d/res" ] && res+=(-S "$d/res")
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done
done
extra=$(IFS=:; echo "${pkgs[*]}")
assets=(); [ -d "$B/src/main/assets" ] && assets=(-A "$B/src/main/assets")
set -x
"$AAPT" package -f -m --auto-add-overlay \
  -M "$B/src/main/AndroidManifest.xml" \
  -S "$B/src/main/res" "${res[@]}" \
  -I "$FRAMEWORK" \
  --extra-packages "$extra" \
  -J "$T/generated-sources/r" \
  "${assets[@]}" \
  -F "$T/resources.ap_"
