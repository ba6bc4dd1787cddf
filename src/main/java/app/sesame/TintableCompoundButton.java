/*
 * Lets a compound button's check-mark tint list and blend mode be set.
 */
package app.sesame;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;

public abstract interface TintableCompoundButton
{
	public abstract void setSupportButtonTintList(ColorStateList paramColorStateList);

	public abstract void setSupportButtonTintMode(PorterDuff.Mode paramMode);
}
