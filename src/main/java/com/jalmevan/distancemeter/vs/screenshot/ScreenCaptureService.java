/*
 * Runs as a started service that takes one screenshot for each start. onStartCommand goes
 * foreground, turns the consent result carried in the intent into a MediaProjection, and then
 * either captures or, when no projection is given, stops at once. capture mirrors the display into
 * an ImageReader whose listener, on the main looper, crops the first frame to the screen's size,
 * saves it as a PNG and calls stopCapture. The three fields hold the live projection, reader and
 * virtual display between these steps, and stopCapture clears them; the projection's onStop
 * callback calls stopCapture as well.
 */
package com.jalmevan.distancemeter.vs.screenshot;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaScannerConnection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Captures the screen once through the MediaProjection that the user's consent gives, saves it
 * as a PNG file in DCIM/DistanceMeter/Screenshot, makes it known to the media store and stops.
 */
public class ScreenCaptureService extends Service {
    /**
     * Extra keys that getStartIntent writes and onStartCommand reads; both sides must use the same
     * keys.
     */
    private static final String RESULT_CODE = "RESULT_CODE";
    private static final String DATA = "DATA";
    private static final String CHANNEL_ID = "screenshot";
    /**
     * startForeground rejects an id of zero, so any positive constant will do.
     */
    private static final int NOTIFICATION_ID = 1;

    private MediaProjection mediaProjection;
    private ImageReader imageReader;
    private VirtualDisplay virtualDisplay;

    /**
     * The intent that starts this service with the consent's result code and data.
     */
    public static Intent getStartIntent(Context context, int resultCode, Intent data) {
        Intent intent = new Intent(context, ScreenCaptureService.class);
        intent.putExtra(RESULT_CODE, resultCode);
        intent.putExtra(DATA, data);
        return intent;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind, so the service works only through start
        // intents.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Must come before getMediaProjection, which newer Android versions refuse unless such a
        // foreground service is already running.
        startInForeground();
        MediaProjectionManager manager =
                (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // A missing code reads as 0, which is not RESULT_OK, so in that case the manager gives no
        // projection.
        mediaProjection = manager.getMediaProjection(
                intent.getIntExtra(RESULT_CODE, 0), intent.getParcelableExtra(DATA));
        if (mediaProjection == null) {
            // With no projection there is nothing to capture, so the service tears itself down at
            // once.
            stopCapture();
        } else {
            capture();
        }
        // Not recreated after the process is killed, because a restart would lack the consent
        // extras this method reads.
        return START_NOT_STICKY;
    }

    /**
     * Android runs a projection only inside a foreground service of the mediaProjection type.
     */
    private void startInForeground() {
        // Creating a channel that already exists only updates it, so every start can call this
        // without a check.
        NotificationManagerCompat.from(this).createNotificationChannel(
                new NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW)
                        .setName("Screenshot").build());
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_menu_camera)
                .setContentTitle("Taking a screenshot")
                .build();
        // The form of startForeground that takes a service type exists only from Android 10 (Q);
        // older versions take the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    /**
     * Mirrors the screen into an ImageReader of the screen's size and density; the first frame
     * that arrives is saved.
     */
    private void capture() {
        // Real metrics include the system bars, so the capture covers the whole physical screen.
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(metrics);
        final int width = metrics.widthPixels;
        final int height = metrics.heightPixels;
        // The projection callback, the image listener and the virtual display all use this
        // main-looper handler, so stopCapture and the listener never run at the same time.
        Handler handler = new Handler(Looper.getMainLooper());

        // Android 14 and later refuse a virtual display before a callback is registered.
        mediaProjection.registerCallback(new MediaProjection.Callback() {
            // Runs when the projection is ended from outside, and tears down the capture even if
            // no frame was saved.
            @Override
            public void onStop() {
                stopCapture();
            }
        }, handler);
        // acquireLatestImage needs room for at least two images, and it drops any older frame
        // still queued.
        imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
        imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader reader) {
                // Null when no new frame is ready; the listener then waits for the next one.
                Image image = reader.acquireLatestImage();
                if (image == null) {
                    return;
                }
                // Rows may be padded past the screen's width; the padding is cut off after the copy.
                Image.Plane plane = image.getPlanes()[0];
                int pixelStride = plane.getPixelStride();
                // For example, on a screen 1080 pixels wide at 4 bytes per pixel with a row stride
                // of 4352 bytes, the padding is 4352 − 4320 = 32 bytes, so the padded bitmap below
                // is 1080 + 32 / 4 = 1088 pixels wide.
                int rowPadding = plane.getRowStride() - pixelStride * width;
                Bitmap padded = Bitmap.createBitmap(width + rowPadding / pixelStride, height, Bitmap.Config.ARGB_8888);
                // The padded width makes each bitmap row as long as a buffer row, so the copy
                // lines up pixel for pixel.
                padded.copyPixelsFromBuffer(plane.getBuffer());
                // Closing the image returns its buffer to the reader once the pixels are copied.
                image.close();
                // Crops from the left edge back to the screen's width, dropping the padding
                // columns.
                save(Bitmap.createBitmap(padded, 0, 0, width, height));
                // Stops after the first frame, so each start yields one file.
                stopCapture();
            }
        }, handler);
        // AUTO_MIRROR shows the default display's content on this virtual display, and each
        // mirrored frame lands on the reader's surface and so reaches the listener.
        virtualDisplay = mediaProjection.createVirtualDisplay("screenshot", width, height, metrics.densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, imageReader.getSurface(), null, handler);
    }

    private void save(Bitmap bitmap) {
        // This is the same fixed folder that the screenshot list reads from.
        File folder = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM + "/DistanceMeter/Screenshot");
        // The result is also false when the folder already exists; a folder that cannot be made
        // shows up as the IOException below.
        folder.mkdirs();
        File file = new File(folder, "Screenshot_" + System.currentTimeMillis() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
            // A file that failed to write is never handed to the media scanner.
            return;
        }
        // Registers the new file with the media store so that content queries find it; the null
        // callback means nothing waits for the scan.
        MediaScannerConnection.scanFile(this, new String[]{file.getPath()}, new String[]{"image/png"}, null);
    }

    /**
     * Releases whatever the capture holds and stops the service; a second call does nothing more.
     */
    private void stopCapture() {
        // Released before the reader so that the display stops sending frames into a surface that
        // is about to close.
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
        if (imageReader != null) {
            // Detaching the listener before closing means no further frame is handed to it.
            imageReader.setOnImageAvailableListener(null, null);
            imageReader.close();
            imageReader = null;
        }
        if (mediaProjection != null) {
            // stop() leads to the onStop callback and a second stopCapture call; because the field
            // is already null, that call skips this block and only repeats the stop calls.
            MediaProjection projection = mediaProjection;
            mediaProjection = null;
            projection.stop();
        }
        // true removes the notification along with the foreground state.
        stopForeground(true);
        stopSelf();
    }
}
