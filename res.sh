#!/bin/sh
# Puts each AAR's classes on the class path and links the app's res with theirs: R into target/gen,
# the resource apk that Robolectric reads into target/resources.apk.
set -e
cd target
for a in dependency/*.aar; do
  d=${a%.aar}
  unzip -qo $a -d $d
  unzip -qo $d/classes.jar -d classes
  if [ -d $d/res ]; then
    S="$S -S $d/res"
    P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
  fi
done
mkdir -p gen
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $S --extra-packages ${P#:} \
  --rename-manifest-package $(sed -n 's/.*APPLICATION_ID = "\(.*\)";/\1/p' ../src/main/java/net/velsatro/jw/BuildConfig.java) \
  -I /usr/share/android-framework-res/framework-res.apk -J gen -F resources.apk
rm gen/net/velsatro/jw/Manifest.java
