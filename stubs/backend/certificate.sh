#!/bin/bash
# The backend stand-in's own TLS certificate, for the app's fixed https hosts, and a trust store
# holding it that the test and start JVMs are pointed at (javax.net.ssl.trustStore).
set -euo pipefail
T=$1; KS=$T/stand-in.p12; TS=$T/stand-in-trust.p12
[ -f "$KS" ] && [ -f "$TS" ] && exit 0
mkdir -p "$T"; rm -f "$KS" "$TS"
keytool -genkeypair -alias stand-in -keyalg RSA -keysize 2048 -validity 3650 \
  -dname "CN=auth-dev.watchapp.example" -ext "SAN=dns:auth-dev.watchapp.example,dns:android.updates.example" \
  -storetype PKCS12 -keystore "$KS" -storepass changeit -keypass changeit
keytool -exportcert -alias stand-in -keystore "$KS" -storepass changeit -file "$T/stand-in.crt"
keytool -importcert -noprompt -alias stand-in -file "$T/stand-in.crt" -storetype PKCS12 -keystore "$TS" -storepass changeit
