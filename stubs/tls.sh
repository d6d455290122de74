#!/bin/sh
# Stand-in setup for the server at https://flashcards.example (run by Maven, generate-test-resources):
# a keytool certificate for that name, a trust store holding it, and a hosts file that points the
# name at this machine. The test JVM takes them through surefire's argLine.
set -e
D=target/stand-in
[ -f $D/trust.p12 ] && exit 0
rm -rf $D; mkdir -p $D
keytool -genkeypair -keyalg RSA -keysize 2048 -validity 3650 -alias server -dname CN=flashcards.example \
  -ext SAN=dns:flashcards.example -storetype PKCS12 -keystore $D/server.p12 -storepass stand-in -keypass stand-in
keytool -exportcert -alias server -keystore $D/server.p12 -storepass stand-in -file $D/server.cer
keytool -importcert -noprompt -alias server -file $D/server.cer -storetype PKCS12 -keystore $D/trust.p12 -storepass stand-in
echo "127.0.0.1 flashcards.example" > $D/hosts
