#!/usr/bin/env bash
# Run by Maven (pom.xml, generate-sources): unpacks the AAR libraries onto the class path and links
# the app's and the libraries' resources with Debian's aapt into R.java and target/resources.ap_.
set -euo pipefail
aars=$1 gen=$2 classes=$3 target=$4 framework=$5
base=$(cd "$(dirname "$0")" && pwd)
rm -rf "$target/unpacked" "$gen"
mkdir -p "$target/unpacked" "$gen" "$classes" "$target/test-classes"
resdirs=() packages=()
for aar in "$aars"/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$target/unpacked/$name"
  unzip -qo "$aar" -d "$dir"
  out=$classes
  case $name in androidx.test*) out=$target/test-classes ;; esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
  done
  if [ -d "$dir/res" ] && [ -s "$dir/R.txt" ]; then
    # Debian's aapt takes neither <id name=".."/> in values nor format= on android: attributes.
    find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" (name="android:[^"]+")#<attr \1#g' \
      -e 's#(<attr name="android:[^"]+")[[:space:]]+format="[^"]*"#\1#g' {} +
    resdirs+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
rm -f "$classes/module-info.class" "$target/test-classes/module-info.class"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" \
  "${resdirs[@]}" -I "$framework" -J "$gen" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -F "$target/resources.ap_"
