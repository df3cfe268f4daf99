#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the aar libraries, puts their classes into
# target/classes and makes R (app and library packages) and the resource apk with aapt.
set -e
T=target
mkdir -p $T/aar $T/test-aar $T/classes $T/test-classes $T/generated-sources/r
res=(); pk=()
for f in $T/aar-files/*.aar; do
  d=$T/aar/$(basename "$f" .aar)
  [ -d "$d" ] || unzip -qo "$f" -d "$d"
  [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d $T/classes
  if [ -n "$(ls "$d/res" 2>/dev/null)" ]; then
    res+=(-S "$d/res")
    pk+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
# Robolectric's own aar dependencies (test scope): their classes go to target/test-classes.
for f in $T/test-aar-files/*.aar; do
  d=$T/test-aar/$(basename "$f" .aar)
  [ -d "$d" ] || unzip -qo "$f" -d "$d"
  unzip -qo "$d/classes.jar" -d $T/test-classes
done
aapt package -f -m --auto-add-overlay -J $T/generated-sources/r -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" --extra-packages "$(IFS=:; echo "${pk[*]}")" \
  -I "$1" $([ ! -d src/main/assets ] || echo -A src/main/assets) -F $T/resources.ap_
