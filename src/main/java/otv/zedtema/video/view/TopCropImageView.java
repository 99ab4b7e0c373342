package otv.zedtema.video.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An {@link ImageView} which crops its content to the top, if too large.
 *
 */
public class TopCropImageView extends ImageView {
    public TopCropImageView(Context context) {
        super(context);

        configureScaleType();
    }

    public TopCropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        configureScaleType();
    }

    public TopCropImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        configureScaleType();
    }

    @TargetApi(21)
    public TopCropImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        configureScaleType();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Let's recalculate the matrix
        updateImageMatrix();
    }

    /**
     * At this point getWidth and getHeight still report the previous frame. onLayout repeats the
     * calculation with the new size.
     */
    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        // Let's recalculate the matrix
        updateImageMatrix();

        return super.setFrame(l, t, r, b);
    }

    private void configureScaleType() {
        // The matrix set in updateImageMatrix is applied only with the MATRIX scale type.
        setScaleType(ScaleType.MATRIX);
    }

    private void updateImageMatrix() {
        // Nothing to scale without a drawable
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }

        // Configure the matrix
        Matrix matrix = getImageMatrix();

        // Get some measurements
        float scale;
        // Padding is excluded, so the image is fitted to the content area.
        int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        int drawableWidth = drawable.getIntrinsicWidth();
        int drawableHeight = drawable.getIntrinsicHeight();

        // Check which scale we should use.
        // Compare aspect ratios between the two
        if (drawableWidth * viewHeight > drawableHeight * viewWidth) {
            // The image is relatively wider than the view:
            // fit the height, the excess width is cropped.
            scale = (float) viewHeight / (float) drawableHeight;
        } else {
            // The image is relatively taller than the view:
            // fit the width, the excess height is cropped at the bottom.
            scale = (float) viewWidth / (float) drawableWidth;
        }

        // Scale only, with no translation, so the image stays anchored at the top-left. A wider
        // image is cropped on the right and a taller one at the bottom. For example, a 1000×500
        // drawable in a 400×400 view gets scale 0.8, is drawn at 800×400, and 400 px are cropped
        // on the right.
        matrix.setScale(scale, scale);

        setImageMatrix(matrix);
    }
}
