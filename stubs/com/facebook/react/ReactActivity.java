/*
 * Stand-in for React Native's ReactActivity. React Native's runtime (its JS engine and native
 * renderer) cannot run on the JVM, so this is a plain Activity whose root view is handed the
 * component that getMainComponentName() names, as its tag. Nothing is rendered from JavaScript.
 */
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

public abstract class ReactActivity extends Activity {

    /** The component registered from JavaScript that the root view shows. */
    protected String getMainComponentName() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout rootView = new FrameLayout(this);
        rootView.setTag(getMainComponentName());
        setContentView(rootView);
    }
}
