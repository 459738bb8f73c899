#!/bin/bash
# Compiles src/main/res with Debian's aapt into target/resources.ap_, the package Robolectric loads.
# The committed R.java files (the app's and com.example.xmppsdk's) stay the list of ids: a public.xml
# is made here for exactly the resources that res/ defines, so that aapt gives each of them the id
# that R.java holds.
# Usage: build/resources.sh FRAMEWORK_RES_APK TARGET_DIR
set -e
fw=$1
out=$2
gen=$out/generated-res
rm -rf "$gen" "$out/rtxt"
mkdir -p "$gen/values" "$out/rtxt"
# First pass: which resources does res/ define?
aapt package -f -m -M src/main/AndroidManifest.xml -S src/main/res -I "$fw" \
    -J "$out/rtxt" --output-text-symbols "$out/rtxt"
# Style names keep their dots in XML; R.java and R.txt write them with '_'.
styles=$(cat src/main/res/values*/*.xml 2>/dev/null | grep -o '<style name="[^"]*"' | sed 's/.*name="//; s/"$//' || true)
{
    echo '<?xml version="1.0" encoding="utf-8"?>'
    echo '<resources>'
    awk -v styles="$styles" '
        BEGIN { n = split(styles, s, "\n"); for (i = 1; i <= n; i++) { k = s[i]; gsub(/\./, "_", k); xml[k] = s[i] } }
        FILENAME ~ /R\.java$/ {
            if ($0 ~ /static final class/) { type = $5 }
            else if ($0 ~ /static final int [A-Za-z0-9_]+ = [0-9]+;/) { v = $7; sub(/;/, "", v); id[type "/" $5] = v }
            next
        }
        $1 == "int" && ($2 "/" $3) in id {
            name = $3
            if ($2 == "style" && name in xml) name = xml[name]
            if ($2 == "id") printf "  <item type=\"id\" name=\"%s\"/>\n", name
            printf "  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", $2, name, id[$2 "/" $3]
        }
    ' src/main/java/com/easemob/businesslink/R.java src/main/java/com/example/xmppsdk/R.java "$out/rtxt/R.txt"
    echo '</resources>'
} > "$gen/values/public.xml"
aapt package -f -M src/main/AndroidManifest.xml -S src/main/res -S "$gen" -A src/main/assets -I "$fw" -F "$out/resources.ap_" \
    --auto-add-overlay
