#!/usr/bin/env bash
# The start: the replacement web service with the sample data, then the app under Robolectric.
set -euo pipefail
cd "$(dirname "$0")"
PORT=${PORT:-8080}
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt
java -cp "target/test-classes:target/classes:$(cat target/cp.txt)" jp.tornelia.stubserver.StubServer "$PORT" stubs/sample-data.json &
SERVER=$!
trap 'kill $SERVER' EXIT
mvn -q -B surefire:test -Dtest=StartExample -Dtornelia.url_base="http://127.0.0.1:$PORT/"
