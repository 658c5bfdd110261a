#!/usr/bin/env bash
# Run by Maven in generate-sources (exec-maven-plugin), from the project root.
# 1. Unpacks each AAR that maven-dependency-plugin copied to target/aars: its classes go to target/classes,
#    where javac and surefire see them; its res/ joins the one aapt run.
# 2. Debian's aapt makes R for the app and for every library package, and target/app.ap_, the resource
#    apk that Robolectric reads (src/test/resources/com/android/tools/test_config.properties).
# 3. The greenDAO generator makes DaoMaster, DaoSession, the entities and DAOs from src/main/greendao/AppSchema.java.
set -euo pipefail
cd "$(dirname "$0")/.."
gen=target/generated-sources/app
rm -rf target/aar "$gen"
mkdir -p target/aar target/classes "$gen"
res=(-S src/main/res)
packages=()
for aar in target/aars/*.aar; do
    dir=target/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d target/classes -x 'META-INF/*'
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res+=(-S "$dir/res")
        packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A src/main/assets \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$gen" -F target/app.ap_
java -cp "target/gen-tools/*" src/main/greendao/AppSchema.java "$gen"
