/*
 * Holds the runtime permissions this app needs and static helpers to check, request and explain
 * them, all acting on one static activity set through the constructor. The set depends on the
 * platform version: Android 13 and later use image media read access plus camera, and older
 * versions use external storage read and write plus camera. A PermissionClass must be constructed
 * before any static method is called, because each one reads the activity field, and a later
 * construction replaces that field for all callers.
 */
package com.jalmevan.distancemeter.vs;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionClass {

    /**
     * Stays null until the constructor runs.
     */
    public static Activity activity;

    /**
     * Passed to requestPermissions, so the grant results return to the activity's
     * onRequestPermissionsResult with this code.
     */
    static final int REQUEST_CODE_PERMISSIONS = 1;

    public static String[] app_permissions = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA
    };

    public static String[] app_permissions_33 = {
            Manifest.permission.READ_MEDIA_IMAGES,
            Manifest.permission.CAMERA
    };

    public static String[] permissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return app_permissions_33;
        }
        return app_permissions;
    }

    public PermissionClass(Activity activity) {
        PermissionClass.activity = activity;
    }

    public static void RequestPermissions() {
        // Exceptions from the request are printed rather than thrown, so the caller gets no sign
        // that it failed.
        try {
            ActivityCompat.requestPermissions(activity, permissions(), REQUEST_CODE_PERMISSIONS);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when every permission in the version's set is granted; for example, on
     * Android 13 granted image access with the camera denied gives false.
     */
    public static boolean HasPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;

        } else {
            return ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        }
    }

    /**
     * Returns true if any permission in the set warrants a rationale, whereas HasPermission needs
     * all of them to be granted.
     */
    public static boolean checkRequestPermissionRationale() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_MEDIA_IMAGES) || ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA);
        } else {
            return ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_EXTERNAL_STORAGE) || ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) || ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA);
        }
    }

    /**
     * Offers to open this app's system settings page, where the user can grant permissions that
     * were already denied; the dialog closes on either button.
     */
    public static void openSettingDialog() {
        final Dialog conform_dialog = new Dialog(activity, R.style.NewDialog);
        conform_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        conform_dialog.setContentView(R.layout.dialog_permission);

        Button btn_yes = conform_dialog.findViewById(R.id.dialog_conform_btn_yes);
        Button btn_no = conform_dialog.findViewById(R.id.dialog_conform_btn_no);

        btn_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The package URI tells the settings screen which app's details to show.
                    Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                    i.setData(uri);
                    activity.startActivity(i);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                conform_dialog.dismiss();
            }
        });
        btn_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                conform_dialog.dismiss();
            }
        });

        conform_dialog.show();
    }
}
