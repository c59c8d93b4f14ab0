#!/bin/sh
# The start: builds the program, then brings it up under Robolectric and plays the game's C# part from standard input
# (stubs/start/java/start/Start.java; README.md has the line syntax).
cd "$(dirname "$0")" || exit 1
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/start.classpath -Dmdep.includeScope=test </dev/null || exit 1
exec java -Drobolectric.usePreinstrumentedJars=false -Drobolectric.createActivityContexts=true --add-opens java.base/java.io=ALL-UNNAMED -cp "target/test-classes:target/classes:$(cat target/start.classpath)" start.Start
