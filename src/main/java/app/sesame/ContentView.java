/*
 * Loading cover that inflates a progress bar and a message text, starts hidden, and consumes every
 * touch so views beneath it get none. showRunnable makes it visible on top of its siblings with an
 * indeterminate spinner, and hideRunnable removes it from layout and stops the spinner. Both
 * change views, so they belong on the UI thread.
 */
package app.sesame;

import co.elvotor.sesame.R;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ContentView extends RelativeLayout {
    public Runnable showRunnable;
    public Runnable hideRunnable;

    private ProgressBar progressBar;
    public TextView messageText;

    public ContentView(Context context) {
        this(context, null);
    }

    public ContentView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ContentView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        showRunnable = new Runnable() {
            @Override
            public final void run() {
                // Indeterminate mode is on only while the cover is shown, so the spinner does not
                // animate while the cover is gone.
                progressBar.setIndeterminate(true);
                setVisibility(View.VISIBLE);
                // bringToFront reorders this view among its siblings, and the parent's invalidate
                // and requestLayout make that new order drawn and laid out; this needs the parent
                // to be a View.
                bringToFront();
                ((View) getParent()).invalidate();
                getParent().requestLayout();
            }
        };

        hideRunnable = new Runnable() {
            @Override
            public final void run() {
                // GONE rather than INVISIBLE, so the hidden cover takes no space in the layout.
                setVisibility(View.GONE);
                progressBar.setIndeterminate(false);
            }
        };
        LayoutInflater.from(context).inflate(R.layout.widget_loading_cover, this, true);
        messageText = (TextView) findViewById(R.id.loadingCoverMessage);
        progressBar = (ProgressBar) findViewById(R.id.loadingCoverProgressBar);
        // Reads the message from the LoadingCoverView styleable. Index 0 is its first attribute,
        // and when it is absent getString returns null, which setMessage ignores.
        TypedArray array = context.getTheme().obtainStyledAttributes(
                attrs, Styleables.StyleableIds.LoadingCoverView, 0, 0);
        try {
            setMessage(array.getString(0));
        } finally {
            // Recycling in finally returns the TypedArray even if setMessage throws.
            array.recycle();
        }

        setVisibility(View.GONE);
        // Swallow touches so the views underneath the cover stay inactive
        setOnTouchListener(new OnTouchListener() {
            @Override
            public final boolean onTouch(View view, MotionEvent event) {
                return true;
            }
        });
    }

    /**
     * A null message leaves the current text unchanged instead of clearing it.
     */
    public void setMessage(String message) {
        if (message != null) {
            messageText.setText(message);
        }
    }
}
