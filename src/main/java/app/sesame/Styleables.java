package app.sesame;

import co.elvotor.sesame.R;

/**
 * The attribute sets that the custom views read from their layout tags.
 */
public final class Styleables {
    private Styleables() {
    }

    /** Track diameter, track colour, highlight colour and track width, in this order. */
    public static final int[] SetAngleKnobTrackView = R.styleable.SetAngleKnobTrackView;

    /** The tint list. */
    public static final int[] TintImageView = R.styleable.TintImageView;

    public static final class StyleableIds {
        private StyleableIds() {
        }

        /** The message shown under the spinner. */
        public static final int[] LoadingCoverView = R.styleable.LoadingCoverView;
    }
}
