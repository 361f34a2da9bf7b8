#!/bin/sh
# Unpacks the aar libraries that Maven copied to target/aar: their classes go to target/classes,
# their resources are compiled with the app's into target/resources.ap_ and R.java.
set -e
cd "$(dirname "$0")"
T=$PWD/target; OUT=$T/generated-sources/r
mkdir -p $OUT $T/classes/com/android/tools
S=""; P=""
for a in $T/aar/*.aar; do
  d=${a%.aar}; rm -rf $d; mkdir -p $d; (cd $d && jar xf $a)
  [ -f $d/classes.jar ] && (cd $T/classes && jar xf $d/classes.jar)
  if [ -d $d/res ]; then
    # aapt 1 knows ids only as <item type="id">
    find $d/res -name '*.xml' -path '*values*' -exec sed -i 's#<id name="\([^"]*\)" */>#<item type="id" name="\1"/>#g' {} +
    # material's time picker layouts need ConstraintLayout, whose resources aapt 1 rejects; the app shows no time picker
    find $d/res -path '*layout*' \( -name 'material_clock*' -o -name 'material_timepicker*' -o -name 'material_radial*' -o -name 'material_textinput_timepicker*' \) -delete
    S="$S -S $d/res"
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)
  [ -n "$pkg" ] && P="$P:$pkg"
done
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res $S \
  --extra-packages "${P#:}:xyz.dalmeno.gomovies" -I /usr/share/android-framework-res/framework-res.apk \
  -A src/main/assets -J $OUT -F $T/resources.ap_
cat > $T/classes/com/android/tools/test_config.properties <<P
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=xyz.gl.topflix
P
