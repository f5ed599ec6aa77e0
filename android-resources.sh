#!/usr/bin/env bash
# Run by the build (exec-maven-plugin, generate-sources): unpacks the AARs that maven-dependency-plugin
# copied into target/aars, puts their classes on the class path (target/classes), rewrites the two
# things in their resources that Debian's aapt (v1) cannot read, then makes the resource table and
# every R class with one aapt call, and tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")"
t=target
mkdir -p $t/aar $t/classes/com/android/tools $t/generated-sources/r
res=(-S src/main/res)
pkgs=()
for f in $t/aars/*.aar; do
  n=$(basename "$f" .aar)
  d=$t/aar/$n
  if [ ! -d "$d" ]; then
    mkdir -p "$d"
    (cd "$d" && jar xf "../../aars/$n.aar")
    # lifecycle-viewmodel-ktx 2.6.1 holds only an old ViewModelKt (viewModelScope through ViewModel.getTag,
    # gone in 2.8) that would overwrite lifecycle-viewmodel-android 2.8.7's current one, so it is not unpacked.
    [ -f "$d/classes.jar" ] && [ "$n" != lifecycle-viewmodel-ktx-2.6.1 ] && (cd $t/classes && jar xf "../aar/$n/classes.jar")
    [ -d "$d/res" ] && find "$d/res" -name '*.xml' -exec sed -i \
      -e 's|<id name="\([^"]*\)"[[:space:]]*/>|<item name="\1" type="id"/>|g' -e '/android:lStar/d' {} +
  fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
rm -f $t/classes/META-INF/MANIFEST.MF
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r -F $t/resources.ap_ \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.zalmero\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/resources.ap_" > $t/classes/com/android/tools/test_config.properties
