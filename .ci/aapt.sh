#!/bin/bash
# Unpacks the AARs (classes into target/classes), fixes their res for Debian's aapt, makes R.java and the resource apk.
set -e
B=$PWD T=$PWD/target
cd $T; mkdir -p classes r test-classes/com/android/tools
S= P=
for a in aar/*.aar; do
 d=x/$(basename $a .aar)
 [ -d $d ] || { mkdir -p $d; (cd $d; jar xf $T/$a); for j in $d/classes.jar $d/libs/*.jar; do [ ! -f $j ] || (cd classes; jar xf $T/$j); done; }
 [ -n "$(ls -A $d/res 2>/dev/null)" ] && S="$S -S $d/res"
 [ -s $d/R.txt ] && P=$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p;T;q' $d/AndroidManifest.xml)
done
find x -path '*/res/values*/*.xml' -exec sed -i -E 's/<id name=("[^"]*") *\/>/<item type="id" name=\1\/>/g;s/(<attr name="android:[^"]*") format="[^"]*"/\1/g;s/<attr format="[^"]*" (name="android:)/<attr \1/g' {} +
find x -path '*/res/layout*/*.xml' -exec sed -i 's/"@id\//"@+id\//g' {} +
M=$B/src/main/AndroidManifest.xml
aapt package -f -m --auto-add-overlay -M $M -I /usr/share/android-framework-res/framework-res.apk -S $B/src/main/res $S --extra-packages ${P#:} -J r -F resources.ap_ $([ ! -d $B/src/main/assets ] || echo -A $B/src/main/assets)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.brinevan.easymediaconverter\n' $M $T/resources.ap_ >test-classes/com/android/tools/test_config.properties
