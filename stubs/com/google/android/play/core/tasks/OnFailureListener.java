// Stand-in for Play Core 1.x, written for this project; not the library itself.
package com.google.android.play.core.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
