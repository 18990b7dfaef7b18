#!/usr/bin/env bash
# Unpacks the AARs that the pom copied to target/aars (their classes go to target/classes, since
# Maven puts no AAR on a class path) and androidx.test:monitor's for the tests, then makes R for the
# app and the libraries, and target/resources.ap_ (resources, manifest and assets) that Robolectric
# loads, with Debian's aapt against Debian's framework-res.apk.
set -euo pipefail
cd "$(dirname "$0")/../.."
t=target
rm -rf "$t/aar" "$t/test-aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/test-aar" "$t/classes" "$t/generated-sources/r"
res=()
pkgs=()
for f in "$t"/aars/*.aar; do
    d="$t/aar/$(basename "$f" .aar)"
    unzip -qo "$f" -d "$d"
    if [ -f "$d/classes.jar" ]; then
        unzip -qo "$d/classes.jar" -d "$t/classes"
    fi
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        res+=(-S "$d/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    fi
done
for f in "$t"/test-aars/*.aar; do
    unzip -qo "$f" -d "$t/test-aar/$(basename "$f" .aar)"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -A src/main/assets -0 wav \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$t/generated-sources/r" -F "$t/resources.ap_"
