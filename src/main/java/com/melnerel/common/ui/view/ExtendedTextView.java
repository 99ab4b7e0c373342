/*
 * Adds per-state tinting and letter spacing to AutoResizeTextView, all read from style attributes
 * once at construction. Background and compound drawables go through tintDrawable, which wraps
 * each one and gives it a ColorStateList from createColorStateList, deriving unset colors from the
 * default one. Letter spacing is kept in lettersSpacingCompat and reapplied on every setText. On
 * Lollipop and later the platform draws it; earlier, the text is rebuilt from originalText with
 * scaled no-break spaces.
 */
package com.melnerel.common.ui.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ScaleXSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import com.melnerel.common.R;

import java.util.ArrayList;
import java.util.List;

public class ExtendedTextView extends AutoResizeTextView {
    /**
     * Measured in ems, the same unit the platform letter spacing uses; 0 turns spacing off on
     * every version.
     */
    private float lettersSpacingCompat; // For automatically applying a backwards-compatible letters spacing
    private CharSequence originalText; // The text as set, without the spacing that insertLetterSpacing adds

    public ExtendedTextView(@NonNull Context context) {
        super(context);
        initialize(null, 0);
    }

    public ExtendedTextView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initialize(attrs, 0);
    }

    public ExtendedTextView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(attrs, defStyle);
    }

    /**
     * Every color defaults to 0, which hasColor treats as unset. This runs after the superclass
     * constructor, so the background and compound drawables from XML are already there to be
     * tinted.
     */
    private void initialize(AttributeSet attrs, int defStyle) {
        TypedArray styledAttributes = getContext().obtainStyledAttributes(attrs, R.styleable.ExtendedTextView, defStyle, 0);
        int colorStateDisabled            = styledAttributes.getColor(R.styleable.ExtendedTextView_tintColorDisabled, 0);
        int colorStateSelected            = styledAttributes.getColor(R.styleable.ExtendedTextView_tintColorSelected, 0);
        int colorStatePressed             = styledAttributes.getColor(R.styleable.ExtendedTextView_tintColorPressed, 0);
        int colorStateDefault             = styledAttributes.getColor(R.styleable.ExtendedTextView_tintColorDefault, 0);
        int drawablesStateDisabled        = styledAttributes.getColor(R.styleable.ExtendedTextView_drawablesTintColorDisabled, 0);
        int drawablesStateSelected        = styledAttributes.getColor(R.styleable.ExtendedTextView_drawablesTintColorSelected, 0);
        int drawablesStatePressed         = styledAttributes.getColor(R.styleable.ExtendedTextView_drawablesTintColorPressed, 0);
        int drawablesStateDefault         = styledAttributes.getColor(R.styleable.ExtendedTextView_drawablesTintColorDefault, 0);
        float letterSpacing               = styledAttributes.getFloat(R.styleable.ExtendedTextView_letterSpacing, 0);
        setTextAdjustEnabled(styledAttributes.getBoolean(R.styleable.ExtendedTextView_textSizeAdjustEnabled, false));
        styledAttributes.recycle();
        setBackgroundTint(colorStateDisabled, colorStateSelected, colorStatePressed, colorStateDefault);
        setCompoundDrawablesTint(drawablesStateDisabled, drawablesStateSelected, drawablesStatePressed, drawablesStateDefault);
        // Also re-renders text that the superclass constructor set while lettersSpacingCompat was
        // still 0.
        setLettersSpacingCompat(letterSpacing);
        invalidate();
    }

    public float getLettersSpacingCompat() {
        return lettersSpacingCompat;
    }

    public void setLettersSpacingCompat(float letterSpacing) {
        lettersSpacingCompat = letterSpacing;
        applyLetterSpacing();
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        // Stored before the superclass call so the spacing step below rebuilds from this text and
        // not an older one.
        originalText = text;
        super.setText(text, type);
        // Reapplies the letter spacing after the text changes
        setLettersSpacingCompat(lettersSpacingCompat);
    }

    private void applyLetterSpacing() {
        // Lollipop and later use the platform letter spacing; earlier versions go through
        // insertLetterSpacing instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            super.setLetterSpacing(lettersSpacingCompat);
        } else {
            insertLetterSpacing();
        }
    }

    /**
     * Does nothing without a background; otherwise sets back the tinted wrapper, or the same
     * drawable when tintDrawable finds no colors to apply.
     */
    public void setBackgroundTint (@ColorInt int stateDisabled, @ColorInt int stateSelected, @ColorInt int statePressed, @ColorInt int stateDefault) {
        Drawable drawable = tintDrawable(getBackground(), stateDisabled, stateSelected, statePressed, stateDefault);
        if (drawable != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                setBackground(drawable);
            } else {
                setBackgroundDrawable(drawable);
            }
        }
    }

    /**
     * getCompoundDrawables returns left, top, right and bottom in that order, so the four indexes
     * map straight back; null slots stay null through tintDrawable.
     */
    private void setCompoundDrawablesTint(@ColorInt int stateDisabled, @ColorInt int stateSelected, @ColorInt int statePressed, @ColorInt int stateDefault) {
        Drawable[] drawables = getCompoundDrawables();
        Drawable[] tinted = new Drawable[drawables.length];
        for (int i = 0; i < drawables.length; i++) {
            tinted[i] = tintDrawable(drawables[i], stateDisabled, stateSelected, statePressed, stateDefault);
        }
        setCompoundDrawables(tinted[0], tinted[1], tinted[2], tinted[3]);
    }

    /**
     * Returns null for null, the same drawable when none of the selected, pressed or default
     * colors is set, and otherwise a mutated wrapper carrying the state list; a disabled color
     * alone does not start tinting.
     */
    private Drawable tintDrawable(Drawable drawable, @ColorInt int stateDisabled, @ColorInt int stateSelected, @ColorInt int statePressed, @ColorInt int stateDefault) {
        if (drawable == null) return null;
        // Leaves the drawable untinted when no selected, pressed or default color is set
        if (!hasColor(stateSelected) && !hasColor(statePressed) && !hasColor(stateDefault)) return drawable;
        // Wrap and mutate the drawable so the tint does not affect other users of it
        drawable = DrawableCompat.wrap(drawable).mutate();
        // Construct android states for color state lists used in tinting
        ColorStateList stateList = createColorStateList(stateDisabled, stateSelected, statePressed, stateDefault);
        if (stateList != null) {
            // Apply tinting according to provided color state list
            DrawableCompat.setTintList(drawable, stateList);
        }
        return drawable;
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        invalidate();
    }

    /**
     * Fills unset colors from the default, then lists entries most specific first, because a
     * ColorStateList uses the first entry that matches and the empty state set at the end matches
     * anything. Example: default 0xFF2196F3 gives disabled alpha round(255 × 0.3) = 77 and pressed
     * alpha round(255 × 0.8) = 204, both with the same RGB. With no default, transparent (0) is
     * used, so derived disabled and pressed colors are also 0 and get no entry.
     */
    private ColorStateList createColorStateList(@ColorInt int stateDisabled, @ColorInt int stateSelected, @ColorInt int statePressed, @ColorInt int stateDefault) {
        List<ColorState> colorStates = new ArrayList<>();
        if (!hasColor(stateDefault)) stateDefault = ContextCompat.getColor(getContext(), android.R.color.transparent);
        if (!hasColor(stateDisabled)) stateDisabled = adjustAlpha(stateDefault, 0.3f);// 30%
        if (!hasColor(statePressed)) statePressed = dimColor(stateDefault);
        // A negative attribute id matches when that state is off, so this entry applies when the
        // view is not enabled.
        if (hasColor(stateDisabled)) colorStates.add(new ColorState(new int[] { -android.R.attr.state_enabled }, stateDisabled));
        if (hasColor(stateSelected)) colorStates.add(new ColorState(new int[] { android.R.attr.state_selected, }, stateSelected));
        if (hasColor(statePressed)) colorStates.add(new ColorState(new int[] { android.R.attr.state_pressed }, statePressed));
        colorStates.add(new ColorState(new int[0], stateDefault));
        final int size = colorStates.size();
        if (size > 0) {
            int[][] states = new int[size][];
            int[] colors = new int[size];
            for (int i = 0; i < size; i++) {
                ColorState colorState = colorStates.get(i);
                states[i] = colorState.getStates();
                colors[i] = colorState.getColor();
            }
            return new ColorStateList(states, colors);
        }
        return null;
    }

    /**
     * Keeps RGB and scales alpha to 80%, rounded: alpha 200 becomes 160.
     */
    private int dimColor(int color) {
        return android.graphics.Color.argb(
                Math.round(android.graphics.Color.alpha(color) * 0.8f),
                android.graphics.Color.red(color),
                android.graphics.Color.green(color),
                android.graphics.Color.blue(color));
    }

    public int adjustAlpha(@ColorInt int color, float factor) {
        int alpha = Math.round(Color.alpha(color) * factor);
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        return Color.argb(alpha, red, green, blue);
    }

    /**
     * 0 means unset, so fully transparent black can never be chosen as a tint color.
     */
    private boolean hasColor(@ColorInt int color) {
        return (color != 0);
    }

    /**
     * Pairs one state set with its color while the list is built, before being split into the two
     * parallel arrays ColorStateList takes.
     */
    private static class ColorState {
        private final @ColorInt int color;
        private final int[] states;

        private ColorState(int[] states, @ColorInt int color) {
            this.states = states;
            this.color = color;
        }

        int[] getStates() {
            return states;
        }

        int getColor() {
            return color;
        }
    }

    /**
     * Letter spacing before Lollipop: a no-break space after each character but the last, scaled
     * horizontally so that it is lettersSpacingCompat em wide.
     */
    private void insertLetterSpacing() {
        if (originalText == null) return;
        // The scale below divides by this width, so a zero width skips spacing rather than
        // dividing by zero.
        float spaceWidth = getPaint().measureText("\u00A0");
        SpannableStringBuilder builder = new SpannableStringBuilder();
        for (int i = 0; i < originalText.length(); i++) {
            builder.append(originalText, i, i + 1);
            // No space follows the last character, so n characters get n - 1 spaces.
            if (i + 1 < originalText.length() && lettersSpacingCompat != 0 && spaceWidth > 0) {
                builder.append('\u00A0');
                // Scale = spacing × text size ÷ space width: 0.1 em at 40 px text with a 10 px
                // space gives 0.4, drawing the space 4 px wide.
                builder.setSpan(new ScaleXSpan(lettersSpacingCompat * getTextSize() / spaceWidth),
                        builder.length() - 1, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        // super.setText keeps originalText and does not call this method again.
        super.setText(builder, BufferType.SPANNABLE);
    }
}
