#!/usr/bin/env bash
# Runs at generate-sources (maven-antrun-plugin): unpacks the AndroidX and Google AARs that
# maven-dependency-plugin copied into target/aars, puts their classes on the class paths, makes
# R.java and the resource APK with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

# The unpacking and aapt are redone only when the AARs, the manifest or the resources change.
stamp=$( (ls -l "$T"/aars/*; ls -lR src/main/res src/main/AndroidManifest.xml) | md5sum)
if [ "$(cat "$T/aar/.stamp" 2>/dev/null)" != "$stamp" ]; then
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes" "$T/generated-sources/r"

packages=()
res_dirs=()
unpack() { # $1 folder of .aar files, $2 class folder they go into
    local a n d
    for a in "$1"/*.aar; do
        n=$(basename "$a" .aar)
        d="$T/aar/$n"
        mkdir -p "$d"
        unzip -qo "$a" -d "$d"
        if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$2"; fi
        for j in "$d"/libs/*.jar; do
            if [ -f "$j" ]; then unzip -qo "$j" -d "$2"; fi
        done
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
        if [ -d "$d/res" ]; then
            # aapt 1 and the API 29 framework read neither v31+ folders, android:lStar nor <id/>.
            find "$d/res" -maxdepth 1 -type d -regextype posix-extended -regex '.*-v(3[1-9]|[4-9][0-9])([-].*)?$' -exec rm -rf {} +
            find "$d/res" -name '*.xml' -exec sed -i -e '/<attr name="android:lStar"/d' \
                -e '/<item name="android:lStar"/d' -e 's/android:lStar="[^"]*"//g' \
                -e 's|<id name="\([^"]*\)"\s*/>|<item name="\1" type="id"/>|g' {} +
            res_dirs+=(-S "$d/res")
        fi
    done
}
unpack "$T/aars/main" "$T/classes"
unpack "$T/aars/test" "$T/test-classes"

extra=$(printf '%s\n' "${packages[@]}" | grep -v '^$' | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_dirs[@]}" \
    -I "$FRAMEWORK" --extra-packages "$extra" \
    -J "$T/generated-sources/r" -F "$T/resources.ap_"
echo "$stamp" > "$T/aar/.stamp"
fi
