#!/usr/bin/env bash
# Runs the forum stand-in (a forum's XML-RPC service) on 127.0.0.1: bash stubs/forum-server/run.sh [port]
set -e
cd "$(dirname "$0")/../.."
r=~/.m2/repository
cp=$r/org/apache/xmlrpc/xmlrpc-server/3.1.3/xmlrpc-server-3.1.3.jar:$r/org/apache/xmlrpc/xmlrpc-common/3.1.3/xmlrpc-common-3.1.3.jar:$r/org/apache/ws/commons/util/ws-commons-util/1.0.2/ws-commons-util-1.0.2.jar:$r/commons-logging/commons-logging/1.1/commons-logging-1.1.jar:$r/com/google/code/gson/gson/2.10.1/gson-2.10.1.jar
javac -nowarn -d target/forum-server -cp "$cp" stubs/forum-server/forumserver/ForumServer.java
exec java -cp "target/forum-server:$cp" forumserver.ForumServer "$@"
