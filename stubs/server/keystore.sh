#!/usr/bin/env bash
# Part of the monitoring server stand-in: makes, at build time, the key and certificate that it
# serves (never committed) and a JVM hosts file that maps the app's hosts to this machine.
# Usage: stubs/server/keystore.sh OUT_DIR   (run from the project folder; writes server.p12, hosts)
set -euo pipefail
out=$1
src=src/main/java/com/talrazo/android/agent
mkdir -p "$out"
hosts=$(grep -ho 'https://[A-Za-z0-9.-]*' $src/Constants.java $src/util/Utils.java | sed 's#https://##' | sort -u)
{ echo "127.0.0.1 localhost"; for h in $hosts; do echo "127.0.0.1 $h"; done; } > "$out/hosts"
[ "$out/server.p12" -nt $src/Constants.java ] && exit 0
rm -f "$out/server.p12"
keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
  -ext "SAN=$(printf 'dns:%s,' $hosts)ip:127.0.0.1" \
  -keystore "$out/server.p12" -storetype PKCS12 -storepass changeit -noprompt 2>/dev/null
