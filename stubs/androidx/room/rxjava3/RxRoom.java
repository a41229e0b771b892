/*
 * Stand-in for androidx.room:room-rxjava3 (not served): what the DAO code that Room's annotation
 * processor writes for RxJava 3 calls. Room also asks for this class before writing such code.
 */
package androidx.room.rxjava3;

import java.util.concurrent.Callable;

import io.reactivex.rxjava3.core.Single;

public final class RxRoom {

    private RxRoom() {
    }

    /** A Single that runs the query on each subscription; a query error (or no row) is its error. */
    public static <T> Single<T> createSingle(final Callable<? extends T> callable) {
        return Single.create(emitter -> {
            try {
                emitter.onSuccess(callable.call());
            } catch (Throwable e) {
                emitter.tryOnError(e);
            }
        });
    }
}
