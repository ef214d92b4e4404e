#!/usr/bin/env bash
# Resource build step (run by the pom in generate-sources): unpacks each AAR that target/aars.txt lists,
# puts its classes.jar on the classpath (target/classes), and has Debian's aapt build the resource table
# (target/resources.ap_) from src/main/res and the AARs' res, with the library R classes in
# target/generated-sources/r. The committed com.calvalor.app.R and androidx.cardview.R are not generated.
set -euo pipefail
t=target
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/generated-sources/r" "$t/classes"
res=() packages=()
for aar in $(tr ':' ' ' < "$t/aars.txt"); do
    d="$t/aar/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$t/classes"
    [ -d "$d/res" ] || continue
    # AAPT2-era syntax that aapt v1 rejects
    find "$d/res" -path '*/values*/*.xml' -exec perl -pi -e \
        's/<id name=/<item type="id" name=/g; s/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
    find "$d/res" -path '*/layout*/*.xml' -exec perl -pi -e 's/"\@id\//"\@+id\//g' {} +
    res+=(-S "$d/res")
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
    [ "$package" = androidx.cardview ] || packages+=("$package")
done
extra=$(IFS=:; echo "${packages[*]:1}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
    -F "$t/resources.ap_" -J "$t/generated-sources/r" \
    --custom-package "${packages[0]}" --extra-packages "$extra"
