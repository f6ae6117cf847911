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
unset _stubs_dir _stubs_f _stubs_kv
