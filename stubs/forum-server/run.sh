#!/usr/bin/env bash
# Runs the forum stand-in (stands in for a forum's XML-RPC service) on its own:
#   bash stubs/forum-server/run.sh [port] [data file]      (default port 8090)
# It compiles forumserver/*.java into target/forum-server and runs forumserver.ForumServer with
# the Apache XML-RPC server and Gson jars from the local Maven repository, fetching them first
# when they are missing.
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"
root="$(cd "$here/../.." && pwd)"
repo="${MAVEN_REPO:-$HOME/.m2/repository}"
jars=(
  "org/apache/xmlrpc/xmlrpc-server/3.1.3/xmlrpc-server-3.1.3.jar"
  "org/apache/xmlrpc/xmlrpc-common/3.1.3/xmlrpc-common-3.1.3.jar"
  "org/apache/ws/commons/util/ws-commons-util/1.0.2/ws-commons-util-1.0.2.jar"
  "commons-logging/commons-logging/1.1/commons-logging-1.1.jar"
  "com/google/code/gson/gson/2.10.1/gson-2.10.1.jar"
)
if [ ! -f "$repo/${jars[0]}" ] || [ ! -f "$repo/${jars[4]}" ] || [ ! -f "$repo/${jars[3]}" ]; then
  (cd /tmp && mvn -q dependency:get -Dartifact=org.apache.xmlrpc:xmlrpc-server:3.1.3 \
     && mvn -q dependency:get -Dartifact=com.google.code.gson:gson:2.10.1)
fi
cp=""
for j in "${jars[@]}"; do cp="$cp:$repo/$j"; done
cp="${cp#:}"
out="${FORUM_SERVER_OUT:-$root/target/forum-server}"
mkdir -p "$out"
javac -nowarn -d "$out" -cp "$cp" "$here"/forumserver/*.java
cd "$root"
exec java -cp "$out:$cp" forumserver.ForumServer "$@"
