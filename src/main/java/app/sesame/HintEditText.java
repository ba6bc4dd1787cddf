package app.sesame;

import android.content.Context;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

/**
 * EditText which passes the hint of an enclosing TextInputLayout to the input method.
 */
public class HintEditText extends AppCompatEditText
{
    /**
     * Instantiates a new HintEditText.
     */
    public HintEditText(Context context)
    {
        super(context);
    }

    /**
     * Instantiates a new HintEditText.
     */
    public HintEditText(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);
    }

    /**
     * Instantiates a new HintEditText.
     */
    public HintEditText(Context context, AttributeSet attributeSet, int defaultStyle)
    {
        super(context, attributeSet, defaultStyle);
    }

    /**
     * Sets the hint text of the editor info from the nearest TextInputLayout parent when none is set.
     *
     * @param editorInfo Editor info.
     * @return Input connection.
     */
    @Override
    public InputConnection onCreateInputConnection(EditorInfo editorInfo)
    {
        InputConnection connection = super.onCreateInputConnection(editorInfo);
        // A hint the view already set, or a null connection, is returned unchanged. The parent
        // search only fills in a missing hint.
        if (connection == null || editorInfo.hintText != null)
        {
            return connection;
        }

        ViewParent parent = getParent();
        // Walks upward while the parent is a View, so the search stops at the view root, whose
        // parent is not a View.
        while (parent instanceof View)
        {
            if (parent instanceof TextInputLayout)
            {
                // Whatever the provider returns is used, including null, which leaves the hint
                // empty.
                editorInfo.hintText = ((TextInputLayout) parent).getHint();
                // The nearest provider wins, and providers higher up are never consulted.
                break;
            }

            parent = parent.getParent();
        }

        return connection;
    }
}
