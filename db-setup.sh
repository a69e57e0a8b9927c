#!/usr/bin/env bash
# Installs PostgreSQL (Debian's packages) when missing, starts it, and creates the application's database
# anew (user plusworkflow, password plusworkflow) from src/main/resources/schema.sql.
# The database name is plusworkflow unless PW_DB names another.
set -euo pipefail
cd "$(dirname "$0")"
DB=${PW_DB:-plusworkflow}
if ! ls /usr/lib/postgresql/*/bin/postgres >/dev/null 2>&1; then
    apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q postgresql
fi
VERSION=$(ls /usr/lib/postgresql | sort -n | tail -1)
pg_lsclusters -h | grep -q "^$VERSION main" || pg_createcluster "$VERSION" main
pg_ctlcluster "$VERSION" main start 2>/dev/null || true
for i in $(seq 1 30); do pg_isready -q -h localhost && break; sleep 1; done
as_postgres() { su postgres -c "psql -q -v ON_ERROR_STOP=1 $*"; }
as_postgres "-c \"DO \\\$\\\$ BEGIN IF NOT EXISTS (SELECT FROM pg_roles WHERE rolname='plusworkflow') THEN CREATE ROLE plusworkflow LOGIN PASSWORD 'plusworkflow'; END IF; END \\\$\\\$;\""
as_postgres "-c 'DROP DATABASE IF EXISTS $DB WITH (FORCE)'"
as_postgres "-c 'CREATE DATABASE $DB OWNER plusworkflow'"
as_postgres "-c 'ALTER DATABASE $DB SET search_path TO public, dbo'"
PGPASSWORD=plusworkflow psql -q -v ON_ERROR_STOP=1 -h localhost -U plusworkflow -d "$DB" -f src/main/resources/schema.sql
echo "database $DB ready"
