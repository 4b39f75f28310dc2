#!/usr/bin/env bash
# Starts OpenAM 14.8.3 in Tomcat 9 on http://localhost:8080/openam with this
# plug-in in WEB-INF/lib and registered as the root realm's post-processing class.
# Needs java, mvn, curl and unzip; downloads about 290 MB; works in target/openam-run.
set -euo pipefail
cd "$(dirname "$0")"
TOMCAT_VERSION=9.0.117
OPENAM_VERSION=14.8.3
RUN=$PWD/target/openam-run
T=$RUN/apache-tomcat-$TOMCAT_VERSION
URL=http://localhost:8080/openam
ADMIN_PWD=amadmin-pass
if curl -s -o /dev/null localhost:8080; then echo "port 8080 is in use: stop that server first" >&2; exit 1; fi

mvn -B -q package
rm -rf "$RUN"
for a in org.apache.tomcat:tomcat:$TOMCAT_VERSION:zip org.openidentityplatform.openam:openam-server:$OPENAM_VERSION:war; do
    mvn -B -q dependency:copy -Dartifact=$a -DoutputDirectory="$RUN"
done
unzip -q "$RUN/tomcat-$TOMCAT_VERSION.zip" -d "$RUN"
chmod +x "$T"/bin/*.sh
rm -rf "$T"/webapps/*
unzip -q "$RUN/openam-server-$OPENAM_VERSION.war" -d "$T/webapps/openam"
cp target/AuthProxyPAP-1.0.jar "$T/webapps/openam/WEB-INF/lib/"
mkdir -p "$RUN/home"

# OpenAM writes its bootstrap file .openamcfg in the home folder. The heap is
# kept at 1 GB: the embedded directory server sizes its network buffers by the
# heap, and with a larger one it is not yet listening when OpenAM first connects.
OPTS="-Xmx1g -Duser.home=$RUN/home"
if [ "$(java -version 2>&1 | sed -n 's/.*version "\([0-9]*\).*/\1/p')" -ge 17 ]; then
    for p in java.base/sun.security.util java.base/sun.security.x509 java.base/sun.security.tools.keytool \
             java.security.jgss/sun.security.krb5 java.xml/com.sun.org.apache.xerces.internal.dom; do
        OPTS="$OPTS --add-exports $p=ALL-UNNAMED"
    done
fi
printf 'CATALINA_PID="%s"\nCATALINA_OPTS="%s"\n' "$RUN/tomcat.pid" "$OPTS" > "$T/bin/setenv.sh"
bash "$T/bin/startup.sh"
for i in $(seq 150); do curl -s -o /dev/null "$URL/isAlive.jsp" && break; sleep 2; done

echo "Configuring OpenAM (about a minute)"
curl -sf -o /dev/null "$URL/config/configurator" -d acceptLicense=true \
    --data-urlencode SERVER_URL=http://localhost:8080 -d DEPLOYMENT_URI=/openam \
    --data-urlencode BASE_DIR="$RUN/config" -d locale=en_US -d PLATFORM_LOCALE=en_US \
    -d AM_ENC_KEY="$(od -An -tx1 -N16 /dev/urandom | tr -d ' \n')" \
    -d ADMIN_PWD=$ADMIN_PWD -d ADMIN_CONFIRM_PWD=$ADMIN_PWD \
    -d AMLDAPUSERPASSWD=agent-pass -d AMLDAPUSERPASSWD_CONFIRM=agent-pass -d COOKIE_DOMAIN= \
    -d DATA_STORE=embedded -d DIRECTORY_SSL=SIMPLE -d DIRECTORY_SERVER=localhost \
    -d DIRECTORY_PORT=50389 -d DIRECTORY_ADMIN_PORT=4444 -d DIRECTORY_JMX_PORT=1689 \
    --data-urlencode ROOT_SUFFIX=dc=openam,dc=example,dc=org \
    --data-urlencode "DS_DIRMGRDN=cn=Directory Manager" -d DS_DIRMGRPASSWD=$ADMIN_PWD ||
    { echo "Configuration failed: see $RUN/config/install.log" >&2; exit 1; }

TOKEN=$(curl -sf "$URL/json/authenticate" -H "X-OpenAM-Username: amadmin" \
    -H "X-OpenAM-Password: $ADMIN_PWD" -H "Content-Type: application/json" -d '{}' |
    sed 's/.*"tokenId":"\([^"]*\)".*/\1/')
put() {
    curl -sf -o /dev/null -X PUT "$URL/json/$1" -H "iPlanetDirectoryPro: $TOKEN" \
        -H "Content-Type: application/json" -H "If-Match: *" -d "$2"
}
put realms/root/realm-config/authentication \
    '{"postauthprocess":{"loginPostProcessClass":["jp.co.obnodex.oam.authentication.pap.AuthProxyPAP"]}}'
# the classic login page /UI/Login, which posts IDToken1 and IDToken2, logs in only with the XUI off
put global-config/authentication '{"xuiInterfaceEnabled":false}'

echo "OpenAM is up at $URL with AuthProxyPAP registered; amadmin's password is $ADMIN_PWD"
echo "Stop it with: bash $T/bin/shutdown.sh 30 -force"
