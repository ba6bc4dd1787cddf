package app.sesame;

import android.content.Context;
import android.graphics.Path;
import android.util.AttributeSet;

/**
 * 4つの座標からPathを生成する抽象クラス.
 */
public abstract class PathInterpolatorBase {

	/**
	 * コンストラクタ.
	 * 
	 */
	public PathInterpolatorBase() {
	}

	/**
	 * コンストラクタ.
	 * 
	 * @param context
	 *          Context
	 * @param attrs
	 *          AttributeSet
	 */
	public PathInterpolatorBase(final Context context, final AttributeSet attrs) {
	}

	/**
	 * Path.
	 * 
	 * @param controlX1
	 *          controlX1
	 * @param controlY1
	 *          controlY1
	 * @param controlX2
	 *          controlX2
	 * @param controlY2
	 *          controlY2
	 */
	public abstract Path getPath(
			final float controlX1,
			final float controlY1,
			final float controlX2,
			final float controlY2);

}
