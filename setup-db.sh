#!/bin/sh
# Installs MariaDB from Debian's packages when it is missing, starts it, makes database hydra and
# its user (dbUser and dbPassword of forensicTask.properties), and loads the schema.
set -e
cd "$(dirname "$0")"

if ! command -v mariadb >/dev/null 2>&1 || ! [ -x /usr/sbin/mariadbd ]; then
	apt-get update -q
	DEBIAN_FRONTEND=noninteractive apt-get install -y -q mariadb-server mariadb-client
fi
if ! mariadb-admin ping >/dev/null 2>&1; then
	service mariadb start
fi
mariadb <<'SQL'
create database if not exists hydra character set utf8mb4;
create user if not exists 'hydra'@'localhost' identified by 'hydra';
grant all on hydra.* to 'hydra'@'localhost';
SQL
mariadb hydra < hydra/src/main/resources/hydra.sql
