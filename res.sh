#!/bin/bash
# Mavenから（generate-sources）呼ばれる。入力: target/aars/{main,test}/*.aar（maven-dependency-pluginがコピー）
# 1) 各AARのclasses.jar（とlibs/*.jar）を target/classes（main）か target/test-classes（test）に展開
# 2) アプリとライブラリのresをaaptにかけ、アプリと各ライブラリのR.javaと、リソースのapkを作る
# 3) Robolectric用に com/android/tools/test_config.properties を書く（バイナリリソース）
set -euo pipefail
cd "$(dirname "$0")"
T="$PWD/target"
FRAMEWORK=${FRAMEWORK:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null && [ -f "$FRAMEWORK" ] || { echo "need: apt-get install -y aapt android-framework-res" >&2; exit 1; }
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
res_args=(); pkgs=()
for scope in main test; do
  out="$T/classes"; [ $scope = test ] && out="$T/test-classes"
  for aar in "$T/aars/$scope"/*.aar; do
    # testのAARのうち、mainにもあるものは展開済み
    [ $scope = test ] && [ -f "$T/aars/main/$(basename "$aar")" ] && continue
    d="$T/aar/$(basename "$aar" .aar)"
    mkdir -p "$d" && (cd "$d" && jar xf "$aar")
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && (cd "$out" && jar xf "$j" && rm -f META-INF/MANIFEST.MF)
    done
    if [ $scope = main ]; then
      if [ -d "$d/res" ]; then
        # aapt1は新しいAARの <id name=".."/> を知らず、API 29のframework-res.apkには
        # android:lStar（API 31、androidx.core 1.7以降が使う）がない
        find "$d/res" -path '*/values*/*.xml' -exec sed -i \
          -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
          -e '/<attr name="android:lStar"\s*\/>/d' {} +
        res_args+=(-S "$d/res")
      fi
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I "$FRAMEWORK" --extra-packages "$extra" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=jp.mirelio.influencer
PROPS
