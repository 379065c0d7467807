# Sourced by check.sh and test.sh: waits for one of three build slots, so that parallel builds on
# one machine stay within its memory; the slot is freed when the script ends.
while :; do
    for slot in 1 2 3; do
        exec 9>"/tmp/build-slot-$slot"
        flock -n 9 && break 2
    done
    sleep 5
done
