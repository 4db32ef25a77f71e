package com.lanrorex.firewall.utility.view;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.button.MaterialButton;

/**
 * The app's main action button (first-launch accept, the speed test's start and stop). It is a
 * plain MaterialButton, so the text, the enabled state and the click listener behave as usual
 * and the look comes from the layout and the theme.
 */
public class MainButton extends MaterialButton {

    public MainButton(Context context) {
        super(context);
    }

    public MainButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MainButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
