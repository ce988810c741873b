#!/usr/bin/env bash
# The app's start (README): builds it, then launches MainActivity under Robolectric, its host here,
# and sends the page's calls read from standard input, one a line as `Plugin.method {options}`.
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/classpath </dev/null
exec java -Drobolectric.usePreinstrumentedJars=false -cp "target/test-classes:target/classes:$(cat target/classpath)" \
  com.obroto.cashbox.Start
