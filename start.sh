#!/bin/bash
# The app's start. Robolectric is its Android host here: this builds the app, starts the stand-ins
# of the scale (in a network namespace of its own, so run it as root) and of the panel server,
# launches MainActivity through the application class of the manifest, saves what the screen
# shows as PNGs under target/, and stops what it started.
#   ./start.sh [15|40]   the answer given to the first-start dialog (15 when none)
# BALANCA_ESTADO names another starting state for the scale stand-in.
set -e
cd "$(dirname "$0")"
mvn -q -DskipTests test-compile
CP="target/classes:$(cat target/classpath.txt)"
bash tools/balanca.sh start "${BALANCA_ESTADO:-stubs/balanca/estado.txt}" target/balanca.log
java -cp "$CP" painel.ServidorPainel stubs/painel/usuarios.txt 8443 target/painel.p12 > target/painel.log 2>&1 &
PAINEL=$!
trap 'kill $PAINEL 2>/dev/null; bash tools/balanca.sh stop' EXIT
for _ in $(seq 100); do grep -q "painel em" target/painel.log && break; sleep 0.1; done
BALANCA_IP=10.55.0.2 PAINEL_URL=https://127.0.0.1:8443/ \
    java -cp "target/test-classes:$CP" -Drobolectric.usePreinstrumentedJars=false \
    -Djavax.net.ssl.trustStore=target/painel.p12 -Djavax.net.ssl.trustStorePassword=painel -Dfile.encoding=UTF-8 inicio.Iniciar "$@"
