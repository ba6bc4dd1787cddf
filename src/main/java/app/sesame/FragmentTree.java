/*
 * Groups several holders under one outer class: a tree of fragments with child trees and
 * ViewModelStores, attribute index tables, a nested-scroll helper and a font request description.
 * The scroll helper carries most of the logic. Its startNestedScroll must succeed for a scroll
 * type before the dispatch methods do anything, because they send events only to the parent
 * recorded then and fetched through getParentForType. The other parts are mostly public data and
 * constants with no calls between them.
 */
package app.sesame;

import android.arch.lifecycle.ViewModelStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewParentCompat;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.util.List;

public final class FragmentTree {
    public List<Fragment> fragments;
    public List<FragmentTree> children;
    public List<ViewModelStore> entries;

    public FragmentTree() {
    }

    /**
     * Stores the three lists as given, without copying, so later edits by the caller show through;
     * the no-argument constructor leaves all three null.
     */
    public FragmentTree(List<Fragment> fragments, List<FragmentTree> children, List<ViewModelStore> entries) {
        this.fragments = fragments;
        this.children = children;
        this.entries = entries;
    }

    /**
     * Index tables for styled attributes: each int array lists attribute ids, and each companion
     * constant is a position in that array, so CoordinatorLayout_Layout_layout_keyline = 6 selects
     * the seventh and last entry of CoordinatorLayout_Layout.
     */
    public static final class AttributeIds {
        public int index;
        private ViewGroup group;
        public static final int[] CoordinatorLayout = new int[]{2130968812, 2130968932};
        public static final int CoordinatorLayout_keylines = 0;
        public static final int CoordinatorLayout_statusBarBackground = 1;
        public static final int[] CoordinatorLayout_Layout = new int[]{16842931, 2130968839, 2130968840, 2130968841, 2130968844, 2130968845, 2130968846};
        public static final int CoordinatorLayout_Layout_android_layout_gravity = 0;
        public static final int CoordinatorLayout_Layout_layout_anchor = 1;
        public static final int CoordinatorLayout_Layout_layout_anchorGravity = 2;
        public static final int CoordinatorLayout_Layout_layout_behavior = 3;
        public static final int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;
        public static final int CoordinatorLayout_Layout_layout_insetEdge = 5;
        public static final int CoordinatorLayout_Layout_layout_keyline = 6;
        public static final int[] FontFamily = new int[]{no.nordicsemi.android.dfu.R.attr.fontProviderAuthority, no.nordicsemi.android.dfu.R.attr.fontProviderCerts, no.nordicsemi.android.dfu.R.attr.fontProviderFetchStrategy, no.nordicsemi.android.dfu.R.attr.fontProviderFetchTimeout, no.nordicsemi.android.dfu.R.attr.fontProviderPackage, no.nordicsemi.android.dfu.R.attr.fontProviderQuery};
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
        public static final int[] FontFamilyFont = new int[]{16844082, 16844083, 16844095, no.nordicsemi.android.dfu.R.attr.font, no.nordicsemi.android.dfu.R.attr.fontStyle, no.nordicsemi.android.dfu.R.attr.fontWeight};
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_font = 3;
        public static final int FontFamilyFont_fontStyle = 4;
        public static final int FontFamilyFont_fontWeight = 5;

        public AttributeIds() {
        }

        public AttributeIds(ViewGroup viewGroup) {
            this.group = viewGroup;
        }
    }

    /**
     * Keeps one accepting ancestor per scroll type and forwards scroll, pre-scroll and fling
     * events to it; nestedScrollingEnabled gates every dispatch, and startNestedScroll records the
     * parent the later calls use.
     */
    public static final class NestedScrollHelper {
        /**
         * Lazily created two-slot buffer lent to the parent when dispatchNestedPreScroll gets no
         * consumed array; it is reused across calls.
         */
        private int[] scratchOffsets;
        public View view;
        public boolean nestedScrollingEnabled;
        /**
         * Accepting ancestor for type 0, with nonTouchParent below holding the one for type 1;
         * null means no nested scroll is recorded for that type.
         */
        private ViewParent touchParent;
        private ViewParent nonTouchParent;
        public static final int TextAppearance_Compat_Notification = no.nordicsemi.android.dfu.R.style.TextAppearance_Compat_Notification;
        public static final int TextAppearance_Compat_Notification_Info = no.nordicsemi.android.dfu.R.style.TextAppearance_Compat_Notification_Info;
        public static final int TextAppearance_Compat_Notification_Line2 = no.nordicsemi.android.dfu.R.style.TextAppearance_Compat_Notification_Line2;
        public static final int TextAppearance_Compat_Notification_Time = no.nordicsemi.android.dfu.R.style.TextAppearance_Compat_Notification_Time;
        public static final int TextAppearance_Compat_Notification_Title = no.nordicsemi.android.dfu.R.style.TextAppearance_Compat_Notification_Title;
        public static final int Widget_Compat_NotificationActionContainer = no.nordicsemi.android.dfu.R.style.Widget_Compat_NotificationActionContainer;
        public static final int Widget_Compat_NotificationActionText = no.nordicsemi.android.dfu.R.style.Widget_Compat_NotificationActionText;
        public static final int Widget_Support_CoordinatorLayout = 2131755436;

