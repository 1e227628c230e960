#!/usr/bin/env bash
# Reference (proven here on the exp build): turns the AARs that Maven copied into target/aars into
# classes on the class path and compiled resources, with Debian's aapt (packages aapt and
# android-framework-res). Run from the project root by exec-maven-plugin in generate-sources.
#   APP_PACKAGE: the manifest's package; EXTRA_R: more packages whose R class the code imports.
set -e
T=${T:-target}
APP_PACKAGE=${APP_PACKAGE:-com.wzayef.today.palestine_jobs}
EXTRA_R=${EXTRA_R:-}
for a in $T/aars/*.aar; do d=${a%.aar}; [ -d $d ] || unzip -qo $a -d $d; done
mkdir -p $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
# the libraries' classes go where javac and surefire already look
for j in $T/aars/*/classes.jar; do unzip -qo $j -d $T/classes; done
# aapt 1 knows <item type="id">, not the newer <id> tag
for f in $T/aars/*/res/values/values.xml; do [ -f $f ] && sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' $f; done
S=""; P="$EXTRA_R"
for d in $T/aars/*/; do d=${d%/}
  [ -d $d/res ] && S="$S -S $d/res"
  [ -s $d/R.txt ] && P="${P:+$P:}$(grep -oE 'package="[^"]+"' $d/AndroidManifest.xml | cut -d'"' -f2)"
done
A=""; [ -d src/main/assets ] && A="-A src/main/assets"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S $A \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -F $T/resources.ap_ \
  --extra-packages "$P"
# Robolectric (binary resources, its default) reads the compiled resources from here
cat > $T/test-classes/com/android/tools/test_config.properties <<EOT
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=$APP_PACKAGE
EOT
