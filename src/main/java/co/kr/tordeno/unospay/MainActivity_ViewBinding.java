/*
 * Binding class that fills three MainActivity fields from the inflated view tree.
 * findRequiredViewAsType throws if an id is missing or has the wrong type, and names the field in
 * the message. A layout change that breaks a binding therefore fails when the binding is built.
 */
package co.kr.tordeno.unospay;

import android.view.View;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import co.kr.tordeno.unospay.CustomView.CustomViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;

public class MainActivity_ViewBinding implements Unbinder {
    public MainActivity_ViewBinding(MainActivity target, View source) {
        target.bottomNavigationView = Utils.findRequiredViewAsType(source, R.id.bottomNavigationView
                , "field 'bottomNavigationView'", BottomNavigationView.class);

        target.pager = Utils.findRequiredViewAsType(source, R.id.pager, "field 'pager'", CustomViewPager.class);

        target.notOnlineImageView = Utils.findRequiredViewAsType(source, R.id.notOnlineImageView
                , "field 'notOnlineImageView'", RelativeLayout.class);
    }

    /**
     * The bound fields are left as they are on unbind.
     */
    @Override
    public void unbind() {
        // Nothing to release.
    }
}
