package com.evneza.app;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.Consumer;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Copies the runtime archives listed in assets/runtime/manifest.json, checks their size and
 * SHA-256, and extracts them under the runtime root. A copy of the manifest is saved after a good
 * install, so later launches with the same bundle go straight to the check.
 */
final class RuntimeInstaller {
    static final class Installation {
        final File app;
        final File rootfs;
        final String nodeExecutable;

        Installation(File app, File rootfs, String nodeExecutable) {
            this.app = app;
            this.rootfs = rootfs;
            this.nodeExecutable = nodeExecutable;
        }
    }

    private RuntimeInstaller() {
    }

    static boolean installed(RuntimePaths paths) {
        return saved(paths).isFile();
    }

    private static File saved(RuntimePaths paths) {
        return new File(paths.root, "manifest.json");
    }

    static Installation install(Context context, RuntimePaths paths,
            Consumer<RuntimeInstallProgress> progress) throws Exception {
        AssetManager assets = context.getAssets();
        String text = readText(assets.open("runtime/manifest.json"));
        JSONObject manifest = new JSONObject(text);
        File saved = saved(paths);
        boolean current = saved.isFile() && text.equals(readText(new FileInputStream(saved)));
        if (!current) {
            Files.deleteIfExists(saved.toPath());
            JSONArray archives = manifest.getJSONArray("archives");
            int count = archives.length();
            for (int index = 0; index < count; index++) {
                JSONObject archive = archives.getJSONObject(index);
                int number = index + 1;
                long size = archive.getLong("size");
                File copy = new File(paths.temp, archive.getString("name"));
                try (InputStream input = assets.open("runtime/" + archive.getString("name"));
                        OutputStream output = new FileOutputStream(copy)) {
                    RuntimeArchiveCopy.copy(input, output, size, archive.getString("sha256"),
                            copied -> progress.accept(
                                    RuntimeInstallProgress.copying(number, count, copied, size)));
                }
                progress.accept(RuntimeInstallProgress.extracting(number, count));
                File target = new File(paths.root, archive.getString("target"));
                if (target.exists()) BrowserUploads.deleteSession(target.toPath());
                extract(copy, target.toPath());
                Files.delete(copy.toPath());
            }
        }
        progress.accept(RuntimeInstallProgress.checking());
        String node = manifest.getString("nodeExecutable");
        Installation installation = new Installation(new File(paths.root, "app"),
                new File(paths.root, "rootfs"), node);
        if (!new File(installation.rootfs, node.substring(1)).exists()
                || !new File(installation.app, "bin/evneza-host.mjs").isFile()) {
            Files.deleteIfExists(saved.toPath());
            throw new IOException("本地运行环境不完整，请重新打开应用");
        }
        if (!current) Files.write(saved.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return installation;
    }

    /** Extracts a tar.gz archive, keeping executable modes and symbolic links. */
    private static void extract(File archive, Path target) throws IOException {
        Files.createDirectories(target);
        try (TarArchiveInputStream tar = new TarArchiveInputStream(new GzipCompressorInputStream(
                new BufferedInputStream(new FileInputStream(archive))))) {
            for (TarArchiveEntry entry; (entry = tar.getNextEntry()) != null; ) {
                Path path = target.resolve(entry.getName()).normalize();
                if (!path.startsWith(target)) throw new IOException("Runtime archive entry outside its folder");
                if (entry.isDirectory()) {
                    Files.createDirectories(path);
                    continue;
                }
                Files.createDirectories(path.getParent());
                if (entry.isSymbolicLink()) {
                    Files.createSymbolicLink(path, Paths.get(entry.getLinkName()));
                    continue;
                }
                Files.copy(tar, path);
                if ((entry.getMode() & 0111) != 0) path.toFile().setExecutable(true, false);
            }
        }
    }

    static String readText(InputStream input) throws IOException {
        try (InputStream stream = input) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int read; (read = stream.read(buffer)) != -1; ) output.write(buffer, 0, read);
            return output.toString(StandardCharsets.UTF_8.name());
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) text.append(String.format("%02x", value & 0xff));
        return text.toString();
    }
}
