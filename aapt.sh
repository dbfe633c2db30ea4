#!/bin/bash
# Makes R.java and target/resources.ap_ with Debian's aapt: unpacks each AAR that
# maven-dependency-plugin copied into target/aar-files, puts its classes.jar into target/classes,
# declares the ids that library layouts name before defining them (Debian's aapt refuses those) and
# links src/main/res with the libraries' resources against the API 29 framework; src/main/assets and
# the libraries' assets (the icon font) are merged into target/assets and packaged.
set -e
cd "$(dirname "$0")"
T=target
mkdir -p $T/classes $T/generated-sources/r
rm -rf $T/assets; mkdir -p $T/assets; cp -r src/main/assets/. $T/assets
pk=""; S=""
for f in $T/aar-files/*.aar; do
  d=$T/aar/$(basename "$f" .aar)
  rm -rf "$d"; mkdir -p "$d"; unzip -qo "$f" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/classes -x 'META-INF/*' 2>/dev/null || true
  [ -d "$d/res" ] && S="$S -S $d/res"
  [ -d "$d/assets" ] && cp -r "$d/assets/." $T/assets
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  case "$p" in "") ;; *) pk="$pk:$p";; esac
done
mkdir -p $T/aapt-ids/values
{ echo "<resources>"; grep -rhoE "@id/[A-Za-z0-9_]+" $T/aar/*/res/layout* | sort -u | sed "s|@id/\(.*\)|<item type=\"id\" name=\"\1\"/>|"; echo "</resources>"; } > $T/aapt-ids/values/ids.xml
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res $S -S $T/aapt-ids \
  -I /usr/share/android-framework-res/framework-res.apk -A $T/assets -J $T/generated-sources/r --extra-packages "${pk#:}" -F $T/resources.ap_
