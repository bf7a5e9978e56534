#!/bin/sh
# Debian packages the Maven build needs: aapt (v1). The -I framework resources
# for aapt come from Maven (android-all 14's resources.arsc), so no other package is needed.
set -e
apt-get update
DEBIAN_FRONTEND=noninteractive apt-get install -y --no-install-recommends aapt
