/*
 * Runtime-retained method annotation whose stage value names the Lifecycle event a marked method
 * belongs to; reflection can read it.
 */
package app.sesame;

import android.arch.lifecycle.Lifecycle;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * composant dépendant du cycle de vie ...
 */

@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface LifecycleHook {
    Lifecycle.Event stage();
}
