/*
 * Scrolls a ListView and tests whether it can scroll, using the platform methods on API 19 and
 * above and offset arithmetic on older versions.
 */
package app.sesame;

import android.os.Build;
import android.view.View;
import android.widget.ListView;

public final class ListViewScrollHelper {
    public static void scrollListBy(ListView listView, int y) {
        if (Build.VERSION.SDK_INT >= 19) {
            listView.scrollListBy(y);
            return;
        }
        int firstVisiblePosition = listView.getFirstVisiblePosition();
        // Older versions move the first visible row up by y pixels; a row with top 10 and y 30 is
        // re-placed at -20.
        if (firstVisiblePosition != -1) {
            View childAt = listView.getChildAt(0);
            if (childAt != null) {
                listView.setSelectionFromTop(firstVisiblePosition, childAt.getTop() - y);
            }
        }
    }
    public static boolean canScrollList(ListView listView, int direction) {
        if (Build.VERSION.SDK_INT >= 19) {
            return listView.canScrollList(direction);
        }
        int childCount = listView.getChildCount();
        if (childCount == 0) {
            return false;
        }
        int firstVisiblePosition = listView.getFirstVisiblePosition();
        if (direction <= 0) {
            // Upward scrolling is possible when rows are hidden above or the first row starts
            // above the top padding. Downward, with first position 5, 4 children and 9 items, 5 +
            // 4 < 9 is false, so only the last row's bottom decides.
            return firstVisiblePosition > 0 || listView.getChildAt(0).getTop() < listView.getListPaddingTop();
        } else {
            return firstVisiblePosition + childCount < listView.getCount() || listView.getChildAt(childCount - 1).getBottom() > listView.getHeight() - listView.getListPaddingBottom();
        }
    }
}
