#!/usr/bin/env bash
# Stand-in for the two download servers (the Adoptium API and the launcher update server), on 127.0.0.1.
# Usage: bash stubs/serve.sh [port] [version]. Lays out target/stubs/www and serves it:
# - at the Adoptium path that JavaRuntimeFetcher asks for here, a .tar.gz in Adoptium's shape holding a
#   runtime made with jlink from this machine's JDK;
# - under launcher/, version.txt and launcher.jar built from stubs/Launcher.java for that version.
# Run again with another version, it publishes that one.
set -eu
port=${1:-8080}
version=${2:-1.0}
cd "$(dirname "$0")/.."
out=target/stubs
www=$out/www
case $(uname -m) in aarch64 | arm64) arch=aarch64 ;; *) arch=x64 ;; esac
jre=$www/v3/binary/latest/21/ga/linux/$arch/jre/hotspot/normal/eclipse
if [ ! -f "$jre" ]; then
    rm -rf "$out/jre"
    jlink --add-modules java.base --strip-debug --no-header-files --no-man-pages --output "$out/jre/jdk-21-jre"
    mkdir -p "$(dirname "$jre")"
    tar -czf "$jre" -C "$out/jre" jdk-21-jre
fi
mkdir -p "$out/classes" "$www/launcher"
javac -d "$out/classes" stubs/Launcher.java
echo "$version" > "$out/classes/version.txt"
jar cfe "$www/launcher/launcher.jar" Launcher -C "$out/classes" .
cp "$out/classes/version.txt" "$www/launcher/version.txt"
exec python3 -m http.server "$port" --bind 127.0.0.1 --directory "$www"
