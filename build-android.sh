#!/usr/bin/env bash
# Maven puts no AAR on a class path: this unpacks the AARs that pom.xml copies to target/aar into
# target/classes, links their resources with the app's by Debian's aapt into target/app.apk (which
# Robolectric loads), and compiles the libraries' R classes. The app's own R.java stays hand-written.
set -euo pipefail
cd "$(dirname "$0")"
T=target; X=$T/aar-x; G=$T/r-gen
rm -rf "$X" "$G"; mkdir -p "$X" "$G" "$T/classes"
res=(); pkgs=()
for a in "$T"/aar/*.aar; do
  d=$X/$(basename "$a" .aar); mkdir -p "$d"; unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$T/classes"; done
  if [ -d "$d/res" ]; then
    # aapt1 reads neither <id name=…> nor API 31's android:lStar.
    find "$d/res" -path '*values*' -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e '/android:lStar/d' {} +
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"); fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J "$G" -F "$T/app.apk"
rm "$G/com/evrador/vpn/R.java"
# androidx.core reads the styleable index of android:lStar, dropped above: alias it to its own lStar.
sed -i 's/^\(\s*\)public static final int ColorStateListItem_lStar=\([0-9]*\);/&\n\1public static final int ColorStateListItem_android_lStar=\2;/' "$G/androidx/core/R.java"
javac -nowarn -d "$T/classes" $(find "$G" -name R.java)
