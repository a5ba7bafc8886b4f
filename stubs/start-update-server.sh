#!/usr/bin/env bash
# Starts the stand-in update server and runtime host (UpdateServer.java) on 127.0.0.1:443, so it
# runs as root. Usage: stubs/start-update-server.sh [version] [runtime.zip]
# Makes, when missing, stubs/out/stub.p12 (a self-signed certificate for updates.example and
# api.adoptium.net, password changeit) and stubs/out/Welvivo-client.jar (the stand-in client).
set -euo pipefail
stubs=$(cd "$(dirname "$0")" && pwd)
runtime=${2:+$(realpath "$2")}
mkdir -p "$stubs/out"

if [ ! -f "$stubs/out/stub.p12" ]; then
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=updates.example \
    -ext SAN=dns:updates.example,dns:api.adoptium.net \
    -storetype PKCS12 -keystore "$stubs/out/stub.p12" -storepass changeit
fi

if [ ! -f "$stubs/out/Welvivo-client.jar" ]; then
  # Java 11 class files, so that any runtime the launcher accepts can start the client.
  javac --release 11 -d "$stubs/out/client" "$stubs/client/WelvivoClient.java"
  jar --create --file "$stubs/out/Welvivo-client.jar" --main-class WelvivoClient -C "$stubs/out/client" .
fi

exec java "$stubs/UpdateServer.java" "$stubs/out/stub.p12" "$stubs/out/Welvivo-client.jar" "${1:-1.0.0}" ${runtime:+"$runtime"}
