#!/usr/bin/env bash
# Run by the pom before compiling: puts the classes of the AARs and jars it fetched into
# target/classes, links every library's res, Capacitor's and the app's assets with Debian's aapt2,
# and writes the R classes of the libraries and the config that points Robolectric at the result.
set -euo pipefail
cd "$(dirname "$0")"
[ -d node_modules/@capacitor/android ] || npm ci
capacitor=node_modules/@capacitor/android/capacitor/src/main
t=target
rm -rf $t/aar $t/flat $t/merged-assets $t/generated-sources/r
mkdir -p $t/aar $t/flat $t/merged-assets $t/generated-sources/r $t/classes/com/android/tools
packages=com.getcapacitor.android
for lib in $t/libs/*; do
    case $lib in
        *.jar) unzip -qo "$lib" -d $t/classes; continue ;;
    esac
    dir=$t/aar/$(basename "$lib" .aar)
    unzip -qo "$lib" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $t/classes
    [ -d "$dir/res" ] || continue
    # API 29's framework, the newest Debian has, lacks this attribute.
    find "$dir/res" -name '*.xml' -exec sed -i '/<attr name="android:lStar"\/>/d' {} +
    aapt2 compile --dir "$dir/res" -o "$t/flat/$(basename "$dir").zip"
    packages=$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
done
aapt2 compile --dir $capacitor/res -o $t/capacitor.flat.zip
cp -r $capacitor/assets/. src/main/assets/. $t/merged-assets/
aapt2 link -o $t/app.apk -I /usr/share/android-framework-res/framework-res.apk \
    --manifest src/main/AndroidManifest.xml --auto-add-overlay -A $t/merged-assets \
    --java $t/generated-sources/r --extra-packages "$packages" \
    $(printf -- '-R %s ' $t/flat/*.zip) -R $t/capacitor.flat.zip
# The app's own R is the checked-in one, with its numbers.
rm $t/generated-sources/r/com/zenvinix/studio/R.java
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' \
    "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/app.apk" > $t/classes/com/android/tools/test_config.properties
