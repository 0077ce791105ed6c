/*
 * Replaces ImageView's drawing with its own. Each onDraw gets the drawable as a bitmap and paints
 * a filled disc in the border colour, sized to the circle inscribed in the content area. It then
 * paints a smaller disc filled with the bitmap on top, so the uncovered edge of the first disc
 * shows as the ring. The bitmap is scaled to cover the inner disc and centred on it, so the
 * image's longer side is cropped. The setters only change fields and invalidate, leaving all the
 * work to the next draw.
 */
package in.quasafen.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that draws its bitmap cropped to a circle, inside a coloured ring. The drawable itself
 * is kept as set, so callers still get their BitmapDrawable back from getDrawable().
 */
public class CircularImageView extends ImageView {

    private static final int DEFAULT_BORDER_WIDTH_DP = 2;

    private int mBorderWidth;
    private final Paint mBitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix mShaderMatrix = new Matrix();

    public CircularImageView(Context context) {
        this(context, null);
    }

    public CircularImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircularImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The default ring is 2dp converted to pixels and rounded: at density 1.5 it is 3px.
        mBorderWidth = Math.round(DEFAULT_BORDER_WIDTH_DP * context.getResources().getDisplayMetrics().density);
        mBorderPaint.setStyle(Paint.Style.FILL);
        mBorderPaint.setColor(Color.WHITE);
    }

    /**
     * @param borderColor a colour value, not a resource id
     */
    public void setBorderColor(int borderColor) {
        mBorderPaint.setColor(borderColor);
        invalidate();
    }

    /**
     * @param borderWidth ring width in pixels; 0 draws no ring
     */
    public void setBorderWidth(int borderWidth) {
        mBorderWidth = borderWidth;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // super.onDraw is not called, so the scale type and image matrix have no effect on what is
        // drawn.
        Bitmap bitmap = getBitmap(getDrawable());
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (width <= 0 || height <= 0) {
            return;
        }
        float cx = getPaddingLeft() + width / 2f;
        float cy = getPaddingTop() + height / 2f;
        float outerRadius = Math.min(width, height) / 2f;
        // If the ring is wider than the radius, the inner disc shrinks to zero rather than going
        // negative.
        float innerRadius = Math.max(0f, outerRadius - mBorderWidth);

        if (mBorderWidth > 0) {
            canvas.drawCircle(cx, cy, outerRadius, mBorderPaint);
        }

        // centre-crop the bitmap onto the inner circle
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        float diameter = innerRadius * 2f;
        // Scaling by the bitmap's shorter side makes it cover the disc. Example: a 100x80 content
        // area with a 4px ring gives an outer radius of 40, an inner radius of 36 and a diameter
        // of 72. A 200x100 bitmap scales by 72/100 = 0.72 to 144x72. The translate then centres it
        // on (cx, cy), so 36px on each side fall outside the circle.
        float scale = diameter / Math.min(bitmap.getWidth(), bitmap.getHeight());
        mShaderMatrix.setScale(scale, scale);
        mShaderMatrix.postTranslate(cx - bitmap.getWidth() * scale / 2f, cy - bitmap.getHeight() * scale / 2f);
        shader.setLocalMatrix(mShaderMatrix);
        mBitmapPaint.setShader(shader);
        canvas.drawCircle(cx, cy, innerRadius, mBitmapPaint);
    }

    private Bitmap getBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Other drawables are rendered into a new bitmap on every draw. They use their intrinsic
        // size or, for drawables without one such as colour fills, the view's size, kept at least
        // 1x1 so that createBitmap gets a valid size.
        int w = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : Math.max(1, getWidth());
        int h = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : Math.max(1, getHeight());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        return bitmap;
    }
}
