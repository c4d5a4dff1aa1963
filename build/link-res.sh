#!/usr/bin/env bash
# Unzips the AARs that maven-dependency-plugin copied to <target>/aar, puts their classes on the class paths
# and links the app's resources with theirs through Debian's aapt into R and a resource package for Robolectric.
set -euo pipefail
base=$1; target=$2; framework=$3
aars=$target/aar
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
resargs=(); packages=()
for aar in "$aars"/*.aar; do
  dir=${aar%.aar}
  [ -d "$dir" ] || unzip -qo "$aar" -d "$dir"
  # androidx.test:monitor is Robolectric's (test scope): its classes go on the tests' class path alone,
  # outside test-classes, where surefire would take its Test* classes for tests
  case $(basename "$dir") in androidx.test*) out=$target/test-libs ;; *) out=$target/classes ;; esac
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    resargs+=(-S "$dir/res")
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -J "$target/generated-sources/r" \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${resargs[@]}" \
  --extra-packages "$extra" -I "$framework" -F "$target/base2.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/base2.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=cyralin.base2
PROPS
