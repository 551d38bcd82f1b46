#!/usr/bin/env bash
# Starts the bank client: lays out product/target/product (mvn install) if missing, starts Xvfb on :99
# where there is no display, and runs Equinox through its launcher. Extra arguments go to the launcher
# (e.g. -console). The default workspace is $BCLIENT_DATA, by default ~/.bclient; it is only a default
# (osgi.instance.area.default, not -data), so the application can still set the one PickWorkspaceDialog picks.
set -euo pipefail
root="$(cd "$(dirname "$0")" && pwd)"
prod="$root/product/target/product"
[ -f "$prod/configuration/config.ini" ] || mvn -B -q -f "$root/pom.xml" -pl product -am install -DskipTests
[ -w "$prod/configuration" ] || { echo "configuration area $prod/configuration is not writable" >&2; exit 1; }
if [ -z "${DISPLAY:-}" ]; then
	export DISPLAY=:99
	# a running server keeps :99 and this Xvfb just exits; a stale /tmp/.X99-lock is cleared by Xvfb itself
	Xvfb :99 -screen 0 1280x800x24 -nolisten tcp >/dev/null 2>&1 &
	xvfb=$!; trap 'kill $xvfb 2>/dev/null || true' EXIT; sleep 1
fi
cd "$prod"
java -Dosgi.instance.area.default="${BCLIENT_DATA:-$HOME/.bclient}" -jar plugins/org.eclipse.equinox.launcher-1.6.600.jar -consoleLog -pluginCustomization "$prod/configuration/plugin_customization.ini" "$@"
