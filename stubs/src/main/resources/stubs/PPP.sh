#!/bin/sh
# Stand-in for QuateRix's <home>/ppp/linux/PPP.sh, which starts pppd on the modem port
# ("start <net> <gateway> <printer ip> <port>") and stops it ("stop"). Not QuateRix code.
# It starts nothing: it appends its arguments as one line to PPP.log beside itself.
echo "$*" >> "$(dirname "$0")/PPP.log"
