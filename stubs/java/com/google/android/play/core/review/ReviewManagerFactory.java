// Stand-in for the Play Core review service (com.google.android.play:core is served in no
// version): no store is here to show a review, so every request completes unsuccessfully.
package com.google.android.play.core.review;

import android.content.Context;

import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.Task;

public class ReviewManagerFactory {

    public static ReviewManager create(Context context) {
        return new ReviewManager() {
            @Override
            public Task<ReviewInfo> requestReviewFlow() {
                return new UnavailableTask<>();
            }

            @Override
            public Task<Void> launchReviewFlow(android.app.Activity activity, ReviewInfo reviewInfo) {
                return new UnavailableTask<>();
            }
        };
    }

    /** A task that has already completed without a result: no review is available. */
    private static class UnavailableTask<T> extends Task<T> {
        @Override
        public boolean isSuccessful() {
            return false;
        }

        @Override
        public T getResult() {
            throw new IllegalStateException("No review is available: the store is absent");
        }

        @Override
        public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
            listener.onComplete(this);
            return this;
        }
    }
}
