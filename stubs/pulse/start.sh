#!/usr/bin/env bash
# Starts the PulseAudio stand-in for the sound card (default.pa beside this script) unless it already answers.
# Silent on success. Works as root without systemd or a session bus: pulseaudio only warns about root (that
# warning is swallowed), and its socket goes to /tmp/pulse-*, found by clients through ~/.config/pulse.
pactl info >/dev/null 2>&1 && exit 0
here=$(cd "$(dirname "$0")" && pwd)
out=$(pulseaudio -n -F "$here/default.pa" --exit-idle-time=-1 --daemonize=yes 2>&1) || { echo "$out" >&2; exit 1; }
for _ in $(seq 50); do
  # the sinks render 2 s ahead until the silence streams attach: let that run out before anyone records
  pactl info >/dev/null 2>&1 && { sleep 2; exit 0; }
  sleep 0.1
done
echo "$out" >&2; echo "start.sh: pulseaudio does not answer" >&2; exit 1
