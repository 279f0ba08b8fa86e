// Stand-in for com.google.android.gms.tasks.TaskCompletionSource (Google Play services Tasks API):
// the producer side of a Task. Listeners given no executor run on the thread that completes the
// task, or at once when it is already complete; each listener runs once.
package com.google.android.gms.tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class TaskCompletionSource<TResult> {
    private final SourceTask<TResult> task = new SourceTask<>();

    public Task<TResult> getTask() {
        return task;
    }

    public void setResult(TResult result) {
        if (!task.complete(result, null)) throw new IllegalStateException("Task is already complete");
    }

    public void setException(Exception e) {
        if (!task.complete(null, e)) throw new IllegalStateException("Task is already complete");
    }

    private static final class SourceTask<TResult> extends Task<TResult> {
        private final List<Runnable> pending = new ArrayList<>();
        private boolean complete;
        private TResult result;
        private Exception exception;

        boolean complete(TResult value, Exception failure) {
            List<Runnable> toRun;
            synchronized (this) {
                if (complete) return false;
                complete = true;
                result = value;
                exception = failure;
                toRun = new ArrayList<>(pending);
                pending.clear();
            }
            for (Runnable r : toRun) r.run();
            return true;
        }

        private Task<TResult> whenComplete(Executor executor, Runnable action) {
            Runnable run = executor == null ? action : () -> executor.execute(action);
            synchronized (this) {
                if (!complete) {
                    pending.add(run);
                    return this;
                }
            }
            run.run();
            return this;
        }

        @Override public synchronized boolean isComplete() { return complete; }

        @Override public synchronized boolean isSuccessful() { return complete && exception == null; }

        /**
         * Always false: this source cannot cancel, while a Play services TaskCompletionSource can
         * be cancelled through a CancellationToken.
         */
        @Override public boolean isCanceled() { return false; }

        @Override public synchronized TResult getResult() {
            if (!complete) throw new IllegalStateException("Task is not yet complete");
            // Play services wraps the failure in RuntimeExecutionException, a RuntimeException
            // subclass, rather than a plain RuntimeException.
            if (exception != null) throw new RuntimeException(exception);
            return result;
        }

        @Override public synchronized Exception getException() { return exception; }

        @Override public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
            return whenComplete(null, () -> { if (isSuccessful()) listener.onSuccess(result); });
        }

        @Override public Task<TResult> addOnFailureListener(OnFailureListener listener) {
            return whenComplete(null, () -> { if (exception != null) listener.onFailure(exception); });
        }

        @Override public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
            return whenComplete(null, () -> listener.onComplete(this));
        }

        @Override public Task<TResult> addOnCompleteListener(Executor executor, OnCompleteListener<TResult> listener) {
            return whenComplete(executor, () -> listener.onComplete(this));
        }
    }
}
