// Stand-in for the Kakao login SDK, which is not served here (see README): only the members the app calls.
package com.kakao.usermgmt;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import e.c.a.p;

/** The Kakao login button: a tap logs in through the session. */
public class LoginButton extends FrameLayout {
    public LoginButton(Context context) {
        this(context, null);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        TextView label = new TextView(context);
        label.setText("카카오 로그인");
        label.setGravity(Gravity.CENTER);
        label.setTextColor(0xFF191919);
        setBackgroundColor(0xFFFEE500);
        addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                p.w().open();
            }
        });
    }
}
