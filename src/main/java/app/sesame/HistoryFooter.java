package app.sesame;

/**
 * State of the footer row under the history list: a spinner while more records load, or a
 * "no more records" note once the server has none left.
 */
public final class HistoryFooter {
    private HistoryFooter() {
    }

    public static boolean showLoading = true;
    public static boolean showNoMore = false;
}
