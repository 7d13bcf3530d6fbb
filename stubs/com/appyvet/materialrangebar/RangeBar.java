// Stand-in for com.appyvet:materialrangebar's RangeBar (not served by any registry here):
// a small two-pin range View with only the members that this app calls.
package com.appyvet.materialrangebar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class RangeBar extends View {

    public interface OnRangeBarChangeListener {
        void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex, int rightPinIndex,
                String leftPinValue, String rightPinValue);
    }

    /**
     * The tick range is fixed at 0 to 100, and the AttributeSet is only passed on to View. In the
     * library, the tick range comes from layout attributes.
     */
    private static final int TICK_END = 100;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint leftPinPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rightPinPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float pinRadius;

    private int leftIndex = 0;
    private int rightIndex = TICK_END;
    // Null while a touch that began on two pins on one spot has not yet moved to either side.
    private Boolean draggingLeft;
    private OnRangeBarChangeListener listener;

    public RangeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        pinRadius = 10f * density;
        trackPaint.setColor(Color.LTGRAY);
        trackPaint.setStrokeWidth(2f * density);
        rangePaint.setColor(Color.rgb(0x21, 0x96, 0xF3));
        rangePaint.setStrokeWidth(4f * density);
        leftPinPaint.setColor(Color.rgb(0x4C, 0xAF, 0x50));
        rightPinPaint.setColor(Color.rgb(0xF4, 0x43, 0x36));
    }

    public int getLeftIndex() {
        return leftIndex;
    }

    public int getRightIndex() {
        return rightIndex;
    }

    public float getTickEnd() {
        return TICK_END;
    }

    public void setOnRangeBarChangeListener(OnRangeBarChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Out-of-range indices are clamped here, and the left one is also capped at the right index.
     * The library's version throws IllegalArgumentException for indices outside the tick range.
     */
    public void setRangePinsByIndices(int leftPinIndex, int rightPinIndex) {
        rightIndex = clamp(rightPinIndex, 0, TICK_END);
        leftIndex = clamp(leftPinIndex, 0, rightIndex);
        invalidate();
        notifyListener();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int wanted = (int) Math.ceil(pinRadius * 2f) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(wanted, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float y = getHeight() / 2f;
        float start = trackStart();
        float end = trackEnd();
        float leftX = indexToX(leftIndex);
        float rightX = indexToX(rightIndex);
        canvas.drawLine(start, y, end, y, trackPaint);
        canvas.drawLine(leftX, y, rightX, y, rangePaint);
        canvas.drawCircle(leftX, y, pinRadius, leftPinPaint);
        canvas.drawCircle(rightX, y, pinRadius, rightPinPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                draggingLeft = leftIndex == rightIndex ? null
                        : Math.abs(x - indexToX(leftIndex)) <= Math.abs(x - indexToX(rightIndex));
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                int index = xToIndex(x);
                if (draggingLeft == null) {
                    if (index == leftIndex) {
                        return true;
                    }
                    draggingLeft = index < leftIndex;
                }
                int newLeft = draggingLeft ? Math.min(index, rightIndex) : leftIndex;
                int newRight = draggingLeft ? rightIndex : Math.max(index, leftIndex);
                if (newLeft != leftIndex || newRight != rightIndex) {
                    leftIndex = newLeft;
                    rightIndex = newRight;
                    invalidate();
                    notifyListener();
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void notifyListener() {
        if (listener != null) {
            listener.onRangeChangeListener(this, leftIndex, rightIndex,
                    String.valueOf(leftIndex), String.valueOf(rightIndex));
        }
    }

    private float trackStart() {
        return getPaddingLeft() + pinRadius;
    }

    private float trackEnd() {
        return getWidth() - getPaddingRight() - pinRadius;
    }

    private float indexToX(int index) {
        return trackStart() + (trackEnd() - trackStart()) * index / TICK_END;
    }

    private int xToIndex(float x) {
        float width = trackEnd() - trackStart();
        if (width <= 0f) {
            return 0;
        }
        return clamp(Math.round((x - trackStart()) / width * TICK_END), 0, TICK_END);
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
