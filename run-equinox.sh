#!/usr/bin/env bash
# Starts the plug-in in Equinox (EclipseStarter) with equinox/config.ini, an instance area and secure
# storage under target/equinox. The plug-in's bundle comes from the local Maven repository and the
# class path (Equinox, the JAX-WS runtime) from target/classpath.txt: run mvn install -DskipTests first.
set -euo pipefail
cd "$(dirname "$0")"
mkdir -p target/equinox/workspace
cp equinox/config.ini target/equinox/
[ -s target/equinox/password ] || head -c 24 /dev/urandom | base64 > target/equinox/password
exec java -Djava.library.path=target/native -cp "$(cat target/classpath.txt)" org.eclipse.core.runtime.adaptor.EclipseStarter \
	-configuration target/equinox -data target/equinox/workspace \
	-eclipse.keyring target/equinox/secure_storage -eclipse.password target/equinox/password -consoleLog "$@"
