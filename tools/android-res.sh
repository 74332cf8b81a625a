#!/usr/bin/env bash
# Android build steps Maven cannot do: unpack AARs, merge + compile resources with aapt (v1),
# generate R.java for the app and for every library package.
# Usage: android-res.sh <basedir> <app-package> [extra R packages the code imports, colon-separated]
# Reads  target/aar-main.txt / target/aar-test.txt (written by maven-dependency-plugin:build-classpath,
#        AAR files in Maven resolution order = dependents before their dependencies).
# Writes target/aar/<n>/               unpacked AARs
#        target/classes/             classes.jar (+ libs/*.jar) of main AARs  (javac/kotlinc/surefire see them)
#        target/test-classes/        classes.jar of test-only AARs (androidx.test:monitor ...)
#        target/generated-sources/aapt/  R.java for app + every AAR package
#        target/resources.ap_        binary resources + manifest (+ assets) for Robolectric
set -euo pipefail
BASE=${1:?basedir}; APP_PKG=${2:?app package}; APP_EXTRA=${3:-}
T=$BASE/target
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
GEN=$T/generated-sources/aapt
command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FW" ] || { echo "$FW missing: apt-get install -y android-framework-res" >&2; exit 1; }

read_list() { [ -s "$1" ] && tr ':' '\n' < "$1" | grep -v '^$' || true; }
mapfile -t MAIN < <(read_list "$T/aar-main.txt")
mapfile -t TEST < <(read_list "$T/aar-test.txt")

# AAR classes are unzipped into target/classes: when the AAR list changes, start those dirs afresh
# (else classes of an older/newer version linger there)
if ! cmp -s <(cat "$T/aar-main.txt" "$T/aar-test.txt" 2>/dev/null) "$T/aar.stamp" 2>/dev/null; then
  rm -rf "$T/classes" "$T/test-classes" "$T/aar"
  cat "$T/aar-main.txt" "$T/aar-test.txt" 2>/dev/null > "$T/aar.stamp" || true
fi
mkdir -p "$T/aar" "$T/classes" "$T/test-classes" "$GEN"
unpack() { # $1=aar file -> echo unpack dir
  local aar=$1 d; d=$T/aar/$(basename "$aar" .aar)
  if [ ! -d "$d" ] || [ "$aar" -nt "$d" ]; then rm -rf "$d"; mkdir -p "$d"; unzip -qo "$aar" -d "$d"; touch "$d"; fi
  echo "$d"
}
classes_into() { # $1=unpacked aar dir, $2=class output dir
  local j
  for j in "$1/classes.jar" "$1"/libs/*.jar; do
    [ -f "$j" ] || continue
    unzip -qo "$j" -d "$2" -x 'META-INF/*' 'module-info.class' 2> >(grep -v '^caution: excluded' >&2) \
      || [ $? -eq 11 ] # 11 = an excluded name was not in the jar
  done
}

RES_DIRS=(); PKGS=()
for aar in "${MAIN[@]}"; do
  d=$(unpack "$aar"); classes_into "$d" "$T/classes"
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && RES_DIRS+=("$p=$d/res")
  [ -n "$p" ] && [ "$p" != "$APP_PKG" ] && PKGS+=("$p")
done
for aar in "${TEST[@]}"; do
  printf '%s\n' "${MAIN[@]}" | grep -qxF "$aar" && continue
  d=$(unpack "$aar"); classes_into "$d" "$T/test-classes"
done

# copies of the AAR res/ folders that aapt v1 can overlay (see fix-aar-res.py)
RES_ARGS=(-S "$BASE/src/main/res")
while read -r r; do RES_ARGS+=(-S "$r"); done < <(python3 "$(dirname "$0")/fix-aar-res.py" res "$T/aar-res" "${RES_DIRS[@]}")

EXTRA=$(printf '%s\n' "${PKGS[@]}" ${APP_EXTRA//:/ } | awk '!seen[$0]++' | paste -sd: -)
ASSETS=(); [ -d "$BASE/src/main/assets" ] && ASSETS=(-A "$BASE/src/main/assets")
rm -rf "$GEN"; mkdir -p "$GEN"
set -x
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" "${RES_ARGS[@]}" "${ASSETS[@]}" \
  -I "$FW" -J "$GEN" -F "$T/resources.ap_" ${EXTRA:+--extra-packages "$EXTRA"}
{ set +x; } 2>/dev/null
python3 "$(dirname "$0")/fix-aar-res.py" r "$T/aar-res" "$GEN"
