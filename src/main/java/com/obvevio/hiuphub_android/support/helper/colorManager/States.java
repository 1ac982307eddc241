/*
 * Builds a ColorStateList giving one color for checked views and another for all others.
 */
package com.obvevio.hiuphub_android.support.helper.colorManager;

import android.content.res.ColorStateList;

public class States {

    public static ColorStateList getStates(int checked, int unchecked)
    {
        // The negated attribute id matches any state lacking checked, so these two rows cover
        // every case.
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_checked}, // checked
                new int[]{-android.R.attr.state_checked}, // unchecked
        };

        int[] colors = new int[]{
                checked, // checked
                unchecked, // unchecked
        };

        return new ColorStateList(states, colors);
    }
}
