#!/bin/bash
# Run by Maven in generate-sources, after maven-dependency-plugin copied every AAR to target/aar:
# unpacks each AAR, puts its classes.jar (and libs/*.jar) into target/classes (so they are on the compile
# and the test class path), and compiles the resources with Debian's aapt: R.java for the app and for the
# library packages whose code uses its own R -> target/generated-sources/r; resources.arsc and the compiled
# manifest -> target/resources.ap_, which Robolectric loads. Needs: aapt android-framework-res unzip.
set -eu
cd "$(dirname "$0")"
T=target
res=(-S src/main/res)
pkgs=()
mkdir -p $T/classes $T/generated-sources/r
for aar in $T/aar/*.aar; do
  d=${aar%.aar}
  rm -rf "$d" && unzip -qo "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d $T/classes
  done
  [ -d "$d/res" ] && res+=(-S "$d/res")
  p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  if [ -f "$d/classes.jar" ] && unzip -p "$d/classes.jar" | grep -qa "${p//.//}/R\\\$"; then pkgs+=("$p"); fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages "$extra"
# the first commit holds the Manifest class that aapt makes for the declared permission
rm -f $T/generated-sources/r/de/norrebex/joinr/Manifest.java
