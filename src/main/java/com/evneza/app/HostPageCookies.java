/*
 * Installs a host-issued browser session cookie in a cookie store, first expiring any other
 * session cookies of the same dsh-auth form found for the URL. mutations() checks the new
 * Set-Cookie and builds the ordered list of writes; install() reads the existing header, builds
 * that list and applies it one write at a time through asynchronous Store callbacks. Each step
 * rechecks ownerActive, so once it turns false no further writes, success or failure calls happen.
 */
package com.evneza.app;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.regex.Pattern;

final class HostPageCookies {
    /**
     * The name prefix followed by exactly 43 characters from letters, digits, '_' and '-'.
     */
    private static final Pattern SESSION_NAME = Pattern.compile("dsh-auth-[A-Za-z0-9_-]{43}");

    interface Completion {
        void complete(boolean success);
    }

    interface Store {
        String get(String url);

        void set(String url, String cookie, Completion completion);
    }

    private HostPageCookies() {
    }

    /**
     * Returns the trimmed text before the first '=' when it matches SESSION_NAME, else null; a
     * string with no '=' or starting with '=' gives null.
     */
    static String sessionName(String setCookie) {
        if (setCookie == null) return null;
        int equals = setCookie.indexOf('=');
        if (equals <= 0) return null;
        String name = setCookie.substring(0, equals).trim();
        return SESSION_NAME.matcher(name).matches() ? name : null;
    }

    static List<String> mutations(String existingCookieHeader, String hostSetCookie) throws IOException {
        String sessionName = sessionName(hostSetCookie);
        // The value is the text after the first '=' up to the first ';', so a cookie such as
        // "dsh-auth-…=; Path=/" has an empty value and is refused.
        if (sessionName == null
                || hostSetCookie.substring(hostSetCookie.indexOf('=') + 1)
                        .split(";", 2)[0].trim().isEmpty()) {
            throw new IOException("Host did not issue a supported browser session cookie");
        }
        // The linked set drops repeated names while keeping header order; the name being installed
        // is never expired.
        Set<String> stale = new LinkedHashSet<>();
        if (existingCookieHeader != null) {
            for (String existing : existingCookieHeader.split(";")) {
                String name = sessionName(existing);
                if (name != null && !name.equals(sessionName)) {
                    stale.add(name);
                }
            }
        }
        List<String> mutations = new ArrayList<>();
        for (String name : stale) {
            // Max-Age=0 with Path=/ expires the stale cookie.
            mutations.add(name
                    + "=; Max-Age=0; Path=/; HttpOnly; SameSite=Strict");
        }
        // The new cookie is written last, after every stale one has been expired.
        mutations.add(hostSetCookie);
        return mutations;
    }

    static void install(
            Store store,
            String url,
            String hostSetCookie,
            BooleanSupplier ownerActive,
            Runnable success,
            Consumer<String> failure
    ) {
        if (!ownerActive.getAsBoolean()) {
            return;
        }
        List<String> mutations;
        try {
            // The existing header for the URL is read once, before any write.
            mutations = mutations(store.get(url), hostSetCookie);
        } catch (IOException error) {
            failure.accept(error.getMessage());
            return;
        }
        apply(store, url, mutations, 0, ownerActive, success, failure);
    }

    /**
     * Writes mutations[index], then recurses from the store's completion with index + 1; success
     * runs once index reaches the list size, and the first failed write stops the chain without
     * undoing earlier writes.
     */
    private static void apply(
            Store store,
            String url,
            List<String> mutations,
            int index,
            BooleanSupplier ownerActive,
            Runnable success,
            Consumer<String> failure
    ) {
        if (!ownerActive.getAsBoolean()) {
            return;
        }
        if (index == mutations.size()) {
            success.run();
            return;
        }
        store.set(url, mutations.get(index), mutationSucceeded -> {
            // Rechecked because the owner may have gone inactive while the write was pending.
            if (!ownerActive.getAsBoolean()) {
                return;
            }
            if (!mutationSucceeded) {
                failure.accept("Host browser session cookie update failed");
                return;
            }
            apply(store, url, mutations, index + 1, ownerActive, success, failure);
        });
    }
}
