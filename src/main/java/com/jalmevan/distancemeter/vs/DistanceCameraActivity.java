/*
 * Measures the ground distance to a point and the height of an object from the phone's tilt, over
 * a live camera preview. Each accelerometer reading is scaled to unit length and turned into a
 * tilt angle; with the stored camera height, the code derives the distance as height times the
 * tangent of that angle. Pressing the distance button freezes that distance and shows the top
 * controls, and the same sensor callback then adds tan(angle above horizontal) times the frozen
 * distance to the camera height, plus a correction from heightErr. Unit and camera height live in
 * the MyPrefsFile shared preferences and are rewritten by two dialogs; on Android M and above the
 * height dialog restarts the activity. The camera opens in onCreate or after permissions are
 * granted, keeps focusing through a 3-second autofocus loop and is released in onDestroy, while
 * the sensor listener is registered in onResume and removed in onStop.
 */
package com.jalmevan.distancemeter.vs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.jalmevan.distancemeter.vs.screenshot.ScreenCaptureService;

import java.text.DecimalFormat;
import java.util.List;

public class DistanceCameraActivity extends AppCompatActivity
{
    String Str_unit;
    LinearLayout linearLayoutHeight;
    TextView txt_Height, txt_Unit, txt_ObjHeight, txt_Instruction, txt_ObjDist;
    ImageButton btnDistance, btnTop;
    ImageView img_unit, img_sc;
    /**
     * Tilt in whole degrees from the last distance calculation; once distance is locked it keeps
     * that value and heightErr uses it as the bottom angle.
     */
    int bottomAngle = 5;
    /**
     * Ground distance shown in the selected unit, recomputed on every sensor event until the
     * distance button locks it.
     */
    double distance = 1.0;
    /**
     * Camera height above the ground as the user entered it, replaced in onCreate from
     * CAMERA_HEIGHT (default 1.3); a unit change does not convert it.
     */
    double height = 1.6;
    /**
     * Object height as shown, heightErr correction included; the unit dialog's OK button
     * redisplays it.
     */
    double finalTop = 2.00;
    /**
     * Unrounded ground distance in the camera height's own unit; the top-height formula multiplies
     * by it, so locking distance also freezes the base of the height calculation.
     */
    double finalDistance = 1.6;
    int finalInclination = 1;
    FrameLayout preview;
    /**
     * Lock flags: while true, the sensor callback stops updating distance (isDistanceClicked) or
     * object height (isTopClicked).
     */
    boolean isDistanceClicked = false;
    boolean isTopClicked = false;
    /**
     * Gates the autofocus loop in doAutoFocus; releaseCamera and the height dialog (on M and
     * above) set it to false.
     */
    boolean previewing = true;
    Camera.Parameters params;
    Camera mCamera = null;
    CameraPreview mPreview;
    SensorManager sensorManager;
    Handler autoFocusHandler;
    /**
     * Mirrors the IS_HEIGHT_CLICKED preference, which onCreate resets to 0 whenever it finds 1.
     */
    int pref_is_btn_height_clicked = 0;
    int pref_show_again = 0;
    public static final String MY_PREFS_NAME = "MyPrefsFile";
    SharedPreferences sharedpreferences;
    /**
     * Miles per metre, applied in the mile branches of the sensor callback.
     */
    private static final double CONVERSION_UNIT = 0.00062137119;
    /**
     * Scale of both terms in heightErr, so the correction never exceeds 0.6.
     */
    double radiusArm = 0.3;
    boolean accelerometerPresent;
    Sensor accelerometerSensor;
    /**
     * Latest accelerometer vector scaled to length 1; index 2 is the component along the screen
     * normal, which drives every angle here.
     */
    float[] gravity;
    int topAngle = 95;
    /**
     * Active unit suffix used in labels and in the per-unit formulas; onCreate defaults it to "m"
     * when nothing is stored.
     */
    String unit;
    /**
     * Pattern "#.###" keeps at most three fraction digits; the unit dialog formats and re-parses
     * values with it to round them.
     */
    DecimalFormat ThreeDForm;
    private double scaledHeight;
    private double scaledDistance;
    float[] value = new float[3];
    private double AngleA = 0;
    /**
     * Tags the screen-capture consent request so onActivityResult can recognise its answer.
     */
    private static final int REQUEST_CODE = 100;
    MyInterstitialAdsManager interstitialAdManager;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_distance_camera);

        ThreeDForm = new DecimalFormat("#.###");

        // Only NumberFormatException is caught. A stored CAMERA_HEIGHT that doesn't parse jumps
        // here and skips every later step: the IS_HEIGHT_CLICKED reset, the sensor lookup, the
        // camera and the permission request.
        try
        {
            img_sc = findViewById(R.id.img_sc);
            img_unit = findViewById(R.id.img_unit);
            SharedPreferences prefs = getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE);
            // Read with default "cm", while the unit field below defaults to "m" for the same key.
            Str_unit = prefs.getString("UNIT", "cm");
            txt_Height = findViewById(R.id.textHeight);
            txt_ObjDist = findViewById(R.id.textObjectDistance);
            txt_ObjHeight = findViewById(R.id.textObjectHeight);
            txt_Instruction = findViewById(R.id.tv_Instruction);
            btnDistance = findViewById(R.id.btnD);
            btnTop = findViewById(R.id.btnT);
            linearLayoutHeight = findViewById(R.id.linear_layout_top);
            preview = findViewById(R.id.cameraPreview);
            sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

            // Top controls stay hidden until the distance is locked; toggleButtonImage shows them.
            btnTop.setVisibility(View.INVISIBLE);
            txt_ObjHeight.setVisibility(View.INVISIBLE);
            linearLayoutHeight.setVisibility(View.INVISIBLE);

            sharedpreferences = getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);
            img_sc.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The flag is set before the consent screen opens; capture itself only starts
                    // once onActivityResult gets an approved result.
                    AppHelper.isFlag = true;
                   startProjection();

                }
            });
            img_unit.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    showUnitDialog();

                }
            });
            SharedPreferences prefs1 = getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE);
            // Stored as a string by the height dialog through String.valueOf, so it parses back to
            // the same double.
            height = Double.parseDouble(prefs1.getString("CAMERA_HEIGHT", "1.3"));
            unit = prefs1.getString("UNIT", "m");
            txt_Height.setText("H: " + height + unit);
            txt_Instruction.setText(R.string.guide);

            SharedPreferences prefs2 = getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE);
            pref_show_again = prefs2.getInt("DONT_SHOW_AGAIN", 0);
            pref_is_btn_height_clicked = prefs2.getInt("IS_HEIGHT_CLICKED", 0);

            // The height dialog writes 1 just before it restarts the activity; the flag is cleared
            // here with a synchronous commit.
            if (pref_is_btn_height_clicked == 1)
            {
                pref_is_btn_height_clicked = 0;
                SharedPreferences.Editor editor = sharedpreferences.edit();
                editor.putInt("IS_HEIGHT_CLICKED", 0);
                editor.commit();
            }

            // The first accelerometer is used. Without one, no listener is registered and the
            // distance and height labels never change.
            List<Sensor> accelerometerList = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
            if (accelerometerList.size() > 0)
            {
                accelerometerPresent = true;
                accelerometerSensor = accelerometerList.get(0);
            }
            else
            {
                accelerometerPresent = false;
            }

            // Bound to the looper of the thread running onCreate; autoFocusCB posts doAutoFocus on
            // it, so autofocus retries run on that thread.
            autoFocusHandler = new Handler(Looper.myLooper());
            // getCameraInstance returns null when opening fails; parameters are read only for a
            // real camera, but the preview view is created either way.
            mCamera = getCameraInstance();

            if (mCamera != null)
            {
                params = mCamera.getParameters();
            }

            // CameraPreview receives both callbacks declared below, which drive the frame handling
            // and the autofocus loop.
            mPreview = new CameraPreview(this, mCamera, previewCb, autoFocusCB);
            preview.addView(mPreview);

            // The answer arrives in onRequestPermissionsResult.
            new PermissionClass(this);
            // Without permission, a rationale case opens the settings dialog; otherwise the system
            // request is shown.
            if (!PermissionClass.HasPermission())
            {
                if (PermissionClass.checkRequestPermissionRationale())
                {
                    PermissionClass.openSettingDialog();
                }
                else
                {
                    PermissionClass.RequestPermissions();
                }
            }
        }
        catch (NumberFormatException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Shows the system screen-capture consent screen; the answer comes back through
     * onActivityResult with REQUEST_CODE.
     */
    private void startProjection() {
        MediaProjectionManager mProjectionManager =
                (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        startActivityForResult(mProjectionManager.createScreenCaptureIntent(), REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Any other request or a denied consent returns early, so the capture service starts only
        // with an approved result.
        if(requestCode != REQUEST_CODE ||resultCode != RESULT_OK) {
            return;
        }
        // The service gets the consent result code and data intent it needs to create the
        // projection.
        startService(ScreenCaptureService.getStartIntent(
                this, resultCode, intent));
        // hide the capture button while the screenshot is taken, then show it again
        img_sc.setVisibility(View.INVISIBLE);
        // The success toast runs on a fixed 2000 ms timer on the main thread, not on a signal from
        // the service.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                img_sc.setVisibility(View.VISIBLE);
                EUGeneralClass.ShowSuccessToast(DistanceCameraActivity.this,"Image captured successfully!");
            }
        }, 2000);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The code is the one PermissionClass uses when it requests the permissions. Any denial
        // finishes the activity with RESULT_CANCELED; granting them all opens the camera and
        // attaches a new preview.
        if (requestCode == PermissionClass.REQUEST_CODE_PERMISSIONS)
        {
            if (PermissionClass.HasPermission())
            {
                // Repeats the camera setup from onCreate and adds another CameraPreview to the
                // frame.
                autoFocusHandler = new Handler(Looper.myLooper());
                mCamera = getCameraInstance();
                params = mCamera.getParameters();
                mPreview = new CameraPreview(this, mCamera, previewCb, autoFocusCB);
                preview.addView(mPreview);
            }
            else
            {
                setResult(RESULT_CANCELED);
                finish();
            }
        }
    }

    /**
     * Each run requests one autofocus; autoFocusCB then schedules the next run, forming a loop
     * that stops once previewing is false. Exceptions, for example from a camera that is already
     * released, are printed and end that run.
     */
    public Runnable doAutoFocus = new Runnable()
    {
        @Override
        public void run()
        {
            try
            {
                if (previewing)
                {
                    mCamera.autoFocus(autoFocusCB);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    };

    /**
     * Camera.open() opens the first back-facing camera. Any exception, such as the camera being in
     * use or not permitted, is swallowed, and null is returned instead.
     */
    public static Camera getCameraInstance()
    {
        Camera c = null;
        try
        {
            c = Camera.open();
        }
        catch (Exception e)
        {
        }
        return c;
    }

    /**
     * Each frame only queries the camera's parameters and preview size; the frame bytes are not
     * read, and any exception is printed.
     */
    Camera.PreviewCallback previewCb = new Camera.PreviewCallback()
    {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera)
        {
            try
            {
                Camera.Parameters parameters = camera.getParameters();
                parameters.getPreviewSize();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    };

    /**
     * Whatever the focus result, the next attempt is scheduled 3000 ms later through
     * autoFocusHandler, which keeps the doAutoFocus loop going.
     */
    Camera.AutoFocusCallback autoFocusCB = new Camera.AutoFocusCallback()
    {
        public void onAutoFocus(boolean success, Camera camera)
        {
            try
            {
                autoFocusHandler.postDelayed(doAutoFocus, 3000);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    };

    /**
     * previewing goes false first, so a doAutoFocus already posted does nothing. The preview
     * callback is cleared before release, and setting the field to null makes later calls no-ops.
     */
    public void releaseCamera()
    {
        if (mCamera != null)
        {
            previewing = false;
            mCamera.setPreviewCallback(null);
            mCamera.release();
            mCamera = null;
        }
    }
    /**
     * Counterpart of the registration in onResume, so no sensor events arrive while the activity
     * is stopped.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        if (accelerometerPresent)
        {
            sensorManager.unregisterListener(accelerometerListener);
        }
    }

    /**
     * Leaving the screen releases the camera and ends the autofocus loop, so other apps can open it.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        releaseCamera();
    }

    /**
     * Shows the camera-height dialog. On Android M and above, both buttons store
     * IS_HEIGHT_CLICKED, release the camera and restart this activity with the same intent. Both
     * buttons close the dialog.
     */
    public void btnHeightClicked(View view)
    {
        // Pauses the autofocus loop while the dialog is open; OK and Cancel set previewing back to
        // true before restarting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            previewing = false;
        }
        final Dialog conform_dialog = new Dialog(this, R.style.TransparentBackground);
        conform_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        conform_dialog.setContentView(R.layout.prompts);

        TextView tv = conform_dialog.findViewById(R.id.tvSetHeightTitle);
        tv.setText(R.string.height_title);

        final TextView txt=conform_dialog.findViewById(R.id.tvTips);
        final RelativeLayout rlOk = conform_dialog.findViewById(R.id.rl_ok);
        final RelativeLayout rlCancel=conform_dialog.findViewById(R.id.rl_cancel);

        // Picks the tip text for the current unit; "mile" blanks it, and an unknown unit keeps the
        // layout's text.
        if(unit.equals("cm")){
            txt.setText(R.string.tips_cm);
        }
        else if(unit.equals("m")){
            txt.setText(R.string.tips_m);
        }
        else if(unit.equals("yd")){
            txt.setText(R.string.tips_yd);
        }
        else if(unit.equals("in")){
            txt.setText(R.string.tips_in);
        }
        else if(unit.equals("mile")){
            txt.setText("");
        }
        else if(unit.equals("ft")) {
            txt.setText(R.string.tips_ft);
        }

        final EditText editText = conform_dialog.findViewById(R.id.editTextDialogHeight);
        // Prefilled with the current height, which after an earlier OK already has at most two
        // decimals.
        editText.setText(String.valueOf(height));
        txt_Unit = conform_dialog.findViewById(R.id.tv_unit);
        txt_Unit.setText(unit);

        rlOk.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try
                {
                    // Rounds to two decimals, e.g. "1.567" gives 156.7, then 157, then 1.57. Input
                    // that doesn't parse leaves height and the preference unchanged and shows a
                    // toast, and the restart below still runs.
                    height = Double.parseDouble(editText.getText().toString());
                    height = Math.round(height * 100);
                    height = height / 100;
                    SharedPreferences sharedPreferences = getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("CAMERA_HEIGHT", String.valueOf(height));
                    editor.commit();
                    txt_Height.setText("H: " + height + unit);
                }
                catch (Exception e)
                {
                    Toast.makeText(DistanceCameraActivity.this, "Please input valid Height!!", Toast.LENGTH_SHORT).show();
                }

                // Restart sequence: store the flag for the next onCreate, release the camera
                // before finishing so the new instance can open it, then relaunch with this
                // activity's own intent.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    SharedPreferences sharedPreferences = getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putInt("IS_HEIGHT_CLICKED", 1);
                    editor.commit();

                    previewing = true;
                    Intent intent = getIntent();
                    releaseCamera();
                    finish();
                    startActivity(intent);
                }
                conform_dialog.dismiss();
                Log.d("THL", "Previewing: " + previewing);
            }
        });

        // On M and above, Cancel performs the same restart as OK, without saving a height; below M
        // it only closes the dialog.
        rlCancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    SharedPreferences sharedPreferences = getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putInt("IS_HEIGHT_CLICKED", 1);
                    editor.commit();
                    previewing = true;
                    Intent intent = getIntent();
                    releaseCamera();
                    finish();
                    startActivity(intent);
                }
                conform_dialog.dismiss();
            }
        });
        conform_dialog.show();
    }

    /**
     * Unit picker. The radio images start from the stored UNIT (default "cm"), each row tap
     * changes the unit field and saves it at once, OK refreshes the three labels, and Cancel only
     * closes.
     */
    public void showUnitDialog()
    {
        final Dialog conform_dialog = new Dialog(this,R.style.TransparentBackground);
        conform_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        conform_dialog.setContentView(R.layout.unit_dialog);

        final LinearLayout ll_ft=conform_dialog.findViewById(R.id.ll_ft);
        final LinearLayout ll_mi=conform_dialog.findViewById(R.id.ll_mi);
        final LinearLayout ll_in=conform_dialog.findViewById(R.id.ll_in);
        final LinearLayout ll_yd=conform_dialog.findViewById(R.id.ll_yd);
        final LinearLayout ll_m=conform_dialog.findViewById(R.id.ll_m);
        final LinearLayout ll_cm=conform_dialog.findViewById(R.id.ll_cm);

        final ImageView img_cm_radio=conform_dialog.findViewById(R.id.img_cm_radio);
        final ImageView img_meter_radio=conform_dialog.findViewById(R.id.img_meter_radio);
        final ImageView img_yard_radio=conform_dialog.findViewById(R.id.img_yard_radio);
        final ImageView img_inch_radio=conform_dialog.findViewById(R.id.img_inch_radio);
        final ImageView img_mile_radio=conform_dialog.findViewById(R.id.img_mile_radio);
        final ImageView img_feet_radio=conform_dialog.findViewById(R.id.img_feet_radio);

        final RelativeLayout rlCancel=conform_dialog.findViewById(R.id.rl_cancel);
        final RelativeLayout rl_ok=conform_dialog.findViewById(R.id.rl_ok);


        SharedPreferences prefs = getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE);
        String saved_unit=prefs.getString("UNIT", "cm");

        // A stored unit that matches none of the six leaves every radio image at its layout
        // default.
        if(saved_unit.equals("cm")){
            img_feet_radio.setBackgroundResource(R.drawable.unselect);
            img_mile_radio.setBackgroundResource(R.drawable.unselect);
            img_inch_radio.setBackgroundResource(R.drawable.unselect);
            img_yard_radio.setBackgroundResource(R.drawable.unselect);
            img_meter_radio.setBackgroundResource(R.drawable.unselect);
            img_cm_radio.setBackgroundResource(R.drawable.select);
        }

        else if(saved_unit.equals("ft")){
            img_feet_radio.setBackgroundResource(R.drawable.select);
            img_mile_radio.setBackgroundResource(R.drawable.unselect);
            img_inch_radio.setBackgroundResource(R.drawable.unselect);
            img_yard_radio.setBackgroundResource(R.drawable.unselect);
            img_meter_radio.setBackgroundResource(R.drawable.unselect);
            img_cm_radio.setBackgroundResource(R.drawable.unselect);
        }

        else if(saved_unit.equals("mile")){
            img_feet_radio.setBackgroundResource(R.drawable.unselect);
            img_mile_radio.setBackgroundResource(R.drawable.select);
            img_inch_radio.setBackgroundResource(R.drawable.unselect);
            img_yard_radio.setBackgroundResource(R.drawable.unselect);
            img_meter_radio.setBackgroundResource(R.drawable.unselect);
            img_cm_radio.setBackgroundResource(R.drawable.unselect);
        }

        else if(saved_unit.equals("m")){
            img_feet_radio.setBackgroundResource(R.drawable.unselect);
            img_mile_radio.setBackgroundResource(R.drawable.unselect);
            img_inch_radio.setBackgroundResource(R.drawable.unselect);
            img_yard_radio.setBackgroundResource(R.drawable.unselect);
            img_meter_radio.setBackgroundResource(R.drawable.select);
            img_cm_radio.setBackgroundResource(R.drawable.unselect);
        }
        else if(saved_unit.equals("yd")){
            img_feet_radio.setBackgroundResource(R.drawable.unselect);
            img_mile_radio.setBackgroundResource(R.drawable.unselect);
            img_inch_radio.setBackgroundResource(R.drawable.unselect);
            img_yard_radio.setBackgroundResource(R.drawable.select);
            img_meter_radio.setBackgroundResource(R.drawable.unselect);
            img_cm_radio.setBackgroundResource(R.drawable.unselect);
        }
        else if(saved_unit.equals("in")){
            img_feet_radio.setBackgroundResource(R.drawable.unselect);
            img_mile_radio.setBackgroundResource(R.drawable.unselect);
            img_inch_radio.setBackgroundResource(R.drawable.select);
            img_yard_radio.setBackgroundResource(R.drawable.unselect);
            img_meter_radio.setBackgroundResource(R.drawable.unselect);
            img_cm_radio.setBackgroundResource(R.drawable.unselect);
        }

        ll_ft.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Feet: the unit is saved immediately, and scaledHeight and scaledDistance are
                // multiplied by 3.28084, then rounded to at most three decimals through
                // ThreeDForm.
                unit="ft";
                img_feet_radio.setBackgroundResource(R.drawable.select);
                img_mile_radio.setBackgroundResource(R.drawable.unselect);
                img_inch_radio.setBackgroundResource(R.drawable.unselect);
                img_yard_radio.setBackgroundResource(R.drawable.unselect);
                img_meter_radio.setBackgroundResource(R.drawable.unselect);
                img_cm_radio.setBackgroundResource(R.drawable.unselect);
                scaledHeight = Double.valueOf(ThreeDForm.format(scaledHeight*3.28084));
                scaledDistance = Double.valueOf(ThreeDForm.format(scaledDistance*3.28084));

                SharedPreferences sharedPreferences = getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("UNIT", unit);
                editor.commit();

            }
        });

        ll_mi.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The mile row, like the yard row, switches and saves the unit without rescaling
                // scaledHeight or scaledDistance.
                unit="mile";

                img_feet_radio.setBackgroundResource(R.drawable.unselect);
                img_mile_radio.setBackgroundResource(R.drawable.select);
                img_inch_radio.setBackgroundResource(R.drawable.unselect);
                img_yard_radio.setBackgroundResource(R.drawable.unselect);
                img_meter_radio.setBackgroundResource(R.drawable.unselect);
                img_cm_radio.setBackgroundResource(R.drawable.unselect);

                SharedPreferences sharedPreferences = getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("UNIT", unit);
                editor.commit();

            }
        });

        ll_in.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Inches: scaled values are multiplied by 39.3701 and rounded the same way as for
                // feet.
                unit="in";

                img_feet_radio.setBackgroundResource(R.drawable.unselect);
                img_mile_radio.setBackgroundResource(R.drawable.unselect);
                img_inch_radio.setBackgroundResource(R.drawable.select);
                img_yard_radio.setBackgroundResource(R.drawable.unselect);
                img_meter_radio.setBackgroundResource(R.drawable.unselect);
                img_cm_radio.setBackgroundResource(R.drawable.unselect);
                scaledHeight = Double.valueOf(ThreeDForm.format(scaledHeight*39.3701));
                scaledDistance = Double.valueOf(ThreeDForm.format(scaledDistance*39.3701));

                SharedPreferences sharedPreferences = getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("UNIT", unit);
                editor.commit();

            }
        });

        ll_yd.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                unit="yd";
                img_feet_radio.setBackgroundResource(R.drawable.unselect);
                img_mile_radio.setBackgroundResource(R.drawable.unselect);
                img_inch_radio.setBackgroundResource(R.drawable.unselect);
                img_yard_radio.setBackgroundResource(R.drawable.select);
                img_meter_radio.setBackgroundResource(R.drawable.unselect);
                img_cm_radio.setBackgroundResource(R.drawable.unselect);

                SharedPreferences sharedPreferences = getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("UNIT", unit);
                editor.commit();

            }
        });

        ll_m.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Metres: scaled values are multiplied by 0.010, the reverse of the cm row's
                // factor of 100.
                unit="m";
                img_feet_radio.setBackgroundResource(R.drawable.unselect);
                img_mile_radio.setBackgroundResource(R.drawable.unselect);
                img_inch_radio.setBackgroundResource(R.drawable.unselect);
                img_yard_radio.setBackgroundResource(R.drawable.unselect);
                img_meter_radio.setBackgroundResource(R.drawable.select);
                img_cm_radio.setBackgroundResource(R.drawable.unselect);

                scaledDistance = Double.valueOf(ThreeDForm.format(scaledDistance*0.010));
                scaledHeight = Double.valueOf(ThreeDForm.format(scaledHeight*0.010));

                SharedPreferences sharedPreferences = getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("UNIT", unit);
                editor.commit();

            }
        });

        ll_cm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unit="cm";

                img_feet_radio.setBackgroundResource(R.drawable.unselect);
                img_mile_radio.setBackgroundResource(R.drawable.unselect);
                img_inch_radio.setBackgroundResource(R.drawable.unselect);
                img_yard_radio.setBackgroundResource(R.drawable.unselect);
                img_meter_radio.setBackgroundResource(R.drawable.unselect);
                img_cm_radio.setBackgroundResource(R.drawable.select);

                scaledHeight = Double.valueOf(ThreeDForm.format(scaledHeight * 100));
                scaledDistance = Double.valueOf(ThreeDForm.format(scaledDistance * 100));
                SharedPreferences sharedPreferences = getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("UNIT", unit);
                editor.commit();




            }
        });



        // Saves the unit again and rewrites the labels with the new suffix; the numbers themselves
        // are not converted here. Unlocked values are recomputed in the new unit on the next
        // sensor event.
        rl_ok.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try
                {

                    SharedPreferences sharedPreferences = getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("UNIT", unit);
                    editor.commit();
                    txt_Height.setText("H: " + height + unit);
                    // Shows two decimals, e.g. 3.14159 gives 314.159, rounds to 314 and divides to
                    // 3.14.
                    txt_ObjHeight.setText(Math.round(finalTop*100)/100.0+ unit);
                    txt_ObjDist.setText(distance + unit);

                 conform_dialog.dismiss();

                }
                catch (Exception e)
                {

                    e.printStackTrace();
                }
            }
        });

        // Rows tapped before Cancel have already changed the unit field and the stored UNIT.
        rlCancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                conform_dialog.dismiss();
            }
        });
        conform_dialog.show();

    }

    /**
     * Turns each accelerometer event into distance and object height in the current unit; the lock
     * flags decide which of the two blocks update.
     */
    private SensorEventListener accelerometerListener = new SensorEventListener()
    {
        public void onAccuracyChanged(Sensor sensor, int acc)
        {
        }

        public void onSensorChanged(SensorEvent event)
        {
            // Cloning keeps the normalisation below from writing into the event's own values
            // array.
            gravity = event.values.clone();
            // A zero-length reading makes the components NaN; Math.round(NaN) is 0, so
            // inclination, distance and the top height come out as 0.
            float norm_Of_g = (float) Math.sqrt(gravity[0] * gravity[0] + gravity[1] * gravity[1] + gravity[2] * gravity[2]);
            gravity[0] = gravity[0] / norm_Of_g;
            gravity[1] = gravity[1] / norm_Of_g;
            gravity[2] = gravity[2] / norm_Of_g;
            // Angle between the screen normal and gravity: 0 lying face up, 90 held upright, above
            // 90 when tilted upward.
            int inclination = (int) Math.round(Math.toDegrees(Math.acos(gravity[2])));

            // Distance equals height times tan(tilt). With height 1.5 and tilt 60, tan is 1.732,
            // so 2.598 becomes 259.8, rounds to 260, and shows as 2.6.
            if (isDistanceClicked == false)
            {
                if (unit.equals("cm"))
                {
                    // The cm and m branches use the same expression, so the result is in whatever
                    // unit the height was entered in.
                    distance = Math.round(Math.tan(Math.acos(gravity[2])) * height * 100);
                }
                else if (unit.equals("m"))
                {
                    distance = Math.round(Math.tan(Math.acos(gravity[2])) * height * 100);
                }
                else if (unit.equals("ft"))
                {
                    distance = Math.round(Math.tan(Math.acos(gravity[2])) * height * 3.28084 * 100);
                }
                else if (unit.equals("in"))
                {
                    distance= Math.round(Math.tan(Math.acos(gravity[2])) * height * 39.3701 * 100);
                }
                else if (unit.equals("yd"))
                {
                    // Yards and miles scale after rounding, so the result can carry more than two
                    // decimals.
                    distance = (Math.round(Math.tan(Math.acos(gravity[2])) * height * 100))*1.0936133;
                }
                else if(unit.equals("mile"))
                {
                    distance = (Math.round(Math.tan(Math.acos(gravity[2])) * height* 100))*CONVERSION_UNIT;
                }
                else
                {
                    // An unrecognised unit shows 0.
                    distance = 0;
                }

                // Undoes the ×100 used for rounding, leaving two decimals for the cm, m, ft and in
                // branches.
                distance=distance/100;
                txt_ObjDist.setText(distance+unit);
                finalInclination = inclination;
                bottomAngle = inclination;
                // Stays unrounded and unconverted; when distance is locked it freezes at the last
                // value computed here.
                finalDistance = Math.tan(Math.acos(gravity[2])) * height;

            }

            // Runs whenever the top is unlocked, even before distance is locked, using the live
            // finalDistance.
            if (isTopClicked == false)
            {
                // Angle above the horizontal, e.g. a tilt of 120 gives 30; below the horizon it is
                // negative and the tangent subtracts height.
                double topInclination = Math.toDegrees(Math.acos(gravity[2])) - 90;
                double topHeight=0;
                double finalHeight;

                 // If the unit matches no branch, topHeight stays 0 and the result is the camera
                 // height plus the correction.
                 if (unit.equals("cm"))
                {
                    topHeight = Math.round(Math.tan(Math.toRadians(topInclination)) * finalDistance * 100);
                }
                else if (unit.equals("m"))
                {
                    topHeight = Math.round(Math.tan(Math.toRadians(topInclination)) * finalDistance * 100);
                }
                 else if (unit.equals("yd"))
                {
                    topHeight = ((Math.round(Math.tan(Math.toRadians(topInclination)) * finalDistance * 100)) * 1.0936133);
                }
                 else if (unit.equals("ft"))
                {
                    topHeight = Math.round(Math.tan(Math.toRadians(topInclination)) * finalDistance * 3.28084 * 100);

                 }
                 else if(unit.equals("mile")){
                     topHeight = ((Math.round(Math.tan(Math.toRadians(topInclination)) * finalDistance * 100)) * CONVERSION_UNIT);
                 }
                 else if(unit.equals("in")){
                     topHeight = Math.round(Math.tan(Math.toRadians(topInclination)) * finalDistance * 39.3701 * 100);
                 }

                // Example: finalDistance 2.598 and topInclination 30 give topHeight 150; with
                // height 1.5, (1.5 + 1.5) × 100 = 300, so finalTop is 3.0.
                finalHeight = Math.round((topHeight / 100 + height) * 100);

                topAngle = (int) Math.round(topInclination);
                finalTop = finalHeight / 100;


                // Continuing the example, heightErr(60, 30) = 0.15 + 0.15 = 0.3, so the label
                // shows 3.3 plus the unit.
                double heightError = heightErr(bottomAngle, topAngle);
                finalTop = finalTop + heightError;

                double roundedTop = Math.round(finalTop * 100);
                txt_ObjHeight.setText(roundedTop / 100 + unit);

            }
        }
    };

    /**
     * First press locks the distance and reveals the top controls. A second press unlocks both
     * distance and top, resets the top image and hides the controls again.
     */
    public void btnDistanceClicked(View view)
    {
        if (isDistanceClicked == false)
        {
            isDistanceClicked = true;
            txt_Instruction.setText(R.string.press_t);
        }
        else
        {
            isTopClicked = false;
            toggleTopButtonImage();
            isDistanceClicked = false;
            txt_Instruction.setText(R.string.instruction);
        }
        toggleButtonImage();
    }

    /**
     * Toggles only the top lock; distance stays as it is.
     */
    public void btnTopClicked(View view)
    {
        if (isTopClicked == false)
        {
            isTopClicked = true;
            txt_Instruction.setText(R.string.well_done);
        }
        else
        {
            isTopClicked = false;
            txt_Instruction.setText(R.string.press_t);
        }
        toggleTopButtonImage();
    }

    /**
     * Syncs the distance button image and the visibility of the top controls with
     * isDistanceClicked.
     */
    public void toggleButtonImage()
    {
        if (isDistanceClicked == false)
        {
            btnDistance.setImageResource(R.drawable.d_btn);
            btnTop.setVisibility(View.INVISIBLE);
            txt_ObjHeight.setVisibility(View.INVISIBLE);
            linearLayoutHeight.setVisibility(View.INVISIBLE);
        }
        else
        {
            btnDistance.setImageResource(R.drawable.d_lock);
            btnTop.setVisibility(View.VISIBLE);
            txt_ObjHeight.setVisibility(View.VISIBLE);
            linearLayoutHeight.setVisibility(View.VISIBLE);
        }
    }

    public void toggleTopButtonImage()
    {
        if (isTopClicked == false)
        {
            btnTop.setImageResource(R.drawable.t_btn);
        }
        else
        {
            btnTop.setImageResource(R.drawable.t_lock);
        }
    }

    /**
     * Correction added to the object height: radiusArm × (cos of the bottom angle + sin of the top
     * angle). Bottom 60 and top 30 give 0.3 × 0.5 + 0.3 × 0.5 = 0.3; bottom 90 and top 0 give
     * about 0.
     */
    public double heightErr(int bottomAngle, int topAngle)
    {
        return radiusArm * Math.cos(Math.toRadians(bottomAngle)) + radiusArm * Math.sin(Math.toRadians(topAngle));
    }

    /**
     * Registers the listener that onStop removes, at SENSOR_DELAY_NORMAL; LoadAds builds a fresh
     * ad manager on every resume.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        if (accelerometerPresent)
        {
            sensorManager.registerListener(accelerometerListener, accelerometerSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
        LoadAds();
    }

    /**
     * The manager's success callback calls BackScreen, which finishes the activity; a failure does
     * nothing.
     */
    private void LoadAds() {
        interstitialAdManager = new MyInterstitialAdsManager(DistanceCameraActivity.this) {
            @Override
            public void onSuccessInterstitialAd() {
                BackScreen();
            }

            @Override
            public void onFailedInterstitialAd() {

            }
        };

    }

    /**
     * With a manager, the interstitial is shown, otherwise BackScreen runs. In both cases
     * super.onBackPressed follows, and the exit animation is suppressed.
     */
    @Override
    public void onBackPressed() {
        if (interstitialAdManager != null) {
            interstitialAdManager.ShowInterstitialAd(DistanceCameraActivity.this);
        } else {
            BackScreen();
        }
        super.onBackPressed();
        overridePendingTransition(0, 0);
    }

    /**
     * Sets the helper flag, finishes and suppresses the transition animation; onBackPressed and
     * the ad success callback both reach it.
     */
    private void BackScreen() {
        EUGeneralHelper.is_show_open_ad = true;
        finish();
        overridePendingTransition(0, 0);
    }

}
