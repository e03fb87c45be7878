#!/usr/bin/env bash
# The start: builds, then runs the app under Robolectric beside the NVR stand-in, with a TV remote
# on standard input (see start/RemoteControl.kt). Settings go as -D options, e.g. -Dnvrtv.voice=record.
set -e
cd "$(dirname "$0")/.."
mvn -B -q test-compile </dev/null
exec mvn -B -q exec:java@start "$@"
