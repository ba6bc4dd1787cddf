package app.sesame;

import android.app.Application;

/**
 * The application's base class: what SesameApplication extends.
 */
public class BaseApplication extends Application {
}
