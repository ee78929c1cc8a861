#!/usr/bin/env bash
# Generates what the Android build tools would: the support AARs' classes and resources, the AIDL
# interfaces, and R (com.Melrario and com.Melrario.dao) with the resource APK that Robolectric loads.
# Usage: build/generate.sh <target dir> <classes dir>
set -euo pipefail
target=$1
classes=$2
gen=$target/generated-sources
mkdir -p "$classes" "$gen/r" "$gen/aidl"

for aar in "$target"/aar/*.aar; do
  dir=${aar%.aar}
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -qo "$aar" 'classes.jar' 'res/*' -d "$dir" 2>/dev/null || true
    touch "$dir"
  fi
  if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d "$classes"; fi
done

if [ -d src/main/aidl ]; then
  find src/main/aidl -name 'I*.aidl' | while read -r f; do
    aidl -Isrc/main/aidl -o"$gen/aidl" "$f"
  done
fi

res_args=(-S src/main/res)
packages=com.Melrario.dao
for lib in appcompat-v7:android.support.v7.appcompat support-compat:android.support.compat \
           coordinatorlayout:android.support.coordinatorlayout support-media-compat:android.support.mediacompat; do
  res_args+=(-S "$target/aar/com.android.support.${lib%%:*}/res")
  packages+=":${lib#*:}"
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res_args[@]}" "${assets[@]}" \
  --extra-packages "$packages" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$gen/r" -F "$target/resources.ap_"
# The project keeps its own com.Melrario.Manifest (the permission names); aapt makes the same class.
rm -f "$gen/r/com/Melrario/Manifest.java"

# The content server stand-in's certificate for the host names of stubs/server/hosts, and a trust
# store holding it for the test JVM (javax.net.ssl.trustStore); both with the password "changeit".
tls=$target/contentserver
if [ ! -f "$tls/truststore.p12" ] || [ stubs/server/hosts -nt "$tls/truststore.p12" ]; then
  mkdir -p "$tls" && rm -f "$tls/server.p12" "$tls/server.crt" "$tls/truststore.p12"
  san=$(awk '!/^#/ && $1 == "127.0.0.1" { for (i = 2; i <= NF; i++) if ($i != "localhost") printf "%sdns:%s", (n++ ? "," : ""), $i }' stubs/server/hosts)
  keytool -genkeypair -alias contentserver -keyalg RSA -keysize 2048 -validity 3650 -dname CN=contentserver \
    -ext "SAN=$san" -storetype PKCS12 -keystore "$tls/server.p12" -storepass changeit -keypass changeit
  keytool -exportcert -rfc -alias contentserver -keystore "$tls/server.p12" -storepass changeit -file "$tls/server.crt"
  keytool -importcert -noprompt -alias contentserver -file "$tls/server.crt" -storetype PKCS12 \
    -keystore "$tls/truststore.p12" -storepass changeit
fi
