#!/usr/bin/env bash
# Turns the AARs that maven-dependency-plugin copied to <target>/aar into plain classes
# (<target>/classes) and stages their resources for aapt (<target>/res/<aar>, the package names
# in <target>/res/packages.txt). aapt v1 rejects format= on android: attrs and <id name>, so those are rewritten.
set -euo pipefail
target=$1
rm -rf "$target/classes" "$target/res" "$target/unpacked"
mkdir -p "$target/classes" "$target/res"
: > "$target/res/packages.txt"
for aar in "$target"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$target/unpacked/$name"
  mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes"
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    cp -r "$dir/res" "$target/res/$name"
    find "$target/res/$name" -name '*.xml' -path '*values*' -exec \
      sed -i -E -e '/<attr [^>]*name="android:/ s/ format="[^"]*"//' \
      -e 's/<id name=("[^"]*")\s*\/>/<item type="id" name=\1\/>/g' {} +
    sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1 >> "$target/res/packages.txt"
  fi
done
rm -f "$target"/classes/module-info.class "$target"/classes/META-INF/*.{SF,RSA,DSA}
