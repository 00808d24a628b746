/*
 * Shows one saved screenshot full screen, chosen by the path MyWorkActivity left in
 * AppHelper.path, and lets the user share or delete it. Deletion goes through a confirmation
 * dialog and then either the media store on Android 11 and later, with a consent prompt when
 * direct access is refused, or a plain file delete on older versions. After a completed media
 * store delete, DoneProcess rebuilds MyWorkActivity's static image list and closes this screen;
 * before Android 11 the list is rebuilt but the preview stays open.
 */
package com.jalmevan.distancemeter.vs;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.RecoverableSecurityException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;

public class PreviewActivity extends AppCompatActivity {
    Uri selectedUri;
    ImageView img_display;
    File final_image;
    ImageView img_back;

    LinearLayout lin_share, lin_delete;

    Animation push_animation;

    /**
     * Handles the system consent screen: on RESULT_OK it refreshes the gallery list and closes
     * this screen through DoneProcess, and otherwise it only shows an error toast while the
     * preview stays open.
     */
    private ActivityResultLauncher<IntentSenderRequest> deleteConsentLauncher =
            registerForActivityResult(new ActivityResultContracts.StartIntentSenderForResult(), new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == RESULT_OK) {
                        EUGeneralClass.ShowSuccessToast(PreviewActivity.this, "File deleted successfully!");
                        DoneProcess();
                    } else {
                        EUGeneralClass.ShowErrorToast(PreviewActivity.this, "File Delete Failed!");
                    }
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_preview);

        push_animation = AnimationUtils.loadAnimation(this, R.anim.view_push);

        img_back = findViewById(R.id.img_back);
        img_display = findViewById(R.id.img);

        lin_share = findViewById(R.id.preview_lin_share);
        lin_delete = findViewById(R.id.preview_lin_delete);

        // AppHelper.path must be set before this activity starts, because a null value makes the
        // File constructor throw NullPointerException.
        final_image = new File(AppHelper.path);
        selectedUri = Uri.fromFile(final_image);

        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decodes at full size with default options; if the file cannot be decoded the result is
        // null and the view shows no image.
        Bitmap bitmap = BitmapFactory.decodeFile(final_image.getAbsolutePath(), options);

        img_display.setImageBitmap(bitmap);

        img_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(push_animation);
                onBackPressed();
            }
        });

        lin_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShareImageProcess();
            }
        });

        lin_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (final_image != null) {
                    ConformDeleteDialog(final_image);
                } else {
                    EUGeneralClass.ShowErrorToast(PreviewActivity.this, "Issue in delete image!");
                }
            }
        });
    }

    private void ConformDeleteDialog(File mFile) {
        final Dialog conform_dialog = new Dialog(this, R.style.TransparentBackground);
        conform_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        conform_dialog.setContentView(R.layout.dialog_rate);

        Button btn_yes = conform_dialog.findViewById(R.id.dialog_conform_btn_yes);
        Button btn_no = conform_dialog.findViewById(R.id.dialog_conform_btn_no);
        TextView txt_header = conform_dialog.findViewById(R.id.dialog_conform_txt_header);
        TextView txt_message = conform_dialog.findViewById(R.id.dialog_conform_txt_message);

        txt_header.setText("Delete");
        txt_message.setText("Are you sure you want to delete this image?");
        btn_yes.setText("Delete");
        btn_no.setText("Cancel");

        btn_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On Android 11 and later, refreshing the list and closing the screen wait for the
                // outcome of DeleteImage. On older versions the file is deleted directly and
                // MyWorkActivity's list is rebuilt, while this screen stays open.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    if (mFile.exists()) {
                        DeleteImage(mFile.toString());
                    }
                } else {
                    if (mFile.exists()) {
                        mFile.delete();
                    }
                    // Relies on MyWorkActivity having set its static views already, which is the
                    // case when this preview was opened from it.
                    MyWorkActivity.CreateDataSource();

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

    public void DeleteImage(String img_path) {
        // A path with no media store row yields id 0, so the delete targets the URI ending in /0.
        long photoId = getFilePathToMediaID(img_path, this);
        Uri contentUri = ContentUris.withAppendedId(MediaStore.Images.Media.getContentUri("external"), photoId);

        delete(deleteConsentLauncher, contentUri);
    }

    /**
     * Returns the _ID of the last media store row whose DATA column equals the path exactly, or 0
     * when nothing matches or the query returns null; a single row with _ID 57 gives 57.
     */
    public long getFilePathToMediaID(String imagePath, Context cntx) {
        long id = 0;
        ContentResolver cr = cntx.getContentResolver();
        Uri uri = MediaStore.Files.getContentUri("external");

        String selection = MediaStore.Files.FileColumns.DATA + "=?";

        String[] selectionArgs = new String[]{imagePath};

        String[] projection = new String[]{MediaStore.MediaColumns._ID};

        Cursor cursor = cr.query(uri, projection, selection, selectionArgs, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                id = Long.parseLong(cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns._ID)));
            }
            cursor.close();
        }
        return id;
    }

    /**
     * Attempts a direct delete, and if that throws SecurityException it offers the user a consent
     * prompt through the launcher instead.
     */
    public void delete(ActivityResultLauncher<IntentSenderRequest> deleteConsentLauncher, Uri uri) {
        ContentResolver resolver = getContentResolver();
        PendingIntent pendingIntent;
        try {
            // The toast is shown here only for a direct delete; when consent is needed, the
            // launcher callback shows it instead. No row deleted means the file is still there.
            if (resolver.delete(uri, null, null) > 0) {
                EUGeneralClass.ShowSuccessToast(this, "File deleted successfully!");
                DoneProcess();
            } else {
                EUGeneralClass.ShowErrorToast(this, "File Delete Failed!");
            }

        } catch (SecurityException e) {
            // Without direct write access, ask the user to confirm the deletion
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                ArrayList<Uri> uris = new ArrayList<>();
                uris.add(uri);
                pendingIntent = MediaStore.createDeleteRequest(resolver, uris);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && e instanceof RecoverableSecurityException) {
                pendingIntent = ((RecoverableSecurityException) e).getUserAction().getActionIntent();
            } else {
                pendingIntent = null;
            }

            if (pendingIntent != null) {
                IntentSender sender = pendingIntent.getIntentSender();
                deleteConsentLauncher.launch(new IntentSenderRequest.Builder(sender).build());
            }
        }
    }

    /**
     * Rebuilds MyWorkActivity's static list so the grid no longer shows the deleted file, then
     * closes this screen through onBackPressed.
     */
    private void DoneProcess() {

        MyWorkActivity.CreateDataSource();

        onBackPressed();
    }

    private void ShareImageProcess() {

        // A null path shows an error toast instead of sharing; the FileProvider authority must
        // match one declared for the app, otherwise getUriForFile fails.
        if (AppHelper.path != null) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/*");
            File imageFileToShare = new File(AppHelper.path);
            Uri photoURI = FileProvider.getUriForFile(this, getApplicationContext().getPackageName().trim() + ".provider", imageFileToShare);
            shareIntent.putExtra(Intent.EXTRA_STREAM, photoURI);
            startActivity(Intent.createChooser(shareIntent, "Share Image!"));
        } else {
            EUGeneralClass.ShowErrorToast(this, "Issue in share image!");
        }
    }

    /**
     * super.onBackPressed runs first, and then BackScreen sets the is_show_open_ad flag and calls
     * finish.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        BackScreen();
    }

    private void BackScreen() {
        EUGeneralHelper.is_show_open_ad = true;
        finish();
    }
}
