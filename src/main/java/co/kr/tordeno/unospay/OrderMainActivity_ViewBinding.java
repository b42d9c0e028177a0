/*
 * Looks up the web view and the offline layout in the given root view and assigns them to the
 * activity's fields, throwing if either is missing or of the wrong type; unbind releases nothing.
 */
package co.kr.tordeno.unospay;

import android.view.View;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import co.kr.tordeno.unospay.Webview.OrderWebView;

public class OrderMainActivity_ViewBinding implements Unbinder {
    public OrderMainActivity_ViewBinding(OrderMainActivity target, View source) {
        target.orderWebView = Utils.findRequiredViewAsType(source, R.id.orderWebView, "field 'orderWebView'"
                , OrderWebView.class);

        target.notOnlineImageView = Utils.findRequiredViewAsType(source, R.id.notOnlineLayout
        , "field 'notOnlineImageView'", RelativeLayout.class) ;
    }

    @Override
    public void unbind() {
        // Nothing to release.
    }
}
