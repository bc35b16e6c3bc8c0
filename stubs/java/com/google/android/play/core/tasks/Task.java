// Stand-in for the Play Core review service (com.google.android.play:core is served in no
// version): the result of a review request, with only the members the app calls.
package com.google.android.play.core.tasks;

public abstract class Task<T> {
    public abstract boolean isSuccessful();

    public abstract T getResult();

    public abstract Task<T> addOnCompleteListener(OnCompleteListener<T> listener);
}
