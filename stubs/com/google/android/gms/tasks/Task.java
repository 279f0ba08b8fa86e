// Stand-in for com.google.android.gms.tasks.Task (Google Play services Tasks API): the result of
// an asynchronous operation, with the members the app and kotlinx-coroutines-play-services' await()
// call. TaskCompletionSource makes the working instances.
package com.google.android.gms.tasks;

import java.util.concurrent.Executor;

public abstract class Task<TResult> {
    public abstract boolean isComplete();

    public abstract boolean isSuccessful();

    public abstract boolean isCanceled();

    /** The result; throws IllegalStateException before completion and wraps a failure in a RuntimeException. */
    public abstract TResult getResult();

    public abstract Exception getException();

    /**
     * Play services runs this listener on the main thread; here it runs on the completing thread.
     */
    public abstract Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener);

    public abstract Task<TResult> addOnFailureListener(OnFailureListener listener);

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        throw new UnsupportedOperationException("addOnCompleteListener is not implemented");
    }

    public Task<TResult> addOnCompleteListener(Executor executor, OnCompleteListener<TResult> listener) {
        throw new UnsupportedOperationException("addOnCompleteListener is not implemented");
    }
}
