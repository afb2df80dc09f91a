#!/bin/sh
# Android AARs for Maven: strip <type>aar</type> from the POMs of the graph, put each AAR's classes.jar
# beside it as .jar (so Maven puts it on the class path), link all res/ with aapt, then run Maven.
# The Maven repository it rewrites is .m2/repository inside the project (ignored by git).
set -e
cd "$(dirname "$0")"
R=$PWD/.m2/repository; T=target/aar; mkdir -p $T; rm -f $T/list
tree() { mvn -q -Dmaven.repo.local=$R org.apache.maven.plugins:maven-dependency-plugin:3.8.1:tree -DoutputFile=$T/tree; }
untype() { grep -rl --include=*.pom '<type>aar</type>' $R | xargs -r sed -i 's#<type>aar</type>##'; }
n=0; until untype; tree && ! grep -rlq --include=*.pom '<type>aar</type>' $R; do n=$((n+1)); [ $n -lt 5 ]; done
echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>x</artifactId><version>1</version><dependencies>' > $T/pom.xml
sed 's/^[-|+\\ ]*//' $T/tree | tail -n +2 | while IFS=: read g a t v s; do
  d=$R/$(echo $g | tr . /)/$a/$v/$a-$v
  grep -q '<packaging>aar' $d.pom && echo "$d" >> $T/list && [ ! -f $d.aar ] &&
  echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>aar</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>" >> $T/pom.xml || :
done
echo '</dependencies></project>' >> $T/pom.xml
grep -q '<dependency>' $T/pom.xml && mvn -q -f $T/pom.xml -Dmaven.repo.local=$R dependency:resolve
S=""; P=""
for d in $(sort -u $T/list); do
  x=$T/$(basename $d); rm -rf $x; mkdir -p $x; (cd $x && unzip -qo $d.aar)
  [ -f $d.jar ] || [ ! -f $x/classes.jar ] || cp $x/classes.jar $d.jar
  [ -d $x/res ] || continue
  rm -rf $x/res/*-v3[0-9]* $x/res/*-v[4-9][0-9]*      # needs a framework-res newer than Debian's (Android 10)
  find $x/res -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/;/android:lStar/d' {} +  # aapt 1: no <id>, API 31
  S="$S -S $x/res"; P="$P:$(grep -o 'package="[^"]*' $x/AndroidManifest.xml | cut -d'"' -f2)"
done
mkdir -p target/gen target/classes
sed 's/android:dataExtractionRules="[^"]*"//' src/main/AndroidManifest.xml > $T/AndroidManifest.xml  # API 31
aapt package -f --auto-add-overlay -M $T/AndroidManifest.xml -S src/main/res $S --extra-packages ${P#:} \
  -I /usr/share/android-framework-res/framework-res.apk -A src/main/assets -F target/app.ap_ -m -J target/gen
rm target/gen/$(grep -o 'package="[^"]*' src/main/AndroidManifest.xml | cut -d'"' -f2 | tr . /)/R.java  # the app keeps its own R.java
javac -nowarn -d target/classes $(find target/gen -name R.java)
exec mvn -Dmaven.repo.local=$R "$@"
