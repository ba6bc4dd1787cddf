/*
 * A ScrollView over one vertical LinearLayout of TextView rows. setItems pads the items with
 * offset blank rows at each end, so that the first and last items can reach the band between the
 * border lines. The scroll position maps to an item as scrollY / itemHeight, rounded.
 * onScrollChanged recolours the rows during a scroll. After the finger lifts, settleCheck polls
 * until scrolling stops, and then snap aligns the wheel to a row and tells the listener.
 * itemHeight, measured once, drives all the index and drawing arithmetic.
 */
package app.sesame;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical wheel of text items. The row between the two border lines is the selection; a
 * scroll that comes to rest snaps to the nearest row and reports it.
 */
public class WheelView extends ScrollView {

    /** Told the index of the item that the wheel came to rest on. */
    public interface OnWheelSelectListener {
        void onWheelSelected(int item);
    }

    /**
     * Children are offset blank rows, then one row per item, then offset blank rows again, so a
     * child index minus offset is the item index.
     */
    private final LinearLayout container;
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<String> items = new ArrayList<>();
    /**
     * Must be set before setItems; changing it later leaves the padding rows out of step with
     * refreshColors, the click index and the border position.
     */
    private int offset = 1;
    /**
     * Stays 0 until the first row is created; while it is 0, no index is computed and no border is
     * drawn.
     */
    private int itemHeight = 0;
    private int selectedIndex = 0;
    private int selectedTextColor = 0xFF000000;
    private int normalTextColor = 0xFF999999;
    private OnWheelSelectListener listener;

    /**
     * The first run records y and checks again after 50 ms; once two runs in a row see the same y,
     * scrolling has stopped and snap runs. Resetting lastY to -1 makes the next gesture start
     * afresh.
     */
    private final Runnable settleCheck = new Runnable() {
        private int lastY = -1;

        @Override
        public void run() {
            int y = getScrollY();
            if (y != lastY) {
                lastY = y;
                postDelayed(this, 50);
                return;
            }
            lastY = -1;
            snap();
        }
    };

    public WheelView(Context context) {
        super(context);
        setVerticalScrollBarEnabled(false);
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        addView(container);
        // A 1 dp line width converted to pixels, for example 3 px on a screen with density 3.0.
        borderPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
                getResources().getDisplayMetrics()));
        borderPaint.setColor(0xFF83CDE6);
    }

    public void setSelectedTextColor(int color) {
        selectedTextColor = color;
        refreshColors();
    }

    public void setNormalTextColor(int color) {
        normalTextColor = color;
        refreshColors();
    }

    public void setBorderColor(int color) {
        borderPaint.setColor(color);
        invalidate();
    }

    /** How many rows show above and below the selected one. */
    public void setOffset(int offset) {
        this.offset = offset;
    }

    public void setItems(List<String> list) {
        items.clear();
        items.addAll(list);
        container.removeAllViews();
        // With offset 1 and items A and B, the children are "", A, B, "".
        for (int i = 0; i < offset; i++) {
            container.addView(createRow(""));
        }
        for (String item : items) {
            container.addView(createRow(item));
        }
        for (int i = 0; i < offset; i++) {
            container.addView(createRow(""));
        }
        refreshColors();
    }

    /** Selects the item; the wheel scrolls to it, smoothly when asked. */
    public void setSeletionIndex(final int index, final boolean smooth) {
        // Clamped into the item range. With an empty list, min(index, -1) gives -1 and max(0, -1)
        // gives 0, so selectedIndex becomes 0.
        selectedIndex = Math.max(0, Math.min(index, items.size() - 1));
        refreshColors();
        // Posted, so that the scroll happens after the pending layout pass has given the rows
        // their heights.
        post(new Runnable() {
            @Override
            public void run() {
                if (smooth) {
                    // Item i sits at content y (offset + i) * itemHeight, and the band starts
                    // offset rows below the scroll position. With offset 1, itemHeight 60 and item
                    // 3, the row top is 240, scrollY is 180, and the band top is 180 + 60 = 240.
                    smoothScrollTo(0, selectedIndex * itemHeight);
                } else {
                    scrollTo(0, selectedIndex * itemHeight);
                }
            }
        });
    }

    public void setOnWheelViewListener(OnWheelSelectListener listener) {
        this.listener = listener;
    }

    private TextView createRow(String text) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        view.setGravity(Gravity.CENTER);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15,
                getResources().getDisplayMetrics());
        view.setPadding(padding, padding, padding, padding);
        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        // A tapped row is picked, as one the wheel comes to rest on.
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View row) {
                // Blank padding rows give an index outside 0 to size - 1 and are ignored.
                int index = container.indexOfChild(row) - offset;
                if (index >= 0 && index < items.size()) {
                    scrollTo(0, index * itemHeight);
                    // snap reads the scroll position just set, so the tapped item becomes selected
                    // and is reported.
                    snap();
                }
            }
        });
        // Only the first row created is measured; every row is taken to have that height, since
        // all of them share the same text size and padding.
        if (itemHeight == 0) {
            view.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
            itemHeight = view.getMeasuredHeight();
        }
        return view;
    }

    private void refreshColors() {
        for (int i = 0; i < container.getChildCount(); i++) {
            TextView row = (TextView) container.getChildAt(i);
            // Padding rows give i - offset below 0 or at least size, so they never match
            // selectedIndex and always get the normal colour.
            row.setTextColor(i - offset == selectedIndex ? selectedTextColor : normalTextColor);
        }
    }

    private void snap() {
        if (itemHeight == 0 || items.isEmpty()) {
            return;
        }
        // Picks the nearest row: itemHeight 60 and scrollY 100 give 1.67, which rounds to 2, for a
        // target of 120.
        int index = Math.round(getScrollY() / (float) itemHeight);
        index = Math.max(0, Math.min(index, items.size() - 1));
        selectedIndex = index;
        refreshColors();
        // The smooth scroll fires onScrollChanged on the way, which recomputes the selection as
        // the rows move.
        smoothScrollTo(0, index * itemHeight);
        if (listener != null) {
            // The listener is told at once, before the smooth scroll has finished.
            listener.onWheelSelected(index);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (itemHeight > 0) {
            // Uses the same rounding and clamping as snap, with t as the new scrollY, so the
            // highlight follows the finger row by row.
            int index = Math.max(0, Math.min(Math.round(t / (float) itemHeight), items.size() - 1));
            if (index != selectedIndex) {
                selectedIndex = index;
                refreshColors();
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Removing any pending check first keeps a single polling chain, even when taps come
            // in quick succession.
            removeCallbacks(settleCheck);
            postDelayed(settleCheck, 50);
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (itemHeight > 0) {
            // The lines are drawn in content coordinates, so adding getScrollY keeps them fixed on
            // screen while the rows scroll under them.
            float top = getScrollY() + itemHeight * offset;
            float bottom = top + itemHeight;
            canvas.drawLine(0, top, getWidth(), top, borderPaint);
            canvas.drawLine(0, bottom, getWidth(), bottom, borderPaint);
        }
    }
}
