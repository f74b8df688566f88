#!/usr/bin/env bash
# What Android's Gradle build does for the app, done for Maven: unpacks the AARs, merges the
# assets and compiles every resource with Debian's aapt into the resource table and the R classes
# that Robolectric and javac read. Usage: android.sh TARGET_DIR CAPACITOR_SRC_MAIN
set -euo pipefail
target=$1 capacitor=$2 app=$(cd "$(dirname "$0")" && pwd)/src/main
r=$target/generated-sources/r
rm -rf "$target/aar" "$target/assets" "$r"
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$r"
cp -r "$app/assets" "$target/assets" && cp -r "$capacitor/assets/." "$target/assets"

res=() packages=com.getcapacitor.android
for aar in "$target"/aars/*.aar; do
  dir=$target/aar/$(basename "$aar" .aar)
  mkdir -p "$dir" && (cd "$dir" && jar xf "$aar")
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then (cd "$target/classes" && jar xf "$jar"); fi
  done
  packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  if [ -d "$dir/res" ]; then
    # aapt v1 knows resources up to API 29 only: no folders above v29, no android:lStar, no <id/>.
    find "$dir/res" -maxdepth 1 -regex '.*-v[3-9][0-9]' -exec rm -rf {} +
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i \
      -e '/android:lStar/d' -e 's#<id name="\([^"]*\)"\s*/>#<item name="\1" type="id"/>#g' {} +
    res+=(-S "$dir/res")
  fi
done

aapt package -f -m --auto-add-overlay -M "$app/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S "$app/res" -S "$capacitor/res" "${res[@]}" -A "$target/assets" \
  -F "$target/resources.ap_" -J "$r" --extra-packages "$packages"
# The app's own R.java, with its fixed ids, is the one compiled.
rm "$r/tech/bellafen/app/R.java"
# androidx.core reads android:lStar through this index; it stands for app:lStar here.
find "$r" -name R.java -exec sed -i \
  's/^\( *\)public static final int ColorStateListItem_lStar = \([0-9]*\);/&\n\1public static final int ColorStateListItem_android_lStar = \2;/' {} +

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$app/AndroidManifest.xml
android_merged_assets=$target/assets
android_resource_apk=$target/resources.ap_
android_custom_package=tech.bellafen.app
PROPS
