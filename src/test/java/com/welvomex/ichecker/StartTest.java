/*
 * Boots the app from its launch intent, as on a first run with a local CompanyServer, and checks
 * that the launcher activity sends the user to SettingsActivity. The launcher class is read from
 * the package manager's launch intent and not named, so the test follows whichever activity the
 * manifest marks. After the allowed domains arrive, describe walks the settings view tree depth
 * first and the visible texts are printed with the server's URL.
 */
package com.welvomex.ichecker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.welvomex.ichecker.frontend.activity.SettingsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start: the app booted from its launcher, pointed at the stand-in, as a new user
 * meets it. Prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.stopServer();
    }

    @Test
    public void launcherOpensSettingsOnFirstRun() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity home = Robolectric.buildActivity(launcher, launch).setup().get();

        // On a fresh install the app is not initialized, so the launcher activity starts
        // SettingsActivity.
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());

        Activity settings = Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
        AppContext appContext = (AppContext) app;
        // Waiting for the allowed domains makes the printed screen show the state after that
        // fetch.
        TestSupport.waitFor(() -> appContext.getAppAllowedDomains().length > 0);

        StringBuilder screen = new StringBuilder();
        describe(settings.getWindow().getDecorView(), screen);
        System.out.println("Company server stand-in: " + TestSupport.server.getUrl());
        System.out.println(launcher.getSimpleName() + " opened " + settings.getClass().getSimpleName() + ":" + screen);
    }

    /**
     * Appends one line per visible TextView that has text or a hint (text wins), or per clickable
     * view with a content description, tagged with the view's simple class name; it then recurses
     * into children.
     */
    private static void describe(View view, StringBuilder out) {
        // An invisible view returns before the recursion, so none of its descendants are printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && (((TextView) view).getText().length() > 0 || ((TextView) view).getHint() != null)) {
            TextView text = (TextView) view;
            out.append("\n  [").append(view.getClass().getSimpleName()).append("] ")
                    .append(text.getText().length() > 0 ? text.getText() : text.getHint());
        } else if (view.isClickable() && view.getContentDescription() != null) {
            out.append("\n  [").append(view.getClass().getSimpleName()).append("] ").append(view.getContentDescription());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
