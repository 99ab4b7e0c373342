/*
 * Builds a two-state tint from theme colors and the view's own attributes, and applies it once
 * during construction through the support tint API.
 */
package com.melnerel.common.ui.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatRadioButton;
import android.util.AttributeSet;

import com.melnerel.common.R;

/**
 * Radio button tinted with {@code colorPrimary} when unchecked and {@code colorAccent} when checked,
 * unless other tint colors are given.
 */
public class ExtendedRadioButton extends AppCompatRadioButton {

    public ExtendedRadioButton(Context context) {
        super(context);
        applyAttributes(null, 0);
    }

    public ExtendedRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(attrs, 0);
    }

    public ExtendedRadioButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyAttributes(attrs, defStyle);
    }

    private void applyAttributes(AttributeSet attrs, int defStyle) {
        // Read from the context theme alone; a theme without these colors gives 0, which is fully
        // transparent.
        TypedArray themeColors = getContext().obtainStyledAttributes(
                new int[]{
                        R.attr.colorPrimary,
                        R.attr.colorAccent}
        );
        int defaultColor = themeColors.getColor(0, 0);
        int defaultColorAccent = themeColors.getColor(1, 0);
        themeColors.recycle();

        // The view's tintColor and tintColorChecked attributes, resolved with defStyle as the
        // default style attribute, override the theme colors.
        TypedArray attributes = getContext().obtainStyledAttributes(attrs, R.styleable.ExtendedRadioButton, defStyle, 0);
        int normalColor = attributes.getColor(R.styleable.ExtendedRadioButton_tintColor, defaultColor);
        int selectedColor = attributes.getColor(R.styleable.ExtendedRadioButton_tintColorChecked, defaultColorAccent);
        attributes.recycle();

        // ColorStateList uses the first matching state set; the negated attribute matches only
        // while the button is unchecked.
        ColorStateList colorStateList = new ColorStateList(
                new int[][]{
                        new int[]{-android.R.attr.state_checked},
                        new int[]{android.R.attr.state_checked},
                },
                new int[]{
                        normalColor,
                        selectedColor
                }
        );
        setSupportButtonTintList(colorStateList);
    }
}