        public NestedScrollHelper() {
        }

        public NestedScrollHelper(View view) {
            this.view = view;
        }

        /**
         * Returns true at once when a parent is already recorded for this type, even if scrolling
         * has since been disabled; otherwise walks up from the view and stops at the first
         * ancestor whose onStartNestedScroll accepts.
         */
        public final boolean startNestedScroll(int axes, int type) {
            if (getParentForType(type) != null) {
                return true;
            }
            if (!this.nestedScrollingEnabled) {
                return false;
            }
            // child is always the direct child of the ancestor being asked, and both callbacks
            // receive it alongside the original target view.
            View child = this.view;
            ViewParent parent = this.view.getParent();
            // Walk up the hierarchy until a parent accepts the nested scroll
            while (parent != null) {
                if (ViewParentCompat.onStartNestedScroll(parent, child, this.view, axes, type)) {
                    // The recorded parent is where every later dispatch of this type is sent until
                    // it is replaced.
                    setParentForType(type, parent);
                    ViewParentCompat.onNestedScrollAccepted(parent, child, this.view, axes, type);
                    return true;
                }
                // A parent that is not a View cannot serve as the child of the next ancestor, so
                // child keeps its last value while parent moves up.
                if (parent instanceof View) {
                    child = (View) parent;
                }
                parent = parent.getParent();
            }
            return false;
        }

        /**
         * Returns true only when scrolling is enabled, a parent is recorded for the type and at
         * least one delta is nonzero; the parent's onNestedScroll is then called once.
         */
        public final boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow, int type) {
            if (!this.nestedScrollingEnabled) {
                return false;
            }
            ViewParent parentForType = getParentForType(type);
            if (parentForType == null) {
                return false;
            }
            if (!(dxConsumed == 0 && dyConsumed == 0 && dxUnconsumed == 0 && dyUnconsumed == 0)) {
                int startX;
                int startY;
                // The window position is sampled before and after the parent's callback so the
                // caller learns how far the parent moved this view: at y 300 before and 280 after,
                // offsetInWindow[1] ends as -20.
                if (offsetInWindow != null) {
                    this.view.getLocationInWindow(offsetInWindow);
                    startX = offsetInWindow[0];
                    startY = offsetInWindow[1];
                } else {
                    startX = 0;
                    startY = 0;
                }
                ViewParentCompat.onNestedScroll(parentForType, this.view, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, type);
                if (offsetInWindow != null) {
                    this.view.getLocationInWindow(offsetInWindow);
                    offsetInWindow[0] = offsetInWindow[0] - startX;
                    offsetInWindow[1] = offsetInWindow[1] - startY;
                }
                return true;
            } else if (offsetInWindow == null) {
                return false;
            } else {
                offsetInWindow[0] = 0;
                offsetInWindow[1] = 0;
                return false;
            }
        }

