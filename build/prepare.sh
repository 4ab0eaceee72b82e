#!/bin/bash
# Runs before compiling (Maven's generate-sources phase, from the project root):
# 1. copies src/main/java to target/src, leaving out the files listed in build/excluded-sources.txt
#    (one path under src/main/java a line; '#' starts a comment), and compiles src/main/proto with
#    Debian's protoc into target/generated-sources/proto;
# 2. unpacks the AAR dependencies that Maven copied to target/aar (main) and target/aar-test (tests):
#    their classes go to target/classes and target/test-classes, their res/ folders are linked below;
# 3. links src/main/res with the AARs' res/ through Debian's aapt: R.java for the app's and every library's
#    package into target/generated-sources/r, and the resource APK target/resources.ap_ that Robolectric reads.
set -euo pipefail
t=target
rm -rf $t/src $t/aar-x $t/generated-sources/r $t/generated-sources/proto
mkdir -p $t/src $t/aar-x $t/classes $t/test-classes $t/generated-sources/r $t/generated-sources/proto
cp -r src/main/java/. $t/src/
if [ -f build/excluded-sources.txt ]; then
  sed 's/#.*//; s/[[:space:]]*$//' build/excluded-sources.txt | while read -r f; do [ -n "$f" ] && rm -f "$t/src/$f"; done
fi
# the analytics enums and messages (proto.*) from src/main/proto, for protobuf-javalite
protoc -I src/main/proto --java_out=lite:$t/generated-sources/proto src/main/proto/*.proto
res=(); pkgs=(com.briretia.commonbiz com.briretia.paylater com.briretia.payment com.briretia.payment.v1 com.briretia.biometrics com.briretia.core com.briretia.resources)
for a in $t/aar/*.aar; do
  d=$t/aar-x/$(basename "$a" .aar); mkdir -p "$d"; unzip -qo "$a" -d "$d"
  # the classes, and of META-INF only the Kotlin module files through which Kotlin finds top-level functions
  [ -f "$d/classes.jar" ] && { unzip -qo "$d/classes.jar" -d $t/classes -x 'META-INF/*'; unzip -qo "$d/classes.jar" 'META-INF/*.kotlin_module' -d $t/classes 2>/dev/null || true; }
  [ -d "$d/res" ] || continue
  # aapt (v1) reads neither <id name=".."/> nor attributes newer than its framework (API 29)
  find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
    -e 's#<id name="([^"]*)"( ?/>|></id>)#<item type="id" name="\1"/>#g' -e '/<attr name="android:lStar"\/>/d' {} +
  # nor a format given again for a framework attribute, nor an id used in a layout before its @+id
  find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i -E 's#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
  find "$d/res" -name '*.xml' -path '*/layout*' -exec sed -i 's#"@id/#"@+id/#g' {} +
  res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
for a in $t/aar-test/*.aar; do
  [ -f "$a" ] || continue
  unzip -qo -p "$a" classes.jar > $t/aar-classes.jar && unzip -qo $t/aar-classes.jar -d $t/test-classes -x 'META-INF/*' || true
done
rm -f $t/aar-classes.jar
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk ${extra:+--extra-packages "$extra"} \
  -J $t/generated-sources/r -F $t/resources.ap_
