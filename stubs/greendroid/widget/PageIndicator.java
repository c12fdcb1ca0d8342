/*
 * Stand-in for GreenDroid's PageIndicator, which no registry serves: a row of dots, one per page,
 * with the active one in another colour.
 */
package greendroid.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class PageIndicator extends View {

    private static final int COLOR_ACTIVE = 0xFF1E88E5;
    private static final int COLOR_INACTIVE = 0xFFB0B0B0;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int mDotSize;
    private final int mDotSpacing;
    private int mDotCount;
    private int mActiveDot;

    public PageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        mDotSize = (int) (8 * density + 0.5f);
        mDotSpacing = (int) (6 * density + 0.5f);
    }

    public void setDotCount(int count) {
        mDotCount = Math.max(0, count);
        requestLayout();
        invalidate();
    }

    public void setActiveDot(int index) {
        mActiveDot = index;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getPaddingLeft() + getPaddingRight() + mDotCount * mDotSize + Math.max(0, mDotCount - 1) * mDotSpacing;
        int height = getPaddingTop() + getPaddingBottom() + mDotSize;
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int rowWidth = mDotCount * mDotSize + Math.max(0, mDotCount - 1) * mDotSpacing;
        float x = (getWidth() - rowWidth) / 2f + mDotSize / 2f;
        float y = getHeight() / 2f;
        for (int i = 0; i < mDotCount; i++) {
            mPaint.setColor(i == mActiveDot ? COLOR_ACTIVE : COLOR_INACTIVE);
            canvas.drawCircle(x, y, mDotSize / 2f, mPaint);
            x += mDotSize + mDotSpacing;
        }
    }
}
