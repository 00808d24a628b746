/*
 * Robolectric tests that drive the measuring screen the way a user would. Each test opens the
 * screen through TestScreens with a unit preference preset and a fake accelerometer registered,
 * then feeds tilt readings, clicks buttons and dialog controls, and checks labels, stored
 * preferences, permission requests and camera state. tilt sends one gravity vector for a given
 * angle to every sensor listener, so all the screens started in a test see the same reading. The
 * expected distances follow from the default camera height of 1.3 that the H label shows and from
 * the tangent of the tilt angle.
 */
package com.jalmevan.distancemeter.vs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.provider.Settings;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DistanceCameraActivityTest {
    /**
     * Same order as the grant-result arrays passed to onRequestPermissionsResult below: index 0 is
     * media read, index 1 is camera.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.CAMERA};

    private Sensor accelerometer;

    @Before
    public void setUp() {
        // Every test starts in centimetres; commit() writes synchronously, so the screen reads the
        // value when it is created.
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences(DistanceCameraActivity.MY_PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putString("UNIT", "cm").commit();
        // A fake accelerometer, which tilt later sends readings from.
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE)).addSensor(accelerometer);
    }

    private static DistanceCameraActivity start() {
        // TestScreens.open takes the home button's id and the screen's class; setup() then runs
        // the activity's lifecycle up to visible.
        return TestScreens.open(R.id.btn_measure, DistanceCameraActivity.class).setup().get();
    }

    private static DistanceCameraActivity start(String unit) {
        // Changes the unit only for screens created afterwards;
        // tiltGivesTheGroundDistanceInTheChosenUnit shows that screens already started keep the
        // unit they read.
        RuntimeEnvironment.getApplication().getSharedPreferences(DistanceCameraActivity.MY_PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putString("UNIT", unit).commit();
        return start();
    }

    /** Tilts the phone by the given angle from lying flat face up. */
    private void tilt(int degrees) {
        double radians = Math.toRadians(degrees);
        // At 60°, y = 9.81 × sin 60° ≈ 8.50 and z = 9.81 × cos 60° ≈ 4.91; at 120°, z turns
        // negative at about −4.91 as the phone tips past upright.
        float[] values = {0f, (float) (9.81 * Math.sin(radians)), (float) (9.81 * Math.cos(radians))};
        SensorManager sensorManager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // Every registered listener gets the same event, so every open screen updates together.
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, values).build());
    }

    private static String text(DistanceCameraActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
    }

    @Test
    public void previewShowsTheCameraAndKeepsFocusing() {
        DistanceCameraActivity activity = start();
        // Child 0 of the preview container is taken to be the CameraPreview that the activity
        // attaches.
        CameraPreview preview = (CameraPreview) activity.preview.getChildAt(0);
        ShadowCamera camera = shadowOf(activity.mCamera);
        // Fires surfaceCreated by hand through the fake holder's registered callbacks, which
        // starts the preview and the first autofocus.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        assertTrue(camera.isPreviewing());
        assertTrue(camera.hasRequestedAutoFocus());

        // A finished focus clears the request; the activity's callback asks again after a delay,
        // which idling the main looper for three seconds lets run.
        camera.invokeAutoFocusCallback(true, activity.mCamera);
        assertFalse(camera.hasRequestedAutoFocus());
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(camera.hasRequestedAutoFocus());

        // surfaceDestroyed stops the preview.
        preview.surfaceDestroyed(preview.getHolder());
        assertFalse(camera.isPreviewing());
    }

    @Test
    public void previewWithoutCameraShowsNothingAndThrowsNothing() {
        // A null camera and null callbacks: each surface callback must return early without
        // throwing.
        CameraPreview preview = new CameraPreview(start(), null, null, null);
        preview.surfaceCreated(preview.getHolder());
        preview.surfaceChanged(preview.getHolder(), 0, 640, 480);
        preview.surfaceDestroyed(preview.getHolder());
    }

    @Test
    public void permissionGrantAttachesACameraPreviewAndAnyRefusalClosesTheScreen() {
        DistanceCameraActivity refused = start();
        // Both permissions refused: the screen finishes.
        refused.onRequestPermissionsResult(1, PERMISSIONS,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertTrue(refused.isFinishing());

        DistanceCameraActivity cameraRefused = start();
        // Only the media permission is granted, matching the results array; a camera refusal on
        // its own still finishes the screen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS[0]);
        cameraRefused.onRequestPermissionsResult(1, PERMISSIONS,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertTrue(cameraRefused.isFinishing());

        DistanceCameraActivity activity = start();
        // setup() already asked for both permissions under PermissionClass's request code.
        assertEquals(PermissionClass.REQUEST_CODE_PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(PERMISSIONS.length, shadowOf(activity).getLastRequestedPermission().requestedPermissions.length);
        // The grants are recorded in the application as well as passed in the results, so any
        // later permission check also passes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        activity.onRequestPermissionsResult(1, PERMISSIONS,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // After a full grant the preview container holds two children and a camera is open.
        assertEquals(2, activity.preview.getChildCount());
        assertNotNull(activity.mCamera);
    }

    @Test
    public void earlierRefusalOffersTheAppSettings() {
        ActivityController<DistanceCameraActivity> controller = TestScreens.open(R.id.btn_measure, DistanceCameraActivity.class);
        // Set before setup(), so on creation the activity sees an earlier camera refusal and shows
        // its dialog instead of making a request.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        DistanceCameraActivity activity = controller.setup().get();
        assertEquals(null, shadowOf(activity).getLastRequestedPermission());

        Dialog dialog = ShadowDialog.getLatestDialog();
        // Yes opens the app's details page in system settings and closes the dialog.
        click(dialog, R.id.dialog_conform_btn_yes);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.getData().toString());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void tiltGivesTheGroundDistanceInTheChosenUnit() {
        // Three screens with different units are alive at once, and a single tilt reaches all of
        // them.
        DistanceCameraActivity activity = start();
        DistanceCameraActivity metres = start("m");
        DistanceCameraActivity feet = start("ft");
        // 1.3 × tan 60° ≈ 2.2517, shown as 2.25 for both cm and m with no conversion; in feet,
        // 2.2517 × 3.2808 ≈ 7.39.
        tilt(60);
        assertEquals("2.25cm", text(activity, R.id.textObjectDistance));
        assertEquals("2.25m", text(metres, R.id.textObjectDistance));
        assertEquals("7.39ft", text(feet, R.id.textObjectDistance));
    }

    @Test
    public void lockingDFreezesTheDistanceAndShowsT() {
        DistanceCameraActivity activity = start();
        tilt(60);
        // D locks the distance read at 60°, so the later 45° reading leaves 2.25 in place, while
        // the T button and height label appear.
        activity.findViewById(R.id.btnD).performClick();
        tilt(45);
        assertEquals("2.25cm", text(activity, R.id.textObjectDistance));
        assertEquals(R.drawable.d_lock, shadowOf(((ImageButton) activity.findViewById(R.id.btnD)).getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnT).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textObjectHeight).getVisibility());
        assertEquals(activity.getString(R.string.press_t), text(activity, R.id.tv_Instruction));

        // A second tap on D unlocks it, so the 45° reading then shows 1.3 × tan 45° = 1.3 and T
        // hides again.
        activity.findViewById(R.id.btnD).performClick();
        tilt(45);
        assertEquals("1.3cm", text(activity, R.id.textObjectDistance));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.btnT).getVisibility());
        assertEquals(activity.getString(R.string.instruction), text(activity, R.id.tv_Instruction));
    }

    @Test
    public void tiltingUpWithDLockedGivesTheHeightAndTLocksIt() {
        DistanceCameraActivity activity = start();
        DistanceCameraActivity metres = start("m");
        tilt(60);
        activity.findViewById(R.id.btnD).performClick();
        // Both screens lock their own 2.25 distance before tipping past upright.
        metres.findViewById(R.id.btnD).performClick();
        // At 120° the screen reports a height, with the same number in cm and in m.
        tilt(120);
        assertEquals("2.9cm", text(activity, R.id.textObjectHeight));
        assertEquals("2.9m", text(metres, R.id.textObjectHeight));

        // T freezes the height, so the 100° reading leaves 2.9 and the done message shows; a
        // second tap on T unlocks and brings back the press-T hint.
        activity.findViewById(R.id.btnT).performClick();
        tilt(100);
        assertEquals("2.9cm", text(activity, R.id.textObjectHeight));
        assertEquals(activity.getString(R.string.well_done), text(activity, R.id.tv_Instruction));

        activity.findViewById(R.id.btnT).performClick();
        assertEquals(activity.getString(R.string.press_t), text(activity, R.id.tv_Instruction));
    }

    @Test
    public void heightDialogStoresTheRoundedHeightAndRestarts() {
        DistanceCameraActivity activity = start();
        // Tapping the height label opens an input dialog whose tip names the current unit.
        activity.findViewById(R.id.textHeight).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.tips_cm), ((TextView) dialog.findViewById(R.id.tvTips)).getText().toString());
        ((EditText) dialog.findViewById(R.id.editTextDialogHeight)).setText("1.456");
        // 1.456 is stored rounded to two places as 1.46, and the screen finishes so that a new one
        // starts with the stored value.
        click(dialog, R.id.rl_ok);

        assertEquals("1.46", activity.getSharedPreferences(DistanceCameraActivity.MY_PREFS_NAME, Context.MODE_PRIVATE).getString("CAMERA_HEIGHT", null));
        assertTrue(activity.isFinishing());
        // The restarted screen shows the stored height in its H label.
        DistanceCameraActivity restarted = TestScreens.next(activity, DistanceCameraActivity.class).setup().get();
        assertEquals("H: 1.46cm", text(restarted, R.id.textHeight));
    }

    @Test
    public void heightDialogRefusesANonNumberAndCancelRestarts() {
        DistanceCameraActivity activity = start();
        activity.findViewById(R.id.textHeight).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editTextDialogHeight)).setText("abc");
        // A value that is not a number is refused with a toast, and nothing is stored.
        click(dialog, R.id.rl_ok);
        assertEquals("Please input valid Height!!", ShadowToast.getTextOfLatestToast());
        assertNull(activity.getSharedPreferences(DistanceCameraActivity.MY_PREFS_NAME, Context.MODE_PRIVATE).getString("CAMERA_HEIGHT", null));

        DistanceCameraActivity other = start();
        other.findViewById(R.id.textHeight).performClick();
        // Cancel finishes the screen too, and a new one is started.
        click(ShadowDialog.getLatestDialog(), R.id.rl_cancel);
        assertTrue(other.isFinishing());
        TestScreens.next(other, DistanceCameraActivity.class);
    }

    @Test
    public void unitDialogStoresTheChoiceAndOkRefreshesTheLabels() {
        DistanceCameraActivity activity = start();
        activity.findViewById(R.id.img_unit).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ImageView feet = (ImageView) dialog.findViewById(R.id.img_feet_radio);
        ImageView cm = (ImageView) dialog.findViewById(R.id.img_cm_radio);
        // cm starts selected, from the preference written in setUp.
        assertEquals(R.drawable.select, shadowOf(cm.getBackground()).getCreatedFromResId());

        // Picking a unit row writes the preference and swaps the radio images at once, before OK
        // is pressed.
        click(dialog, R.id.ll_ft);
        assertEquals("ft", activity.getSharedPreferences(DistanceCameraActivity.MY_PREFS_NAME, Context.MODE_PRIVATE).getString("UNIT", null));
        assertEquals(R.drawable.select, shadowOf(feet.getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.unselect, shadowOf(cm.getBackground()).getCreatedFromResId());

        click(dialog, R.id.rl_ok);
        // OK refreshes the labels with the new unit, so the never-set height of 1.3 now reads in
        // ft.
        assertEquals("H: 1.3ft", text(activity, R.id.textHeight));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void backClosesTheScreenAndReleasesTheCamera() {
        ActivityController<DistanceCameraActivity> controller = TestScreens.open(R.id.btn_measure, DistanceCameraActivity.class).setup();
        DistanceCameraActivity activity = controller.get();
        // Back finishes the screen; destroying it then releases the camera and clears the field.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        assertNull(activity.mCamera);
    }
}
