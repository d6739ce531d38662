/*
 * Prepares the host runtime launch. It writes the JSON config to paths.config and makes sure the
 * glibc tree's resolv.conf links to paths.resolver. It then returns an unstarted ProcessBuilder
 * that runs the native node library on the host entrypoint, with the workspace as working
 * directory. The environment is cleared and rebuilt, so the process sees only the listed
 * variables, each pointing into the installation or runtime directories. Each call rewrites the
 * config and may recreate the symlink, even if the builder is never started.
 */
package com.evneza.app;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/** Writes the host configuration and builds the runtime process command. */
final class RuntimeCommand {
    /**
     * Same as the full overload, with user plugins left enabled.
     */
    static ProcessBuilder create(
            Context context,
            RuntimePaths paths,
            RuntimeInstaller.Installation installation,
            boolean captureHostProfile) throws Exception {
        return create(context, paths, installation, captureHostProfile, false);
    }

    static ProcessBuilder create(
            Context context,
            RuntimePaths paths,
            RuntimeInstaller.Installation installation,
            boolean captureHostProfile,
            boolean hermeticPluginMode) throws Exception {
        JSONObject config = new JSONObject()
                .put("schemaVersion", 1)
                .put("runtimeDataRoot", paths.data.getAbsolutePath())
                .put("homeRoot", paths.home.getAbsolutePath())
                .put("workspaceRoot", paths.workspace.getAbsolutePath())
                .put("productDatabasePath", new File(paths.data, "evneza.db").getAbsolutePath())
                .put("productMediaRoot", paths.media.getAbsolutePath())
                .put("resourceRoot", new File(installation.app, "resources/dsh").getAbsolutePath());
        // Overwrites any earlier config on every call, encoded as UTF-8.
        Files.write(paths.config.toPath(), config.toString().getBytes(StandardCharsets.UTF_8));

        File executableLibrary = paths.nativeExecutable("libeleckoi_node.so");
        File glibcLibrary = paths.nativeExecutable("libeleckoi_glibc_portable.so");
        File nodeGlibcRoot = new File(installation.rootfs, "usr/glibc");
        // createDirectories makes sure the etc directory exists first. The link is replaced when
        // it is missing, is not a symlink or points elsewhere, and is left alone when already
        // correct.
        Path resolverLink = new File(nodeGlibcRoot, "etc/resolv.conf").toPath();
        Files.createDirectories(resolverLink.getParent());
        if (!Files.isSymbolicLink(resolverLink) ||
                !Files.readSymbolicLink(resolverLink).equals(paths.resolver.toPath())) {
            Files.deleteIfExists(resolverLink);
            Files.createSymbolicLink(resolverLink, paths.resolver.toPath());
        }
        // The first element is a native library file launched as the executable; the entrypoint
        // script and config follow it as arguments.
        List<String> command = new ArrayList<>(Arrays.asList(
                executableLibrary.getAbsolutePath(),
                "--report-exclude-network"
        ));
        String entrypoint = new File(installation.app, "bin/evneza-host.mjs").getAbsolutePath();
        // Only a debuggable build honors the profile request: the profiling script is copied from
        // assets into temp and runs instead of the host script.
        if (captureHostProfile && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            File profileEntrypoint = new File(paths.temp, "startup-profile.mjs");
            try (InputStream input = context.getAssets().open("startup-profile.mjs")) {
                Files.write(
                        profileEntrypoint.toPath(),
                        RuntimeInstaller.readText(input).getBytes(StandardCharsets.UTF_8));
            }
            entrypoint = profileEntrypoint.getAbsolutePath();
        }
        command.addAll(Arrays.asList(entrypoint, "--config", paths.config.getAbsolutePath()));
        // Final argument order: library, --report-exclude-network, entrypoint, --config, config
        // path, then optionally --disable-user-plugins.
        if (hermeticPluginMode) command.add("--disable-user-plugins");
        ProcessBuilder builder = new ProcessBuilder(command).directory(paths.workspace);
        Map<String, String> environment = builder.environment();
        // Clearing drops everything inherited from the app process, so any variable the host needs
        // must be set below.
        environment.clear();
        environment.put("EVNEZA_GLIBC_ROOT", installation.rootfs.getAbsolutePath());
        environment.put("EVNEZA_GLIBC_LOADER", glibcLibrary.getAbsolutePath());
        environment.put("EVNEZA_GLIBC_LIBRARIES",
                new File(nodeGlibcRoot, "lib").getAbsolutePath() + ":" +
                        new File(installation.rootfs, "usr/lib/aarch64-linux-gnu").getAbsolutePath());
        environment.put("EVNEZA_GLIBC_EXEC_SHIM",
                new File(nodeGlibcRoot, "lib/libeleckoi_glibc_exec.so").getAbsolutePath());
        // Drops the first character of nodeExecutable, so an absolute path such as /a/b becomes
        // relative and resolves inside rootfs.
        environment.put("EVNEZA_NODE_PAYLOAD",
                new File(installation.rootfs, installation.nodeExecutable.substring(1)).getAbsolutePath());
        environment.put("EVNEZA_NODE_BOOTSTRAP",
                new File(installation.app, "bin/android-node-bootstrap.cjs").getAbsolutePath());
        environment.put("EVNEZA_LINUX_ROOTFS", installation.rootfs.getAbsolutePath());
        environment.put("EVNEZA_RUNTIME_ROOT", paths.root.getAbsolutePath());
        environment.put("EVNEZA_NATIVE_DIRECTORY", paths.nativeLibraries.getAbsolutePath());
        environment.put("EVNEZA_RESOLVER", paths.resolver.getAbsolutePath());
        // Always the real host script, even when the profiling script is the entrypoint.
        environment.put("EVNEZA_HOST_ENTRYPOINT", new File(installation.app, "bin/evneza-host.mjs").getAbsolutePath());
        environment.put("HOME", paths.home.getAbsolutePath());
        environment.put("DSH_HOME", paths.home.getAbsolutePath());
        environment.put("DSH_TELEMETRY_DISABLED", "1");
        environment.put("LANG", "C.UTF-8");
        environment.put("LC_ALL", "C.UTF-8");
        // Tools are found in the rootfs first, with /system/bin searched last.
        environment.put("PATH",
                new File(installation.rootfs, "usr/bin").getAbsolutePath() + ":" +
                        new File(installation.rootfs, "usr/sbin").getAbsolutePath() + ":/system/bin");
        environment.put("GIT_EXEC_PATH",
                new File(installation.rootfs, "usr/lib/git-core").getAbsolutePath());
        environment.put("GIT_TEMPLATE_DIR",
                new File(installation.rootfs, "usr/share/git-core/templates").getAbsolutePath());
        environment.put("GIT_SSL_CAINFO",
                new File(installation.rootfs, "etc/ssl/certs/ca-certificates.crt").getAbsolutePath());
        // Git ignores system-wide config and never prompts on a terminal; the surrounding
        // variables point its helpers, templates and CA bundle into the rootfs.
        environment.put("GIT_CONFIG_NOSYSTEM", "1");
        environment.put("GIT_TERMINAL_PROMPT", "0");
        environment.put("TMPDIR", paths.temp.getAbsolutePath());
        return builder;
    }
}
