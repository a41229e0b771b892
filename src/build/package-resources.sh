#!/bin/sh
# Packages the Android resources and assets (src/main/assets) as a build does: the app's res/ (fixed ids in res/values/public.xml,
# the ids of the tree's R classes) over the res/ of each served AAR, by Debian's aapt. Writes the
# resource APK that Robolectric loads, the R classes of the AAR packages (the tree's own R classes
# stay as they are) and Robolectric's test_config.properties.
# Usage: package-resources.sh <basedir> <aar dir with x/<aar>/ unpacked> <target dir> <test classes dir>
set -eu
base=$1; aars=$2; target=$3; testclasses=$4
framework=/usr/share/android-framework-res/framework-res.apk
res="$target/aar-res"
gen="$target/generated-r"
rm -rf "$res" "$gen"
mkdir -p "$res" "$gen"

libs=""
packages=""
for d in "$aars"/x/*/; do
  name=$(basename "$d")
  [ -d "$d/res" ] || continue
  cp -r "$d/res" "$res/$name"
  # aapt predates two forms that AAR resources use: the <id> tag, and android:lStar (API 31).
  find "$res/$name" -name '*.xml' -path '*values*' -exec sed -i -E \
    -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr name="android:lStar"[[:space:]]*/>##g' {} +
  find "$res/$name" -name '*.xml' -exec sed -i -E -e 's#[[:space:]]android:lStar="[^"]*"##g' {} +
  libs="$libs -S $res/$name"
  pkg=$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && packages="$packages${packages:+:}$pkg"
done

# aapt links against Android 10's framework, which lacks the foreground service type microphone
# (API 30): its copy of the manifest leaves it out; Robolectric reads the manifest itself.
mkdir -p "$target/aapt"
sed -e 's#"microphone|#"#' "$base/src/main/AndroidManifest.xml" > "$target/aapt/AndroidManifest.xml"
assets=""
[ -d "$base/src/main/assets" ] && assets="-A $base/src/main/assets"
# shellcheck disable=SC2086
aapt package -f -m --auto-add-overlay $assets \
  -M "$target/aapt/AndroidManifest.xml" -S "$base/src/main/res" $libs \
  -I "$framework" -F "$target/resources.ap_" -J "$gen" --extra-packages "$packages"

# The tree's own R classes keep their ids (public.xml gives the table the same ones).
find "$gen" -name R.java | while read -r f; do
  if [ -f "$base/src/main/java/${f#"$gen"/}" ]; then rm "$f"; fi
done

mkdir -p "$testclasses/com/android/tools"
cat > "$testclasses/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$base/src/main/assets
android_custom_package=com.pritezo.aibuds
PROPS
