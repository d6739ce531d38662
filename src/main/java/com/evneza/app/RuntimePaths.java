package com.evneza.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Folders and files of the installed runtime under files/runtime. */
final class RuntimePaths {
    final File root;
    final File data;
    final File home;
    final File workspace;
    final File media;
    final File temp;
    final File config;
    final File resolver;
    final File nativeLibraries;

    RuntimePaths(Context context) throws IOException {
        root = new File(context.getFilesDir(), "runtime");
        data = directory("data");
        home = directory("home");
        workspace = directory("workspace");
        media = directory("media");
        temp = directory("tmp");
        config = new File(root, "host-config.json");
        resolver = new File(root, "resolv.conf");
        // The host's resolver reads this file through the rootfs link that RuntimeCommand makes:
        // the current network's DNS servers, else this device.
        StringBuilder servers = new StringBuilder();
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        LinkProperties link = connectivity.getLinkProperties(connectivity.getActiveNetwork());
        if (link != null) {
            for (InetAddress server : link.getDnsServers()) {
                servers.append("nameserver ").append(server.getHostAddress()).append('\n');
            }
        }
        if (servers.length() == 0) servers.append("nameserver 127.0.0.1\n");
        Files.write(resolver.toPath(), servers.toString().getBytes(StandardCharsets.UTF_8));
        nativeLibraries = new File(context.getApplicationInfo().nativeLibraryDir);
    }

    private File directory(String name) throws IOException {
        File folder = new File(root, name);
        Files.createDirectories(folder.toPath());
        return folder;
    }

    File nativeExecutable(String name) {
        return new File(nativeLibraries, name);
    }
}
