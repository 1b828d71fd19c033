/*
 * A RatingBar with no behaviour of its own; the constructor that takes attributes lets a layout
 * inflate it.
 */
package com.zenvavex.mycall.helpers;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RatingBar;

/**
 * The popup's star rating bar.
 */
public class CustomStarRating extends RatingBar {

    public CustomStarRating(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
