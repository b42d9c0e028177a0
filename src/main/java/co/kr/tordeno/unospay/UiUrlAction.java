/*
 * Runs on the UI thread and picks one navigation for the task's URL: reload when it shares this
 * screen's root path, open it as a new screen when the main page is showing, or else finish with
 * it as the return target.
 */
package co.kr.tordeno.unospay;

import app.config.AppConfig;

public class UiUrlAction implements Runnable {
    final ActivityUrlTask task;

    UiUrlAction(ActivityUrlTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        String currentRootPath = task.activity.orderWebView.getRootPath();
        if (currentRootPath.equalsIgnoreCase(task.activity.orderWebView.toRootPath(task.url)))
            task.activity.orderWebView.reload();
        else if (task.activity.orderWebView.getUrl().contains("webui_v2/main")) {

            String url = task.url;
            // Relative URLs are made absolute under webui_v2, e.g. order_main.php becomes
            // baseUrl/webui_v2/order_main.php.
            if (!task.url.contains("http")) {
                url = AppConfig.baseUrl + "/webui_v2/" + task.url;
            }
            task.activity.openUrl(url);
        } else {
            task.activity.returnToUrl = true;
            task.activity.resultUrl = task.url;
            task.activity.finish();
        }
    }
}
