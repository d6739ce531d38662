// Stand-in for GeckoView (no reachable registry serves it): only the members EvneZa calls, see README.
package org.mozilla.geckoview;

import java.util.ArrayList;
import java.util.List;

/** A value or an error that arrives later; callbacks run on the thread that completes it. */
public class GeckoResult<T> {
    public interface Consumer<T> {
        void accept(T value);
    }

    private final List<Runnable> callbacks = new ArrayList<>();
    private boolean done;
    private T value;
    private Throwable error;

    public static <U> GeckoResult<U> fromValue(U value) {
        GeckoResult<U> result = new GeckoResult<>();
        result.complete(value);
        return result;
    }

    public void complete(T value) {
        finish(value, null);
    }

    public void completeExceptionally(Throwable error) {
        finish(null, error);
    }

    private void finish(T result, Throwable failure) {
        List<Runnable> ready;
        synchronized (this) {
            if (done) throw new IllegalStateException("GeckoResult is already complete");
            done = true;
            value = result;
            error = failure;
            ready = new ArrayList<>(callbacks);
            callbacks.clear();
        }
        for (Runnable callback : ready) callback.run();
    }

    public void accept(Consumer<T> valueConsumer, Consumer<Throwable> errorConsumer) {
        Runnable callback = () -> {
            if (error == null) {
                if (valueConsumer != null) valueConsumer.accept(value);
            } else if (errorConsumer != null) {
                errorConsumer.accept(error);
            }
        };
        synchronized (this) {
            if (!done) {
                callbacks.add(callback);
                return;
            }
        }
        // Here a result that is already complete runs the callback at once on the caller's thread.
        // GeckoView instead dispatches callbacks through the result's Looper.
        callback.run();
    }
}
