#!/usr/bin/env bash
# Starts the TCW agent with stand-ins for what it talks to: the database (db/start-db.sh), the web
# panel's rows (stubs/panel.sql) and three TCW devices (stubs/TcwDevice.java), then runs the agent
# in the foreground until Ctrl-C.
set -eu
cd "$(dirname "$0")/.."
bash db/start-db.sh
mariadb -h127.0.0.1 -P3407 -utcw -pCHANGE_ME tcw_work < stubs/panel.sql
java stubs/TcwDevice.java 18240 stubs/status-TCW240B.xml &
java stubs/TcwDevice.java 18181 stubs/status-TCW181B-CM.xml admin:secret &
java stubs/TcwDevice.java 18122 stubs/status-TCW122B-CM.xml &
trap 'kill $(jobs -p) 2>/dev/null' EXIT
mvn -B -q compile exec:java
