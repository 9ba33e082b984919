#!/usr/bin/env bash
# Android steps of the Maven build, run at generate-sources with:
#   BASEDIR TARGET_DIR JAVA_HOME FRAMEWORK_RES_APK
# 1. Unpacks each AAR's classes.jar: runtime AARs into target/classes, test-only AARs
#    (e.g. androidx.test:monitor) into target/test-classes.
# 2. Writes an R class for each runtime AAR's package from its R.txt. AAR R.txt values are
#    placeholders (0x0), so every (type, name) gets one app id 0x7fTTEEEE, TT from 0x40 up,
#    clear of the ids aapt gives the app's own resources.
# 3. Runs aapt: com.unity3d.player.R from src/main/res and the manifest, and the resource apk.
# 4. Writes com/android/tools/test_config.properties for Robolectric.
set -euo pipefail
base=$1 target=$2 jar=$3/bin/jar framework=$4
export LC_ALL=C
shopt -s nullglob

aars=$target/aar
work=$aars/x
gen=$target/generated-sources/android
rm -rf "$work" "$gen"
mkdir -p "$work" "$gen" "$target/classes" "$target/test-classes/com/android/tools" "$target/android-assets"

for aar in "$aars"/test/*.aar; do
  name=$(basename "$aar" .aar)
  dest=$target/test-classes
  if [ -f "$aars/main/$name.aar" ]; then
    dest=$target/classes
    mkdir -p "$work/$name"
    (cd "$work/$name" && "$jar" xf "$aar" classes.jar R.txt AndroidManifest.xml)
    jarfile=$work/$name/classes.jar
  else
    mkdir -p "$work/test-$name"
    (cd "$work/test-$name" && "$jar" xf "$aar" classes.jar)
    jarfile=$work/test-$name/classes.jar
  fi
  if [ -f "$jarfile" ]; then
    (cd "$dest" && "$jar" xf "$jarfile")
    rm -f "$jarfile"
  fi
done

# One id for each (type, name) found in any runtime AAR's R.txt.
cat /dev/null "$work"/*/R.txt |
  awk '$1 == "int" && $2 != "styleable" { print $2, $3 }' | sort -u |
  awk '{ if ($1 != t) { t = $1; ti++; e = 0 } printf "%s %s 0x7f%02x%04x\n", $1, $2, 63 + ti, e++ }' \
  > "$aars/ids.txt"

for dir in "$work"/*/; do
  [ -f "$dir/AndroidManifest.xml" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] || continue
  out=$gen/${pkg//.//}
  mkdir -p "$out"
  touch "$dir/R.txt"
  awk -v pkg="$pkg" '
    FNR == NR { id[$1 " " $2] = $3; next }
    $1 == "int" && $2 != "styleable" {
      if (!($2 in body)) types[++nt] = $2
      body[$2] = body[$2] "    public static final int " $3 " = " id[$2 " " $3] ";\n"
      next
    }
    $1 == "int[]" {
      cur = $3; arrays[++na] = cur
      s = $0; sub(/^[^{]*\{ */, "", s); sub(/ *\}.*$/, "", s)
      n[cur] = (s == "") ? 0 : split(s, parts, / *, */)
      for (i = 1; i <= n[cur]; i++) el[cur, i - 1] = parts[i]
      next
    }
    $1 == "int" && $2 == "styleable" {
      idx = idx "    public static final int " $3 " = " $4 ";\n"
      a = substr($3, length(cur) + 2)
      if (el[cur, $4] == "0x0" && (("attr " a) in id)) el[cur, $4] = id["attr " a]
    }
    END {
      print "package " pkg ";\n\npublic final class R {"
      for (t = 1; t <= nt; t++) {
        print "  public static final class " types[t] " {"; printf "%s", body[types[t]]; print "  }"
      }
      if (na) {
        print "  public static final class styleable {"
        for (k = 1; k <= na; k++) {
          c = arrays[k]; s = ""
          for (i = 0; i < n[c]; i++) s = s (i ? ", " : "") el[c, i]
          print "    public static final int[] " c " = { " s " };"
        }
        printf "%s", idx; print "  }"
      }
      print "}"
    }' "$aars/ids.txt" "$dir/R.txt" > "$out/R.java"
done

aapt package -f -m -J "$gen" --custom-package com.unity3d.player \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" -I "$framework" \
  -F "$target/app-res.apk"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/app-res.apk
android_merged_assets=$target/android-assets
android_custom_package=com.unity3d.player
EOF
