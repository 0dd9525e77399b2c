/*
 * Lays out children in rows from the left padding edge, starting a new row when the next child
 * would pass the right padding edge; each row is as tall as its tallest child. onMeasure and
 * onLayout use the same wrapping rule, so the rows that onLayout builds match the size onMeasure
 * reported. Only the vertical part of mGravity is read, so children are never shifted sideways.
 * Layout params from elsewhere are turned into this class's own params, keeping only width and
 * height.
 */
package hk.com.calnoto.ebmobile.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Places its children left to right and wraps them onto a new line when the width runs out. The
 * vertical part of the gravity places each child within the height of its line.
 */
public class FlowLayout extends ViewGroup {

    /**
     * The horizontal bits are kept but ignored; with TOP, each child sits at the top of its row.
     */
    private int mGravity = Gravity.START | Gravity.TOP;

    public FlowLayout(Context context) {
        super(context);
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setGravity(int gravity) {
        // Gravity only changes positions, but requestLayout is needed so onLayout runs again with
        // the new value.
        mGravity = gravity;
        requestLayout();
    }

    /**
     * Children with MATCH_PARENT height take the height of their line.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        // UNSPECIFIED width gives an unbounded row, so every child then stays on one row.
        int maxWidth = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
                : MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int lineWidth = 0, lineHeight = 0, width = 0, height = 0;

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            ViewGroup.LayoutParams lp = child.getLayoutParams();
            // A fixed width is used exactly. MATCH_PARENT fills the content width and WRAP_CONTENT
            // may use up to that width. Both stay unbounded when the parent gives no limit.
            int childWidthSpec = lp.width >= 0 ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
                    : widthMode == MeasureSpec.UNSPECIFIED ? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                    : MeasureSpec.makeMeasureSpec(maxWidth, lp.width == LayoutParams.MATCH_PARENT ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST);
            // Any height that is not fixed, MATCH_PARENT included, is measured as the child wants;
            // onLayout later stretches MATCH_PARENT children to their row height.
            int childHeightSpec = lp.height >= 0 ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            child.measure(childWidthSpec, childHeightSpec);

            // The lineWidth > 0 test keeps the first child of a row on that row even when it is
            // wider than maxWidth. Example with maxWidth 100 and widths 40, 50, 30: 40+50=90 fits,
            // then 90+30=120 wraps, giving rows of 90 and 30.
            if (lineWidth > 0 && lineWidth + child.getMeasuredWidth() > maxWidth) {
                width = Math.max(width, lineWidth);
                height += lineHeight;
                lineWidth = 0;
                lineHeight = 0;
            }
            lineWidth += child.getMeasuredWidth();
            lineHeight = Math.max(lineHeight, child.getMeasuredHeight());
        }
        width = Math.max(width, lineWidth) + getPaddingLeft() + getPaddingRight();
        height += lineHeight + getPaddingTop() + getPaddingBottom();

        // resolveSize reconciles the wanted size with the parent's spec, for example capping it
        // under AT_MOST.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // This is the same right edge as maxWidth in onMeasure, but taken from the real bounds.
        int maxRight = r - l - getPaddingRight();
        int lineStart = 0, top = getPaddingTop();

        while (lineStart < getChildCount()) {
            // Find the children of this line and its height
            int lineEnd = lineStart, right = getPaddingLeft(), lineHeight = 0;
            while (lineEnd < getChildCount()) {
                View child = getChildAt(lineEnd);
                if (child.getVisibility() != GONE) {
                    // GONE children are passed over but still counted into lineEnd. A row's first
                    // visible child never breaks, so each pass moves lineStart forward.
                    if (right > getPaddingLeft() && right + child.getMeasuredWidth() > maxRight) break;
                    right += child.getMeasuredWidth();
                    lineHeight = Math.max(lineHeight, child.getMeasuredHeight());
                }
                lineEnd++;
            }

            int left = getPaddingLeft();
            for (int i = lineStart; i < lineEnd; i++) {
                View child = getChildAt(i);
                if (child.getVisibility() == GONE) continue;
                // The child keeps its measured width; only MATCH_PARENT heights change here, to
                // the row height.
                int childHeight = child.getLayoutParams().height == LayoutParams.MATCH_PARENT ? lineHeight : child.getMeasuredHeight();
                int childTop = top;
                switch (mGravity & Gravity.VERTICAL_GRAVITY_MASK) {
                    case Gravity.CENTER_VERTICAL:
                        // For example, a row 40 tall and a child 20 tall puts the child 10 below
                        // the row top.
                        childTop += (lineHeight - childHeight) / 2;
                        break;
                    case Gravity.BOTTOM:
                        childTop += lineHeight - childHeight;
                        break;
                }
                child.layout(left, childTop, left + child.getMeasuredWidth(), childTop + childHeight);
                left += child.getMeasuredWidth();
            }
            top += lineHeight;
            lineStart = lineEnd;
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Returning false makes the framework pass other params through generateLayoutParams
        // below.
        return p instanceof LayoutParams;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        // Used when a child is added without params.
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        // Only width and height are copied from the incoming params.
        return new LayoutParams(p.width, p.height);
    }

    public static class LayoutParams extends ViewGroup.LayoutParams {
        public LayoutParams(int width, int height) {
            super(width, height);
        }
    }
}
