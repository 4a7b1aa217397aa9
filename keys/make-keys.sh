#!/bin/sh
# Makes, when they are missing, the key pair that the fusion server and the IM stand-in load
# (keystore2.jks, self-signed for localhost), the truststore that holds its certificate, and the
# certificate alone (localhost.pem, for curl).
cd "$(dirname "$0")" || exit 1
if [ ! -f keystore2.jks ]; then
	keytool -genkeypair -alias localhost -keyalg RSA -keysize 2048 -validity 3650 \
		-dname CN=localhost -ext SAN=dns:localhost \
		-keystore keystore2.jks -storepass KEYSTORE_PASSWORD -keypass KEYSTORE_PASSWORD || exit 1
	rm -f truststore_client
fi
if [ ! -f truststore_client ]; then
	keytool -exportcert -rfc -alias localhost -keystore keystore2.jks -storepass KEYSTORE_PASSWORD -file localhost.pem &&
	keytool -importcert -noprompt -alias localhost -file localhost.pem \
		-keystore truststore_client -storepass TRUSTSTORE_PASSWORD || exit 1
fi
