// Stand-in for Play services' Task: a result that arrives later; listeners run on the main thread.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Task<T> {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private final List<OnSuccessListener<? super T>> listeners = new ArrayList<>();
    private boolean done;
    private T result;

    /** Sets the result once; every listener is called with it on the main thread. */
    public synchronized void setResult(T value) {
        if (done) return;
        done = true;
        result = value;
        for (OnSuccessListener<? super T> l : listeners) MAIN.post(() -> l.onSuccess(value));
        listeners.clear();
    }

    public synchronized Task<T> addOnSuccessListener(OnSuccessListener<? super T> l) {
        if (done) { T r = result; MAIN.post(() -> l.onSuccess(r)); }
        else listeners.add(l);
        return this;
    }
}
