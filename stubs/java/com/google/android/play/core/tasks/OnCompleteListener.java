// Stand-in for the Play Core review service (com.google.android.play:core is served in no
// version): the listener of a Task, with only the member the app calls.
package com.google.android.play.core.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
