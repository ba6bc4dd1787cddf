/*
 * Groups three independent nested helpers that share no state. The outer holder keeps a remote
 * service interface, a session object and a component name, and forwards a launch hint for a URI
 * to that service. FontFamilyAttrs pairs attribute arrays with index constants that point into
 * them. ViewOffsetHelper repositions one wrapped View relative to positions stored in its fields.
 */
package app.sesame;

import android.content.ComponentName;
import android.net.Uri;
import android.os.RemoteException;
import android.support.v4.app.FragmentHostCallback;
import android.support.v4.view.ViewCompat;
import android.view.View;

public final class CustomTabsSessionHolder {
  private Object lock;
  private CustomTabsServiceInterface service;
  private CustomTabsSessionStub session;
  private ComponentName componentName;

	public CustomTabsSessionHolder(CustomTabsServiceInterface service,
			CustomTabsSessionStub session, ComponentName componentName) {
		this.lock = new Object();
		this.service = service;
		this.session = session;
		this.componentName = componentName;
	}

  /**
   * Leaves every field null, including the lock; mayLaunchUrl dereferences service and so needs a
   * holder built with the three-argument constructor.
   */
  public CustomTabsSessionHolder() {
  }

  /**
   * Returns whatever the service reports for this session and URI, passing null for both trailing
   * arguments. A RemoteException from the cross-process call becomes false, so false means either
   * a refusal or a failed call.
   */
  public boolean mayLaunchUrl(Uri uri) {
    try {
      return service.mayLaunchUrl(session, uri, null, null);
    } catch (RemoteException e) {
      return false;
    }
  }


  /**
   * Each int[] lists attribute resource ids, and each same-prefixed constant is the position of
   * one attribute in that array, so the two must stay in step when either is reordered. For
   * example, FontFamilyFont_fontStyle is 4, which selects the fifth entry, the library's fontStyle
   * attribute, while FontFamilyFont_android_fontStyle is 2, which selects the platform attribute.
   */
  public static final class FontFamilyAttrs {
    public static final int FontFamily_fontProviderAuthority;
    public static final int FontFamily_fontProviderCerts;
    public static final int FontFamily_fontProviderFetchStrategy;
    public static final int FontFamily_fontProviderFetchTimeout;
    public static final int FontFamily_fontProviderPackage;
    public static final int FontFamily_fontProviderQuery;
    public static final int[] FontFamily;
    public static final int FontFamilyFont_android_font;
    public static final int FontFamilyFont_android_fontStyle;
    public static final int FontFamilyFont_android_fontWeight;
    public static final int FontFamilyFont_font;
    public static final int FontFamilyFont_fontStyle;
    public static final int FontFamilyFont_fontWeight;
    public static final int[] FontFamilyFont;
    public FragmentHostCallback<?> callback;

    static {
      FontFamilyFont_android_font = 0;
      FontFamilyFont_android_fontWeight = 1;
      FontFamilyFont_android_fontStyle = 2;
      FontFamilyFont_font = 3;
      FontFamilyFont_fontStyle = 4;
      FontFamilyFont_fontWeight = 5;
      FontFamily_fontProviderAuthority = 0;
      FontFamily_fontProviderCerts = 1;
      FontFamily_fontProviderFetchStrategy = 2;
      FontFamily_fontProviderFetchTimeout = 3;
      FontFamily_fontProviderPackage = 4;
      FontFamily_fontProviderQuery = 5;
      // The order here must match the FontFamily_ constants set just above, from authority at 0
      // through query at 5.
      FontFamily = new int[]{
        no.nordicsemi.android.dfu.R.attr.fontProviderAuthority,
        no.nordicsemi.android.dfu.R.attr.fontProviderCerts,
        no.nordicsemi.android.dfu.R.attr.fontProviderFetchStrategy,
        no.nordicsemi.android.dfu.R.attr.fontProviderFetchTimeout,
        no.nordicsemi.android.dfu.R.attr.fontProviderPackage,
        no.nordicsemi.android.dfu.R.attr.fontProviderQuery
      };
      FontFamilyFont = new int[]{
        android.R.attr.font, android.R.attr.fontWeight,
        android.R.attr.fontStyle,
        no.nordicsemi.android.dfu.R.attr.font,
        no.nordicsemi.android.dfu.R.attr.fontStyle,
        no.nordicsemi.android.dfu.R.attr.fontWeight
      };
    }

