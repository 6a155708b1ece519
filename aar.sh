#!/bin/sh
# Run by Maven (maven-antrun-plugin in pom.xml) with the path of every AAR dependency. Maven puts no AAR on a
# class path, so this unpacks each AAR's classes into target/classes, compiles the app's resources and assets
# with those of the AARs by Debian's aapt into target/resources.ap_ (read by Robolectric), and compiles the R
# classes of the AAR packages, which their classes use. The app's own R is src/main/java/.../R.java.
set -e
rm -rf target/aar target/r
mkdir -p target/aar target/r target/classes
res= pkgs=
for aar in "$@"; do
  d=target/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  unzip -qo "$d/classes.jar" -x 'META-INF/*' -d target/classes
  pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
  if [ -d "$d/res" ]; then
    # aapt1 takes an id in values only as <item type="id" .../>
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/' {} +
    res="$res -S $d/res"
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "${pkgs#:}" -J target/r -F target/resources.ap_
rm -r target/r/world
javac -nowarn -d target/classes $(find target/r -name R.java)
