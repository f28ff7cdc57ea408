// Stand-in for Google's sign-in button: a plain Button usable from a layout XML.
package com.google.android.gms.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.google.android.gms.common.api.Scope;

/**
 * Unlike Play services' FrameLayout-based button, this has no setSize or setColorScheme.
 */
public class SignInButton extends Button {

    public SignInButton(Context context) {
        this(context, null);
    }

    public SignInButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (getText().length() == 0)
            setText("Sign in with Google");
    }

    // The scopes only change the look of the published button; this one looks the same for all.
    public void setScopes(Scope[] scopes) {
    }
}
