#!/usr/bin/env bash
# Packs the runtime bundle's stand-in into OUT/runtime as the app's assets: rootfs.tar.gz (whose
# usr/bin/node runs this machine's node), app.tar.gz (the host stand-in with its npm packages) and
# manifest.json with each archive's size and SHA-256. Usage: pack.sh OUT
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
out=$1/runtime
rootfs=$(mktemp -d)
trap 'rm -rf "$rootfs"' EXIT
rm -rf "$out"
mkdir -p "$out" "$rootfs/usr/bin"
ln -s "$(command -v node)" "$rootfs/usr/bin/node"
[ -d "$here/app/node_modules" ] || npm ci --prefix "$here/app" --no-audit --no-fund >&2
archives=""
for target in rootfs app; do
  source=$rootfs
  [ "$target" = app ] && source=$here/app
  tar -C "$source" --owner=0 --group=0 -czf "$out/$target.tar.gz" .
  size=$(stat -c %s "$out/$target.tar.gz")
  sum=$(sha256sum "$out/$target.tar.gz" | cut -d' ' -f1)
  archives="$archives${archives:+, }{\"name\": \"$target.tar.gz\", \"target\": \"$target\", \"size\": $size, \"sha256\": \"$sum\"}"
done
printf '{"nodeExecutable": "/usr/bin/node", "archives": [%s]}\n' "$archives" > "$out/manifest.json"
