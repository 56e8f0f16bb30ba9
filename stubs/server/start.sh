#!/bin/bash
# Starts the stand-in for the vendor's live service (stubs/server) in the background:
# builds it when the jar is missing or older than its sources, makes the TLS keystore
# target/stub.p12 (password stubpass, SANs for every name in stubs/hosts) when missing or older
# than stubs/hosts, and starts it on $STUB_IP (default 127.0.0.1) unless one already answers there.
#   bash stubs/server/start.sh             start if not running
#   bash stubs/server/start.sh --restart   stop the one on $STUB_IP (pid file) and start again
set -e
DIR="$(cd "$(dirname "$0")" && pwd)"
IP="${STUB_IP:-127.0.0.1}"
JAR="$DIR/target/stub-server.jar"
P12="$DIR/target/stub.p12"
HOSTS="$DIR/../hosts"
PIDFILE="$DIR/target/server-$IP.pid"
LOG="$DIR/target/server.log"

answers() {
    # GET /admin/ping on port 80 of $IP, with bash's /dev/tcp (no curl needed)
    local line
    line=$( (exec 3<>"/dev/tcp/$IP/80" && printf 'GET /admin/ping HTTP/1.0\r\nHost: localhost\r\n\r\n' >&3 && head -c 12 <&3) 2>/dev/null) || return 1
    [[ "$line" == "HTTP/1."?" 200" ]]
}

if [ "$1" = "--restart" ] && [ -f "$PIDFILE" ]; then
    PID="$(cat "$PIDFILE")"
    if kill -0 "$PID" 2>/dev/null; then
        kill "$PID"
        for _ in $(seq 1 50); do kill -0 "$PID" 2>/dev/null || break; sleep 0.2; done
        kill -0 "$PID" 2>/dev/null && kill -9 "$PID"
    fi
    rm -f "$PIDFILE"
fi

if answers; then
    echo "stub server already answers on $IP"
    exit 0
fi

mkdir -p "$DIR/target"
if [ ! -f "$JAR" ] || [ -n "$(find "$DIR/src" "$DIR/pom.xml" -newer "$JAR" -type f 2>/dev/null | head -1)" ]; then
    echo "building stub server"
    mvn -q -B -Dstyle.color=never -f "$DIR/pom.xml" package
fi

if [ ! -f "$P12" ] || [ "$HOSTS" -nt "$P12" ]; then
    SAN=$(awk '{for (i = 2; i <= NF; i++) printf "%sdns:%s", (i > 2 ? "," : ""), $i}' "$HOSTS")
    rm -f "$P12"
    keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -keystore "$P12" -storetype PKCS12 \
        -storepass stubpass -keypass stubpass -dname CN=stub -validity 3650 \
        -ext "SAN=$SAN,ip:127.0.0.1,ip:$IP" >/dev/null 2>&1
fi

cd "$DIR"
nohup setsid java -jar "$JAR" --ip "$IP" --dir "$DIR" >"$LOG" 2>&1 </dev/null &
echo $! >"$PIDFILE"
for _ in $(seq 1 150); do
    if answers; then
        echo "stub server started on $IP (pid $(cat "$PIDFILE"), log $LOG)"
        exit 0
    fi
    kill -0 "$(cat "$PIDFILE")" 2>/dev/null || break
    sleep 0.2
done
echo "stub server did not start; see $LOG" >&2
tail -20 "$LOG" >&2
exit 1
