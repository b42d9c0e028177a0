/*
 * Hops from a background thread onto the activity's UI thread, handing itself to UiUrlAction,
 * which reads its URL and activity.
 */
package co.kr.tordeno.unospay;

public class ActivityUrlTask implements Runnable {
    final String url;
    final OrderMainActivity activity;

    public ActivityUrlTask(OrderMainActivity activity, String url) {
        this.activity = activity;
        this.url = url;
    }

    public void run() {
        activity.runOnUiThread(new UiUrlAction(this));
    }
}
