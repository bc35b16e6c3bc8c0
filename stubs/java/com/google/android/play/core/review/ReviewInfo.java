// Stand-in for the Play Core review service (com.google.android.play:core is served in no
// version): the handle of a review flow, which this stand-in never hands out.
package com.google.android.play.core.review;

public abstract class ReviewInfo {
}
