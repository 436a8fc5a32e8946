#!/bin/bash
# Starts or stops the chat server (prosody) and the services stand-in (stubs/services) for a run
# or the tests: server/run.sh start|stop; server/run.sh test starts them, builds and runs the
# tests, and stops them. Installs prosody from Debian's packages where it is missing. Data goes
# to $SERVER_DATA (SMS the stand-in would send: sms.log there). $UPDATE_VERSION and $UPDATE_URL
# name the newest app version the update check offers; $DOWNLOAD_PORT serves gallery links.
set -e
cd "$(dirname "$0")"
export SERVER_DATA=${SERVER_DATA:-/tmp/talkbridge-server}
case "$1" in
start)
	if ! command -v prosody >/dev/null || [ ! -e /usr/lib/prosody/modules/mod_vjud ]; then
		apt-get update -qq && apt-get install -y -qq prosody prosody-modules >/dev/null
	fi
	"$PWD/run.sh" stop
	rm -rf "$SERVER_DATA" && mkdir -p "$SERVER_DATA/data"
	prosody --config "$PWD/prosody.cfg.lua" > "$SERVER_DATA/console.log" 2>&1 &
	for i in $(seq 50); do
		(exec 3<>/dev/tcp/127.0.0.1/5347) 2>/dev/null && break
		sleep 0.2
	done
	mkdir -p "$SERVER_DATA/services" && javac -nowarn -XDsuppressNotes -d "$SERVER_DATA/services" ../stubs/services/ServiceComponent.java
	java -cp "$SERVER_DATA/services" ServiceComponent 127.0.0.1 5347 localhost services "$SERVER_DATA" \
		"${DOWNLOAD_PORT:-5380}" "${UPDATE_VERSION:-}" "${UPDATE_URL:-}" > "$SERVER_DATA/services.log" 2>&1 &
	echo $! > "$SERVER_DATA/services.pid"
	for i in $(seq 50); do
		grep -q "services.localhost" "$SERVER_DATA/prosody.log" 2>/dev/null && (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null && exit 0
		sleep 0.2
	done
	cat "$SERVER_DATA/console.log" "$SERVER_DATA/prosody.err" "$SERVER_DATA/services.log" 2>/dev/null
	exit 1;;
test)
	# the update check offers a newer version than the app's own in the tests
	UPDATE_VERSION=${UPDATE_VERSION:-1.1.0} UPDATE_URL=${UPDATE_URL:-http://127.0.0.1:5380/app.jad} "$PWD/run.sh" start
	cd .. && status=0 && mvn -B test || status=$?
	"$OLDPWD/run.sh" stop
	exit $status;;
stop)
	[ -f "$SERVER_DATA/services.pid" ] && kill "$(cat "$SERVER_DATA/services.pid")" 2>/dev/null || true
	[ -f "$SERVER_DATA/prosody.pid" ] && kill "$(cat "$SERVER_DATA/prosody.pid")" 2>/dev/null || true
	pkill -f "prosody --config $PWD/prosody.cfg.lua" 2>/dev/null || true;;
esac
