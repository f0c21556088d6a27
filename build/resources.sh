#!/usr/bin/env bash
# Run by Maven before compiling: puts the classes of the aar dependencies (copied to target/aar) in
# target/classes, packages the app's resources with theirs into target/resources.apk with Debian's aapt,
# compiles the R classes of the libraries, and tells Robolectric where the apk and manifest are.
set -e
t=target/aar-unpacked
rm -rf $t && mkdir -p $t/r target/classes/com/android/tools
pkgs= res=
for aar in target/aar/*.aar; do
    d=$t/$(basename $aar .aar)
    unzip -qo $aar -d $d
    unzip -qo $d/classes.jar -d target/classes
    [ -d $d/res/values ] || continue
    pkgs=$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)
    # aapt 10 takes neither <id name=.../>, nor android:lStar, nor the attributes of -v30 and above.
    sed -i 's/<id name=/<item type="id" name=/; /android:lStar/d' $d/res/values/values.xml
    rm -rf $d/res/*-v3[0-9]
    res="$res -S $d/res"
done
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages ${pkgs#:} \
    -m -J $t/r -F target/resources.apk
# The app's own R is the committed src/main/java/com/dalnetix/royalteenpatti/R.java.
rm -r $t/r/com/dalnetix
javac -nowarn -d target/classes $(find $t/r -name R.java)
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$PWD/target/resources.apk" \
    "$PWD/src/main/AndroidManifest.xml" > target/classes/com/android/tools/test_config.properties
