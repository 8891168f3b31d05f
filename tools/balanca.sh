#!/bin/bash
# Runs the scale stand-in (stubs/balanca) in a network namespace of its own at 10.55.0.2, since
# the app binds UDP 5554 itself; the app reaches it from 10.55.0.1. Needs root.
#   tools/balanca.sh start STATE_FILE LOG_FILE      tools/balanca.sh stop
cd "$(dirname "$0")/.."
NS=balanca
parar() {
    [ -f target/balanca.pid ] && kill "$(cat target/balanca.pid)" 2>/dev/null && sleep 0.2
    rm -f target/balanca.pid
    ip netns del $NS 2>/dev/null
    ip link del veth-app 2>/dev/null
    true
}
case "$1" in
start)
    parar
    set -e
    ip netns add $NS
    ip link add veth-app type veth peer name veth-bal
    ip link set veth-bal netns $NS
    ip addr add 10.55.0.1/24 dev veth-app
    ip link set veth-app up
    ip netns exec $NS ip addr add 10.55.0.2/24 dev veth-bal
    ip netns exec $NS ip link set veth-bal up
    ip netns exec $NS ip link set lo up
    ip netns exec $NS java -cp target/classes balanca.BalancaSimulada "$2" > "$3" 2>&1 &
    echo $! > target/balanca.pid
    for _ in $(seq 100); do grep -q "balanca pronta" "$3" 2>/dev/null && exit 0; sleep 0.1; done
    echo "a balanca simulada nao iniciou" >&2; cat "$3" >&2; exit 1 ;;
stop)
    parar ;;
esac
