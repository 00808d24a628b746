package com.jalmevan.distancemeter.vs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;


import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts screens as the app does: the home screen from the manifest's launcher entry, the others
 * from the intents that the screen before them starts.
 */
class TestScreens {

    static MainActivity launch() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        ResolveInfo info = context.getPackageManager().queryIntentActivities(launcher, 0).get(0);
        assertEquals(MainActivity.class.getName(), info.activityInfo.name);
        return Robolectric.buildActivity(MainActivity.class,
                launcher.setClassName(context, info.activityInfo.name)).setup().get();
    }

    /** Clicks a button of the home screen and builds (not yet creates) the screen it starts. */
    static <T extends Activity> ActivityController<T> open(int button, Class<T> screen) {
        MainActivity main = launch();
        main.findViewById(button).performClick();
        return next(main, screen);
    }

    static <T extends Activity> ActivityController<T> next(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent);
    }
}
