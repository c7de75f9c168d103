#!/bin/bash
# Builds and tests the app: Robolectric (SDK 35) runs on the Temurin 25 JDK, found by glob (x86 or Arm).
# Installs Debian's aapt, framework-res and unzip when missing. Arguments go to Maven (default: test).
set -euo pipefail
JAVA_HOME=$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -1)
export JAVA_HOME PATH="$JAVA_HOME/bin:$PATH"
if ! command -v aapt >/dev/null || ! command -v unzip >/dev/null \
   || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update && DEBIAN_FRONTEND=noninteractive apt-get install -y aapt android-framework-res unzip
fi
cd "$(dirname "$0")"
exec mvn -B "${@:-test}"
