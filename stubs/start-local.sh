#!/usr/bin/env bash
# Builds the project, starts RocketMQ and the stand-in servers (stubs/servers) in the background on
# the ports application.yml names, then runs the program in the foreground. MariaDB and Redis must
# be up. Stand-in files go to target/stand-ins; the stand-ins stop with the program.
set -e
cd "$(dirname "$0")/.."
OPENS="--add-opens java.base/java.lang=ALL-UNNAMED --add-opens java.base/java.util=ALL-UNNAMED --add-opens java.base/java.math=ALL-UNNAMED --add-opens java.base/java.nio=ALL-UNNAMED --add-opens java.base/sun.nio.ch=ALL-UNNAMED"
mvn -B -q install -DskipTests
mkdir -p target
mvn -B -q -pl stubs/servers dependency:build-classpath -Dmdep.outputFile="$PWD/target/stand-ins.classpath"
java $OPENS -cp "stubs/servers/target/classes:$(cat target/stand-ins.classpath)" com.garridor.stubs.StandIns target/stand-ins \
  > target/stand-ins.log 2>&1 &
STANDINS=$!
trap 'kill $STANDINS 2>/dev/null' EXIT
until grep -q "stand-ins ready" target/stand-ins.log; do
  kill -0 $STANDINS 2>/dev/null || { cat target/stand-ins.log; exit 1; }
  sleep 1
done
java $OPENS -jar migration-application/target/migration-application-1.0.0-SNAPSHOT.jar "$@"
