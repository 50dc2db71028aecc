#!/bin/bash
# Linked servers for real, each in a network namespace of its own (as root): A on 10.9.0.1,
# B on 10.9.0.2 joining A, C on 10.9.0.3 joining A and, from A's IP list, B; then B again with
# the net switch off, and C again with few file descriptors.
set -e
cd "$(dirname "$0")/../../.."
cleanup() {
	for n in 1 2 3; do
		ip netns pids gv$n 2>/dev/null | xargs -r kill
		ip netns del gv$n 2>/dev/null || true
		ip link del gv$n-br 2>/dev/null || true
	done
	ip link del gvbr 2>/dev/null || true
}
trap cleanup EXIT
cleanup
ip link add gvbr type bridge && ip link set gvbr up
for n in 1 2 3; do
	ip netns add gv$n
	ip link add gv$n type veth peer name gv$n-br
	ip link set gv$n netns gv$n && ip link set gv$n-br master gvbr && ip link set gv$n-br up
	ip netns exec gv$n ip addr add 10.9.0.$n/24 dev gv$n
	ip netns exec gv$n ip link set gv$n up && ip netns exec gv$n ip link set lo up
done
start() { ip netns exec gv$1 java -jar target/garleVo.jar $2 < /dev/null > target/linked-$1.log 2>&1 & sleep 4; }
client() { ip netns exec gv$1 python3 src/test/linked/client.py "${@:2}"; }
fail() { echo "linked: FAILED: $1"; exit 1; }

start 1
start 2 10.9.0.1
client 2 receive 6 synth /freq > target/linked-received.txt &
sleep 1
client 1 send /all/freq /synth/freq /other/freq /all/amp
wait $!
[ "$(cat target/linked-received.txt)" = "/freq 1.0
/freq 2.0" ] || fail "B's synth got: $(cat target/linked-received.txt)"

start 3 10.9.0.1
[ "$(client 3 topology | grep -o '<TOPOLOGY ' | wc -l)" = 3 ] || fail "C is not linked to A and B"

ip netns pids gv2 | xargs kill
sleep 2
[ "$(client 1 topology | grep -o '<TOPOLOGY ' | wc -l)" = 2 ] || fail "A still lists B"
grep -q "netclient client [0-9]* disconnected" target/linked-3.log || fail "C wrote no netclient disconnect"
# B again, with the net switch off but linked to A: its own programs still reach each other
mkdir -p target/netoff && echo net=false > target/netoff/garleVo.properties
(cd target/netoff && ip netns exec gv2 java -jar ../garleVo.jar 10.9.0.1 < /dev/null > ../linked-2off.log 2>&1 &)
sleep 4
client 2 receive 3 synth /freq > target/linked-netoff.txt &
sleep 1
client 2 send /all/freq
wait $!
[ "$(cat target/linked-netoff.txt)" = "/freq 1.0" ] || fail "B with net off got: $(cat target/linked-netoff.txt)"
# C again, with few file descriptors: once accepting fails, the TCP server drops every program
ip netns pids gv3 | xargs kill
sleep 1
(ulimit -n 60; start 3)
[ "$(client 3 many)" = "0 open" ] || fail "C's TCP server kept programs open after it stopped"
grep -q "TCP server stopped" target/linked-3.log || fail "C's TCP server did not stop cleanly"
echo "linked: 5 passed, 0 failed"
