#!/bin/bash
# Starts or stops the chat server (prosody) for a run or the tests: server/run.sh start|stop;
# server/run.sh test starts it, builds and runs the tests, and stops it.
# Installs prosody from Debian's packages where it is missing. Data goes to $SERVER_DATA.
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
		(exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null && exit 0
		sleep 0.2
	done
	cat "$SERVER_DATA/console.log" "$SERVER_DATA/prosody.err" 2>/dev/null
	exit 1;;
test)
	"$PWD/run.sh" start
	cd .. && status=0 && mvn -B test || status=$?
	"$OLDPWD/run.sh" stop
	exit $status;;
stop)
	[ -f "$SERVER_DATA/prosody.pid" ] && kill "$(cat "$SERVER_DATA/prosody.pid")" 2>/dev/null || true
	pkill -f "prosody --config $PWD/prosody.cfg.lua" 2>/dev/null || true;;
esac
