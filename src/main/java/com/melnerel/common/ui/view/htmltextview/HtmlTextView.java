/*
 * Treats whatever text it is given as HTML and shows the parsed, styled result. Each outside text
 * change is saved by the watcher as sourceText and parsed again; updatingHtml marks the change
 * caused by that re-render, so the watcher skips it instead of looping. Images in the markup come
 * from an optional ImageProvider, and setting one re-renders sourceText.
 */
package com.melnerel.common.ui.view.htmltextview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.AppCompatTextView;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.TextView;

public class HtmlTextView extends AppCompatTextView {

    private boolean updatingHtml;
    private CharSequence sourceText;
    private ImageProvider imageProvider;

    @SuppressWarnings("unused")
    public HtmlTextView(Context context) {
        super(context);
        initFromAttributes(null, 0);
    }

    @SuppressWarnings("unused")
    public HtmlTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFromAttributes(attrs, 0);
    }

    @SuppressWarnings("unused")
    public HtmlTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initFromAttributes(attrs, defStyleAttr);
    }

    private void initFromAttributes(AttributeSet attrs, int defStyleAttr) {
        updatingHtml = false;
        // Text set from XML by the superclass constructor becomes the first HTML source.
        sourceText = getText();

        renderHtml();
        // No watcher saw that render to clear the flag, so the next change would be skipped.
        updatingHtml = false;

        addTextChangedListener(new HtmlTextWatcher());
    }

    private void renderHtml() {
        setTextAsHtml(sourceText);
    }

    private void setTextAsHtml(CharSequence text) {
        updatingHtml = true; // Set before setText, which triggers the TextWatcher

        if (text != null) {
            // From Nougat the overload with FROM_HTML_MODE_LEGACY is used; earlier versions only
            // have the overload without flags.
            Spanned parsedText = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                    ? Html.fromHtml(text.toString(), Html.FROM_HTML_MODE_LEGACY, new ImageGetter(), null)
                    : Html.fromHtml(text.toString(), new ImageGetter(), null);

            setText(parsedText, TextView.BufferType.SPANNABLE);
        }
    }

    public void setImageProvider(ImageProvider imageProvider) {
        this.imageProvider = imageProvider;
        renderHtml();
    }

    private class ImageGetter implements Html.ImageGetter {
        @Override
        public Drawable getDrawable(String source) {
            // Returns null when no provider is set; the provider is read at parse time, so one set
            // later takes effect only through the re-render in setImageProvider.
            return imageProvider != null
                    ? imageProvider.provideDrawable(source, HtmlTextView.this)
                    : null;
        }
    }

    private class HtmlTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence sequence, int start, int before, int count) {
            if (updatingHtml) {
                updatingHtml = false;
            } else {
                // Keeps the raw markup as the source, since getText will hold the parsed result
                // once the re-render finishes.
                sourceText = sequence;
                renderHtml();
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {}
    }

    @SuppressWarnings("unused")
    public interface ImageProvider {
        Drawable provideDrawable(String source, HtmlTextView htmlTextView);
    }
}
