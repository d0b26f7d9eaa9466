#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AndroidX AARs that maven-dependency-plugin copied to
# target/aar onto the class paths, makes the R classes and the resource package with Debian's aapt,
# and tells Robolectric where the manifest and the resources are.
set -euo pipefail
cd "$(dirname "$0")"
root=$PWD
t=target
rm -rf $t/ex $t/gen
mkdir -p $t/ex $t/classes $t/test-classes/com/android/tools $t/gen
res=() pkgs=()
for kind in main test; do
  out=$t/classes; [ $kind = test ] && out=$t/test-classes
  for f in $t/aar/$kind/*; do
    if [[ $f == *.jar ]]; then unzip -qo "$f" -d $out; continue; fi
    d=$t/ex/$(basename "$f" .aar)
    unzip -qo "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $out; done
    [ -d "$d/res" ] && res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
  done
done
# aapt v1 knows neither the short <id name="x"/> nor android:lStar (API 31).
grep -rlE '<id name=|android:lStar' $t/ex --include='*.xml' | xargs -r sed -i -E \
  -e 's#<id name="([^"]+)" */>#<item name="\1" type="id"/>#g' \
  -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#g'
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J $t/gen -F $t/resources.ap_
javac -nowarn -d $t/classes $(find $t/gen -name R.java)
cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$root/$t/resources.ap_
android_custom_package=com.valmelor.noteclaude
EOF
