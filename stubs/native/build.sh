#!/usr/bin/env bash
# Builds the JNI libraries of stubs/native into the directory given as $1:
#   libopx64.so (libopus bridge), libmediaench2x64.so + libmediaenchx64.so
#   (libspeexdsp bridge, same library), libg7221x64.so and libwebcamenum.so (stand-ins),
# plus copies without the "lib" prefix for the loaders that System.load <dir>/<name>.so.
# Needs gcc, a JDK, and the Debian packages libopus-dev and libspeexdsp-dev.
# Usage: bash stubs/native/build.sh OUTDIR   (quiet on success; skips up-to-date files)
set -euo pipefail

if [ $# -ne 1 ]; then
    echo "usage: $0 OUTDIR" >&2
    exit 2
fi
src="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
out="$1"
mkdir -p "$out"

if [ -z "${JAVA_HOME:-}" ]; then
    javac_path="$(command -v javac)" || { echo "build.sh: javac not found, set JAVA_HOME" >&2; exit 1; }
    JAVA_HOME="$(dirname "$(dirname "$(readlink -f "$javac_path")")")"
fi
if [ ! -f "$JAVA_HOME/include/jni.h" ]; then
    echo "build.sh: no jni.h under $JAVA_HOME/include" >&2
    exit 1
fi

# build NAME SOURCE [LIBS...]: compile SOURCE into $out/libNAME.so and copy it to $out/NAME.so
build() {
    local name="$1" source="$src/$2"
    shift 2
    local lib="$out/lib$name.so" plain="$out/$name.so"
    if [ ! "$lib" -nt "$source" ] || [ ! "$lib" -nt "$src/build.sh" ]; then
        gcc -shared -fPIC -O2 -Wall -Werror=implicit-function-declaration \
            -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
            -o "$lib.tmp" "$source" "$@"
        mv -f "$lib.tmp" "$lib"
    fi
    if [ ! -f "$plain" ] || ! cmp -s "$lib" "$plain"; then
        cp -f "$lib" "$plain"
    fi
}

build opx64 opus_jni.c -lopus
build mediaench2x64 mediaench_jni.c -lspeexdsp -lpthread
build mediaenchx64 mediaench_jni.c -lspeexdsp -lpthread
build g7221x64 g7221_stub.c
build webcamenum webcamenum_stub.c
