// Stand-in for Play Core 1.x, written for this project; not the library itself.
// A task that has already succeeded with its result; listeners run on the main thread.
package com.google.android.play.core.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<T> {
    private final T result;

    public Task(T result) {
        this.result = result;
    }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
        return this;
    }

    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onSuccess(result));
        return this;
    }

    // This task never fails, so the listener is never called.
    public Task<T> addOnFailureListener(OnFailureListener listener) {
        return this;
    }
}
