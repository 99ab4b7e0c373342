/*
 * Robolectric tests for custom views. Each test builds a view on a themed context, with attributes
 * from Robolectric.buildAttributeSet, and checks it through public getters, measured text, child
 * positions or a drawn pixel. Two static helpers carry the shared steps. layout measures a view
 * with exact specs and places it at the origin. pixel draws a drawable into a 1×1 bitmap, so
 * colors are compared as rendered rather than as objects.
 */
package com.melnerel.common.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Layout;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.melnerel.common.R;
import com.melnerel.common.ui.recyclerview.divider.SpacingDecoration;
import com.melnerel.common.ui.view.htmltextview.HtmlTextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import otv.zedtema.video.view.QuickReturnListView;
import otv.zedtema.video.view.TopCropImageView;

/** Native graphics, so that text measures and tinted drawables draw as on a device. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application.class)
public class WidgetsTest {
    /**
     * Wrapped in the library's AppTheme so the views' themed attributes resolve. JUnit makes a new
     * test object per method, so each test gets a fresh wrapper.
     */
    private final Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);

    @Test
    public void widgetsInflateWithTheirAttributes() {
        ExtendedRadioButton radio = new ExtendedRadioButton(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.tintColor, "#ff0000ff").addAttribute(R.attr.tintColorChecked, "#ff00ff00").build());
        // The two attributes build one tint list: the empty state set falls through to tintColor,
        // and the checked set picks tintColorChecked.
        assertEquals(0xff0000ff, radio.getSupportButtonTintList().getColorForState(new int[0], 0));
        assertEquals(0xff00ff00, radio.getSupportButtonTintList().getColorForState(new int[]{android.R.attr.state_checked}, 0));

        FilterColorProgressBar progress = new FilterColorProgressBar(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.indeterminateDrawableControlColor, "#ffff0000").build());
        // getCurrent picks the drawable actually shown when the indeterminate drawable is a
        // container. SRC_IN keeps the drawable's alpha and replaces its color with the attribute's
        // red.
        assertEquals(new PorterDuffColorFilter(0xffff0000, PorterDuff.Mode.SRC_IN), progress.getIndeterminateDrawable().getCurrent().getColorFilter());

        ExtendedTextView extended = new ExtendedTextView(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.letterSpacing, "0.2").addAttribute(R.attr.textSizeAdjustEnabled, "true").build());
        // textSizeAdjustEnabled is passed alongside but not asserted; only the letter spacing is
        // checked.
        assertEquals(0.2f, extended.getLetterSpacing(), 0f);

        UnderlinedTextView underlined = new UnderlinedTextView(context, Robolectric.buildAttributeSet().build());
        // Tests the single flag bit, since other paint flags such as anti-aliasing may be set as
        // well.
        assertTrue((underlined.getPaintFlags() & Paint.UNDERLINE_TEXT_FLAG) != 0);

        HtmlTextView html = new HtmlTextView(context, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.text, "<b>Bold</b> text").build());
        // The markup in the text attribute is parsed at construction: the tags disappear and only
        // the styled characters remain.
        assertEquals("Bold text", html.getText().toString());
        html.setText("<i>Again</i>");
        assertEquals("Again", html.getText().toString());
        // The range 0..5 covers "Again". Exactly one StyleSpan means the italic tag became a
        // single span on the new text.
        assertEquals(1, ((Spanned) html.getText()).getSpans(0, 5, StyleSpan.class).length);

        // These constructions pass as long as they don't throw.
        new AutoScrollViewPager(context, Robolectric.buildAttributeSet().build());
        new otv.zedtema.video.view.AutoScrollViewPager(context, Robolectric.buildAttributeSet().build());
        new TopCropImageView(context, Robolectric.buildAttributeSet().build());
        QuickReturnListView list = new QuickReturnListView(context, Robolectric.buildAttributeSet().build());
        list.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, new String[]{"a", "b", "c"}));
        // The list height is the item count times the row height dimension, so 3 rows of h pixels
        // must give 3h.
        assertEquals(3 * context.getResources().getDimensionPixelSize(otv.zedtema.video.R.dimen.previews_list_item_height), list.getListHeight());
    }

    @Test
    public void autoResizeTextViewFitsTheLargestSizeOrKeepsTheMinimum() {
        AutoResizeTextView view = new AutoResizeTextView(context);
        view.setText("Hello world text");
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40);
        view.setMinTextSize(6);
        view.setSingleLine(true);
        // The 40 px start size is too wide for one line in 150 px, so the view has to shrink.
        layout(view, 150, 100);
        TextPaint paint = new TextPaint(view.getPaint());
        // One pixel above the chosen size must overflow 150 px. This shows the view picked the
        // largest size that fits, not just any smaller one.
        paint.setTextSize(view.getTextSize() + 1);
        // Below 39 shows the size dropped by more than a pixel from 40 and that the text now fits
        // in 150 px.
        assertTrue(view.getTextSize() < 39 && view.getPaint().measureText("Hello world text") <= 150);
        assertTrue(paint.measureText("Hello world text") > 150);

        view.setSingleLine(false);
        view.setMaxLines(2);
        layout(view, 100, 100);
        // Lays the text out again at the chosen size, independently of the view, to check the
        // two-line limit and the 100 px height.
        StaticLayout lines = new StaticLayout("Hello world text", view.getPaint(), 100, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, true);
        assertTrue(view.getTextSize() > 6 && lines.getLineCount() <= 2 && lines.getHeight() <= 100);

        layout(view, 5, 5); // not even the minimum fits: the text stays at the minimum
        // Exactly 6: setMinTextSize set the floor, and the view does not go below it even though
        // the text overflows.
        assertEquals(6f, view.getTextSize(), 0f);
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void autoResizeTextViewTakesSpAndFollowsNewLimits() {
        AutoResizeTextView view = new AutoResizeTextView(context);
        view.setText("Hi");
        // No layout follows the next setTextSize, so the assertion relies on setTextSize refitting
        // within the 400×200 bounds already set.
        layout(view, 400, 200);
        view.setTextSize(16); // 16 sp is 32 px here; the short text fits just below that
        assertTrue(view.getTextSize() >= 31);

        view.setText("Hello world text");
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40);
        view.setMinTextSize(6);
        view.setSingleLine(true);
        layout(view, 150, 100);
        // The single-line fit in 150×100. The steps below compare against it without laying the
        // view out again.
        float oneLine = view.getTextSize();
        view.setSingleLine(false); // same bounds and text: the size found for one line no longer holds
        // Wrapping allows more lines in the same 100 px height, so a larger size fits.
        assertTrue(view.getTextSize() > oneLine);
        view.setMaxLines(1);
        // maxLines 1 restores the single-line limit, and the fit must land on exactly the same
        // size, so equal limits give equal results.
        assertEquals(oneLine, view.getTextSize(), 0f);

        layout(view, 5, 5);
        view.setMinTextSize(8);
        // At 5×5 nothing fits, so raising the minimum moves the size straight to the new floor of
        // 8.
        assertEquals(8f, view.getTextSize(), 0f);
    }

    @Test
    public void spacingDecorationAlignsEveryRowOfAVerticalList() {
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        // 10 px spacing; the other two arguments stay as passed.
        list.addItemDecoration(new SpacingDecoration(10, 0, false));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new View(context)) {};
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {}

            @Override
            public int getItemCount() {
                return 3;
            }
        });
        layout(list, 200, 300);
        assertEquals(10, list.getChildAt(0).getLeft());
        // Checking the second child shows that every row gets the same 10 px left inset, not only
        // the first.
        assertEquals(10, list.getChildAt(1).getLeft());

        list.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        layout(list, 200, 300); // a row keeps no leading gap before its first item
        assertEquals(0, list.getChildAt(0).getLeft());
        // The empty child views measure 0 px wide in a horizontal row, so the second item's 20 px
        // left offset comes entirely from the decoration's spacing.
        assertEquals(20, list.getChildAt(1).getLeft());
    }

    @Test
    public void extendedTextViewTintsItsBackgroundPerState() {
        ExtendedTextView view = new ExtendedTextView(context, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.background, "#ffffffff")
                .addAttribute(R.attr.tintColorDefault, "#ff336699")
                .addAttribute(R.attr.tintColorSelected, "#ff00ff00").build());
        // Attached to a window, as in a layout: the background then takes the view's state.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(view);
        // Compared via pixel because the background is a state-dependent drawable rather than a
        // plain ColorDrawable.
        assertEquals(pixel(new ColorDrawable(0xff336699)), pixel(view.getBackground()));
        view.setPressed(true); // pressed and disabled are derived from the default: 80% and 30% alpha
        // 0xcc is 204, which is 80% of 255, and the RGB part stays the default color.
        assertEquals(pixel(new ColorDrawable(0xcc336699)), pixel(view.getBackground()));
        view.setPressed(false);
        view.setSelected(true);
        // Selected uses tintColorSelected at its own full alpha, not a derived one.
        assertEquals(pixel(new ColorDrawable(0xff00ff00)), pixel(view.getBackground()));
        view.setEnabled(false); // disabled wins over selected
        // 0x4d is 77, which is 30% of 255 (76.5) rounded up, on the default color.
        assertEquals(pixel(new ColorDrawable(0x4d336699)), pixel(view.getBackground()));
    }

    /**
     * EXACTLY specs force the given size whatever the content, so each test controls the bounds
     * its view fits into.
     */
    private static void layout(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        // Placed at the origin, so each child's getLeft is an offset from the view's own left
        // edge.
        view.layout(0, 0, width, height);
    }

    /**
     * Two drawables count as equal when they render the same single ARGB_8888 pixel, alpha
     * included.
     */
    private static int pixel(Drawable drawable) {
        Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        // Bounds must be set first, because a drawable with empty bounds draws nothing and the
        // pixel would stay 0.
        drawable.setBounds(0, 0, 1, 1);
        drawable.draw(new Canvas(bitmap));
        return bitmap.getPixel(0, 0);
    }
}
