package com.garmerex;

import android.os.Bundle;

import com.facebook.react.ReactActivity;

import org.devio.rn.splashscreen.SplashScreen;

public class MainActivity extends ReactActivity {

  /**
   * Returns the name of the main component registered from JavaScript.
   * This is used to schedule rendering of the component.
   */
  @Override
  protected String getMainComponentName() {
    return "garmerex";
  }
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The splash screen is shown before the React activity is created, so it is already up while
    // the JavaScript side loads.
    SplashScreen.show(this);
    super.onCreate(null);  
  }
}
