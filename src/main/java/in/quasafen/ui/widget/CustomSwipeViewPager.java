package in.quasafen.ui.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose swiping can be limited. With the custom swipe setting on, the user can only swipe
 * back to an earlier page; later pages are reached from code. With paging disabled no swipe
 * moves it at all.
 */
public class CustomSwipeViewPager extends ViewPager {

    private boolean isPagingEnabled = true;
    private boolean isCustomSwipe = false;
    private float mDownX;

    public CustomSwipeViewPager(Context context) {
        super(context);
    }

    public CustomSwipeViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCustomSwipeSettings(boolean customSwipe) {
        this.isCustomSwipe = customSwipe;
    }

    public void setPagingEnabled(boolean enabled) {
        this.isPagingEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return isSwipeAllowed(ev) && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return isSwipeAllowed(ev) && super.onTouchEvent(ev);
    }

    /**
     * A finger moving right to left drags towards the next page, which the custom setting blocks.
     */
    private boolean isSwipeAllowed(MotionEvent ev) {
        if (!isPagingEnabled) {
            return false;
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownX = ev.getX();
        }
        return !(isCustomSwipe && ev.getActionMasked() == MotionEvent.ACTION_MOVE && ev.getX() < mDownX);
    }
}
