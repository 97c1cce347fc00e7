#!/usr/bin/env bash
# Android build steps that Maven has no plugin for: unpacks the AAR dependencies (classes.jar onto
# the class path, res/ to aapt), runs Debian's aapt for the resource apk and the R classes, and
# builds the JNI stand-ins under stubs/jni. "main" runs before compile, "test" before the tests.
set -euo pipefail
T=target
unpack() { # $1 folder of .aar files, $2 where their classes go
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    if [ "$1" != "$T/aar-main" ] && [ -e "$T/aar-main/$(basename "$aar")" ]; then continue; fi
    d="$T/aar/$(basename "$aar" .aar)"
    if [ ! -d "$d" ]; then mkdir -p "$d"; unzip -q -o "$aar" -d "$d"; fi
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -e "$jar" ]; then unzip -q -o "$jar" -d "$2"; fi
    done
  done
}
if [ "$1" = test ]; then
  mkdir -p "$T/test-classes"
  unpack "$T/aar-test" "$T/test-classes"
  exit 0
fi
mkdir -p "$T/classes" "$T/generated-sources/r" "$T/jni"
unpack "$T/aar-main" "$T/classes"
res=(-S src/main/res); pkgs=fox.device.system:fox.core.ext.image:com.ixbevan.gesture:com.leon.lfilepickerlibrary
for aar in "$T"/aar-main/*.aar; do
  [ -e "$aar" ] || continue
  d="$T/aar/$(basename "$aar" .aar)"
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res+=(-S "$d/res"); fi
  pkgs="$pkgs:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)"
done
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$T/resources.ap_" \
  -J "$T/generated-sources/r" --custom-package fox.app --extra-packages "$pkgs"
# R classes that the sources hold themselves stay theirs
for r in $(cd src/main/java && find . -name R.java); do rm -f "$T/generated-sources/r/$r"; done
jh=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
for c in stubs/jni/*.c; do
  gcc -shared -fPIC -O2 -I"$jh/include" -I"$jh/include/linux" -o "$T/jni/lib$(basename "$c" .c).so" "$c"
done
