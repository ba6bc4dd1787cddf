/*
 * Immutable key for an intent destination: an action plus the package it is limited to, a
 * component and a user id. The constructor sets the component to null, so every instance built
 * through it produces an intent from action and package.
 */
package app.sesame;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import java.util.Arrays;

public final class IntentTarget {
    private final String action;
    private final ComponentName component;
    private final String packageName;
    private final int userId;

    public IntentTarget(String action, String packageName, int userId) {
        this.action = Preconditions.checkNotNull(action);
        this.packageName = Preconditions.checkNotNull(packageName);
        this.component = null;
        this.userId = userId;
    }

    @Override
    public final boolean equals(Object other) {
        boolean equal = true;
        if (this == other) {
            return true;
        }
        if (!(other instanceof IntentTarget)) {
            return false;
        }
        IntentTarget intentTarget = (IntentTarget)other;
        // Equality compares all four fields, matching the four values hashed in hashCode.
        if (!(ObjectHelper.safeEquals(this.action, intentTarget.action) && ObjectHelper.safeEquals(this.packageName, intentTarget.packageName) && ObjectHelper.safeEquals(this.component, intentTarget.component) && this.userId == intentTarget.userId)) {
            equal = false;
        }
        return equal;
    }

    @Override
    public final int hashCode() {
        return Arrays.hashCode(new Object[]{this.action, this.packageName, this.component, Integer.valueOf(this.userId)});
    }

    @Override
    public final String toString() {
        // Falls back to the component's flattened name when there is no action.
        if (this.action == null) {
            return this.component.flattenToString();
        }
        return this.action;
    }

    public final ComponentName getComponent() {
        return this.component;
    }

    public final Intent createIntent(Context context) {
        if (this.action != null) {
            // With an action the intent is implicit but limited to packageName; otherwise it
            // targets the component directly.
            return new Intent(this.action).setPackage(this.packageName);
        }
        return new Intent().setComponent(this.component);
    }

    public final int getUserId() {
        return this.userId;
    }

    public final String getPackageName() {
        return this.packageName;
    }
}
