#!/usr/bin/env bash
# Runs the desktop UI under Xvfb from an install folder made for the purpose (README: "Desktop UI").
# Needs `mvn -B -ntp package -DskipTests` first and Debian's xvfb. Usage: tools/ui-demo.sh <service base URL, e.g. http://127.0.0.1:PORT/api/v1> [UI arguments, e.g. -beta -showlog]
# UI_DIR names another install folder than /tmp/ui.
set -eu
cd "$(dirname "$0")/.."
CHECKOUT=$PWD; UI=${UI_DIR:-/tmp/ui}
rm -rf $UI; mkdir -p $UI/brand $UI/images
printf 'brandName=Backup Agent\nhomePage=http://localhost/\ncontactEmail=support@localhost\n' > $UI/brand/brand.properties
# The first commit ships no images: a blank 16x16 placeholder under each name the UI loads (UiImage).
python3 - "$UI/images" src/main/java/com/jalvelio/ui/images/UiImage.java <<'PY'
import re, struct, sys, zlib
def chunk(t, d): return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
png = b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', 16, 16, 8, 6, 0, 0, 0)) \
    + chunk(b'IDAT', zlib.compress(b''.join(b'\0' + b'\0\0\0\0' * 16 for _ in range(16)))) + chunk(b'IEND', b'')
for name in set(re.findall(r'"([^"]+\.(?:png|gif|jpg|ico))"', open(sys.argv[2]).read())):
    open(sys.argv[1] + '/' + name, 'wb').write(png)
PY
cd $UI && exec xvfb-run -a java --add-opens java.desktop/sun.awt.X11=ALL-UNNAMED \
    -cp "$CHECKOUT/target/backup-agent-1.0-SNAPSHOT.jar:$CHECKOUT/target/lib/*" \
    com.jalvelio.ui.main.UiLauncher --service-url="$1" "${@:2}"
