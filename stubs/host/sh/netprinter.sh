#!/bin/bash
# Starts the network printer the tests talk to: Debian's ippeveprinter (PDF, two-sided, colour,
# keeping its jobs in DIR/spool) on 127.0.0.1:631. It needs avahi-daemon on a system D-Bus for
# DNS-SD, so a private dbus-daemon and an avahi-daemon on loopback only run for it. With NS it also
# makes the network namespace NS, whose 10.77.0.0/24 is all local, with a second printer on
# 10.77.0.5:631 that NS's own dbus-daemon and avahi-daemon announce there, for mDNS discovery and
# the subnet sweep. "stop" ends them and drops the namespace.
# usage: netprinter.sh start|stop DIR [NS]
d=$2; ns=$3
export DBUS_SYSTEM_BUS_ADDRESS=unix:path=$d/bus
up() { for i in $(seq 150); do (exec 3<>/dev/tcp/$1/631) 2>/dev/null && return 0; sleep 0.1; done; echo "no printer on $1"; exit 1; }
if [ "$1" = stop ]; then
    for p in $(tac $d/pids); do kill $p 2>/dev/null; while kill -0 $p 2>/dev/null; do sleep 0.1; done; done
    [ -z "$ns" ] || ip netns del $ns
    rm -rf $d
    exit 0
fi
set -e
mkdir -p $d/spool $d/ns
printf '[server]\nuse-ipv6=no\nallow-interfaces=lo\n[wide-area]\nenable-wide-area=no\n[publish]\npublish-workstation=no\npublish-hinfo=no\npublish-aaaa-on-ipv4=no\n' > $d/avahi.conf
dbus-daemon --config-file=/usr/share/dbus-1/system.conf --address=$DBUS_SYSTEM_BUS_ADDRESS --fork --nopidfile --print-pid > $d/pids
avahi-daemon -f $d/avahi.conf --no-drop-root --no-chroot --no-rlimits > $d/avahi.log 2>&1 & echo $! >> $d/pids
for i in $(seq 100); do grep -q 'startup complete' $d/avahi.log && break; sleep 0.1; done
ippeveprinter -n localhost -p 631 -s 10,10 -f application/pdf -2 -k -d $d/spool "Printa Test" > $d/ipp.log 2>&1 & echo $! >> $d/pids
up 127.0.0.1
[ -n "$ns" ] || exit 0
ip netns del $ns 2>/dev/null || true  # left over from a run that was cut short
ip netns add $ns
ip -n $ns link set lo up
# p0 holds the second printer's own address, where its mDNS runs; made before d0, as Java lists the
# newest interface first and the app takes the first one's address as its own (10.77.0.1)
ip -n $ns link add p0 type dummy 2>/dev/null || ip -n $ns link add p0 type bridge
ip -n $ns addr add 10.77.0.5/32 dev p0
ip -n $ns link set p0 multicast on up
ip -n $ns link add d0 type dummy 2>/dev/null || ip -n $ns link add d0 type bridge  # a bridge without ports where the kernel has no dummy
ip -n $ns addr add 10.77.0.1/24 dev d0
ip -n $ns link set d0 up
ip -n $ns route add local 10.77.0.0/24 dev lo
ip -n $ns addr add fd77::5/128 dev lo
# NS has its own D-Bus and avahi-daemon (on p0, so they announce the second printer at 10.77.0.5, and
# with its own /run/avahi-daemon beside the first one's); a discovery run inside NS uses them through
# DBUS_SYSTEM_BUS_ADDRESS=unix:path=DIR/nsbus
export DBUS_SYSTEM_BUS_ADDRESS=unix:path=$d/nsbus
sed s/=lo/=p0/ $d/avahi.conf > $d/avahi-ns.conf
mkdir $d/nsrun
dbus-daemon --config-file=/usr/share/dbus-1/system.conf --address=$DBUS_SYSTEM_BUS_ADDRESS --fork --nopidfile --print-pid >> $d/pids
ip netns exec $ns sh -c "mount --bind $d/nsrun /run/avahi-daemon && exec avahi-daemon -f $d/avahi-ns.conf --no-drop-root --no-chroot --no-rlimits" > $d/avahi-ns.log 2>&1 & echo $! >> $d/pids
for i in $(seq 100); do grep -q 'startup complete' $d/avahi-ns.log && break; sleep 0.1; done
# ippeveprinter listens on the addresses of its host name: 10.77.0.5 and fd77::5, inside NS only
printf '10.77.0.5 printa-ns\nfd77::5 printa-ns\n' > $d/hosts
ip netns exec $ns sh -c "mount --bind $d/hosts /etc/hosts && exec ippeveprinter -n printa-ns -p 631 -f application/pdf -d $d/ns 'Printa NS'" > $d/ns.log 2>&1 & echo $! >> $d/pids
ip netns exec $ns bash -c "$(declare -f up); up 10.77.0.5"
