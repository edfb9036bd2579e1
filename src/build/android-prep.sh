#!/usr/bin/env bash
# Run by exec-maven-plugin in generate-sources (see pom.xml), from the project directory.
# In ($1, default target): target/aars/{main,test}/*.aar, copied there (transitively) by maven-dependency-plugin.
# Out: every AAR's classes.jar (+ libs/*.jar) merged into target/classes (main) or target/test-classes (test);
#      R.java for the app and for every library that has resources (target/generated-sources/aapt);
#      the resource apk for Robolectric (target/resources.ap_).
#      Java for every AIDL interface under src/main/aidl (target/generated-sources/aidl).
# Needs Debian's aapt (aapt 1), android-framework-res (API 29) and aidl: apt-get install -y aapt android-framework-res aidl
set -euo pipefail
T=${1:-target}
FW=/usr/share/android-framework-res/framework-res.apk
AIDL=src/main/aidl
rm -rf $T/aars/x $T/generated-sources/aapt $T/generated-sources/aidl
mkdir -p $T/classes $T/test-classes $T/generated-sources/aapt $T/generated-sources/aidl
# AIDL -> Java. No framework.aidl is needed for interfaces of primitives/String/other interfaces; a framework
# parcelable (android.os.Bundle, ...) would need a one-line declaration ("package android.os; parcelable Bundle;")
# in an extra -I directory, as Debian ships no framework.aidl.
if [ -d "$AIDL" ]; then
  find "$AIDL" -name '*.aidl' -print0 | xargs -0 -r aidl --lang=java -I "$AIDL" -o $T/generated-sources/aidl
fi
res=() pkgs=()
for scope in main test; do
  out=$T/classes; [ $scope = test ] && out=$T/test-classes
  for aar in $T/aars/$scope/*.aar; do
    d=$T/aars/x/$(basename "$aar" .aar)
    mkdir -p "$d" && unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d $out
    done
    if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then   # the library has resources
      res+=(-S "$d/res")
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done
done
# aapt 1 workarounds: it links against the API-29 framework-res, so drop attributes that it doesn't know
# (android:lStar is API 31), and it wants <item type="id"> where aapt 2 also takes <id>
find $T/aars/x -path '*/res/*' -name '*.xml' -print0 | xargs -0 -r sed -i \
  -e '/<attr name="android:lStar" *\/>/d' -e 's/ *android:lStar="[^"]*"//g' -e 's|<id name="\([^"]*\)" */>|<item name="\1" type="id"/>|g'
# ... and android:foregroundServiceType="specialUse" (API 34): aapt reads a copy of the manifest without it, while
# Robolectric reads src/main/AndroidManifest.xml itself (test_config.properties)
mkdir -p $T/aapt-manifest
sed 's/ *android:foregroundServiceType="specialUse"//' src/main/AndroidManifest.xml > $T/aapt-manifest/AndroidManifest.xml
[ -d src/main/res ] && res=(-S src/main/res "${res[@]}")
[ -d src/main/assets ] && res+=(-A src/main/assets)   # Robolectric reads assets from the resource apk
aapt package -f -m --auto-add-overlay --no-version-vectors -M $T/aapt-manifest/AndroidManifest.xml -I $FW "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $T/generated-sources/aapt -F $T/resources.ap_
