#!/usr/bin/env bash
# Starts the plug-in in Equinox with Equinox's own launcher and equinox/config.ini; the plug-in's
# bundle comes from the local Maven repository (mvn install -DskipTests).
set -euo pipefail
cd "$(dirname "$0")"
mkdir -p target/equinox
cp equinox/config.ini target/equinox/
exec java -Djava.library.path=target/native -jar "$HOME/.m2/repository/org/eclipse/platform/org.eclipse.osgi/3.16.200/org.eclipse.osgi-3.16.200.jar" \
	-configuration target/equinox -consoleLog "$@"
