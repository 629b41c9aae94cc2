#!/usr/bin/env bash
# Lays the stand-in server installation out anew in the folder DIR (the folder DM_HOME points at),
# from stubs/dm and what `mvn verify -DskipTests` built in target/. Stand-ins, not the real server's files.
set -e
[ -n "$1" ] || { echo "usage: $0 DIR"; exit 1; }
here=$(cd "$(dirname "$0")" && pwd)
target="$here/../target"
mkdir -p "$1"
home=$(cd "$1" && pwd)
rm -rf "$home/dm/dmData"
cp -r "$here/dm" "$home/"
find "$home/dm" -type f \( -name '*.ini' -o -name '*.ctl' \) -exec sed -i "s|@DM_HOME@|$home|g" {} +
mkdir -p "$home/dm/dmData/bak" "$home/dm/dmData/arch" "$home/dm/dmData/ctl2" \
         "$home/dm/dmTools/dmDll" "$home/dm/dmTools/JConsole/doc"
cp "$target/libdmBack.so" "$home/dm/dmTools/dmDll/"
cp "$target/JConsole.jar" "$home/dm/dmTools/JConsole/"
cp "$target/JConsole-agent.jar" "$home/dm/dmTools/JConsole/agent/JAgent.jar"
cp "$target/JConsole-jdbc.jar" "$home/dm/dmTools/JConsole/doc/DmJdbcDriver.jar"
cp "$target"/doc/*.jar "$home/dm/dmTools/JConsole/doc/"
echo "stand-in installation laid out in $home"
