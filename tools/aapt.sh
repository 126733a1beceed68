#!/bin/bash
# Runs in generate-sources, after maven-dependency-plugin copied the AARs to target/aar/{main,test}.
#  1. unpacks every AAR; its classes.jar (+ libs/*.jar) go into target/classes (main AARs)
#     or target/test-classes (test-scope AARs such as androidx.test:monitor)
#  2. compiles app + library resources with Debian's aapt (v1) into target/app.ap_
#     and writes R.java for com.nornenix, com.velsalio and every library package.
#   $1 = project basedir, $2 = build dir (target)
set -euo pipefail
BASE=${1:-.}; OUT=${2:-$BASE/target}
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

unpack() {  # $1 = dir of *.aar, $2 = where their classes go
  mkdir -p "$2"
  for f in "$1"/*.aar; do
    [ -e "$f" ] || continue
    d=${f%.aar}; rm -rf "$d"; unzip -qo "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qo "$j" -d "$2"; fi
    done
  done
}
unpack "$OUT/aar/main" "$OUT/classes"
unpack "$OUT/aar/test" "$OUT/test-classes"

# aapt v1 does not know the aapt2 shorthand <id name="x"/> (lifecycle, savedstate AARs)
find "$OUT"/aar/main/*/res -path '*/values*/*.xml' -exec \
  sed -i 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +

libs=(); pkgs=com.velsalio                      # extra R packages besides the manifest's one
for d in "$OUT"/aar/main/*/; do
  d=${d%/}
  if [ -d "$d/res" ]; then libs+=(-S "$d/res"); fi
  p=$(sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -n "$p" ]; then pkgs="$pkgs:$p"; fi
done
rm -rf "$OUT/generated-sources/r"; mkdir -p "$OUT/generated-sources/r"
assets=(); if [ -d "$BASE/src/main/assets" ]; then assets=(-A "$BASE/src/main/assets"); fi
stubs=(); if [ -d "$BASE/stubs/res" ]; then stubs=(-S "$BASE/stubs/res"); fi
# -S: first directory wins on conflicts, so the app's res comes first, then the stand-ins' res
# (stubs/res), then the libraries'; the others are overlays
# and --auto-add-overlay lets them add resources the app does not define. -m -J + --extra-packages:
# one R.java per package, all with the same ids (aapt v1 writes every resource into each).
aapt package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -I "$FRAMEWORK" \
  -S "$BASE/src/main/res" "${stubs[@]}" "${libs[@]}" "${assets[@]}" \
  -J "$OUT/generated-sources/r" \
  --extra-packages "$pkgs" \
  -F "$OUT/app.ap_"
# aapt v1 insists on type 0x01 = attr; move anim there (public.xml pinned anims at 0x7f02xxxx)
"${JAVA_HOME:+$JAVA_HOME/bin/}java" "$BASE/tools/ResTypeSwap.java" "$OUT/app.ap_" "$OUT/generated-sources/r" anim=0x01
