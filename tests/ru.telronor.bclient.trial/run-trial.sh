#!/usr/bin/env bash
# For tests and tries only: starts the real bank client with the application ru.telronor.bclient.trial (the real
# start up to the licence check, then on as if it had passed) from tests/ru.telronor.bclient.trial/target/product
# (laid out by mvn install if missing), under Xvfb on :99 where there is no display. Workspace: $BCLIENT_DATA,
# by default ~/.bclient-trial. Options: --key FILE PASSWORD (test key, made through the bank stand-in when FILE
# is missing, preset in the login dialog); --self-test RESULT (logs in with that key, opens every entry of the
# document-type tree, writes RESULT, closes). Other arguments go to the launcher.
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"
prod="$here/target/product"
[ -f "$prod/configuration/config.ini" ] || mvn -B -q -f "$here/../../pom.xml" -pl tests/ru.telronor.bclient.trial -am install -DskipTests
props=()
while [ $# -gt 0 ]; do
	case "$1" in
		--key) props+=("-Dbclient.trial.key=$(realpath -m "$2")" "-Dbclient.trial.pass=$3"); shift 3;;
		--self-test) props+=("-Dbclient.trial.selftest=$(realpath -m "$2")"); shift 2;;
		*) break;;
	esac
done
if [ -z "${DISPLAY:-}" ]; then
	export DISPLAY=:99
	if [ ! -e /tmp/.X99-lock ]; then
		Xvfb :99 -screen 0 1280x800x24 -nolisten tcp >/dev/null 2>&1 &
		xvfb=$!; trap 'kill $xvfb' EXIT; sleep 1
	fi
fi
cd "$prod"
java "${props[@]}" -Dosgi.instance.area.default="${BCLIENT_DATA:-$HOME/.bclient-trial}" -jar plugins/org.eclipse.equinox.launcher-1.6.600.jar -consoleLog -pluginCustomization "$prod/configuration/plugin_customization.ini" "$@"
