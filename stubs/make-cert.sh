#!/usr/bin/env bash
# Run by the build (pom.xml, generate-test-resources): makes, in target/portal, the self-signed
# certificate of the site's stand-in (portal/NotificationEndpoint.java), a trust store that holds
# it, and a hosts file that points portal.example at this machine.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target/portal
mkdir -p "$out"
if [ ! -f "$out/trust.p12" ]; then
  rm -f "$out/portal.p12"
  keytool -genkeypair -alias portal -keyalg RSA -keysize 2048 -validity 3650 -dname CN=portal.example \
    -ext SAN=dns:portal.example,dns:www.portal.example \
    -keystore "$out/portal.p12" -storetype PKCS12 -storepass changeit
  keytool -exportcert -alias portal -keystore "$out/portal.p12" -storepass changeit -file "$out/portal.cer"
  keytool -importcert -noprompt -alias portal -file "$out/portal.cer" \
    -keystore "$out/trust.p12" -storetype PKCS12 -storepass changeit
fi
printf '127.0.0.1 portal.example www.portal.example localhost %s\n' "$(hostname)" > "$out/hosts"
