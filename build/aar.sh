#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar/{main,test}: their classes go to target/classes
# (main) or target/aar/test-classes (test scope only, which surefire adds to its class path), their
# res/ to aapt, which makes R for the app and for
# every library with resources, and target/resources.ap_ for Robolectric.
set -euo pipefail
T=target
rm -rf "$T/aar/x" "$T/aar/test-classes" "$T/generated-sources/r"
mkdir -p "$T/aar/x" "$T/aar/test-classes" "$T/generated-sources/r" "$T/classes"
res=() pkgs=()
unpack() { # aar, classes dir
    local d="$T/aar/x/$(basename "$1" .aar)"
    unzip -qo "$1" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -qo "$j" -x 'META-INF/*' -d "$2"
    done
    if [ "$2" = "$T/classes" ]; then
        [ -d "$d/res" ] && res+=(-S "$d/res")
        [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
    return 0
}
for a in "$T"/aar/main/*.aar; do unpack "$a" "$T/classes"; done
for a in "$T"/aar/test/*.aar; do
    [ -f "$T/aar/main/$(basename "$a")" ] || unpack "$a" "$T/aar/test-classes"
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$T/generated-sources/r" -F "$T/resources.ap_" -S src/main/res "${res[@]}" \
    --extra-packages "$extra"
