#!/usr/bin/env bash
# Called by exec-maven-plugin in generate-sources, from the project directory.
#   $1  build directory (target)
#   $2  file with the ':'-separated AAR paths written by dependency:build-classpath
#   $3  optional: framework resources for aapt -I (an .apk, or a directory holding
#       AndroidManifest.xml + resources.arsc); default Debian's API 29 framework-res.apk
# For each AAR: its classes.jar and libs/*.jar are unzipped into target/classes (the one class
# path entry Maven lets a build add to), its res/ is kept for aapt. Then Debian's aapt (v1)
# compiles the app's res/ (and assets/) with every library's res/ into target/resources.ap_,
# writes R.java for the app and for every library package, and writes Robolectric's test config.
set -euo pipefail
out=$(cd "$1" && pwd)
list=$2
framework=${3:-/usr/share/android-framework-res/framework-res.apk}
manifest=$PWD/src/main/AndroidManifest.xml
app_pkg=$(grep -o 'package="[^"]*"' "$manifest" | head -1 | cut -d'"' -f2)

# Library res/ is written for aapt2; rewrite the aapt2-only forms that aapt 1 rejects.
aapt1_compat() {
  # <id name="x"/> (savedstate, lifecycle)                  -> <item type="id" name="x"/>
  # <attr format=".." name="android:x"/> in a styleable (constraintlayout) -> <attr name="android:x"/>
  # <dimen name="x">30%</dimen> (material 1.6+)             -> <item type="dimen" format="fraction" ...>
  find "$1" -path '*/values*/*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
    -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' \
    -e 's#<dimen name="([^"]*)">(-?[0-9.]+%p?)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g' {} +
  # forward references @id/x to an id declared later with @+id/x (material 1.3+ layouts)
  find "$1" -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
  # <macro name="m">value</macro> (material 1.9+): put the value in place of each @macro/m
  if grep -rqs '<macro ' "$1"/values*; then
    cat "$1"/values*/*.xml | sed -n -E 's#^ *<macro name="([^"]*)">([^<]*)</macro> *$#s|@macro/\1\\b|\2|g#p' > "$1.macros.sed"
    find "$1" -path '*/values*/*.xml' -exec sed -i '/^ *<macro /d' {} +
    grep -rl '@macro/' "$1" | xargs -r sed -i -E -f "$1.macros.sed"
  fi
}

rm -rf "$out/aar" "$out/generated-sources/r"
mkdir -p "$out/aar" "$out/classes" "$out/generated-sources/r" "$out/test-classes/com/android/tools"

res=(-S "$PWD/src/main/res")   # the first -S wins over the later (overlay) ones
pkgs=()
IFS=: read -r -a aars < "$list" || true   # the file has no final newline

# AppIntro 4.1.0 and Glide 3.8.0 are built on the old support library: rewrite them to AndroidX
# once (tools/Jetify.java), then Glide's jar joins target/classes and AppIntro's AAR the list.
jin=$out/jetify-in
jout=$out/jetified
if [ ! -f "$jout/glide-3.8.0.jar" ]; then
  java -cp "$out/jetifier/*" "$PWD/tools/Jetify.java" \
    "$jin/appintro-4.1.0.aar" "$jout/appintro-4.1.0.aar" "$jin/glide-3.8.0.jar" "$jout/glide-3.8.0.jar"
fi
unzip -q -o "$jout/glide-3.8.0.jar" -d "$out/classes" -x 'META-INF/*'
aars+=("$jout/appintro-4.1.0.aar")
for aar in "${aars[@]}"; do
  [ -n "$aar" ] || continue
  dir=$out/aar/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$out/classes"; fi
  done
  if [ -d "$dir/res" ]; then
    aapt1_compat "$dir/res"
    res+=(-S "$dir/res")
  fi
  pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  if [ "$pkg" != "$app_pkg" ]; then pkgs+=("$pkg"); fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)
assets=()
if [ -d src/main/assets ]; then assets=(-A "$PWD/src/main/assets"); fi   # Robolectric reads them from the .ap_

aapt package -f -m --auto-add-overlay -M "$manifest" "${res[@]}" "${assets[@]}" -I "$framework" \
  --extra-packages "$extra" -J "$out/generated-sources/r" -F "$out/resources.ap_"

# Robolectric (binary resources) takes resources and assets from the .ap_, targetSdk from the manifest.
cat > "$out/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$manifest
android_resource_apk=$out/resources.ap_
EOF
