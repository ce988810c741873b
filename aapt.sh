#!/usr/bin/env bash
# Run by the Maven build after it has copied every AAR dependency to target/aar: unpacks each AAR's
# classes into target/classes, then links the app's, Capacitor's and the AARs' resources with Debian's
# aapt into target/cashbox.apk, with the R classes of Capacitor and of each AAR in generated-sources.
set -euo pipefail
cd "$(dirname "$0")"
t=target cap=node_modules/@capacitor/android/capacitor/src/main
mkdir -p $t/classes $t/generated-sources/r
res=() pkgs=()
for aar in $t/aar/*.aar; do
  d=${aar%.aar}
  rm -rf "$d" && unzip -qo "$aar" -d "$d"
  [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d $t/classes
  if [ -d "$d/res" ] && [ -s "$d/R.txt" ]; then
    # aapt v1 can't read <id name="x"/>; <item type="id" name="x"/> means the same.
    { grep -rl '<id name=' "$d/res" || true; } | xargs -r sed -i 's/<id name=/<item type="id" name=/g'
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res -S $cap/res "${res[@]}" -A $cap/assets \
  -F $t/cashbox.apk -m -J $t/generated-sources/r --custom-package com.getcapacitor.android \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
