#!/usr/bin/env bash
# Unpacks the support AARs that Maven copied into target/aars (their classes onto the class
# paths) and makes R and the resource package with Debian's aapt. Run by the pom in
# generate-sources; skips what is already up to date.
set -euo pipefail
framework_res=$1
t=target
unpack() { # unpack SRC DEST: each AAR into its own folder, its classes into DEST
  local src=$1 dest=$2 aar dir jar
  mkdir -p "$dest"
  while IFS= read -r aar; do
    dir=$t/aar-unpacked/${aar#$t/aars/}
    if [ ! -d "$dir" ]; then
      mkdir -p "$dir"
      unzip -qo "$aar" -d "$dir"
    fi
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -d "$dest" -x "META-INF/*" || [ $? -eq 11 ]; fi
    done
  done < <(find "$src" -name '*.aar' | sort)
}
if [ ! -f "$t/aar-unpacked.stamp" ] || [ ! -d "$t/classes/android/support" ] \
    || [ ! -d "$t/test-classes/androidx/test" ]; then
  unpack "$t/aars/main" "$t/classes"
  unpack "$t/aars/test" "$t/test-classes"
  touch "$t/aar-unpacked.stamp"
fi

# aapt rewrites R.java on every run, which forces a full recompile: skip it when nothing changed.
apk=$t/resources.ap_
if [ -f "$apk" ] && [ -z "$(find src/main/res src/main/assets src/main/AndroidManifest.xml pom.xml \
    -newer "$apk" 2>/dev/null | head -n 1)" ]; then
  exit 0
fi
res_args=() packages=()
for dir in $(find "$t/aars/main" -name '*.aar' | sort); do
  dir=$t/aar-unpacked/${dir#$t/aars/}
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
mkdir -p "$t/generated-sources/r"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework_res" \
  -S src/main/res "${res_args[@]}" --extra-packages "$extra" -A src/main/assets -0 wav \
  -J "$t/generated-sources/r" -F "$apk"
