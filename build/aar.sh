#!/usr/bin/env bash
# Unpacks the Android libraries (AARs) that Maven resolved and runs aapt once, so that javac and
# Robolectric see the library classes, the R classes and the resource apk (target/resources.ap_).
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
mkdir -p $t/classes $t/aars $t/generated-sources/r

list=$(cat $t/aars.txt)
if [ ! -f $t/aars/list.txt ] || [ "$(cat $t/aars/list.txt)" != "$list" ]; then
    rm -rf $t/aars && mkdir -p $t/aars
    n=0
    IFS=: read -r -a aars <<< "$list" || true
    for aar in "${aars[@]}"; do
        n=$((n + 1)); d=$t/aars/$n
        unzip -qo "$aar" -d $d
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -n 1)
        mkdir -p $d/cls
        [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $d/cls
        for jar in $d/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d $d/cls; done
        rm -rf $d/cls/META-INF
        cp -r $d/cls/. $t/classes/
        # R is made only for the libraries whose own bytecode refers to it
        if [ -d $d/res ] && grep -rqa "${pkg//.//}/R\\$" $d/cls; then
            echo "$pkg" >> $t/aars/packages.txt
        fi
        [ -d $d/res ] && echo "$d/res" >> $t/aars/res.txt
    done
    echo -n "$list" > $t/aars/list.txt
    rm -f $t/resources.ap_
fi

if [ -f $t/resources.ap_ ] && [ -z "$(find src/main/res src/main/assets src/main/AndroidManifest.xml -newer $t/resources.ap_ | head -n 1)" ]; then
    exit 0
fi
res=(-S src/main/res)
while read -r r; do res+=(-S "$r"); done < $t/aars/res.txt
rm -rf $t/generated-sources/r && mkdir -p $t/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
    --extra-packages "$(paste -sd: $t/aars/packages.txt)" \
    -J $t/generated-sources/r -F $t/resources.ap_.tmp
mv $t/resources.ap_.tmp $t/resources.ap_
