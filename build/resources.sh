#!/usr/bin/env bash
# Android steps that Maven has no plugin for here: called by pom.xml (generate-sources and
# generate-test-resources) with the build folder (target/ unless -Dbuild.dir=... is given), into
# whose aar/main and aar/test Maven has copied the AARs.
#   main: classes of each main AAR into classes/, R for the app and its libraries with Debian's
#         aapt, and resources.ap_
#   test: classes of the test AARs into test-classes/, and Robolectric's test_config.properties
set -euo pipefail
cd "$(dirname "$0")/.."
top=$PWD
out=${2:-$top/target}
unpack() { # unpack each AAR of $out/aar/$1 into a folder of its name
  for a in "$out"/aar/$1/*.aar; do
    [ -d "${a%.aar}" ] || unzip -o -q "$a" -d "${a%.aar}"
  done
}
case "${1:-main}" in
main)
  mkdir -p "$out"/classes "$out"/generated-sources/r
  unpack main
  res=() pkgs=()
  # the old support-v4 first: the newer support-compat classes replace its copies
  for d in "$out"/aar/main/support-v4-*/ $(ls -d "$out"/aar/main/*/ | grep -v /support-v4-); do
    d=${d%/}
    [ -f "$d/classes.jar" ] && unzip -o -q "$d/classes.jar" -d "$out"/classes -x 'META-INF/*'
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -o -q "$j" -d "$out"/classes -x 'META-INF/*'; done
    # support-compat's resources are androidx.core's under the same names (with other attr formats):
    # androidx.core's stand for both, and android.support.compat still gets its R
    if [ -d "$d/res" ] && [[ $d != */support-compat-* ]]; then
      # aapt v1 reads no <id name="x"/> in values files
      find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
      res+=(-S "$d/res")
    fi
    if [ -s "$d/R.txt" ]; then
      pkgs+=("$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done
  extra=$(IFS=:; echo "${pkgs[*]}")
  aapt package -f -m --auto-add-overlay -J "$out"/generated-sources/r -M src/main/AndroidManifest.xml \
    -S src/main/res "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$extra" -F "$out"/resources.ap_
  ;;
test)
  mkdir -p "$out"/test-classes/com/android/tools
  unpack test
  for d in "$out"/aar/test/*/; do
    [ -f "$d/classes.jar" ] && unzip -o -q "$d/classes.jar" -d "$out"/test-classes -x 'META-INF/*'
  done
  cat > "$out"/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_merged_resources=$top/src/main/res
android_merged_assets=$top/src/main/assets
android_resource_apk=$out/resources.ap_
android_custom_package=com.braralin
PROPS
  ;;
esac