    public FontFamilyAttrs(FragmentHostCallback<?> callback) {
    this.callback = callback;
  }

    public FontFamilyAttrs() {
    }
  }


  /**
   * Wraps another View and moves it back to its stored layout position plus the top offset.
   */
  public static final class ViewOffsetHelper {
    /**
     * Each constant takes the value of the like-named view id from the library's R.id class.
     */
    public static final int action_container = no.nordicsemi.android.dfu.R.id.action_container;
    public static final int action_divider = no.nordicsemi.android.dfu.R.id.action_divider;
    public static final int action_image = no.nordicsemi.android.dfu.R.id.action_image;
    public static final int action_text = no.nordicsemi.android.dfu.R.id.action_text;
    public static final int actions = no.nordicsemi.android.dfu.R.id.actions;
    public static final int async = no.nordicsemi.android.dfu.R.id.async;
    public static final int blocking = no.nordicsemi.android.dfu.R.id.blocking;
    public static final int chronometer = no.nordicsemi.android.dfu.R.id.chronometer;
    public static final int forever = no.nordicsemi.android.dfu.R.id.forever;
    public static final int icon = no.nordicsemi.android.dfu.R.id.icon;
    public static final int icon_group = no.nordicsemi.android.dfu.R.id.icon_group;
    public static final int info = no.nordicsemi.android.dfu.R.id.info;
    public static final int italic = no.nordicsemi.android.dfu.R.id.italic;
    public static final int line1 = no.nordicsemi.android.dfu.R.id.line1;
    public static final int line3 = no.nordicsemi.android.dfu.R.id.line3;
    public static final int normal = no.nordicsemi.android.dfu.R.id.normal;
    public static final int notification_background = no.nordicsemi.android.dfu.R.id.notification_background;
    public static final int notification_main_column =
      no.nordicsemi.android.dfu.R.id.notification_main_column;
    public static final int notification_main_column_container =
      no.nordicsemi.android.dfu.R.id.notification_main_column_container;
    public static final int right_icon = no.nordicsemi.android.dfu.R.id.right_icon;
    public static final int right_side = no.nordicsemi.android.dfu.R.id.right_side;
    public static final int tag_transition_group =
      no.nordicsemi.android.dfu.R.id.tag_transition_group;
    public static final int text = no.nordicsemi.android.dfu.R.id.text;
    public static final int text2 = no.nordicsemi.android.dfu.R.id.text2;
    public static final int time = no.nordicsemi.android.dfu.R.id.time;
    public static final int title = no.nordicsemi.android.dfu.R.id.title;
    public View view;

    /** The offset we should use when offsetting the view directly from the layout. */
    public int topOffset;
    /**
     * The top position of the view as laid out; applyOffsets measures the view's current drift
     * from this value.
     */
    public int savedTop;
    /** The left position of the view as laid out. */
    public int leftOffset;

    public ViewOffsetHelper() {
    }

    public ViewOffsetHelper(View view) {
    this.view = view;
  }

    /**
     * Apply the top offset to the wrapped view and move it back to its laid-out left position.
     */
    public void applyOffsets() {
      // Shifts by the target minus the current drift, which lands the top at savedTop + topOffset
      // whatever earlier shifts were applied. For example, savedTop 100, top 130 and topOffset 20
      // give 20 - 30 = -10, so the top ends at 120. view must be non-null.
      ViewCompat.offsetTopAndBottom(view, topOffset - (view.getTop() - savedTop));
      // The same correction with a target of zero: leftOffset 50 and a current left of 65 give
      // -15, which puts the left edge back at 50.
      ViewCompat.offsetLeftAndRight(view, 0 - (view.getLeft() - leftOffset));
    }
  }
}
