#!/usr/bin/env bash
# Builds the library and runs the example against it.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q -Dstyle.color=never compile dependency:build-classpath -Dmdep.includeScope=runtime -Dmdep.outputFile=target/classpath.txt
java -cp "target/classes:$(cat target/classpath.txt)" example/BasicCredentialExample.java
