#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to <target>/aars, links their resources with
# src/main/res through Debian's aapt into R.java and a resource apk, and lists their classes for javac
# and surefire. Called by maven-antrun-plugin (pom.xml) with <target dir> <framework-res.apk>.
set -euo pipefail
target=$1
framework=$2
aars=$target/aars
res_args=()
packages=()
jars=()
assets=$target/merged-assets
rm -rf "$assets"
mkdir -p "$assets" "$target/generated-sources/r"
for aar in "$aars"/*/*.aar; do
  dir=${aar%.aar}
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    # aapt v1 refuses the <id name="x"/> that newer tools write
    if [ -d "$dir/res" ]; then
      grep -rlZ '<id name=' "$dir/res" 2>/dev/null | xargs -0 -r sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' || true
    fi
  fi
  [ -f "$dir/classes.jar" ] && jars+=("$dir/classes.jar")
  for lib in "$dir"/libs/*.jar; do [ -f "$lib" ] && jars+=("$lib"); done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -n "$pkg" ] && packages+=("$pkg")
  fi
  [ -d "$dir/assets" ] && cp -r "$dir/assets/." "$assets/"
done
[ -d src/main/assets ] && cp -r src/main/assets/. "$assets/"
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -I "$framework" \
  -S src/main/res "${res_args[@]}" -A "$assets" \
  --extra-packages "$extra" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
printf '%s' "$(IFS=:; echo "${jars[*]}")" > "$target/aar-classpath.txt"
printf '%s' "$(IFS=,; echo "${jars[*]}")" > "$target/aar-classpath-list.txt"
# Robolectric reads the manifest, the resource apk and the package from this file on the test class path
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_resource_apk=$(cd "$target" && pwd)/resources.ap_
android_custom_package=syvovex.autoresponderforsignal
PROPS
