#!/usr/bin/env bash
# Starts every stand-in server stubs/*Server.java in the background on the port its first line declares
# (// stand-in: PORT=8097 ENV=NAME=value ...), with those variables set, logging to /tmp/neosales-stubs/<Name>.log,
# waits until each answers, and prints the export lines the program needs (progress goes to stderr), so
#   eval "$(stubs/start.sh)"          starts them and sets the variables in this shell
#   stubs/start.sh stop               stops the stand-ins this script started (ids in /tmp/neosales-stubs/*.pid)
set -uo pipefail
dir="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
logs=/tmp/neosales-stubs
mkdir -p "$logs"
if [ "${1:-}" = "stop" ]; then
	for pidfile in "$logs"/*.pid; do
		[ -e "$pidfile" ] || continue
		pid=$(cat "$pidfile")
		if kill -0 "$pid" 2>/dev/null; then
			kill "$pid"
			for _ in $(seq 1 40); do kill -0 "$pid" 2>/dev/null || break; sleep 0.25; done
			echo "# stopped $(basename "$pidfile" .pid) (pid $pid)" >&2
		fi
		rm -f "$pidfile"
	done
	exit 0
fi
eval "$("$dir/env.sh")"   # the stand-ins read some of them too (WAHA_API_KEY, STORAGE_HOST, WAHA_URL)
# The stand-ins share stubs/Json.java: compile them together once
javac -nowarn -d "$logs/classes" "$dir"/*.java 2>&1 | grep -v '^Note:' >&2
started=()
for f in "$dir"/*Server.java; do
	name=$(basename "$f" .java)
	port=$(head -1 "$f" | grep -o 'PORT=[0-9]*' | cut -d= -f2)
	if [ -z "$port" ]; then
		echo "# $name: no '// stand-in: PORT=...' first line, skipped" >&2
		continue
	fi
	if [ -e "$logs/$name.pid" ] && kill -0 "$(cat "$logs/$name.pid")" 2>/dev/null; then
		echo "# $name already running (pid $(cat "$logs/$name.pid"), port $port)" >&2
		continue
	fi
	if (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null; then
		echo "# $name: port $port is already in use by another process, skipped" >&2
		continue
	fi
	nohup java -cp "$logs/classes" "$name" "$port" > "$logs/$name.log" 2>&1 &
	echo $! > "$logs/$name.pid"
	started+=("$name:$port")
done
for entry in "${started[@]}"; do
	name=${entry%%:*}
	port=${entry##*:}
	for _ in $(seq 1 60); do
		(exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null && break
		sleep 0.5
	done
	if (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null; then
		echo "# started $name on http://localhost:$port (log $logs/$name.log)" >&2
	else
		echo "# $name did not come up on port $port, see $logs/$name.log" >&2
	fi
done
"$dir/env.sh"
