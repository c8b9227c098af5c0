#!/usr/bin/env bash
# Makes what the stand-in update server (stubs/UpdateServer.java) serves and trusts, in target/stubs:
# its key for the DNS name updates.example, a trust store that the tests' JVM reads, and two APKs
# made by Debian's aapt in www/: app-2.apk (app.training.mobile, versionCode 2) and other.apk.
set -euo pipefail
out=target/stubs
rm -rf "$out" && mkdir -p "$out/www" "$out/filler"
keytool -genkeypair -keystore "$out/server.p12" -storetype PKCS12 -storepass changeit \
  -alias server -keyalg RSA -dname CN=updates.example -ext SAN=dns:updates.example -validity 30
keytool -exportcert -keystore "$out/server.p12" -storepass changeit -alias server -file "$out/server.crt"
keytool -importcert -noprompt -keystore "$out/truststore.p12" -storetype PKCS12 -storepass changeit \
  -alias server -file "$out/server.crt"
# Stored, not compressed, filler makes a download long enough for several progress events.
head -c 200000 /dev/urandom > "$out/filler/filler.bin"
apk() { # package versionCode file
  mkdir -p "$out/$1"
  cat > "$out/$1/AndroidManifest.xml" <<XML
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="$1"
    android:versionCode="$2" android:versionName="1.$2" />
XML
  aapt package -f -0 "" -M "$out/$1/AndroidManifest.xml" -A "$out/filler" \
    -I /usr/share/android-framework-res/framework-res.apk -F "$out/www/$3"
}
apk app.training.mobile 2 app-2.apk
apk com.example.other 1 other.apk
