package app.sesame;

import android.content.Context;

import java.util.LinkedList;

/**
 * Snooze duration.
 * 
 * 
 */
public enum SnoozeDuration {

	/**
	 * 5sec.
	 */
	FiveSec(5, 2131690171, 5),

	/**
	 * 7sec.
	 */
	SevenSec(7, 2131690171, 7),

	/**
	 * 10sec.
	 */
	TenSec(10, 2131690171, 10),

	/**
	 * 15sec.
	 */
	FifteenSec(15, 2131690171, 15),

	/**
	 * 20sec.
	 */
	TwentySec(20, 2131690171, 20),

	/**
	 * 30sec.
	 */
	ThirtySec(30, 2131690171, 30),

	/**
	 * 45sec.
	 */
	FortyFiveSec(45, 2131690171, 45),

	/**
	 * 60sec.
	 */
	OneMin(1, 2131690170, 60),

	/**
	 * 2min.
	 */
	TwoMin(2, 2131690170, 120),

	/**
	 * 3min.
	 */
	ThreeMin(3, 2131690170, 180),

	/**
	 * 4min.
	 */
	FourMin(4, 2131690170, 240);

	/**
	 * 期間.
	 */
	public final int seconds;

	/**
	 * ラベル.
	 */
	private final int labelResId;

	/**
	 * 数.
	 */
	private final int amount;

	/**
	 * コンストラクタ.
	 * 
	 * @param amount
	 *          Amount
	 * @param labelResId
	 *          labelResId
	 * @param seconds
	 *          seconds
	 */
	SnoozeDuration(
			final int amount,
			final int labelResId,
			final int seconds) {
		this.labelResId = labelResId;
		this.amount = amount;
		this.seconds = seconds;
	}

	/**
	 * Labels.
	 * 
	 * @param context
	 *          Context
	 * @return Labels
	 */
	public static synchronized LinkedList<String> getLabels(final Context context) {
		// The list is built once and cached, so later calls return the strings resolved with the
		// first caller's context even if the locale has changed since. amount is the value
		// inserted into the label, which is minutes for the minute entries, e.g. 2 for TwoMin, not
		// 120.
		if (labels == null) {
			labels = new LinkedList<String>();
			for (int i = 0; i < SnoozeDuration.values().length; i++) {
				final SnoozeDuration duration = SnoozeDuration.values()[i];
				labels.add(context.getString(duration.labelResId, duration.amount));
			}
		}

		return labels;
	}

	/**
	 * ラベル.
	 */
	private static LinkedList<String> labels;

	/**
	 * From ordinal.
	 * 
	 * @param ordinal
	 *          ordinal
	 * @return SnoozeDuration
	 */
	public static SnoozeDuration fromOrdinal(final int ordinal) {
		for (final SnoozeDuration elm : SnoozeDuration.values()) {
			if (elm.ordinal() == ordinal) {
				return elm;
			}
		}
		// An ordinal outside 0 to 10 gives null, not a default.
		return null;
	}

	/**
	 * From seconds.
	 * 
	 * @param seconds
	 *          seconds
	 * @return SnoozeDuration
	 */
	public static SnoozeDuration fromSeconds(final int seconds) {
		// Zero or negative input falls back to one minute rather than the shortest entry.
		if (seconds <= 0) {
			return OneMin; // Default
		}
		int low = 0;
		for (int i = 0; i < SnoozeDuration.values().length; i++) {
			// [sec]
			// 切り上げ
			if (seconds > low && seconds <= SnoozeDuration.values()[i].seconds) {
				return SnoozeDuration.values()[i];
			}
			// Anything above the last entry's 240 seconds ends the loop and falls through to
			// FourMin.
			low = SnoozeDuration.values()[i].seconds;
		}
		// 上限-> Max
		return SnoozeDuration.values()[SnoozeDuration.values().length - 1];
	}
}
