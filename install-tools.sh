#!/bin/sh
# Installs the native tools the Maven build calls (Debian 12, amd64 or arm64).
# Run once before `mvn -B test` (CI: `sh install-tools.sh && mvn -B test`).
set -eu
need=""
command -v aapt  >/dev/null 2>&1 || need="$need aapt"
[ -f /usr/share/android-framework-res/framework-res.apk ] || need="$need android-framework-res"
command -v unzip >/dev/null 2>&1 || need="$need unzip"
if [ -n "$need" ]; then
  SUDO=""; [ "$(id -u)" -eq 0 ] || SUDO="sudo"
  export DEBIAN_FRONTEND=noninteractive
  $SUDO apt-get update -q
  $SUDO apt-get install -y -q --no-install-recommends $need
fi
aapt v
