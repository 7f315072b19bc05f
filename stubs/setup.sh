#!/bin/bash
# Installs and starts what the tests need on this machine: Debian packages, the npm packages of the stand-ins,
# a self-signed certificate, the docker stand-in, /opt/vfy-peer with the vfy-update.jar stand-in, the runit
# service vfy-discovery-svc, and the RethinkDB, DNS-over-TLS and ipinfo stand-ins. Safe to run twice.
set -e
cd "$(dirname "$0")"
STUBS=$(pwd)

# Debian packages, those whose command is missing
missing=""
for pair in sudo:sudo sv:runit dig:bind9-dnsutils curl:curl tar:tar xz:xz-utils openssl:openssl ps:procps node:nodejs npm:npm \
            mvn:maven; do
    command -v "${pair%%:*}" >/dev/null || missing="$missing ${pair#*:}"
done
if [ -n "$missing" ]; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq $missing >/dev/null
fi

# npm packages of the RethinkDB stand-in
[ -d rethinkdb/node_modules/reqlite ] || (cd rethinkdb && npm install --no-audit --no-fund --silent)

# Self-signed certificate of the RethinkDB and DNS-over-TLS stand-ins
[ -f rethinkdb/cert.pem ] || openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -keyout rethinkdb/key.pem \
    -out rethinkdb/cert.pem -subj /CN=localhost -addext subjectAltName=DNS:localhost,IP:127.0.0.1 2>/dev/null

# ... also at the certificate path that rdb/ConnectObf names, where the vfy-update.jar stand-in looks for it
mkdir -p /var/opt
cp rethinkdb/cert.pem /var/opt/cert.pem

# Docker stand-in where `sudo docker` finds it
ln -sf "$STUBS/bin/docker" /usr/local/bin/docker
mkdir -p /var/lib/docker-stand-in

# vfy-update.jar stand-in in /opt/vfy-peer
(cd vfy-update && mvn -q -B package)
mkdir -p /opt/vfy-peer
cp vfy-update/target/vfy-update.jar /opt/vfy-peer/vfy-update.jar

# runit service vfy-discovery-svc, a run script standing in for the discovery service
mkdir -p /etc/sv/vfy-discovery-svc
printf '#!/bin/sh\n# Stand-in for the discovery service: stays up until runit stops it.\nexec sleep infinity\n' \
    > /etc/sv/vfy-discovery-svc/run
chmod +x /etc/sv/vfy-discovery-svc/run
mkdir -p "$(readlink -f /etc/service)"
ln -sfn /etc/sv/vfy-discovery-svc /etc/service/vfy-discovery-svc
pgrep -x runsvdir >/dev/null || (setsid nohup runsvdir -P /etc/service >/dev/null 2>&1 &)

# The network stand-ins, restarted so that they serve this checkout's certificate
listening() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
pkill -f 'node (rethinkdb|dns|ipinfo)/server.js' || true
for port in 28015 8853 18080; do
    for i in $(seq 50); do listening $port || break; sleep 0.2; done
done
start() { shift; setsid nohup node "$@" >/dev/null 2>&1 & }
start 28015 rethinkdb/server.js rethinkdb/cert.pem rethinkdb/key.pem 28015
start 8853 dns/server.js rethinkdb/cert.pem rethinkdb/key.pem 8853
start 18080 ipinfo/server.js 18080
for port in 28015 8853 18080; do
    for i in $(seq 50); do listening $port && break; sleep 0.2; done
done
for i in $(seq 50); do sv status vfy-discovery-svc >/dev/null 2>&1 && break; sleep 0.2; done
