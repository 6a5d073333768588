# Sourced by .ci/run and ./start: selects a JDK of version 21 or newer as JAVA_HOME
# (the machine's default java may be older).
jdk_ok() { [ -x "$1/bin/javac" ] && "$1/bin/java" -version 2>&1 | awk -F'"' '/version/ {split($2, v, "."); exit !(v[1] >= 21)}'; }
if [ -z "${JAVA_HOME:-}" ] || ! jdk_ok "$JAVA_HOME"; then
    for candidate in /usr/lib/jvm/*; do
        if jdk_ok "$candidate"; then JAVA_HOME=$candidate; break; fi
    done
fi
if ! jdk_ok "${JAVA_HOME:-}"; then
    echo "No JDK 21 or newer found: set JAVA_HOME to one." >&2
    exit 1
fi
export JAVA_HOME PATH="$JAVA_HOME/bin:$PATH"
