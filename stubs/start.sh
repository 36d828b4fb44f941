#!/bin/sh
# Starts the stand-in phone: the stand-in servers and LoCoMidlet in MicroEmulator (standin.Start).
#   stubs/start.sh          Headless
#   stubs/start.sh swing    the emulator's Swing window (on a headless machine: xvfb-run -a stubs/start.sh swing)
# Then type commands (see stubs/standin/Start.java), e.g.: example start, push example.app Hello|world
set -e
cd "$(dirname "$0")/.."
[ -f target/classes/com/nokia/mid/appl/loco/LoCoMidlet.class ] || mvn -q -B -DskipTests package
[ -f target/run-classpath.txt ] || mvn -q -B dependency:build-classpath -Dmdep.includeScope=runtime -Dmdep.outputFile=target/run-classpath.txt
FS="$HOME/.microemulator/filesystem/C:/predefjava"
mkdir -p "$FS/predefcollections" "$FS/predefappsgames"
cp stubs/example.jad "$FS/predefappsgames/ExampleClient.jad"
exec java -Djdk.net.hosts.file=stubs/hosts -Dhttp.proxyHost=127.0.0.3 -Dhttp.proxyPort=8080 -Duser.home="$HOME" \
  -Dcom.nokia.mid.imei=004999010640000 -Dcom.nokia.mid.productcode=0599999 \
  -Dmicroedition.platform=S40Phone/1.0 -Dmicroedition.locale=en-US -Dcom.nokia.mid.networkID=00101 \
  $JAVA_OPTS -cp "target/classes:$(cat target/run-classpath.txt)" standin.Start "$@" \
  --impl org.microemu.cldc.file.FileSystem --rms memory --appclassloader system \
  com.nokia.mid.appl.loco.LoCoMidlet --propertiesjad stubs/loco.jad
