#!/bin/sh
# Starts the stubs/ server and the midlet in the MicroEmulator window.
# RUN_HOME keeps the record stores and the file root between runs (a fresh folder by default);
# STUB_PORT is the stub server's port (18080).
set -e
cd "$(dirname "$0")"
mvn -q compile
mvn -q dependency:build-classpath -Dmdep.outputFile=target/cp.txt -Dmdep.includeScope=provided
H=${RUN_HOME:-$(mktemp -d)}
FS=$H/fs
PORT=${STUB_PORT:-18080}
mkdir -p "$H/.microemulator" "$FS/c/Music" "$FS/e"
for f in "Music/One.mp3" "Music/Two.mp3" "Music/Clip.3gp"; do
  [ -f "$FS/c/$f" ] || printf 'sample media file %s\n' "$f" > "$FS/c/$f"
done
cat > "$H/.microemulator/config2.xml" <<XML
<config><extensions><extension>
  <className>org.microemu.cldc.file.FileSystem</className>
  <properties><property name="fsRoot" value="$FS"/></properties>
</extension></extensions></config>
XML
java -cp target/classes StubServer "$PORT" stubs/data &
SERVER=$!
trap 'kill $SERVER' EXIT
echo "record stores and file root in $H"
java -Duser.home="$H" -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$PORT" \
  -cp "$(cat target/cp.txt):target/classes" org.microemu.app.Main MajiPlayerMidlet
