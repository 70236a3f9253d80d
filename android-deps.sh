#!/usr/bin/env bash
# Run by Maven in generate-sources. Fetches the Android libraries of android-deps.txt (one
# group:artifact:version[:jar] a line, aar by default; those after the line "test" are test-only),
# unpacks their classes into target/classes (or target/test-classes), compiles the resources with
# aapt and writes Robolectric's config.
set -euo pipefail
cd "$(dirname "$0")"
T=$PWD/target
mkdir -p "$T/libs" "$T/gen" "$T/classes" "$T/test-classes/com/android/tools"
{
  echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>x</artifactId><version>1</version><dependencies>'
  x='<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions>'
  grep -v '^test$' android-deps.txt | while IFS=: read -r g a v t; do
    echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>${t:-aar}</type>$x</dependency>"
  done
  echo '</dependencies></project>'
} > "$T/android-deps.pom"
mvn -B -q -f "$T/android-deps.pom" dependency:copy-dependencies -DoutputDirectory="$T/libs"

out=$T/classes res=() pkgs=()
while IFS=: read -r g a v t; do
  if [ "$g" = test ]; then out=$T/test-classes; continue; fi
  f=$T/libs/$a-$v.${t:-aar}
  if [ "${t:-aar}" = jar ]; then unzip -qo "$f" -d "$out"; continue; fi
  d=$T/aar/$g:$a
  rm -rf "$d"; mkdir -p "$d"; unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$out"; done
  if [ -d "$d/res" ]; then
    # aapt 29 knows neither <id name=…/> nor android:lStar.
    find "$d/res" -path '*values*' -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e '/"android:lStar"/d' {} +
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"); fi
done < android-deps.txt
find "$T/classes" "$T/test-classes" -name module-info.class -delete

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J "$T/gen" -F "$T/resources.ap_"
# The app's own R stays src/main/java/com/weldaza/guest/R.java (res/values/public.xml pins its ids).
rm "$T/gen/com/weldaza/guest/R.java"
javac -nowarn -d "$T/classes" $(find "$T/gen" -name R.java)

printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.weldaza.guest\n' \
  "$PWD/src/main/AndroidManifest.xml" "$T/resources.ap_" > "$T/test-classes/com/android/tools/test_config.properties"
