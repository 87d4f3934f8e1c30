#!/usr/bin/env bash
# Two phones on one Wi-Fi, for the tests: a stand-in for two real phones, not part of the app.
# Makes two network namespaces joined by a veth pair (10.77.0.1/24 and 10.77.0.2/24) and runs one
# Robolectric JVM in each as a phone (WifiPhone: own ANDROID_ID and user name, Wi-Fi reported
# connected). Only inside these namespaces may a run report Wi-Fi as connected: the device
# service then scans its /24, which holds nothing but the two phones. Needs root, iproute2 and a
# built project (mvn test-compile). Waits at most TWO_PHONES_TIMEOUT seconds (default 240) and
# always removes the namespaces. Exits 0 when both phones played the game to its end.
set -u
cd "$(dirname "$0")/../.."
TIMEOUT=${TWO_PHONES_TIMEOUT:-240}
CP="target/test-classes:target/classes:target/monitor/classes.jar:$(cat target/test-classpath.txt)"

cleanup() {
	for ns in rmphone1 rmphone2; do
		ip netns pids $ns 2>/dev/null | xargs -r kill -9 2>/dev/null
		ip netns del $ns 2>/dev/null
	done
}
trap cleanup EXIT
cleanup

ip netns add rmphone1 && ip netns add rmphone2 || exit 1
ip link add rmveth1 netns rmphone1 type veth peer name rmveth2 netns rmphone2 || exit 1
for i in 1 2; do
	ip -n rmphone$i addr add 10.77.0.$i/24 dev rmveth$i
	ip -n rmphone$i link set rmveth$i up
	ip -n rmphone$i link set lo up
done

# phone <namespace> <name> <other's name> <taps Start first> <answers right>
phone() {
	ip netns exec "$1" timeout "$TIMEOUT" java -Drobolectric.usePreinstrumentedJars=false --add-opens=java.base/java.io=ALL-UNNAMED \
		-Dphone.name="$2" -Dphone.other="$3" -Dphone.first="$4" -Dphone.right="$5" \
		-cp "$CP" org.junit.runner.JUnitCore de.lantator.reactmath.WifiPhone > "target/phone-$2.log" 2>&1
}
phone rmphone1 Ada Bea true true &
first=$!
phone rmphone2 Bea Ada false false &
second=$!
wait $first; a=$?
wait $second; b=$?
echo "Ada: exit $a, Bea: exit $b (logs: target/phone-Ada.log, target/phone-Bea.log)"
[ $a -eq 0 ] && [ $b -eq 0 ]
