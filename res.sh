#!/usr/bin/env bash
# Run by the pom (generate-sources): puts the AARs' classes on the class paths, links every
# resource with Debian's aapt into one APK for Robolectric, and checks R.java's pinned ids.
set -euo pipefail
cd "$(dirname "$0")"
t=target cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf $t/aar-x $t/generated-sources/r
mkdir -p $t/aar-x/lstar/res/values $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
res=(-S src/main/res -S $cap/res) pkgs=()
for aar in $t/aar/*/*.aar; do
  x=$t/aar-x/$(basename "$aar" .aar) dest=$t/classes
  [[ $aar == $t/aar/test/* ]] && dest=$t/test-classes
  unzip -qo "$aar" -d "$x"
  for jar in "$x"/classes.jar "$x"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d $dest; done
  [[ $dest == $t/classes ]] || continue
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
  if [ -d "$x/res" ]; then
    # aapt v1 does not know the <id name="x"/> shorthand.
    find "$x/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$x/res")
  fi
done
# aapt v1's framework (API 29) lacks android:lStar (API 31): a one-attribute "android" package adds it.
cat > $t/aar-x/lstar/res/values/public.xml <<'XML'
<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>
XML
echo '<manifest package="android"/>' > $t/aar-x/lstar/AndroidManifest.xml
aapt package -f -x -M $t/aar-x/lstar/AndroidManifest.xml -S $t/aar-x/lstar/res -F $t/aar-x/lstar.apk
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A $cap/assets \
  -I /usr/share/android-framework-res/framework-res.apk -I $t/aar-x/lstar.apk -F $t/resources.apk \
  -J $t/generated-sources/r --custom-package com.getcapacitor.android \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" 2> >(grep -v '^ResourceType W' >&2)
# Every id in the committed R.java must be the one aapt gave.
ids() { awk '/class [a-z]+ /{match($0,/class [a-z]+/); c=substr($0,RSTART+6,RLENGTH-6)}
  /int [A-Za-z0-9_]+ *= *0x/{l=$0; gsub(/.*int |[ ;]/,"",l); print c"."l}' "$1" | sort; }
bad=$(comm -23 <(ids src/main/java/local/noten/app/R.java) <(ids $t/generated-sources/r/com/getcapacitor/android/R.java))
[ -z "$bad" ] || { echo "R.java ids differ from aapt's: $bad" >&2; exit 1; }
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=local.noten.app\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/resources.apk" > $t/test-classes/com/android/tools/test_config.properties
