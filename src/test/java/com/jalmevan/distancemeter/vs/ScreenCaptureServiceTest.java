/*
 * Robolectric tests of the capture flow on the distance camera screen: clicking the capture button
 * starts a consent request for result, and the answer decides whether ScreenCaptureService is
 * started. Each test opens the screen through TestScreens, fakes the consent reply, then checks
 * the service intent, the button's visibility, and the toast or the screenshot folder.
 */
package com.jalmevan.distancemeter.vs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;

import com.jalmevan.distancemeter.vs.screenshot.ScreenCaptureService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ScreenCaptureServiceTest {

    /**
     * Opens the camera screen from the home screen's measure button, fully set up, and clicks the
     * capture button so a consent request is pending for the caller to answer.
     */
    private static DistanceCameraActivity askForConsent() {
        DistanceCameraActivity activity = TestScreens.open(R.id.btn_measure, DistanceCameraActivity.class).setup().get();
        activity.findViewById(R.id.img_sc).performClick();
        return activity;
    }

    @Test
    public void consentStartsTheCaptureAndTheButtonReturnsAfterTwoSeconds() {
        DistanceCameraActivity activity = askForConsent();
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        // The action is a marker, read back later from the service's DATA extra to prove the same
        // intent was forwarded.
        Intent data = new Intent("consent");
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, data);

        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(ScreenCaptureService.class.getName(), service.getComponent().getClassName());
        assertEquals(Activity.RESULT_OK, service.getIntExtra("RESULT_CODE", 0));
        assertEquals("consent", ((Intent) service.getParcelableExtra("DATA")).getAction());
        View button = activity.findViewById(R.id.img_sc);
        // The button stays hidden during the capture; two seconds of main-looper time should bring
        // it back and post the toast.
        assertEquals(View.INVISIBLE, button.getVisibility());

        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals("Image captured successfully!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusedConsentStartsNothing() {
        DistanceCameraActivity activity = askForConsent();
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        // A cancelled result with null data must start no service and leave the button visible.
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(activity).getNextStartedService());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.img_sc).getVisibility());
    }

    /** Robolectric's MediaProjectionManager gives no projection: the service saves nothing. */
    @Test
    public void serviceWithoutProjectionStopsAndSavesNothing() throws Exception {
        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM + "/DistanceMeter/Screenshot");
        folder.mkdirs();
        // A file placed beforehand lets the last assertion show the service neither adds nor
        // removes files here.
        assertTrue(new File(folder, "old.png").createNewFile());

        DistanceCameraActivity activity = askForConsent();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent());
        Intent intent = shadowOf(activity).getNextStartedService();
        // startCommand(0, 1) passes no flags and start id 1.
        ScreenCaptureService service = Robolectric.buildService(ScreenCaptureService.class, intent).create().startCommand(0, 1).get();

        assertTrue(shadowOf(service).isStoppedBySelf());
        assertArrayEquals(new String[]{"old.png"}, folder.list());
    }
}
