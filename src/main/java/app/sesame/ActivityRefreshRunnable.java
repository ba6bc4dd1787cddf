/*
 * Calls refreshDialog on the application's current activity; the caller checks that it is a
 * DialogHost before posting this.
 */
package app.sesame;

final class ActivityRefreshRunnable implements Runnable {
    private SesameApplication owner;

    ActivityRefreshRunnable(SesameApplication owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        ((DialogHost) owner.currentActivity).refreshDialog();
    }
}
