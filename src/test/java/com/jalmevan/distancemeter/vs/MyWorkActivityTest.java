/*
 * Robolectric tests of the screenshot list and its preview screen. setUp writes three small PNGs
 * into the folder the capture service saves to, with modified times that do not follow name order,
 * and registers a media store provider. Each test opens the list through TestScreens, lays out the
 * grid to reach row views, and checks ordering, the empty state, opening the preview, sharing
 * through FileProvider, and deletion. Two provider subclasses swap in a store with no rows and a
 * store whose deletes need the user's consent.
 */
package com.jalmevan.distancemeter.vs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MyWorkActivityTest {
    private File folder;
    private File oldest, middle, newest;

    @Before
    public void setUp() throws Exception {
        // As on a device, DCIM lies in the external storage that the FileProvider's paths name.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // Same fixed folder as the capture service writes to.
        folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM + "/DistanceMeter/Screenshot");
        folder.mkdirs();
        // Names sort a, b, c but the times are 1, 3 and 2 million ms, so a list ordered by name
        // would fail the newest-first check.
        oldest = image("a.png", 1000000L);
        newest = image("b.png", 3000000L);
        middle = image("c.png", 2000000L);
        // Registers the test store under the media authority; a test may register a subclass over
        // it.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // FileProvider keeps its roots in a static cache, which may still name an earlier test's
        // external storage.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    private File image(String name, long modified) throws Exception {
        File file = new File(folder, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A 4×4 bitmap is enough to make a PNG that the preview can decode.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // setLastModified returns false if the time cannot be set, and the order checks depend on
        // these times.
        assertTrue(file.setLastModified(modified));
        return file;
    }

    private static MyWorkActivity start() {
        return TestScreens.open(R.id.btn_my_work, MyWorkActivity.class).setup().get();
    }

    /** The row view of the given position, laid out by the RecyclerView. */
    private static View row(MyWorkActivity activity, int position, int id) {
        RecyclerView list = activity.findViewById(R.id.rv_image);
        // RecyclerView binds rows only during layout, so measuring and laying it out at 1080×1920
        // creates the view holders that findViewHolderForAdapterPosition looks up.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    private static Uri sharedStream(Activity activity) {
        // Sharing wraps the send intent in a chooser, and the FileProvider uri travels in the
        // inner intent's stream extra.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        return share.getParcelableExtra(Intent.EXTRA_STREAM);
    }

    private static void answerDeleteDialog(int button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(button).performClick();
        // Either button must dismiss the dialog.
        assertFalse(dialog.isShowing());
    }

    /** A media store with no entry for any file. */
    public static class EmptyMediaStore extends MediaStoreProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // An empty cursor with the requested columns, so no file has a row.
            return new MatrixCursor(projection);
        }
    }

    /** A media store that lets a file go only once the user agrees in the system's prompt. */
    public static class ConsentMediaStore extends MediaStoreProvider {
        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            // Every direct delete fails with a SecurityException.
            throw new SecurityException("The user has to agree");
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle result = new Bundle();
            // The result entry holds a PendingIntent that the activity launches as the consent
            // prompt; the test later reads that launch as an intent-sender request.
            result.putParcelable("result", PendingIntent.getActivity(getContext(), 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
            return result;
        }
    }

    @Test
    public void listsTheScreenshotsNewestFirstInTwoColumnsWithTheBanner() {
        MyWorkActivity activity = start();
        RecyclerView list = activity.findViewById(R.id.rv_image);
        // items is the activity's static list, ordered by modified time with the newest first.
        assertEquals(2, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals(newest, MyWorkActivity.items.get(0));
        assertEquals(middle, MyWorkActivity.items.get(1));
        assertEquals(oldest, MyWorkActivity.items.get(2));
        // With files present, the no-images notice is hidden and the banner is shown.
        assertEquals(View.GONE, activity.findViewById(R.id.ll_nofav).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ad_layout).getVisibility());
    }

    @Test
    public void emptyFolderShowsNoImagesAndHidesTheBanner() {
        // Empties the folder before the screen starts, so the list finds nothing.
        for (File file : folder.listFiles()) {
            assertTrue(file.delete());
        }
        MyWorkActivity activity = start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_nofav).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ad_layout).getVisibility());
    }

    @Test
    public void tappingAnImageOpensItsPreview() {
        MyWorkActivity activity = start();
        row(activity, 1, R.id.img_screen).performClick();
        // Row 1 is middle (c.png, modified at 2,000,000 ms), and its path is left in
        // AppHelper.path for the preview.
        assertEquals(middle.getPath(), AppHelper.path);
        PreviewActivity preview = TestScreens.next(activity, PreviewActivity.class).setup().get();
        // A drawable means the preview decoded the file at that path.
        assertNotNull(((ImageView) preview.findViewById(R.id.img)).getDrawable());
    }

    @Test
    public void shareOffersAFileProviderUriInAChooser() {
        MyWorkActivity activity = start();
        row(activity, 0, R.id.img_share).performClick();
        Uri stream = sharedStream(activity);
        // A content uri under the app's provider authority rather than a file uri; row 0 is the
        // newest file, b.png.
        assertEquals("content", stream.getScheme());
        assertEquals("com.jalmevan.distancemeter.vs.provider", stream.getAuthority());
        assertTrue(stream.getPath().endsWith("/b.png"));
    }

    @Test
    public void deleteAsksFirstThenRemovesTheFileFromDiskAndList() {
        MyWorkActivity activity = start();
        row(activity, 0, R.id.img_delete).performClick();
        // No keeps the file.
        answerDeleteDialog(R.id.dialog_conform_btn_no);
        assertTrue(newest.exists());

        // The row view is kept so that it can be tapped again after its item is gone.
        View removedRow = row(activity, 0, R.id.img_delete);
        removedRow.performClick();
        // Yes deletes the file and the list drops it, leaving middle first.
        answerDeleteDialog(R.id.dialog_conform_btn_yes);
        assertFalse(newest.exists());
        RecyclerView list = activity.findViewById(R.id.rv_image);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(middle, MyWorkActivity.items.get(0));

        // A second tap on the row just removed, before the next layout pass, asks nothing.
        removedRow.performClick();
        // getLatestDialog still returns the dismissed dialog, so its not showing means no new
        // dialog opened.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void deleteThatNeedsConsentRefreshesTheListOnceApproved() {
        // Registered after setUp's provider, so this store answers for the media authority.
        Robolectric.setupContentProvider(ConsentMediaStore.class, "media");
        MyWorkActivity activity = start();
        row(activity, 0, R.id.img_delete).performClick();
        answerDeleteDialog(R.id.dialog_conform_btn_yes);
        // The system deletes the file when the user approves, then answers RESULT_OK.
        assertTrue(newest.delete());
        // The result comes back under the request code the activity used for the consent prompt,
        // and RESULT_OK makes the list reload with two items.
        shadowOf(activity).callOnActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode, Activity.RESULT_OK, null);
        assertEquals(2, ((RecyclerView) activity.findViewById(R.id.rv_image)).getAdapter().getItemCount());
    }

    @Test
    public void previewDeleteOfAFileTheMediaStoreLacksReportsFailure() {
        // With no store row the delete removes nothing, so the file stays and the preview stays
        // open with a failure toast.
        Robolectric.setupContentProvider(EmptyMediaStore.class, "media");
        MyWorkActivity activity = start();
        row(activity, 0, R.id.img_screen).performClick();
        PreviewActivity preview = TestScreens.next(activity, PreviewActivity.class).setup().get();
        preview.findViewById(R.id.preview_lin_delete).performClick();
        answerDeleteDialog(R.id.dialog_conform_btn_yes);
        assertTrue(newest.exists());
        assertFalse(preview.isFinishing());
        assertEquals("File Delete Failed!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void previewSharesDeletesAndGoesBack() {
        MyWorkActivity activity = start();
        // Row 2 is the oldest file, a.png.
        row(activity, 2, R.id.img_screen).performClick();
        PreviewActivity preview = TestScreens.next(activity, PreviewActivity.class).setup().get();

        preview.findViewById(R.id.preview_lin_share).performClick();
        // The preview shares the same FileProvider uri form as the list.
        assertTrue(sharedStream(preview).getPath().endsWith("/a.png"));

        preview.findViewById(R.id.preview_lin_delete).performClick();
        answerDeleteDialog(R.id.dialog_conform_btn_no);
        assertTrue(oldest.exists());
        preview.findViewById(R.id.preview_lin_delete).performClick();
        // Confirming deletes the file and finishes the preview, and the list still running behind
        // it drops to two items.
        answerDeleteDialog(R.id.dialog_conform_btn_yes);
        assertFalse(oldest.exists());
        assertTrue(preview.isFinishing());
        assertEquals(2, ((RecyclerView) activity.findViewById(R.id.rv_image)).getAdapter().getItemCount());

        // After the refresh, row 0 opens a second preview whose back button only finishes it.
        row(activity, 0, R.id.img_screen).performClick();
        PreviewActivity second = TestScreens.next(activity, PreviewActivity.class).setup().get();
        second.findViewById(R.id.img_back).performClick();
        assertTrue(second.isFinishing());
    }
}
