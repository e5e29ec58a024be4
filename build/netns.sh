#!/bin/sh
# Runs a command in a network namespace of its own: the loopback up, and a LAN of its own (a veth pair
# with 10.77.0.2/24 on lan0, IPv4 only) so that the app finds a device address and a broadcast address
# as on a Wi-Fi network. Nothing in it reaches another machine. Needs root (or `unshare -rn`).
exec unshare -n sh -c '
  ip link set lo up &&
  sysctl -qw net.ipv6.conf.all.disable_ipv6=1 net.ipv6.conf.default.disable_ipv6=1 &&
  ip link add lan0 type veth peer name lan1 &&
  ip addr add 10.77.0.2/24 broadcast 10.77.0.255 dev lan0 &&
  ip link set lan0 up && ip link set lan1 up &&
  exec "$@"' netns "$@"
