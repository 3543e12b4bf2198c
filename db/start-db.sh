#!/usr/bin/env bash
# Starts a local MariaDB for the TCW agent on 127.0.0.1:3407 with database tcw_work,
# user tcw (the values in PooledDataSource) and the schema loaded. Safe to run twice.
set -eu
here=$(cd "$(dirname "$0")" && pwd)
port=3407
dir=${TCW_DB_DIR:-/var/tmp/tcw-mariadb}
sock=$dir/mysqld.sock

if ! command -v mariadbd >/dev/null 2>&1; then
  apt-get update -q
  DEBIAN_FRONTEND=noninteractive apt-get install -y -q mariadb-server
fi

if ! mariadb-admin --socket="$sock" -uroot ping >/dev/null 2>&1; then
  mkdir -p "$dir"
  chown mysql:mysql "$dir"
  if [ ! -d "$dir/data/mysql" ]; then
    mariadb-install-db --user=mysql --datadir="$dir/data" --auth-root-authentication-method=socket >/dev/null
  fi
  mariadbd --user=mysql --datadir="$dir/data" --socket="$sock" --pid-file="$dir/mysqld.pid" \
    --port=$port --bind-address=127.0.0.1 --skip-name-resolve --log-error="$dir/error.log" &
  for _ in $(seq 60); do
    mariadb-admin --socket="$sock" -uroot ping >/dev/null 2>&1 && break
    sleep 1
  done
fi

mariadb --socket="$sock" -uroot <<SQL
CREATE DATABASE IF NOT EXISTS tcw_work CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'tcw'@'localhost' IDENTIFIED BY 'CHANGE_ME';
CREATE USER IF NOT EXISTS 'tcw'@'127.0.0.1' IDENTIFIED BY 'CHANGE_ME';
GRANT ALL ON tcw_work.* TO 'tcw'@'localhost';
GRANT ALL ON tcw_work.* TO 'tcw'@'127.0.0.1';
SQL
mariadb --socket="$sock" -uroot tcw_work < "$here/../src/main/resources/schema.sql"
echo "MariaDB is up on 127.0.0.1:$port (database tcw_work)"
