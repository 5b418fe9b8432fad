/*
 * Starts MainActivity and checks two things: a dialog is left showing whose layout's first child
 * is a TextView with the app's name string, and the first view in the activity's content frame
 * carries that same string as its tag.
 */
package com.garmerex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsTheSplashOverTheReactRoot() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        Dialog splash = ShadowDialog.getLatestDialog();
        assertTrue(splash.isShowing());
        ViewGroup launchScreen = (ViewGroup) ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0);
        // Relies on the title being the first child of the launch layout; reordering that layout
        // breaks this line.
        assertEquals("garmerex", ((TextView) launchScreen.getChildAt(0)).getText().toString());
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertEquals("garmerex", content.getChildAt(0).getTag());
    }
}
