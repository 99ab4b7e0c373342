/*
 * Shrinks the text to the largest whole pixel size, from a minimum up to just under the size last
 * requested, at which it fits inside the view's padded area and line limit. The size, minimum and
 * line-limit setters store the request and call requestResize, which runs resizeText while auto
 * resizing is on. resizeText does nothing until onSizeChanged has run once, because the available
 * area comes from the measured size. findMaxTextSize first checks a cache keyed by text length and
 * otherwise binary searches with sizeTester, which lays the text out with its own paint copy and
 * reports whether the bounds fit.
 */
package com.melnerel.common.ui.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.RectF;
import android.os.Build;
import android.support.v7.widget.AppCompatTextView;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.util.TypedValue;

public class AutoResizeTextView extends AppCompatTextView {

    /**
     * Found sizes keyed by text length, so two texts of equal length share one entry even if their
     * widths differ; 0 means no entry, which SparseIntArray.get returns for a missing key.
     */
    private SparseIntArray textSizeCache;
    /**
     * Bounds of the text at a candidate size, filled by sizeTester and compared with
     * availableRect.
     */
    private RectF textRect = new RectF();
    private RectF availableRect;
    /**
     * Copy of the view's paint, so trying candidate sizes doesn't change the paint used for
     * drawing.
     */
    private TextPaint textPaint;
    private float lineSpacingMultiplier = 1.0f;
    private float lineSpacingExtra = 0.0f;
    private boolean allCaps;
    /**
     * False until initialize runs, so requestResize does nothing for setters the superclass
     * constructor calls.
     */
    private boolean autoResizeEnabled;
    /**
     * -1 means no line limit; 1 makes sizeTester measure one unwrapped line.
     */
    private int maxLines;
    private int layoutWidth;
    /**
     * Requested size in pixels; it bounds the search from above and is not the size currently
     * shown.
     */
    private float textSize;
    private float minTextSize = 1;
    /**
     * Set by the first onSizeChanged; before that the measured size is unknown and resizeText
     * returns at once.
     */
    private boolean sizeInitialized;

    public AutoResizeTextView(Context context) {
        super(context);
        initialize(null, 0);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(attrs, 0);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(attrs, defStyle);
    }

    private void initialize(AttributeSet attrs, int defStyle) {
        int[] defaultAttrs = new int[] {
                android.R.attr.textAllCaps  //key 0
        };
        // Only textAllCaps is read, at index 0, so sizeTester can measure the text uppercased as
        // it is displayed.
        TypedArray ta = getContext().obtainStyledAttributes(attrs, defaultAttrs);
        allCaps = ta.getBoolean(0, false);
        ta.recycle();
        textPaint = new TextPaint(getPaint());
        textSize = getTextSize();
        availableRect = new RectF();

        textSizeCache = new SparseIntArray();
        // maxLines has no field initializer, so a limit stored by the line setters while the
        // superclass constructor ran is kept; 0 means none was stored and becomes -1, no limit.
        if(maxLines == 0) {
            maxLines = -1;
        }
        autoResizeEnabled = true;
    }

    @Override
    public void setAllCaps(boolean allCaps) {
        this.allCaps = allCaps;
        super.setAllCaps(allCaps);
    }

    public void setTextAdjustEnabled(boolean enabled) {
        autoResizeEnabled = enabled;
        requestResize();
    }

