#!/bin/sh
# Starts the stand-in tunnel server (./run.sh server PORT PROTOCOL=PORT...) or the bundle in
# Apache Felix reading config/ (./run.sh). Build first with the README's command.
set -e
cd "$(dirname "$0")"
KS=target/localhost.p12
[ -f $KS ] || keytool -genkeypair -keystore $KS -storepass changeit -keypass changeit -alias localhost \
	-dname CN=localhost -ext SAN=dns:localhost -keyalg RSA
SSL="-Djavax.net.ssl.keyStore=$KS -Djavax.net.ssl.keyStorePassword=changeit -Djavax.net.ssl.trustStore=$KS -Djavax.net.ssl.trustStorePassword=changeit"
if [ "$1" = server ]; then
	shift
	exec java $SSL -cp stubs/target/classes com.ge.dspmicro.httptunnel.server.TunnelServer "$@"
fi
F=target/felix
for a in org.apache.felix:org.apache.felix.main:7.0.5 org.apache.felix:org.apache.felix.scr:2.2.10 \
	org.osgi:org.osgi.service.component:1.5.1 org.osgi:org.osgi.util.function:1.2.0 org.osgi:org.osgi.util.promise:1.3.0 \
	org.apache.felix:org.apache.felix.configadmin:1.9.26 org.apache.felix:org.apache.felix.fileinstall:3.7.4 \
	org.slf4j:slf4j-api:1.7.36 org.slf4j:slf4j-simple:1.7.36; do
	[ -f $F/bundle/$(echo $a | cut -d: -f2)-$(echo $a | cut -d: -f3).jar ] || mvn -q dependency:copy -Dartifact=$a -DoutputDirectory=$F/bundle
done
mv -f $F/bundle/org.apache.felix.main-7.0.5.jar $F/ 2>/dev/null || true
cp stubs/target/*.jar target/*.jar $F/bundle/
exec java $SSL -Dfelix.auto.deploy.dir=$F/bundle -Dfelix.auto.deploy.action=install,start -Dfelix.fileinstall.dir=config \
	-Dorg.osgi.framework.storage=$F/cache -Dorg.osgi.framework.storage.clean=onFirstInit -jar $F/org.apache.felix.main-7.0.5.jar
