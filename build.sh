#!/usr/bin/env bash
# Builds the app with Maven where no Android SDK is installed: puts the AARs' classes on the class path,
# compiles res/ and assets/ with Debian's aapt into the resource apk Robolectric reads, builds the native
# tunnel stand-in with gcc, then runs mvn with the given arguments (e.g. `bash build.sh test`).
# -DbuildDir=DIR puts every output in DIR instead of target/.
set -euo pipefail
cd "$(dirname "$0")"
top=$PWD
out=$top/target
for arg in "$@"; do case $arg in -DbuildDir=*) out=${arg#-DbuildDir=};; esac; done
repo=${MAVEN_REPO:-$HOME/.m2/repository}
mvn_repo=()
[ -n "${MAVEN_REPO:-}" ] && mvn_repo=("-Dmaven.repo.local=$MAVEN_REPO")
mkdir -p "$out"

# 1. AARs: classes onto the class path, res/ unpacked for aapt (again only when pom.xml changes).
if [ ! -s "$out/aar-res.txt" ] || [ pom.xml -nt "$out/aar-res.txt" ] || [ build/aars.py -nt "$out/aar-res.txt" ]; then
  mvn -B -q "${mvn_repo[@]}" -Dmaven.ext.class.path= "-DbuildDir=$out" org.apache.maven.plugins:maven-dependency-plugin:3.8.1:tree \
    "-DoutputFile=$out/deps.txt"
  python3 build/aars.py "$out/deps.txt" "$repo" "$out/aars" > "$out/aar-res.txt.tmp"
  mv "$out/aar-res.txt.tmp" "$out/aar-res.txt"
fi

# 2. Resources: the app's R stays the committed R.java; the libraries' R classes are generated.
gen=$out/generated-sources/r
rm -rf "$gen" && mkdir -p "$gen" "$out/generated-test-resources/com/android/tools"
res_args=() packages=()
while read -r dir package; do res_args+=(-S "$dir"); packages+=("$package"); done < "$out/aar-res.txt"
aapt package -f -m --auto-add-overlay --no-crunch -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -J "$gen" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$out/resources.ap_"
rm -f "$gen/com/fast/voicevpn/R.java"
# aapt 10 drops android:lStar (unknown to its framework); androidx.core reads it under this name.
sed -i 's/public static final int ColorStateListItem_lStar=\(.*\);/&\n        public static final int ColorStateListItem_android_lStar=\1;/' \
  "$gen/androidx/core/R.java"
cat > "$out/generated-test-resources/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=com.fast.voicevpn
PROPS

# 3. The native tunnel stand-in (stubs/native) for the machine this runs on.
if compgen -G "stubs/native/*.c" > /dev/null; then
  java_home=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
  mkdir -p "$out/native"
  gcc -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" stubs/native/*.c \
    -o "$out/native/libhev-socks5-tunnel.so"
fi

mvn -B "${mvn_repo[@]}" "$@"
