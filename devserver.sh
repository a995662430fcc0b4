#!/usr/bin/env bash
# Builds the app and runs it on App Engine's dev server at http://127.0.0.1:8080, with the Google
# Calendar stand-in (stubs/GoogleCalendar.java) at the google.server that appengine-web.xml sets.
set -e
cd "$(dirname "$0")"
mvn -B -q package -DskipTests
sdk=target/appengine-java-sdk-1.9.98
[ -d $sdk ] || mvn -B -q dependency:unpack -Dartifact=com.google.appengine:appengine-java-sdk:1.9.98:zip -DoutputDirectory=target
setting() {
    sed -n "s|.*name=\"$1\" value=\"\(.*\)\".*|\1|p" src/main/webapp/WEB-INF/appengine-web.xml
}
java stubs/GoogleCalendar.java "$(setting google.server | sed 's/.*://')" "$(setting google.id)" "$(setting google.pw)" &
trap "kill $! 2>/dev/null" EXIT
war="$PWD/target/zalranix-1.3"
flags="--add-opens=java.base/java.net=ALL-UNNAMED --add-opens=java.base/sun.net.www.protocol.http=ALL-UNNAMED"
flags="$flags --add-opens=java.base/sun.net.www.protocol.https=ALL-UNNAMED -Xbootclasspath/a:$war/WEB-INF/lib/activation-1.1.jar"
$sdk/bin/dev_appserver.sh --address=127.0.0.1 --port=8080 --disable_update_check $(printf -- "--jvm_flag=%s " $flags) "$war"
