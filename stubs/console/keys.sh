#!/usr/bin/env bash
# Makes the console stand-in's self-signed key (DIR/console.p12) and the app's trust store holding
# its certificate (DIR/truststore.jks), once. Run by Maven before the tests and the host.
set -euo pipefail
dir=$1
[ -f "$dir/truststore.jks" ] && exit 0
mkdir -p "$dir"
rm -f "$dir/console.p12" "$dir/console.crt"
keytool -genkeypair -alias console -keyalg RSA -keysize 2048 -validity 3650 -storetype PKCS12 \
    -keystore "$dir/console.p12" -storepass skypatrol -dname "CN=console.monitor.example" \
    -ext "SAN=dns:console.monitor.example,ip:127.0.0.1" >/dev/null 2>&1
keytool -exportcert -alias console -keystore "$dir/console.p12" -storepass skypatrol -file "$dir/console.crt" >/dev/null 2>&1
keytool -importcert -noprompt -alias console -file "$dir/console.crt" -keystore "$dir/truststore.jks" \
    -storetype JKS -storepass skypatrol >/dev/null 2>&1
