#!/bin/bash
# Run by Maven in generate-sources: unpacks each .aar dependency (its classes go to target/classes)
# and runs Debian's aapt once over the app's and the aars' resources to make every R class and
# target/resources.ap_, which Robolectric reads. The classes of test-only aars go to target/test-classes.
set -e
cd "$(dirname "$0")/.."
T=target
mkdir -p "$T/aar" "$T/classes" "$T/generated-sources/r"
recursos=()
pacotes=()
for f in $(tr ':' '\n' < "$T/aars.txt"); do
    d="$T/aar/$(basename "$f" .aar)"
    if [ ! -d "$d" ]; then
        unzip -qo "$f" -d "$d"
        # aapt v1 does not read aapt2's <id name="x"/>.
        grep -rl '<id name=' "$d/res" 2>/dev/null | xargs -r sed -i 's/<id name="\([^"]*\)"[^>]*\/>/<item type="id" name="\1"\/>/g'
    fi
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -qo "$j" -d "$T/classes"
    done
    [ -d "$d/res" ] && recursos+=(-S "$d/res")
    pacotes+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
for f in $(tr ':' '\n' < "$T/aars-teste.txt"); do
    if ! grep -q "$f" "$T/aars.txt"; then
        mkdir -p "$T/test-classes"
        unzip -p "$f" classes.jar > "$T/aar/teste.jar"
        unzip -qo "$T/aar/teste.jar" -d "$T/test-classes"
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${recursos[@]}" \
    -A src/main/assets --extra-packages "$(IFS=:; echo "${pacotes[*]}")" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$T/generated-sources/r" -F "$T/resources.ap_"
