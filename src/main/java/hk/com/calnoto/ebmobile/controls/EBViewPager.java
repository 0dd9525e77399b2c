/*
 * A ViewPager whose page swiping can be switched off. While mIsEnableSwipe is false, both touch
 * handlers return false without calling the superclass, so drags neither turn the page nor get
 * intercepted. Pages can still be changed in code.
 */
package hk.com.calnoto.ebmobile.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class EBViewPager extends ViewPager   {

    boolean mIsEnableSwipe = true;

    public EBViewPager(Context context) {
        super(context);
    }

    public EBViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIsEnableSwipe(boolean enableSwipe) {
        mIsEnableSwipe = enableSwipe;
    }

    public boolean getIsEnableSwipe() {
        return mIsEnableSwipe;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mIsEnableSwipe)
            return super.onTouchEvent(ev);
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning false here leaves every touch to the child views inside the current page, such
        // as buttons or scrolling lists.
        if (mIsEnableSwipe)
            return super.onInterceptTouchEvent(ev);
        return false;
    }
}
