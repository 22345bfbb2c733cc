#!/usr/bin/env bash
# Does what Android's Gradle plugin would do before javac, with Debian's aapt:
# the AARs' classes onto the class path, Cordova's framework sources and its JS files,
# the resources linked into R and into the resource package that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
CORDOVA_VERSION=6.4.0
APP_PACKAGE=elbelor.pogoenterprise.com.br.elbelor

# Apache Cordova's Android framework, from the npm registry (not committed)
if [ ! -d $T/cordova/package/framework/src ]; then
    mkdir -p $T/cordova
    (cd $T/cordova && npm pack --silent cordova-android@$CORDOVA_VERSION > /dev/null && tar xzf cordova-android-$CORDOVA_VERSION.tgz)
fi
mkdir -p $T/assets/cordova_inject
cp $T/cordova/package/bin/templates/project/assets/www/cordova.js \
   $T/cordova/package/test/app/src/main/assets/www/cordova_plugins.js $T/assets/cordova_inject/

# The AARs: classes.jar onto the class path, res/ into the link
res_args=(-S src/main/res)
packages=com.lannezo.droid.core
rm -rf $T/aar-res $T/aar-unpacked
for file in $T/aar/*.aar; do
    name=$(basename "$file" .aar)
    aar=$T/aar-unpacked/$name
    mkdir -p $aar && unzip -qo "$file" -d $aar
    case "$name" in
        monitor-*|espresso-*) out=$T/test-classes ;;
        *) out=$T/classes ;;
    esac
    mkdir -p $out
    [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d $out
    if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
        mkdir -p $T/aar-res
        cp -r "$aar/res" $T/aar-res/$name
        # aapt 1 does not know the <id name="..."/> tag
        find $T/aar-res/$name -path '*/values*' -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
        res_args+=(-S $T/aar-res/$name)
        packages=$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)
    fi
done

mkdir -p $T/generated-sources/r
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml "${res_args[@]}" -A $T/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J $T/generated-sources/r -F $T/resources.ap_ \
    --custom-package $APP_PACKAGE --extra-packages $packages

# Where Robolectric finds the linked app
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$T/assets
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=$APP_PACKAGE
PROPS
