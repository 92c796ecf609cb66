#!/bin/bash
# Runs in generate-sources (exec-maven-plugin): aar.sh <basedir> <aar-main.txt> <aar-all.txt>
# - unpacks every AAR to target/aar/<group-last>_<artifact-version>/
# - extracts classes.jar and libs/*.jar of main AARs into target/classes, of test-only AARs into target/test-classes
# - rewrites the aapt2-only forms in AAR res/ that Debian's aapt (v1) rejects
# - runs aapt: target/generated-sources/r (R.java), target/robolectric/{resources.ap_,R.txt}
# - swaps resource types 1 and 3 (attr must be 0x7f03 as in the shipped androidx/cardview/R.java)
# EXTRA_R_PACKAGES=a,b forces R classes for more library packages.
set -euo pipefail
cd "$1"
main_list=$2
all_list=$3
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
MANIFEST=src/main/AndroidManifest.xml
APP_PACKAGE=com.example.chunjiafu

command -v aapt >/dev/null || { echo "aar.sh: aapt not found (apt-get install aapt android-framework-res)" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "aar.sh: $FRAMEWORK missing (apt-get install android-framework-res)" >&2; exit 1; }

read_list() { tr ':' '\n' < "$1" | sed '/^$/d'; }
mapfile -t main_aars < <(read_list "$main_list")
mapfile -t all_aars < <(read_list "$all_list")

# R packages the app's own sources name (import x.y.R; or x.y.R.z)
src_r_refs() {
    grep -rhoE '\b([a-z][a-z0-9_]*\.)+R\b[.;]' src/main/java src/test/java stubs/android 2>/dev/null \
        | sed -E 's/\.R[.;]$//' | sort -u || true
}

stamp_now() {
    cat "$main_list" "$all_list"
    echo "extra=${EXTRA_R_PACKAGES:-}"
    src_r_refs
    find src/main/res src/main/assets "$MANIFEST" build -type f -print0 2>/dev/null | sort -z | xargs -0 -r sha1sum
}

