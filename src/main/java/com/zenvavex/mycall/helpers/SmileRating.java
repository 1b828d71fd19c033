/*
 * Builds a horizontal row of five equally wide text faces in code. A tap selects the face unless
 * selection is blocked through noSelection(true). In either case the listener learns which face
 * was tapped and whether it was already selected. Ratings outside the view run from 1 to 5, with 0
 * for none; inside, indexes run from 0 to 4, with -1 for none.
 */
package com.zenvavex.mycall.helpers;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvavex.mycall.R;

/**
 * Five faces from worst (index 0) to best (index 4), each a coloured shape with a word. The
 * selected face has its full colour, the others a faded one.
 */
public class SmileRating extends LinearLayout {

    public interface OnSmileySelectionListener {
        void onSmileySelected(int smiley, boolean reselected);
    }

    /**
     * Index i of WORDS goes with index i of COLOURS; both are ordered from worst to best.
     */
    private static final int[] WORDS = {R.string.smiley_awful, R.string.smiley_bad, R.string.smiley_okay,
            R.string.smiley_good, R.string.smiley_great};
    private static final int[] COLOURS = {0xFFC62828, 0xFFEF6C00, 0xFFF9A825, 0xFF7CB342, 0xFF2E7D32};

    private int selected = -1;
    private boolean selectionNotAllowed;
    private OnSmileySelectionListener listener;

    public SmileRating(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        for (int i = 0; i < WORDS.length; i++) {
            final int smiley = i;
            TextView face = new TextView(context);
            face.setText(WORDS[i]);
            face.setTextColor(Color.BLACK);
            face.setBackgroundColor(COLOURS[i]);
            face.setGravity(Gravity.CENTER);
            face.setPadding(0, 24, 0, 24);
            face.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Computed before select changes selected: tapping face 2 while face 2 is
                    // selected gives true, and the face stays selected.
                    boolean reselected = smiley == selected;
                    if (!selectionNotAllowed) {
                        select(smiley);
                    }
                    if (listener != null) {
                        listener.onSmileySelected(smiley, reselected);
                    }
                }
            });
            // Width 0 with weight 1 splits the row equally among the five faces.
            addView(face, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        // Starts with no face selected, so every face is faded to alpha 90 of 255.
        select(-1);
    }

    private void select(int smiley) {
        selected = smiley;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(i == smiley);
            // setBackgroundColor gave each face its own drawable, so changing one face's alpha
            // leaves the others as they are.
            getChildAt(i).getBackground().setAlpha(i == smiley ? 255 : 90);
        }
    }

    public void setOnSmileySelectionListener(OnSmileySelectionListener listener) {
        this.listener = listener;
    }

    /**
     * The selected index + 1, 0 when no face is selected.
     */
    public int getRating() {
        return selected + 1;
    }

    public void setRating(int rating) {
        // setRating(3) selects index 2 and setRating(0) clears the selection; neither notifies the
        // listener.
        select(rating - 1);
    }

    public void noSelection(boolean notAllowed) {
        selectionNotAllowed = notAllowed;
    }

    public boolean isSelectionNotAllowed() {
        return selectionNotAllowed;
    }
}
