// Stand-in for the swipe-button library's SwipeButton (com.ebanx.swipebtn): the library is not
// served here. A FrameLayout showing a label (android:text from the layout) and a thumb at its left
// edge. A swipe (ACTION_DOWN on the thumb, ACTION_MOVE to the right, ACTION_UP) drags the thumb;
// when on release the thumb's right edge has crossed 80 % of the width, the button turns active:
// the thumb stays at the right end and the OnStateChangeListener hears onStateChange(true). A
// shorter swipe snaps the thumb back and tells nothing. While active, a tap (down and up on the
// button) turns it inactive again, thumb back at the left, and tells onStateChange(false), as the
// library does. It reads plain MotionEvents in onTouchEvent, so MotionEvent.obtain(...) with
// dispatchTouchEvent drives it; it needs a laid-out width.
package com.ebanx.swipebtn;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.TextView;

public class SwipeButton extends FrameLayout {

    /** Share of the width the thumb's right edge must pass for a swipe to count. */
    private static final float ACTIVATE_AT = 0.8f;
    private static final int THUMB_WIDTH_DP = 56;

    private TextView label;
    private TextView thumb;
    private OnStateChangeListener onStateChangeListener;
    private boolean active;
    /** True while a swipe that began on the thumb is under way. */
    private boolean dragging;
    private float downX;
    private float thumbStartX;

    public SwipeButton(Context context) {
        super(context);
        init(context, null, 0);
    }

    public SwipeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public SwipeButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        CharSequence text = null;
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text}, defStyleAttr, 0);
            text = a.getText(0);
            a.recycle();
        }
        float density = getResources().getDisplayMetrics().density;

        GradientDrawable track = new GradientDrawable();
        track.setColor(Color.parseColor("#DDDDDD"));
        track.setCornerRadius(28 * density);
        setBackground(track);

        label = new TextView(context);
        label.setText(text);
        label.setGravity(Gravity.CENTER);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));

        GradientDrawable knob = new GradientDrawable();
        knob.setColor(Color.parseColor("#2E7D32"));
        knob.setCornerRadius(28 * density);
        thumb = new TextView(context);
        thumb.setText("\u00BB");
        thumb.setTextColor(Color.WHITE);
        thumb.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        thumb.setGravity(Gravity.CENTER);
        thumb.setBackground(knob);
        addView(thumb, new LayoutParams((int) (THUMB_WIDTH_DP * density), LayoutParams.MATCH_PARENT,
                Gravity.START | Gravity.CENTER_VERTICAL));
        setClickable(true);
    }

    public void setOnStateChangeListener(OnStateChangeListener listener) {
        onStateChangeListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (active) {
                    return true;
                }
                dragging = event.getX() >= thumb.getLeft() + thumb.getTranslationX()
                        && event.getX() <= thumb.getRight() + thumb.getTranslationX();
                downX = event.getX();
                thumbStartX = thumb.getTranslationX();
                return dragging;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    float maxX = Math.max(0, getWidth() - thumb.getWidth());
                    thumb.setTranslationX(Math.max(0, Math.min(maxX, thumbStartX + event.getX() - downX)));
                    label.setAlpha(1f - thumb.getTranslationX() / Math.max(1f, maxX));
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (active) {
                    setActive(false);
                } else if (dragging) {
                    dragging = false;
                    float thumbRight = thumb.getRight() + thumb.getTranslationX();
                    if (getWidth() > 0 && thumbRight >= ACTIVATE_AT * getWidth()) {
                        setActive(true);
                    } else {
                        thumb.setTranslationX(0);
                        label.setAlpha(1f);
                    }
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    thumb.setTranslationX(0);
                    label.setAlpha(1f);
                }
                return true;
            default:
                return true;
        }
    }

    private void setActive(boolean nowActive) {
        active = nowActive;
        if (nowActive) {
            thumb.setTranslationX(Math.max(0, getWidth() - thumb.getWidth()));
            label.setAlpha(0f);
        } else {
            thumb.setTranslationX(0);
            label.setAlpha(1f);
        }
        if (onStateChangeListener != null) {
            onStateChangeListener.onStateChange(nowActive);
        }
    }
}