        /**
         * Lets the recorded parent take part of dx and dy before the view scrolls; returns true
         * when the parent reports consuming anything on either axis.
         */
        public final boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow, int type) {
            if (!this.nestedScrollingEnabled) {
                return false;
            }
            ViewParent parentForType = getParentForType(type);
            if (parentForType == null) {
                return false;
            }
            if (!(dx == 0 && dy == 0)) {
                int startX;
                int startY;
                if (offsetInWindow != null) {
                    this.view.getLocationInWindow(offsetInWindow);
                    startX = offsetInWindow[0];
                    startY = offsetInWindow[1];
                } else {
                    startX = 0;
                    startY = 0;
                }
                // The parent needs somewhere to write what it consumed, so a null consumed array
                // is replaced by the shared scratch buffer; the caller then sees only the return
                // value, not the amounts.
                if (consumed == null) {
                    if (this.scratchOffsets == null) {
                        this.scratchOffsets = new int[2];
                    }
                    consumed = this.scratchOffsets;
                }
                // Cleared first so a parent that consumes nothing leaves zeros: for dy 15, a
                // parent taking 10 sets consumed[1] to 10 and the method returns true.
                consumed[0] = 0;
                consumed[1] = 0;
                ViewParentCompat.onNestedPreScroll(parentForType, this.view, dx, dy, consumed, type);
                if (offsetInWindow != null) {
                    this.view.getLocationInWindow(offsetInWindow);
                    offsetInWindow[0] = offsetInWindow[0] - startX;
                    offsetInWindow[1] = offsetInWindow[1] - startY;
                }
                return (consumed[0] == 0 && consumed[1] == 0) ? false : true;
            } else if (offsetInWindow == null) {
                return false;
            } else {
                offsetInWindow[0] = 0;
                offsetInWindow[1] = 0;
                return false;
            }
        }

        /**
         * Fling goes only to the type-0 parent; consumed tells it whether this view already used
         * the fling, and the parent's answer is returned as is.
         */
        public final boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
            if (!this.nestedScrollingEnabled) {
                return false;
            }
            ViewParent parentForType = getParentForType(0);
            if (parentForType != null) {
                return ViewParentCompat.onNestedFling(parentForType, this.view, velocityX, velocityY, consumed);
            }
            return false;
        }

        /**
         * Type 0 maps to touchParent and type 1 to nonTouchParent; any other type yields null,
         * which makes the scroll and pre-scroll dispatches for it return false.
         */
        public final ViewParent getParentForType(int type) {
            switch (type) {
                case 0:
                    return this.touchParent;
                case 1:
                    return this.nonTouchParent;
                default:
                    return null;
            }
        }

        /**
         * Writes for any other type are dropped, so getParentForType keeps returning null for it.
         */
        public final void setParentForType(int type, ViewParent viewParent) {
            switch (type) {
                case 0:
                    this.touchParent = viewParent;
                    return;
                case 1:
                    this.nonTouchParent = viewParent;
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Describes a downloadable font request by provider authority, provider package, query and
     * certificate sets; the static ints are resource ids kept alongside.
     */
    public static final class FontRequest {
        public String authority;
        public int certificatesArrayNum;
        public List<List<byte[]>> certificates;
        public String identity;
        public String providerPackage;
        public String query;
        public static final int coordinatorLayoutStyle = 2130968723;
        public static final int font = no.nordicsemi.android.dfu.R.attr.font;
        public static final int fontProviderAuthority = no.nordicsemi.android.dfu.R.attr.fontProviderAuthority;
        public static final int fontProviderCerts = no.nordicsemi.android.dfu.R.attr.fontProviderCerts;
        public static final int fontProviderFetchStrategy = no.nordicsemi.android.dfu.R.attr.fontProviderFetchStrategy;
        public static final int fontProviderFetchTimeout = no.nordicsemi.android.dfu.R.attr.fontProviderFetchTimeout;
        public static final int fontProviderPackage = no.nordicsemi.android.dfu.R.attr.fontProviderPackage;
        public static final int fontProviderQuery = no.nordicsemi.android.dfu.R.attr.fontProviderQuery;
        public static final int fontStyle = no.nordicsemi.android.dfu.R.attr.fontStyle;
        public static final int fontWeight = no.nordicsemi.android.dfu.R.attr.fontWeight;
        public static final int keylines = 2130968812;
        public static final int layout_anchor = 2130968839;
        public static final int layout_anchorGravity = 2130968840;
        public static final int layout_behavior = 2130968841;
        public static final int layout_dodgeInsetEdges = 2130968844;
        public static final int layout_insetEdge = 2130968845;
        public static final int layout_keyline = 2130968846;
        public static final int statusBarBackground = 2130968932;

        public FontRequest() {
        }

        /**
         * Each argument is checked for null in order and a NullPointerException is thrown at the
         * first null one, leaving later fields unset. identity joins the three strings with
         * dashes, so authority a, package p and query q give a-p-q.
         */
        public FontRequest(String authority, String providerPackage, String query, List<List<byte[]>> certificates) {
            if (authority == null) {
                throw new NullPointerException();
            }
            this.authority = authority;
            if (providerPackage == null) {
                throw new NullPointerException();
            }
            this.providerPackage = providerPackage;
            if (query == null) {
                throw new NullPointerException();
            }
            this.query = query;
            if (certificates == null) {
                throw new NullPointerException();
            }
            this.certificates = certificates;
            // certificatesArrayNum starts at 0 because this constructor takes certificates only as
            // lists.
            this.certificatesArrayNum = 0;
            this.identity = this.authority + "-" + this.providerPackage + "-" + this.query;
        }

        /**
         * Prints each inner certificate list in square brackets with every byte array
         * Base64-encoded and quoted, then appends the certificate array count after the closing
         * brace. Requires certificates to be set; after the no-argument constructor it is null and
         * size() throws.
         */
        @Override
        public final String toString() {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("FontRequest {mProviderAuthority: " + this.authority + ", mProviderPackage: " + this.providerPackage + ", mQuery: " + this.query + ", mCertificates:");
            for (int i = 0; i < this.certificates.size(); i++) {
                stringBuilder.append(" [");
                List list = this.certificates.get(i);
                for (int j = 0; j < list.size(); j++) {
                    stringBuilder.append(" \"");
                    stringBuilder.append(Base64.encodeToString((byte[]) list.get(j), 0));
                    stringBuilder.append("\"");
                }
                stringBuilder.append(" ]");
            }
            stringBuilder.append("}");
            stringBuilder.append("mCertificatesArray: " + this.certificatesArrayNum);
            return stringBuilder.toString();
        }
    }
}
