/*
 * A compat text view that draws all its text underlined by adding the underline flag to its paint
 * once at construction.
 */
package com.melnerel.common.ui.view;

import android.content.Context;
import android.graphics.Paint;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class UnderlinedTextView extends AppCompatTextView {

    public UnderlinedTextView(@NonNull Context context) {
        super(context);
        applyUnderline(null, 0);
    }

    public UnderlinedTextView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        applyUnderline(attrs, 0);
    }

    public UnderlinedTextView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyUnderline(attrs, defStyle);
    }

    private void applyUnderline(AttributeSet attrs, int defStyle) {
        // Underline the text
        setPaintFlags(getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    }
}
