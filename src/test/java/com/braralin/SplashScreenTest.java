package com.braralin;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SplashScreenTest extends AppCase {
    @Test
    public void firstRunAsksForTheLanguage() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName("com.braralin", SplashScreen.class.getName());
        Robolectric.buildActivity(SplashScreen.class, launcher).setup();
        assertTrue(dialogText(dialogWith("Select Language")).contains("English"));
    }
}
