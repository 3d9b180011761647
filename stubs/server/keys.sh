#!/usr/bin/env bash
# Stand-in servers' TLS setup, made at build time and never committed: a key pair for the stand-in
# hosts, a trust store holding its certificate, and a hosts file that points those names at this machine.
set -euo pipefail
dir=$1
hosts="shop.example service.example api.example app.example"
mkdir -p "$dir"
if [ ! -f "$dir/keystore.p12" ]; then
  san=$(for h in $hosts; do printf 'dns:%s,' "$h"; done)
  keytool -genkeypair -keyalg RSA -keysize 2048 -validity 3650 -alias stand-in -dname CN=shop.example \
    -ext "SAN=${san%,}" -storetype PKCS12 -keystore "$dir/keystore.p12" -storepass stand-in -keypass stand-in
  keytool -exportcert -alias stand-in -keystore "$dir/keystore.p12" -storepass stand-in -file "$dir/stand-in.crt"
  rm -f "$dir/truststore.p12"
  keytool -importcert -noprompt -alias stand-in -file "$dir/stand-in.crt" -storetype PKCS12 \
    -keystore "$dir/truststore.p12" -storepass stand-in
fi
echo "127.0.0.1 $hosts" > "$dir/hosts"
