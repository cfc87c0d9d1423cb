#!/usr/bin/env bash
# Makes R (io.talbevo.sdk and every AAR package, the same ids) and the resource package that
# Robolectric loads, with Debian's aapt v1. aapt has no res/navigation type: the graphs are staged
# as xml and an R.navigation class is added with the same ids.
# usage: aapt.sh <module target dir> <project src/main> <android-libs target dir> <applicationId>
set -euo pipefail
target=$1 main=$2 libs=$3 appid=$4
stage=$target/aapt-stage gen=$target/generated-sources/r
rm -rf "$stage" "$gen"
mkdir -p "$stage" "$gen"
cp -r "$main/res" "$stage/res"
if [ -d "$stage/res/navigation" ]; then
  mkdir -p "$stage/res/xml"
  mv "$stage/res/navigation"/* "$stage/res/xml/"
  rmdir "$stage/res/navigation"
fi
{ grep -rl '@navigation/' "$stage/res" || true; } | xargs -r sed -i 's|@navigation/|@xml/|g'
sed "s|\${applicationId}|$appid|g" "$main/AndroidManifest.xml" > "$stage/AndroidManifest.xml"
libres=()
for d in "$libs"/res/*/; do libres+=(-S "$d"); done
assets=()
[ -d "$main/assets" ] && assets=(-A "$main/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$stage/AndroidManifest.xml" \
  -S "$stage/res" "${libres[@]}" "${assets[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$gen" --extra-packages "$(paste -sd: "$libs/res/packages.txt")" -F "$target/resources.ap_"
# R.navigation: the ids of the staged graphs, taken from R.xml
r=$gen/io/talbevo/sdk/R.java
if [ -d "$main/res/navigation" ]; then
  python3 - "$r" "$main"/res/navigation/*.xml <<'PY'
import os, re, sys
path, graphs = sys.argv[1], [os.path.basename(g)[:-4] for g in sys.argv[2:]]
s = open(path).read()
xml = s[s.index('public static final class xml {'):]
xml = xml[:xml.index('}')]
fields = ''.join(re.search(r'.*public static final int %s=.*\n' % g, xml).group(0) for g in graphs)
i = s.rstrip().rfind('}')
s = s[:i] + '    public static final class navigation {\n' + fields + '    }\n' + s[i:]
open(path, 'w').write(s)
PY
fi
