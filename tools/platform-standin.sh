#!/usr/bin/env bash
# Starts the storage-platform stand-in (stubs/platform/PlatformStandIn.java; README: "Storage platform stand-in").
# Usage: tools/platform-standin.sh [--install DIR] [--data DIR] [stand-in options: --port N --speed-port N
#        --updates DIR --group NAME=KEY ...]
# Makes, with keytool, the stand-in's key and self-signed certificate (DATA/platform.p12, once) and puts the
# certificate as the self-signed entry "platform" of the service's INSTALL/keystore (the store the agent's
# platform client trusts), then runs the stand-in in the foreground. Defaults: --install target/install,
# --data target/platform. Needs `mvn -B -ntp package -DskipTests` first (Jackson from target/lib).
set -eu
cd "$(dirname "$0")/.."
INST=$PWD/target/install; DATA=$PWD/target/platform
while [ $# -gt 0 ]; do
    case "$1" in
        --install) INST=$2; shift 2 ;;
        --data) DATA=$2; shift 2 ;;
        *) break ;;
    esac
done
mkdir -p "$INST" "$DATA"
if [ ! -f "$DATA/platform.p12" ]; then
    keytool -genkeypair -alias platform -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=127.0.0.1,O=Stub,L=Loop" \
        -ext san=ip:127.0.0.1 -storetype PKCS12 -keystore "$DATA/platform.p12" -storepass standin -keypass standin >/dev/null
fi
keytool -exportcert -rfc -alias platform -keystore "$DATA/platform.p12" -storepass standin -file "$DATA/platform.crt" >/dev/null
# The agent opens INSTALL/keystore with SSLUtils' password on every platform call.
keytool -delete -alias platform -keystore "$INST/keystore" -storepass KEYSTORE_PASSWORD >/dev/null 2>&1 || true
keytool -importcert -noprompt -alias platform -file "$DATA/platform.crt" -storetype PKCS12 -keystore "$INST/keystore" \
    -storepass KEYSTORE_PASSWORD >/dev/null
exec java -cp "$PWD/target/lib/*" stubs/platform/PlatformStandIn.java "$DATA" "$@"
