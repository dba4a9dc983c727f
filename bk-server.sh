#!/bin/bash
# Runs the background-knowledge server (a Sesame 2.7 HTTP server with an
# in-memory repository "owlim") on 127.0.0.1 for runs and tests.
#   bk-server.sh start [file.nt ...]   start it, create owlim, load N-Triples
#   bk-server.sh load file.nt ...      load more N-Triples
#   bk-server.sh stop
# Port: BK_PORT (default 18080). Jars: target/bk-server (mvn generate-resources).
# Endpoint for -Dbk.endpoint: http://127.0.0.1:$BK_PORT/openrdf-sesame
set -e
cd "$(dirname "$0")"
PORT=${BK_PORT:-18080}
DIR=target/bk-server
S=http://127.0.0.1:$PORT/openrdf-sesame

up() { [ "$(curl -s -o /dev/null -w '%{http_code}' $S/protocol)" = 200 ]; }

load() {
  for f in "$@"; do
    curl -sf -X POST -H 'Content-Type: text/plain' --data-binary @"$f" "$S/repositories/owlim/statements"
  done
}

case "$1" in
start)
  shift
  [ -f $DIR/sesame-http-server-2.7.16.war ] || mvn -B -q generate-resources
  mkdir -p $DIR/tmp $DIR/data
  if ! up; then
    java --add-opens java.base/java.lang=ALL-UNNAMED -Djava.io.tmpdir=$DIR/tmp \
      -Dinfo.aduna.platform.appdata.basedir=$DIR/data \
      -jar $DIR/jetty-runner-9.4.53.v20231009.jar --host 127.0.0.1 --port $PORT \
      --path /openrdf-sesame $DIR/sesame-http-server-2.7.16.war > $DIR/server.log 2>&1 &
    echo $! > $DIR/pid
  fi
  for i in $(seq 120); do up && break; sleep 0.5; done
  cat > $DIR/owlim-config.ttl <<'EOF'
@prefix rdfs: <http://www.w3.org/2000/01/rdf-schema#>. @prefix rep: <http://www.openrdf.org/config/repository#>.
@prefix sr: <http://www.openrdf.org/config/repository/sail#>. @prefix sail: <http://www.openrdf.org/config/sail#>.
@prefix ms: <http://www.openrdf.org/config/sail/memory#>.
<urn:owlim-config> a rep:RepositoryContext .
[] a rep:Repository ; rep:repositoryID "owlim" ; rdfs:label "owlim" ;
   rep:repositoryImpl [ rep:repositoryType "openrdf:SailRepository" ;
      sr:sailImpl [ sail:sailType "openrdf:MemoryStore" ; ms:persist false ] ] .
EOF
  curl -sf -X PUT -H 'Content-Type: text/turtle' --data-binary @$DIR/owlim-config.ttl \
    "$S/repositories/SYSTEM/statements?context=%3Curn:owlim-config%3E"
  load "$@"
  echo "bk-server: $S (repository owlim)"
  ;;
load)
  shift
  load "$@"
  ;;
stop)
  [ -f $DIR/pid ] && kill "$(cat $DIR/pid)" 2>/dev/null; rm -f $DIR/pid
  ;;
*)
  echo "usage: $0 start [file.nt ...] | load file.nt ... | stop" >&2
  exit 1
  ;;
esac
