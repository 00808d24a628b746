/*
 * Lists the app's saved screenshots from a folder under the public DCIM directory as a two-column
 * grid, newest first, and lets the user open, share or delete each one. CreateDataSource is static
 * and works through static view and adapter fields, so PreviewActivity can rebuild this list after
 * it deletes an image; onCreate must have set those fields before it is called. Tapping an image
 * stores its path in AppHelper.path and starts PreviewActivity, which reads it back. On Android 11
 * and later deletion goes through the media store, with a user consent prompt as the fallback, and
 * ads are set up only while the list is non-empty.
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
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalmevan.distancemeter.vs.adapter.ImgListAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class MyWorkActivity extends AppCompatActivity {
    /**
     * Static so that CreateDataSource, also called from PreviewActivity, can reach the grid; it
     * holds the views of whichever instance last ran onCreate.
     */
    static RecyclerView rv_image;
    ImageView img_back;
    static ImgListAdapter mAdapter;
    static LinearLayout lin_no_data;
    /**
     * Handed to every new adapter, so that rows still respond after the list is rebuilt.
     */
    static ImgListAdapter.OnItemClickListener itemClickListener;

    MyInterstitialAdsManager interstitialAdManager;

    Animation push_animation;

    /**
     * The list backing the current adapter, replaced with a new list on each rebuild; its size
     * decides whether onResume and DoneProcess load ads or hide the ad container.
     */
    static List<File> items = new ArrayList<>();

    /**
     * Receives the outcome of the system delete-consent screen; only RESULT_OK rebuilds the list
     * and refreshes ads, and any other result just shows an error toast.
     */
    private ActivityResultLauncher<IntentSenderRequest> deleteConsentLauncher =
            registerForActivityResult(new ActivityResultContracts.StartIntentSenderForResult(), new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == RESULT_OK) {
                        EUGeneralClass.ShowSuccessToast(MyWorkActivity.this, "File deleted successfully!");
                        CreateDataSource();
                        DoneProcess();
                    } else {
                        EUGeneralClass.ShowErrorToast(MyWorkActivity.this, "File Delete Failed!");
                    }
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_work);

        push_animation = AnimationUtils.loadAnimation(this, R.anim.view_push);

        InitRecycleViewer();
    }

    private void InitRecycleViewer() {
        rv_image = findViewById(R.id.rv_image);
        img_back = findViewById(R.id.img_back);
        lin_no_data = findViewById(R.id.ll_nofav);


        img_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(push_animation);
                onBackPressed();
            }
        });

        FillImages();
    }

    private void FillImages() {
        rv_image.setHasFixedSize(true);
        // Two images per row.
        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(getApplicationContext(), 2);
        rv_image.setLayoutManager(layoutManager);

        // Must run before the next statement because it creates mAdapter; on the first call
        // itemClickListener is still null, so the listener is attached only by the line below.
        CreateDataSource();

        // Storing the listener in the static field lets every later CreateDataSource call attach
        // it to the new adapter.
        mAdapter.setOnItemClickListener(itemClickListener = new ImgListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, File value, int position) {
                view.startAnimation(push_animation);

                // PreviewActivity reads this shared static path in its onCreate, so it must be set
                // before that activity starts.
                AppHelper.path = value.getPath();
                DisplayScreen();
            }


            @Override
            public void onDeleteItemClick(View view, File item, int pos) {
                view.startAnimation(push_animation);
                ConformDeleteDialog(item);
            }

            @Override
            public void onShareItemClick(View view, File item, int pos) {
                view.startAnimation(push_animation);
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("image/*");
                File imageFileToShare = new File(item.getPath());
                // The authority is the package name plus ".provider"; FileProvider needs it to
                // match a provider declared for the app, otherwise getUriForFile fails.
                Uri photoURI = FileProvider.getUriForFile(MyWorkActivity.this, getApplicationContext().getPackageName().trim() + ".provider", imageFileToShare);
                shareIntent.putExtra(Intent.EXTRA_STREAM, photoURI);
                startActivity(Intent.createChooser(shareIntent, "Share Image!"));
            }
        });
    }

    /**
     * Rebuilds items and always swaps in a new adapter with the same click listener, so any older
     * adapter reference goes stale.
     * It needs rv_image and lin_no_data to be set first. A directory that cannot be listed counts
     * as empty.
     */
    public static void CreateDataSource() {
        try {
            items = new ArrayList<>();

            // The folder is created when missing, and the null check after listFiles covers a
            // listing that still fails.
            File StoragePath = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DCIM + "/DistanceMeter/Screenshot");

            if (!StoragePath.exists()) {
                StoragePath.mkdirs();
            }

            File[] file = StoragePath.listFiles();
            if (file == null) {
                file = new File[0];
            }

            // Newest files first
            Arrays.sort(file, new Comparator<File>() {
                @Override
                public int compare(File o1, File o2) {
                    // Uses the sign of the long difference instead of casting it to int, which
                    // could wrap for large gaps; for example o1 at 2000 ms and o2 at 1000 ms give
                    // diff -1000, which returns -1, so o1 sorts first.
                    long diff = o2.lastModified() - o1.lastModified();
                    if (diff < 0)
                        return -1;
                    if (diff > 0)
                        return 1;
                    return 0;
                }
            });

            for (int i = 0; i < file.length; i++) {
                items.add(file[i]);
            }

            // Both branches install a fresh adapter even for an empty list, so the grid never
            // keeps showing removed files; only the visibility of the empty-state view differs.
            if (items.size() > 0) {
                mAdapter = new ImgListAdapter(items);
                rv_image.setAdapter(mAdapter);
                lin_no_data.setVisibility(View.GONE);
            } else {
                mAdapter = new ImgListAdapter(items);
                rv_image.setAdapter(mAdapter);
                lin_no_data.setVisibility(View.VISIBLE);
            }
            mAdapter.setOnItemClickListener(itemClickListener);

        } catch (Exception e) {
            e.printStackTrace();
        }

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
                // On Android 11 and later the file goes through the media store, which may ask for
                // user consent; earlier versions delete it directly with File.delete.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    if (mFile.exists()) {
                        DeleteImage(mFile.toString());
                    }
                } else {
                    if (mFile.exists()) {
                        mFile.delete();
                    }
                }
                // While consent is still pending this rebuild runs before the file is gone, so the
                // file can still appear until the launcher callback rebuilds the list on success.
                CreateDataSource();
                // The adapter notified here is the one CreateDataSource has just created.
                mAdapter.notifyDataSetChanged();

                DoneProcess();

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
        // If no media store row matches the path, the id is 0 and the URI ends in /0.
        long photoId = getFilePathToMediaID(img_path, this);
        Uri contentUri = ContentUris.withAppendedId(MediaStore.Images.Media.getContentUri("external"), photoId);

        delete(deleteConsentLauncher, contentUri);
    }

    /**
     * Finds the media store _ID for a file by an exact match of the DATA column against the path.
     * If several rows match, the last one wins, and 0 is returned when none match or the query
     * returns null. For example, a single matching row with _ID 57 returns 57.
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
     * Tries a direct delete first, and DoneProcess runs whenever that call returns without
     * throwing, whatever row count it reports.
     */
    public void delete(ActivityResultLauncher<IntentSenderRequest> deleteConsentLauncher, Uri uri) {
        ContentResolver resolver = getContentResolver();
        PendingIntent pendingIntent;
        try {
            resolver.delete(uri, null, null);
            DoneProcess();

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
     * Shows the banner and prepares an interstitial while images remain; otherwise it hides the ad
     * container.
     */
    private void DoneProcess() {
        if (items.size() > 0) {
            LoadAds();
        } else {
            HideAdLayout();
        }
    }

    private void DisplayScreen() {
        startActivity(new Intent(this, PreviewActivity.class));
    }

    @Override
    public void onResume() {
        super.onResume();

        // Makes the same choice as DoneProcess each time the screen returns, for example after
        // PreviewActivity deleted the last image and rebuilt the static list.
        if (items.size() > 0) {
            LoadAds();
        } else {
            HideAdLayout();
        }
    }

    /**
     * Each call replaces interstitialAdManager with a new one, and its success callback finishes
     * the screen through BackScreen, which onBackPressed relies on.
     */
    private void LoadAds() {

        LoadBannerAd();

        interstitialAdManager = new MyInterstitialAdsManager(MyWorkActivity.this) {
            @Override
            public void onSuccessInterstitialAd() {
                BackScreen();
            }

            @Override
            public void onFailedInterstitialAd() {

            }
        };
    }

    private void LoadBannerAd() {
        RelativeLayout ad_layout = findViewById(R.id.ad_layout);
        AdNetworkClass.ShowBannerAd(MyWorkActivity.this, ad_layout);
    }

    private void HideAdLayout() {
        RelativeLayout ad_layout = findViewById(R.id.ad_layout);
        AdNetworkClass.HideAdLayout(ad_layout);
    }


    /**
     * With an interstitial manager present, finishing is left to its success callback; otherwise
     * BackScreen finishes at once. super.onBackPressed still runs after either branch, and the
     * exit transition is turned off.
     */
    @Override
    public void onBackPressed() {
        if (interstitialAdManager != null) {
            interstitialAdManager.ShowInterstitialAd(this);
        } else {
            BackScreen();
        }
        super.onBackPressed();
        overridePendingTransition(0, 0);
    }

    /**
     * Sets EUGeneralHelper.is_show_open_ad before finishing with no exit animation.
     */
    private void BackScreen() {
        EUGeneralHelper.is_show_open_ad = true;
        finish();
        overridePendingTransition(0, 0);
    }
}
