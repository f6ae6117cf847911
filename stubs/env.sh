#!/usr/bin/env bash
# Prints the export lines that point the program at the stand-ins in stubs/ and, when sourced
# (source stubs/env.sh), also sets them. Each stubs/*Server.java declares its port and variables on its
# first line: // stand-in: PORT=8097 ENV=NAME=value [ENV=NAME2=value2 ...]
_stubs_dir="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
for _stubs_f in "$_stubs_dir"/*Server.java; do
	for _stubs_kv in $(head -1 "$_stubs_f" | grep -o 'ENV=[A-Za-z_][A-Za-z0-9_]*=[^ ]*' | sed 's/^ENV=//'); do
		echo "export $_stubs_kv"
		if [ "${BASH_SOURCE[0]}" != "$0" ]; then
			export "$_stubs_kv"
		fi
	done
done
# Stand-in commands (e.g. stubs/gcloud) declare on their second line the variable that names them:
# # stand-in: ENV=NAME=<path of this file>; the path printed is where the file is now.
for _stubs_f in "$_stubs_dir"/*; do
	[ -f "$_stubs_f" ] && [ -x "$_stubs_f" ] || continue
	for _stubs_kv in $(sed -n 2p "$_stubs_f" | grep -o '^# stand-in: ENV=[A-Za-z_][A-Za-z0-9_]*=' | sed 's/^# stand-in: ENV=//'); do
		echo "export $_stubs_kv$_stubs_f"
		if [ "${BASH_SOURCE[0]}" != "$0" ]; then
			export "$_stubs_kv$_stubs_f"
		fi
	done
done
unset _stubs_dir _stubs_f _stubs_kv
