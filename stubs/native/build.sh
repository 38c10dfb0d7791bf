#!/bin/sh
# Builds the stand-in for the native library "native-lib" (see native-lib.c) into
# target/native/libnative-lib.so, linked against Debian's libfluidsynth.
set -e
HERE=$(cd "$(dirname "$0")" && pwd)
ROOT=$(cd "$HERE/../.." && pwd)
JAVA_HOME=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
mkdir -p "$ROOT/target/native"
gcc -shared -fPIC -O2 -Wall \
    -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
    $(pkg-config --cflags fluidsynth 2>/dev/null) \
    -o "$ROOT/target/native/libnative-lib.so" "$HERE/native-lib.c" \
    $(pkg-config --libs fluidsynth 2>/dev/null || echo -lfluidsynth) -lm -lpthread
echo "$ROOT/target/native/libnative-lib.so"
