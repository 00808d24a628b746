package com.jalmevan.distancemeter.vs;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** The launcher intent resolves to MainActivity, and each button opens its screen. */
    @Test
    public void launcherStartsHomeScreenWhoseButtonsOpenBothScreens() {
        assertNotNull(TestScreens.open(R.id.btn_measure, DistanceCameraActivity.class));
        assertNotNull(TestScreens.open(R.id.btn_my_work, MyWorkActivity.class));
    }
}
