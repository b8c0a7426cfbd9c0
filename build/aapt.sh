#!/bin/sh
# Unpacks the library AARs (their classes into target/classes, where javac and the tests see
# them), links src/main/res with every AAR's res/ into R classes and the resources file that
# Robolectric loads (com/android/tools/test_config.properties), and makes the stand-in
# server's self-signed certificate.
set -e
T=$1
B=$(cd "$(dirname "$0")/.." && pwd)
RES=""; PKGS=""
mkdir -p "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
for a in "$T"/aars/*.aar; do
    d=${a%.aar}
    if [ ! -d "$d" ]; then
        unzip -q -o "$a" -d "$d"
        for j in "$d"/classes.jar "$d"/libs/*.jar; do
            [ -f "$j" ] && { unzip -qq -n "$j" -x 'META-INF/*' '*module-info.class' -d "$T/classes" || [ $? -eq 11 ]; }
        done
    fi
    [ -d "$d/res" ] && RES="$RES -S $d/res"
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
    [ -n "$p" ] && PKGS="$PKGS:$p"
done
aapt package -f -m --auto-add-overlay -M "$B/src/main/AndroidManifest.xml" -S "$B/src/main/res" $RES \
    -I /usr/share/android-framework-res/framework-res.apk -J "$T/generated-sources/r" \
    --extra-packages "${PKGS#:}" -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_custom_package=com.velbevo.motopark
PROPS
[ -f "$T/standin.p12" ] || keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 \
    -storetype PKCS12 -keystore "$T/standin.p12" -storepass changeit -keypass changeit -dname CN=api.example \
    -ext SAN=dns:api.example,dns:maps.googleapis.com,dns:parking-app.example,dns:media.app.example,dns:uploads.example,dns:service.example,dns:www.appserver.example,dns:reports.example,dns:www.app-info.example,dns:app.example >/dev/null
