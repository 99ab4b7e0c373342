/*
 * Tints a progress bar's indeterminate drawable with a color from its XML attribute, falling back
 * to the theme's colorAccent when that attribute is absent or 0. applyAttributes resolves the
 * color once at construction, and setIndeterminateDrawableColorFilter applies it as an SRC_IN
 * color filter. The drawable is left untouched if the resolved color is still 0.
 */
package com.melnerel.common.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.melnerel.common.R;

public class FilterColorProgressBar extends ProgressBar {

    public FilterColorProgressBar(@NonNull Context context) {
        super(context);
        applyAttributes(null, 0, 0);
    }

    public FilterColorProgressBar(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(attrs, 0, 0);
    }

    public FilterColorProgressBar(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyAttributes(attrs, defStyle, 0);
    }

    /**
     * defStyleRes is 0 from every constructor here; the first TypedArray is recycled before the
     * variable is reused for the theme lookup.
     */
    private void applyAttributes(AttributeSet attrs, int defStyle, int defStyleRes) {
        TypedArray styledAttributes = getContext().obtainStyledAttributes(attrs, R.styleable.FilterColorProgressBar, defStyle, defStyleRes);
        int indeterminateDrawableColor = styledAttributes.getColor(R.styleable.FilterColorProgressBar_indeterminateDrawableControlColor, 0);
        styledAttributes.recycle();
        if (indeterminateDrawableColor == 0) {
            // Fall back to the theme's accent color
            int[] resolveTypedValue = new int[] { R.attr.colorAccent };
            styledAttributes = getContext().obtainStyledAttributes(resolveTypedValue);
            // Index 0 is the single attribute requested; a theme without colorAccent yields 0,
            // which leaves the drawable unfiltered.
            indeterminateDrawableColor = styledAttributes.getColor(0, 0);
            styledAttributes.recycle();
        }
        setIndeterminateDrawableColorFilter(indeterminateDrawableColor);
    }

    private void setIndeterminateDrawableColorFilter(@ColorInt int color) {
        if (color != 0) {
            // Attempt to get drawable from progressBar
            Drawable drawable = getIndeterminateDrawable();
            if (drawable != null) {
                // Mutate and apply color filter
                drawable.mutate();
                // SRC_IN keeps the drawable's shape and alpha but paints every visible pixel in
                // the given color.
                drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
            // Reapply drawable to progressBar
            setIndeterminateDrawable(drawable);
        }
    }
}
