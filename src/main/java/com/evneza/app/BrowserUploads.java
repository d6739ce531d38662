package com.evneza.app;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

final class BrowserUploads implements AutoCloseable {
    static final class Input {
        final String name;
        final Source source;

        Input(String name, Source source) {
            this.name = name;
            this.source = source;
        }
    }

    interface Source {
        InputStream open() throws IOException;
    }

    private final Path root;
    private final FileChannel owner;
    private final FileLock ownership;

    BrowserUploads(Path cacheDirectory) throws IOException {
        // Held until the owner file is locked, so a pruner never takes a session being built.
        synchronized (BrowserUploads.class) {
            pruneClosedSessions(cacheDirectory);
            root = Files.createTempDirectory(cacheDirectory, "gecko-uploads-");
            owner = FileChannel.open(
                    root.resolve(".owner"),
                    StandardOpenOption.CREATE_NEW,
                    StandardOpenOption.WRITE
            );
            ownership = owner.lock();
        }
    }

    private static synchronized void pruneClosedSessions(Path cacheDirectory) throws IOException {
        try (DirectoryStream<Path> sessions = Files.newDirectoryStream(
                cacheDirectory,
                "gecko-uploads-*"
        )) {
            for (Path session : sessions) {
                if (!Files.isDirectory(session, LinkOption.NOFOLLOW_LINKS)) {
                    continue;
                }
                Path ownerFile = session.resolve(".owner");
                if (!Files.isRegularFile(ownerFile, LinkOption.NOFOLLOW_LINKS)) {
                    try (DirectoryStream<Path> children = Files.newDirectoryStream(session)) {
                        if (!children.iterator().hasNext()) {
                            Files.delete(session);
                        }
                    }
                    continue;
                }

                // The owner lock can only be taken once the owning session has closed.
                boolean closed;
                try (FileChannel channel = FileChannel.open(
                        ownerFile,
                        StandardOpenOption.WRITE
                )) {
                    FileLock lock = channel.tryLock();
                    closed = lock != null;
                    if (lock != null) {
                        lock.close();
                    }
                } catch (OverlappingFileLockException active) {
                    continue;
                }
                if (closed) {
                    deleteSession(session);
                }
            }
        }
    }

    static void deleteSession(Path session) throws IOException {
        try (Stream<Path> paths = Files.walk(session)) {
            Path[] entries = paths.sorted(Comparator.reverseOrder()).toArray(Path[]::new);
            for (Path path : entries) {
                Files.delete(path);
            }
        }
    }

    synchronized List<File> stage(List<Input> inputs) throws IOException {
        if (!Files.isDirectory(root)) {
            throw new IOException("Upload session is closed");
        }
        List<File> staged = new ArrayList<>();
        List<Path> created = new ArrayList<>();
        try {
            for (Input input : inputs) {
                if (input.name == null || input.name.isEmpty()
                        || input.name.equals(".") || input.name.equals("..")
                        || input.name.indexOf('/') >= 0
                        || input.name.indexOf('\\') >= 0
                        || input.name.indexOf('\u0000') >= 0) {
                    throw new IOException("Selected file has no valid display name");
                }
                Path directory = Files.createTempDirectory(root, "selection-");
                created.add(directory);
                Path file = directory.resolve(input.name);
                created.add(file);
                try (InputStream stream = input.source.open()) {
                    if (stream == null) {
                        throw new IOException("Selected file could not be opened");
                    }
                    Files.copy(stream, file);
                }
                staged.add(file.toFile());
            }
            return staged;
        } catch (Exception failed) {
            IOException error = failed instanceof IOException
                    ? (IOException) failed
                    : new IOException(failed);
            Collections.reverse(created);
            for (Path value : created) {
                try {
                    Files.deleteIfExists(value);
                } catch (IOException cleanupFailure) {
                    error.addSuppressed(cleanupFailure);
                }
            }
            throw error;
        }
    }

    @Override
    public synchronized void close() throws IOException {
        if (!owner.isOpen()) {
            return;
        }
        try {
            ownership.release();
        } finally {
            owner.close();
        }
        deleteSession(root);
    }
}
