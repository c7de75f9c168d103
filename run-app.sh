#!/bin/bash
# Starts the app: the server stand-in on https://localhost:18443, then the app under Robolectric as
# Android starts it (App, launcher activity), logs in with the given account and saves a PNG of each
# screen it reaches under target/. usage: ./run-app.sh USER PASSWORD [remember: true|false]
set -euo pipefail
cd "$(dirname "$0")"
exec ./build.sh test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false \
  -Dapp.user="${1:?user}" -Dapp.password="${2:?password}" -Dapp.remember="${3:-true}"
