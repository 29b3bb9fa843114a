#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar: their classes go to target/classes, and aapt
# makes R for the app and each library, and the resource apk that Robolectric loads.
set -e
cd "$(dirname "$0")/target"
res=() pkgs=()
for aar in aar/*.aar; do
	dir=${aar%.aar}
	rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
	unzip -qo "$dir/classes.jar" -d classes
	[ -d "$dir/res" ] && res+=(-S "$dir/res")
	pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml"))
done
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
	-I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r -F app.ap_ \
	--extra-packages "$(IFS=:; echo "${pkgs[*]}")"
