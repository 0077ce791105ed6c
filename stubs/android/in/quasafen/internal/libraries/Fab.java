/*
 * Stand-in for the floating action button widget the app names as in.quasafen.internal.libraries.Fab
 * (a library no registry serves): a plain round button view, a filled circle in the fab colour with
 * the fab drawable centred on it.
 */
package in.quasafen.internal.libraries;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

public class Fab extends View {

    private final Paint mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Drawable mFabDrawable;

    public Fab(Context context) {
        this(context, null);
    }

    public Fab(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Fab(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mCirclePaint.setStyle(Paint.Style.FILL);
        setClickable(true);
    }

    public void setFabColor(int color) {
        mCirclePaint.setColor(color);
        invalidate();
    }

    public void setFabDrawable(Drawable drawable) {
        mFabDrawable = drawable;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        int diameter = Math.min(getWidth(), getHeight());
        canvas.drawCircle(cx, cy, diameter / 2f, mCirclePaint);
        if (mFabDrawable != null) {
            int w = mFabDrawable.getIntrinsicWidth() > 0 ? Math.min(mFabDrawable.getIntrinsicWidth(), diameter) : diameter;
            int h = mFabDrawable.getIntrinsicHeight() > 0 ? Math.min(mFabDrawable.getIntrinsicHeight(), diameter) : diameter;
            int left = (int) (cx - w / 2f);
            int top = (int) (cy - h / 2f);
            mFabDrawable.setBounds(left, top, left + w, top + h);
            mFabDrawable.draw(canvas);
        }
    }
}
