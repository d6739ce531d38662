/*
 * Streams a runtime archive to an output while counting bytes and hashing them with SHA-256, and
 * rejects it unless it has exactly the declared size and lowercase hex checksum. progress receives
 * 0 first, then the running byte count after each chunk of up to 64 KiB.
 */
package com.evneza.app;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.function.LongConsumer;

final class RuntimeArchiveCopy {
    static void copy(InputStream input, OutputStream output, long size, String sha256, LongConsumer progress) throws IOException, NoSuchAlgorithmException {
        if (size <= 0 || !sha256.matches("[a-f0-9]{64}")) {
            throw new IOException("Invalid runtime archive size or checksum");
        }
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        long copied = 0;
        progress.accept(0);
        byte[] buffer = new byte[64 * 1024];
        for (int read; (read = input.read(buffer)) != -1; ) {
            // Checked before writing, so output never receives more than size bytes; after any
            // thrown error the output may hold a partial copy.
            if (read > size - copied) throw new IOException("Runtime archive exceeds declared size");
            output.write(buffer, 0, read);
            digest.update(buffer, 0, read);
            copied += read;
            progress.accept(copied);
        }
        if (copied != size || !RuntimeInstaller.hex(digest.digest()).equals(sha256)) {
            throw new IOException("Runtime archive size or checksum mismatch");
        }
    }
}
