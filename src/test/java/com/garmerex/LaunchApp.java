/*
 * Finds the package's launcher activity through the package manager, starts it through its whole
 * lifecycle, then prints what the screen holds. It prints the view tree of the latest dialog,
 * followed by the class and tag of the first view in the activity's content frame. print walks a
 * view tree depth first. It adds two spaces of indent per level and quotes the text of every
 * TextView.
 */
package com.garmerex;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app as the launcher does, under Robolectric (the Android host here), and prints what
 * the screen holds. Not a test: the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage gives null when the package declares no launcher activity, so
        // the getComponent call on the next line would then throw NullPointerException.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> activityClass = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start, resume and makes the activity visible, so anything it shows
        // while starting exists by the next line.
        Activity activity = Robolectric.buildActivity(activityClass, launcher).setup().get();
        System.out.println("Started " + launcher.getComponent().flattenToShortString());

        // The latest dialog is taken as the splash; if none was created, the isShowing call below
        // throws.
        Dialog splash = ShadowDialog.getLatestDialog();
        String layout = app.getResources().getResourceEntryName(R.layout.launch_screen);
        System.out.println("Splash dialog " + (splash.isShowing() ? "showing" : "not showing") + ", layout " + layout + ":");
        // Assumes the dialog's content frame holds a single child, the inflated layout, at index
        // 0.
        print(((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0), "  ");
        View root = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // The tag is printed as it stands; MainActivityTest expects it to equal the same string as
        // the splash title.
        System.out.println("React root under it: " + root.getClass().getSimpleName() + " for component \"" + root.getTag() + "\"");
    }

    private static void print(View view, String indent) {
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
