/*
 * ViewPager whose swipe paging can be switched off. While pagingEnabled is false, both touch hooks
 * return false, so it neither intercepts touches from its children nor handles its own. Pages can
 * then change only through code such as setCurrentItem.
 */
package co.kr.tordeno.unospay.CustomView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * 밀어서 넘기기를 끌 수 있는 ViewPager.
 */
public class CustomViewPager extends ViewPager {

    public boolean pagingEnabled = true;

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean enabled) {
        pagingEnabled = enabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The && short-circuits, so the ViewPager handler never sees the event while paging is
        // off.
        return pagingEnabled && super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return pagingEnabled && super.onInterceptTouchEvent(event);
    }
}
