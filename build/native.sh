#!/bin/bash
# Builds the stand-in for the native library "native-lib" (stubs/native, on Debian's libfluidsynth)
# into target/native, where tests and the start load it through java.library.path.
set -euo pipefail
cd "$(dirname "$0")/.."
[ -f stubs/native/build.sh ] || exit 0
bash stubs/native/build.sh
