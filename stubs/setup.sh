#!/usr/bin/env bash
# Part of the stand-in servers (see server.js): makes, in the folder $1, a certificate for the site's
# hosts (key.pem, cert.pem; no key is committed), a PKCS12 trust store holding it (trust.p12) and a hosts
# file that points those hosts at this machine. surefire's argLine gives the last two to the JVM.
set -euo pipefail
dir=$1
[ -f "$dir/trust.p12" ] && exit 0
mkdir -p "$dir"
url=$(sed -n 's|.*<string name="app_url">\(.*\)</string>.*|\1|p' src/main/res/values/strings.xml)
openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=www.$url" \
  -addext "subjectAltName=DNS:www.$url,DNS:photos.$url,DNS:localhost" \
  -keyout "$dir/key.pem" -out "$dir/cert.pem" 2>/dev/null
keytool -importcert -noprompt -alias stub -file "$dir/cert.pem" -keystore "$dir/trust.p12" \
  -storetype PKCS12 -storepass changeit >/dev/null
echo "127.0.0.1 www.$url photos.$url localhost $(hostname)" > "$dir/hosts"