outputs_present() {
    [ -f $T/robolectric/resources.ap_ ] && [ -f $T/generated-sources/r/${APP_PACKAGE//.//}/R.java ] \
        && [ -f $T/aar-extracted-files.txt ] || return 1
    local f
    while IFS= read -r f; do [ -e "$f" ] || return 1; done < $T/aar-extracted-files.txt
}

mkdir -p $T
if [ -f $T/aar.stamp ] && cmp -s <(stamp_now) $T/aar.stamp && outputs_present; then
    echo "aar.sh: up to date"
    exit 0
fi
start=$(date +%s)

# Remove what the last run extracted
if [ -f $T/aar-extracted-files.txt ]; then
    while IFS= read -r f; do rm -f "$f"; done < $T/aar-extracted-files.txt
    rm -f $T/aar-extracted-files.txt
fi
rm -rf $T/aar $T/generated-sources/r $T/robolectric $T/aar.stamp
mkdir -p $T/aar $T/classes $T/test-classes $T/generated-sources/r $T/robolectric
: > $T/aar-extracted-files.txt.tmp

aar_dir() { # ~/.m2/.../<group-last>/<artifact>/<version>/<artifact>-<version>.aar
    local p=$1
    echo "$T/aar/$(basename "$(dirname "$(dirname "$(dirname "$p")")")")_$(basename "$p" .aar)"
}

extract_jar() { # jar destdir
    unzip -q -o "$1" -d "$2" -x 'META-INF/MANIFEST.MF'
    unzip -Z1 "$1" | { grep -v -e '/$' -e '^META-INF/MANIFEST.MF$' || true; } | sed "s|^|$2/|" >> $T/aar-extracted-files.txt.tmp
}

declare -A is_main=()
for aar in "${main_aars[@]}"; do is_main[$aar]=1; done

res_dirs=()
declare -A aar_pkg=()
for aar in "${all_aars[@]}"; do
    d=$(aar_dir "$aar")
    unzip -q -o "$aar" -d "$d"
    if [ -n "${is_main[$aar]:-}" ]; then dest=$T/classes; else dest=$T/test-classes; fi
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
        if [ -f "$j" ]; then extract_jar "$j" "$dest"; fi
    done
    if [ -n "${is_main[$aar]:-}" ]; then
        pkg=$(grep -oE 'package="[^"]+"' "$d/AndroidManifest.xml" | head -1 | sed -E 's/package="(.*)"/\1/' || true)
        if [ -n "$pkg" ]; then aar_pkg[$pkg]=$d; fi
        if [ -d "$d/res" ]; then res_dirs+=("$d/res"); fi
    fi
done
mv $T/aar-extracted-files.txt.tmp $T/aar-extracted-files.txt

# aapt2-only forms that aapt v1 rejects
for r in "${res_dirs[@]}"; do
    find "$r" -mindepth 1 -maxdepth 1 -type d -regextype posix-extended -regex '.*-v(3[0-9]|[4-9][0-9]|[1-9][0-9]{2,})' \
        -exec rm -rf {} +
    find "$r" -path '*/values*/*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
        -e 's#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g' \
        -e 's#<dimen name="([^"]+)">([^<]*%)</dimen>#<item type="dimen" name="\1">\2</item>#g' {} +
    find "$r" -path '*/layout*/*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
done

# R classes only for library packages whose classes (or the app's sources) use them; never androidx.cardview
class_refs=$(for aar in "${main_aars[@]}"; do
        j="$(aar_dir "$aar")/classes.jar"
        if [ -f "$j" ]; then unzip -p "$j" '*.class' 2>/dev/null | grep -aoE '[A-Za-z0-9_/$]+/R\$' || true; fi
    done | sort -u)
refs=$(printf '%s\n%s\n%s\n' "$class_refs" "$(src_r_refs | tr . / | sed 's/$/\/R$/')" \
    "$(echo "${EXTRA_R_PACKAGES:-}" | tr ',' '\n' | sed '/^$/d' | tr . / | sed 's/$/\/R$/')")
extra=()
for pkg in "${!aar_pkg[@]}"; do
    [ "$pkg" = androidx.cardview ] && continue
    [ "$pkg" = "$APP_PACKAGE" ] && continue
    if grep -qF "${pkg//.//}/R\$" <<< "$refs"; then extra+=("$pkg"); fi
done
extra_joined=$(printf '%s\n' "${extra[@]}" | sort | paste -sd: -)

args=(package -f -m --auto-add-overlay --no-version-vectors -M "$MANIFEST" -I "$FRAMEWORK" -S src/main/res)
for r in "${res_dirs[@]}"; do args+=(-S "$r"); done
if [ -d src/main/assets ]; then args+=(-A src/main/assets); fi
if [ -n "$extra_joined" ]; then args+=(--extra-packages "$extra_joined"); fi
args+=(-J $T/generated-sources/r --output-text-symbols $T/robolectric -F $T/robolectric/resources.ap_)
aapt "${args[@]}"

if [ -e $T/generated-sources/r/androidx/cardview ]; then
    echo "aar.sh: aapt generated a second androidx.cardview.R" >&2
    exit 1
fi

# attr: aapt's type 1 -> 3, the type aapt put at 3 -> 1
java build/ResTypeSwap.java $T/robolectric/resources.ap_ 1 3
find $T/generated-sources/r -name R.java -print0 | xargs -0 sed -i -e 's/0x7f01/0x7fXX/g' -e 's/0x7f03/0x7f01/g' -e 's/0x7fXX/0x7f03/g'
sed -i -e 's/0x7f01/0x7fXX/g' -e 's/0x7f03/0x7f01/g' -e 's/0x7fXX/0x7f03/g' $T/robolectric/R.txt

stamp_now > $T/aar.stamp
echo "aar.sh: ${#all_aars[@]} AARs, R for $APP_PACKAGE and ${#extra[@]} library packages, $(( $(date +%s) - start )) s"
