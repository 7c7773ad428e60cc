#!/usr/bin/env bash
# Called by exec-maven-plugin in generate-sources, after maven-dependency-plugin has copied
# every AAR dependency to target/aars/main (compile/runtime scope) and target/aars/test (test scope).
#
#  1. extracts each AAR to target/aar/<scope>/<group.artifact-version>/
#  2. unzips its classes.jar (+ libs/*.jar) into target/classes (main) or target/test-classes (test),
#     which Maven already puts on the compile/test class paths
#  3. runs Debian's aapt over src/main/res + every main AAR's res:
#       R.java for the app package and for every AAR package with a non-empty R.txt
#       -> target/generated-sources/aapt  (added as a source root by build-helper)
#       linked resources apk -> target/android/resources.ap_
#  4. writes com/android/tools/test_config.properties (Robolectric's build-system API)
#
# Usage: android-prepare.sh <project basedir> <build directory>
set -euo pipefail

BASE=$(cd "${1:-.}" && pwd)
T=${2:-$BASE/target}
mkdir -p "$T"; T=$(cd "$T" && pwd)
AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MIN_SDK=${MIN_SDK:-21}
TARGET_SDK=${TARGET_SDK:-35}

die() { echo "android-prepare: $*" >&2; exit 1; }
command -v "$AAPT" >/dev/null 2>&1 || die "'$AAPT' not found - apt-get install (apt: aapt)"
[ -f "$FRAMEWORK_RES" ] || die "$FRAMEWORK_RES missing - apt-get install (apt: android-framework-res)"
command -v unzip >/dev/null 2>&1 || die "unzip not found - apt-get install"

X=$T/aar
rm -rf "$X" "$T/android" "$T/generated-sources/aapt"
mkdir -p "$X" "$T/android" "$T/generated-sources/aapt" "$T/classes" "$T/test-classes/com/android/tools"

# ---- 1+2: extract AARs, put their classes on the class paths ---------------------------------
for scope in main test; do
  dest=$T/classes; [ "$scope" = test ] && dest=$T/test-classes
  shopt -s nullglob
  for aar in "$T/aars/$scope"/*.aar; do
    d=$X/$scope/$(basename "$aar" .aar)
    mkdir -p "$d"
    unzip -q -o "$aar" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -q -o "$j" -d "$dest"
    done
  done
  shopt -u nullglob
done

# ---- 3: resources -----------------------------------------------------------------------------
res_args=()
packages=()
[ -d "$BASE/src/main/res" ] && res_args+=(-S "$BASE/src/main/res")   # app first = highest priority
shopt -s nullglob
for d in "$X"/main/*/; do
  d=${d%/}
  if [ -d "$d/res" ] && [ -n "$(find "$d/res" -type f -print -quit)" ]; then
    # aapt (v1) does not know aapt2's <id name="x"/> shorthand used by newer AARs.
    find "$d/res" -path '*/values*' -name '*.xml' -exec \
      sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' {} +
    res_args+=(-S "$d/res")
  fi
  # every library whose R.txt is non-empty gets its own R class (its bytecode reads <pkg>.R$*)
  if [ -s "$d/R.txt" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && packages+=("$pkg")
  fi
done
shopt -u nullglob
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)

# framework attrs newer than API 29 (android:lStar ...) that Debian's framework-res.apk lacks
"$AAPT" package -f -x -M "$BASE/src/aapt-overlay/AndroidManifest.xml" -S "$BASE/src/aapt-overlay/res" \
  -F "$T/android/framework-overlay.apk"

cmd=("$AAPT" package -f -m --auto-add-overlay
  -M "$BASE/src/main/AndroidManifest.xml"
  "${res_args[@]}"
  -I "$FRAMEWORK_RES" -I "$T/android/framework-overlay.apk"
  --min-sdk-version "$MIN_SDK" --target-sdk-version "$TARGET_SDK"
  --extra-packages "$extra"
  -J "$T/generated-sources/aapt"
  --output-text-symbols "$T/android"
  -F "$T/android/resources.ap_")
printf '%q ' "${cmd[@]}" > "$T/android/aapt-command.txt"; echo >> "$T/android/aapt-command.txt"
# the overlay's attr id lies past framework-res' attr count: libandroidfw warns once per lookup
"${cmd[@]}" 2> >(grep -v -e 'entry index(.*) is beyond type entryCount' \
                        -e 'ResTable_typeSpec entry count inconsistent' >&2)

# ---- 4: Robolectric build-system API ----------------------------------------------------------
app_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$BASE/src/main/AndroidManifest.xml" | head -1)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$T/android/resources.ap_
android_custom_package=$app_pkg
EOF
echo "android-prepare: $(ls "$T/aars/main" 2>/dev/null | wc -l) main AARs, $(ls "$T/aars/test" 2>/dev/null | wc -l) test AARs, R for: $app_pkg:$extra"