    @Override
    public void setTextSize(float size) {
        // The size is in sp, as for TextView, and is stored in pixels like the two-argument setter.
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, getResources().getDisplayMetrics());
        textSizeCache.clear();
        if(!autoResizeEnabled) {
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }
        requestResize();
    }

    @Override
    public void setMaxLines(int maxlines) {
        super.setMaxLines(maxlines);
        maxLines = maxlines;
        // Cached sizes were found under the old line limit. The cache is null while the
        // superclass constructor runs.
        if(textSizeCache != null) {
            textSizeCache.clear();
        }
        requestResize();
    }

    @Override
    public int getMaxLines() {
        // Returns the stored limit rather than the superclass value; sizeTester relies on it, with
        // -1 meaning no limit.
        return maxLines;
    }

    @Override
    public void setSingleLine() {
        super.setSingleLine();
        maxLines = 1;
        requestResize();
    }

    @Override
    public void setSingleLine(boolean singleLine) {
        super.setSingleLine(singleLine);
        if(singleLine) {
            maxLines = 1;
        } else {
            maxLines = -1;
        }
        if(textSizeCache != null) {
            textSizeCache.clear();
        }
        requestResize();
    }

    @Override
    public void setLines(int lines) {
        super.setLines(lines);
        maxLines = lines;
        if(textSizeCache != null) {
            textSizeCache.clear();
        }
        requestResize();
    }

    @Override
    public void setTextSize(int unit, float size) {
        Context context = getContext();
        Resources r;
        if(context == null) {
            r = Resources.getSystem();
        } else {
            r = context.getResources();
        }
        // Stored in pixels because the search and the final apply both work in px. With auto
        // resizing on, the view only shows the new size after resizeText runs.
        textSize = TypedValue.applyDimension(unit, size, r.getDisplayMetrics());
        textSizeCache.clear();
        if(!autoResizeEnabled) {
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }
        requestResize();
    }

    @Override
    public void setLineSpacing(float add, float mult) {
        super.setLineSpacing(add, mult);
        // Kept for the StaticLayout in sizeTester, so multi-line measuring uses the same spacing
        // as the view.
        lineSpacingMultiplier = mult;
        lineSpacingExtra = add;
    }
    /**
     * Set the lower text size limit and resize the text
     * @param minTextSize the smallest text size in pixels
     */
    public void setMinTextSize(float minTextSize) {
        this.minTextSize = minTextSize;
        textSizeCache.clear();
        requestResize();
    }

    private void requestResize() {
        if(autoResizeEnabled) {
            resizeText();
        }
    }

    /**
     * Re size the text
     */
    private void resizeText() {
        if(!sizeInitialized) {
            return;
        }
        // Truncated because the search only tries whole pixel sizes; a minimum of 1.5 becomes 1.
        int minTextSize = (int)this.minTextSize;
        int targetHeight = getMeasuredHeight() - getCompoundPaddingBottom() - getCompoundPaddingTop();
        layoutWidth = getMeasuredWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
        availableRect.right = layoutWidth;
        availableRect.bottom = targetHeight;
        // Applied in pixels to the superclass only, so the stored textSize stays the upper bound
        // for later searches.
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, findMaxTextSize(minTextSize, (int) textSize, sizeTester, availableRect));
    }

    private int findMaxTextSize(int start, int end, SizeTester sizeTester, RectF availableSpace) {
        int textLength = getText().toString().length();
        // Empty text gets the requested size without a search, and nothing is cached.
        if (textLength == 0) {
            return end;
        }

        int cachedSize = textSizeCache.get(textLength);
        if (cachedSize != 0) {
            return cachedSize;
        }
        // Example: minimum 20 and requested 12 skip the search loop and return 20, so the minimum
        // wins over the requested size.
        int size = binarySearchTextSize(start, end, sizeTester, availableSpace);
        textSizeCache.put(textLength, size);
        return size;
    }

    /**
     * Looks for the largest candidate from lowerLimit to upperLimit - 1 for which sizeTester
     * returns -1 (fits); 1 means too big. Example: 1..20 where sizes up to 13 fit tries 10, 15,
     * 12, 13, 14 and returns 13. When no candidate fits, lowerLimit is returned.
     */
    private static int binarySearchTextSize(int lowerLimit, int upperLimit, SizeTester sizeTester, RectF availableSpace) {
        int lower = lowerLimit;
        int upper = upperLimit - 1;
        int mid = lower;
        int result;
        while (lower <= upper) {
            // The unsigned shift halves the sum without turning negative if the addition
            // overflows.
            mid = (lower + upper) >>> 1;
            result = sizeTester.testSize(mid, availableSpace);
            if (result < 0) {
                // When the loop ends, mid always equals the final upper, the largest size not yet
                // rejected, whether the last step fit or not.
                int lastBest = lower;
                lower = mid + 1;
                mid = lastBest;
            } else if (result > 0) {
                upper = mid - 1;
                mid = upper;
            }
            else {
                return mid;
            }
        }
        return Math.max(mid, lowerLimit);
    }

    @Override
    protected void onTextChanged(final CharSequence text, final int start, final int before, final int after) {
        super.onTextChanged(text, start, before, after);
        // Every text change resizes; a new text with the same length as a cached one reuses that
        // size.
        requestResize();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Cached sizes belong to the old area, so the cache is cleared; the resize itself runs
        // only when the size really changed.
        sizeInitialized = true;
        textSizeCache.clear();
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw || h != oldh) {
            requestResize();
        }
    }

    private final SizeTester sizeTester = new SizeTester() {
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        @Override
        public int testSize(final int textSize, final RectF availableSpace) {
            textPaint.setTextSize(textSize);
            String text = getText().toString();
            if(allCaps) {
                text = text.toUpperCase();
            }
            boolean singleLine = getMaxLines() == 1;
            // Single-line text is measured whole without wrapping, one font spacing high.
            if (singleLine) {
                textRect.bottom = textPaint.getFontSpacing();
                textRect.right = textPaint.measureText(text);
            } else {
                // Wrapped at layoutWidth, which resizeText sets just before the search.
                StaticLayout layout = new StaticLayout(text, textPaint, layoutWidth, Layout.Alignment.ALIGN_NORMAL, lineSpacingMultiplier, lineSpacingExtra, true);
                // Going over the line limit counts as too big even if the height would fit.
                if (getMaxLines() != -1 && layout.getLineCount() > getMaxLines()) {
                    return 1;
                }
                textRect.bottom = layout.getHeight();
                int maxWidth = -1;
                // A word wider than layoutWidth is broken by the layout and doesn't widen any
                // line, so each whitespace-separated word is measured too; the widest word or line
                // becomes the text width.
                for (String line: text.split("\\s+")) {
                    maxWidth = Math.max((int) textPaint.measureText(line), maxWidth);
                }
                for(int n = 0; n < layout.getLineCount(); n++) {
                    if(maxWidth < layout.getLineWidth(n)) {
                        maxWidth = (int)layout.getLineWidth(n);
                    }
                }
                textRect.right = maxWidth;
            }
            // Moved to the origin to line up with availableRect, whose left and top stay 0.
            textRect.offsetTo(0, 0);
            if (availableSpace.contains(textRect)) {
                return -1;
            }
            return 1;
        }
    };

    /**
     * Returns -1 when the text fits at the suggested size and 1 when it doesn't;
     * binarySearchTextSize treats 0 as an exact fit.
     */
    private interface SizeTester {
        public int testSize(final int suggestedSize, final RectF availableSpace);
    }
}
