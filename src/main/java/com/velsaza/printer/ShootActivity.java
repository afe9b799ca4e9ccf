/*
 * A full-screen camera screen that writes one JPEG to the path passed in the "out" extra, then
 * closes with RESULT_OK. Once the preview surface exists, open() picks the back camera and a JPEG
 * size, and session() starts a preview plus a still-capture target. look() then samples a small
 * preview bitmap every TICK ms on the background thread and feeds the crop quad and a motion score
 * to Steady. still() turns Steady's result into UI state and, with auto-shoot on, calls shoot().
 * The finished and taking flags are shared by the UI and background threads and stop the loop and
 * prevent double captures.
 */
package com.velsaza.printer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Size;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Own camera screen — shows a live frame. Once the page is steady inside the frame it
 * shoots, writes the JPEG to the given path, and returns.
 */
public class ShootActivity extends Activity {

    /**
     * Delay in milliseconds between preview samples in look(), passed to postDelayed.
     */
    private static final long TICK = 220;
    /**
     * SharedPreferences file that holds the "autoShoot" toggle across launches.
     */
    private static final String PREF = "printer";

    private FrameLayout root;
    private TextureView tv;
    private Frame frame;
    private TextView hint;
    private TextView autoBtn;
    private ProgressBar bar;

    private CameraDevice dev;
    private CameraCaptureSession sess;
    private ImageReader jpg;
    private Size jpegSize;
    private CameraCharacteristics chars;
    private Surface prevSurface;
    private HandlerThread bg;
    private Handler bh;

    private String outPath;
    /**
     * Set by shoot() and cleared only when the capture fails, so the sampling loop skips frames
     * while a shot is pending; volatile because the UI and background threads both read it.
     */
    private volatile boolean taking;
    /**
     * Once true, the sampling loop stops rescheduling itself and setSteady() no longer touches the
     * views; save() and onDestroy() set it.
     */
    private volatile boolean finished;
    private volatile boolean looking;
    private final Steady steady = new Steady();
    /**
     * Downsampled grey grid from the previous sample; moved() compares against it, and shoot()
     * nulls it so the next score starts fresh.
     */
    private int[] lastGrey;
    /** Last crop-detect fault as text — null when detection is fine. */
    static volatile String detectErr = null;

    private boolean autoShoot = true;       // page insta-shots when steady — toggleable

    @Override
    protected void onCreate(Bundle st) {
        super.onCreate(st);
        // Without an output path there is nowhere to write the JPEG, so the screen closes at once
        // with no result set.
        outPath = getIntent() == null ? null : getIntent().getStringExtra("out");
        if (outPath == null) { finish(); return; }

        root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        tv = new TextureView(this);
        root.addView(tv, new FrameLayout.LayoutParams(-1, -1));
        frame = new Frame(this);
        root.addView(frame, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout bottom = new LinearLayout(this);
        bottom.setOrientation(LinearLayout.VERTICAL);
        bottom.setGravity(Gravity.CENTER_HORIZONTAL);
        bottom.setPadding(dp(20), dp(14), dp(20), dp(26));

        // live toggle: insta-shoot on steadiness, or shoot manually
        try { autoShoot = getSharedPreferences(PREF, 0).getBoolean("autoShoot", true); } catch (Throwable e) {}
        autoBtn = new TextView(this);
        autoBtn.setTextSize(13); autoBtn.setGravity(Gravity.CENTER);
        autoBtn.setPadding(dp(14), dp(8), dp(14), dp(8));
        paintAuto();
        // Flipping the toggle also persists it, so the next launch opens in the same mode.
        autoBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            autoShoot = !autoShoot;
            try { getSharedPreferences(PREF, 0).edit().putBoolean("autoShoot", autoShoot).apply(); } catch (Throwable e) {}
            paintAuto();
        }});
        bottom.addView(autoBtn);

        hint = new TextView(this);
        hint.setText("قرّب الورقة من الكادر وسيب إيدك ثابتة");
        hint.setTextColor(Color.WHITE);
        hint.setTextSize(15);
        hint.setGravity(Gravity.CENTER);
        bottom.addView(hint);

        bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100); bar.setProgress(0);
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-1, dp(4));
        bp.topMargin = dp(10);
        bottom.addView(bar, bp);

        TextView shoot = new TextView(this);
        shoot.setText("صوّر");
        shoot.setTextColor(0xFF04121C);
        shoot.setTextSize(16);
        shoot.setGravity(Gravity.CENTER);
        shoot.setBackgroundColor(0xFF2FB6FF);
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-1, dp(52));
        sp.topMargin = dp(16);
        bottom.addView(shoot, sp);
        // The manual button ignores steadiness; shoot() only refuses while a shot is pending or
        // the session is not ready.
        shoot.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { shoot(false); } });

        FrameLayout.LayoutParams bl = new FrameLayout.LayoutParams(-1, -2);
        bl.gravity = Gravity.BOTTOM;
        root.addView(bottom, bl);

        TextView close = new TextView(this);
        close.setText("✕");
        close.setTextColor(Color.WHITE);
        close.setTextSize(18);
        close.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams cp = new FrameLayout.LayoutParams(dp(44), dp(44));
        cp.gravity = Gravity.TOP | Gravity.START;
        cp.leftMargin = dp(12); cp.topMargin = dp(12);
        root.addView(close, cp);
        close.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // Closing reports RESULT_CANCELED, so the caller can tell it apart from a saved shot,
            // which reports RESULT_OK.
            setResult(Activity.RESULT_CANCELED); finish();
        }});

        setContentView(root);

        // All camera callbacks, the ImageReader listener and the sampling loop run on this single
        // thread, so they never run concurrently with each other.
        bg = new HandlerThread("shoot");
        bg.start();
        bh = new Handler(bg.getLooper());

        // Open the camera once the preview surface exists.
        tv.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            // The camera is opened only here, because session() needs the TextureView's
            // SurfaceTexture to exist.
            @Override public void onSurfaceTextureAvailable(SurfaceTexture t, int w, int h) { open(); }
            @Override public void onSurfaceTextureSizeChanged(SurfaceTexture t, int w, int h) {}
            @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture t) { return true; }
            @Override public void onSurfaceTextureUpdated(SurfaceTexture t) {}
        });
    }

    /**
     * Converts density-independent pixels to pixels, rounding to the nearest whole pixel; for
     * example, dp(20) at density 2.75 gives 55.
     */
    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }

    private void open() {
        try {
            CameraManager cm = (CameraManager) getSystemService(CAMERA_SERVICE);
            String back = null;
            // Takes the first camera reporting a back-facing lens; if none does, the screen only
            // shows the unavailable message.
            for (String id : cm.getCameraIdList()) {
                Integer f = cm.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
                if (f != null && f == CameraCharacteristics.LENS_FACING_BACK) { back = id; break; }
            }
            if (back == null) { noCamera(); return; }
            chars = cm.getCameraCharacteristics(back);

            StreamConfigurationMap map = chars.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            Size[] jpegs = map == null ? null : map.getOutputSizes(ImageFormat.JPEG);
            if (jpegs == null || jpegs.length == 0) { noCamera(); return; }
            jpegSize = pick(jpegs);

            // The reader holds at most two images; save() closes each one it acquires so the queue
            // does not fill.
            jpg = ImageReader.newInstance(jpegSize.getWidth(), jpegSize.getHeight(), ImageFormat.JPEG, 2);
            jpg.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
                @Override public void onImageAvailable(ImageReader r) { save(r); }
            }, bh);

            cm.openCamera(back, new CameraDevice.StateCallback() {
                @Override public void onOpened(CameraDevice d) { dev = d; session(); }
                // On disconnect the device is closed and dropped, so a later shoot() returns early
                // because dev is null.
                @Override public void onDisconnected(CameraDevice d) { d.close(); dev = null; }
                @Override public void onError(CameraDevice d, int e) { d.close(); dev = null; noCamera(); }
            }, bh);
        } catch (Throwable t) {
            noCamera();
        }
    }

    /** Largest JPEG at least 1200 wide and at most 50 MP — falls back to the first
     *  listed size if none qualify. */
    private Size pick(Size[] sizes) {
        // Starting bestArea at 0 means any qualifying size replaces sizes[0]. For example, from
        // 4000x3000, 8000x6000 and 9000x7000, the 48 MP size wins, because 63 MP is over the cap.
        Size best = sizes[0]; long bestArea = 0;
        for (Size s : sizes) {
            long a = (long) s.getWidth() * s.getHeight();
            if (s.getWidth() >= 1200 && a <= 50_000_000L && a > bestArea) { best = s; bestArea = a; }
        }
        return best;
    }

    private void session() {
        try {
            SurfaceTexture st = tv.getSurfaceTexture();
            if (st == null) { noCamera(); return; }
            // Before the view is measured its width and height are 0, so the preview buffer falls
            // back to 1080x1440.
            int pw = tv.getWidth() > 0 ? tv.getWidth() : 1080, ph = tv.getHeight() > 0 ? tv.getHeight() : 1440;
            st.setDefaultBufferSize(pw, ph);
            prevSurface = new Surface(st);

            // Both surfaces must be registered with the session up front; otherwise shoot() could
            // not target the JPEG reader later.
            final ArrayList<Surface> outputs = new ArrayList<Surface>();
            outputs.add(prevSurface);
            outputs.add(jpg.getSurface());
            dev.createCaptureSession(outputs, new CameraCaptureSession.StateCallback() {
                @Override public void onConfigured(CameraCaptureSession s) {
                    sess = s;
                    try {
                        CaptureRequest.Builder p = dev.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                        p.addTarget(prevSurface);
                        p.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                        p.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                        // Preview setup failures are swallowed, and look() still starts; it then
                        // samples whatever the TextureView shows.
                        s.setRepeatingRequest(p.build(), null, bh);
                    } catch (Throwable ignored) {}
                    // The sampling loop starts only after the session is configured, so sess is
                    // set before still() can reach shoot().
                    look();
                }
                @Override public void onConfigureFailed(CameraCaptureSession s) { noCamera(); }
            }, bh);
        } catch (Throwable t) { noCamera(); }
    }

    private void noCamera() {
        // Views may only be changed on the UI thread, and this is called from camera callbacks on
        // the background thread.
        runOnUiThread(new Runnable() { public void run() {
            hint.setText("الكاميرا مش متاحة");
            bar.setVisibility(View.GONE);
        }});
    }

    /** Sample the live frame; auto-shoot once the page is still. */
    private void look() {
        // look() posts one runnable that reposts itself every TICK ms until finished is set.
        if (finished) return;
        looking = true;
        bh.postDelayed(new Runnable() { public void run() {
            if (finished) return;
            if (!taking) {
                Bitmap b = null;
                // getBitmap scales the current preview into a 220x293 bitmap, which keeps the
                // per-tick work small; if it throws, the tick is skipped.
                try { b = tv.getBitmap(220, 293); } catch (Throwable ignored) {}
                if (b != null) {
                    int w = b.getWidth(), h = b.getHeight();
                    int[] px = new int[w * h];
                    b.getPixels(px, 0, w, 0, 0, w, h);
                    // The pixels are already copied into px, so the bitmap is recycled right away.
                    b.recycle();

                    float[] quad = null;
                    // a failing detect only loses this frame's quad; the steadiness check still runs
                    try {
                        quad = CropAlg.detect(px, w, h);
                        // Cleared on every successful detect, so detectErr only reflects the most
                        // recent frame.
                        detectErr = null;
                    } catch (Throwable t) {
                        detectErr = String.valueOf(t);
                        Log.w("printa", "crop detect failed: " + t);
                    }
                    still(quad, moved(px, w, h));
                }
            }
            // Rescheduled even while taking is true; sampling simply pauses until the shot
            // finishes or fails.
            bh.postDelayed(this, TICK);
        }}, TICK);
    }

    private float moved(int[] px, int w, int h) {
        // Reads every 4th pixel in each direction. A 220x293 sample gives a 55x73 grid; at least
        // 8x8 cells are read, and min() clamps indices for tiny bitmaps.
        int cols = Math.max(8, w / 4), rows = Math.max(8, h / 4);
        int[] g = new int[cols * rows];
        for (int y = 0; y < rows; y++) {
            int py = Math.min(h - 1, y * 4);
            for (int x = 0; x < cols; x++) {
                int px0 = Math.min(w - 1, x * 4);
                int p = px[py * w + px0];
                // Luma weights 77, 150 and 29 add up to 256, so >>8 keeps grey in 0–255. For
                // example, pure white gives (255*256)>>8 = 255.
                g[y * cols + x] = (((p >> 16) & 0xff) * 77 + ((p >> 8) & 0xff) * 150 + (p & 0xff) * 29) >> 8;
            }
        }
        int[] prev = lastGrey; lastGrey = g;
        // With no previous grid, or one of a different size, it returns 99, a score far above the
        // motion a held page produces.
        if (prev == null || prev.length != g.length) return 99f;
        long sum = 0;
        for (int i = 0; i < g.length; i++) sum += Math.abs(g[i] - prev[i]);
        // The mean absolute grey change per cell, from 0 to 255.
        return (float) sum / g.length;
    }

    private void still(float[] quad, float motion) {
        // Steady's result drives three cases: a negative value means not steady, 0–99 is progress
        // toward ready, and 100 or more is ready.
        int progress = steady.look(quad, motion, System.currentTimeMillis());
        if (progress < 0) { setSteady(false, 0); return; }
        if (progress < 100) { setSteady(true, progress); return; }     // hold it a moment

        if (!autoShoot) {                                      // manual: show ready, wait for submit
            // In manual mode the frame lights as steady, but the bar shows 0 and nothing is
            // captured until the user presses the button.
            setSteady(true, 0, true);
            return;
        }
        setSteady(true, 100);
        shoot(true);                                           // page held → instantly shoot
    }

    private void setSteady(final boolean ok, final int progress) {
        setSteady(ok, progress, false);
    }

    private void setSteady(final boolean ok, final int progress, final boolean manual) {
        runOnUiThread(new Runnable() { public void run() {
            // Guards against updating views after save() has set finished and the activity is
            // finishing.
            if (finished) return;
            frame.steady = ok;
            frame.invalidate();
            bar.setProgress(progress);
            hint.setText(ok ? (manual ? "ثابت — اضغط صوّر" : "ثابت — بصور…") : "قرّب الورقة من الكادر وسيب إيدك ثابتة");
            hint.setTextColor(ok ? 0xFF1FD1A5 : 0xFFFFFFFF);
        }});
    }

    /** Take the full-res shot. */
    private synchronized void shoot(boolean auto) {
        // Guards against double captures from the auto path and the button together, and against
        // firing before the session is configured.
        if (taking || finished || sess == null || dev == null) return;
        taking = true;
        try {
            CaptureRequest.Builder b = dev.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            b.addTarget(jpg.getSurface());
            b.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            b.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
            try { b.set(CaptureRequest.JPEG_ORIENTATION, jpegOrientation()); } catch (Throwable ignored) {}
            try { b.set(CaptureRequest.JPEG_QUALITY, (byte) 100); } catch (Throwable ignored) {}
            // The result arrives asynchronously in save() through the reader's listener; the
            // capture callback only frees the shutter again when the still fails.
            sess.capture(b.build(), new CameraCaptureSession.CaptureCallback() {
                @Override public void onCaptureFailed(CameraCaptureSession s, CaptureRequest q, CaptureFailure f) { taking = false; }
            }, bh);
        } catch (Throwable t) {
            taking = false;
            if (auto) setSteady(false, 0);
        }
        // Resetting Steady and the grey grid means that, after a failed shot, the page must be
        // held still again from scratch before auto-shoot retries.
        steady.reset(); lastGrey = null;
    }

    /** Rotation so the natural portrait page reads upright regardless of grip. */
    private int jpegOrientation() {
        try {
            Integer sensorOrientation = chars == null ? null : chars.get(CameraCharacteristics.SENSOR_ORIENTATION);
            // Falls back to 90 degrees when the sensor orientation is unreported; any exception
            // also yields 90.
            int sensor = sensorOrientation == null ? 90 : sensorOrientation;
            Integer facing = chars == null ? null : chars.get(CameraCharacteristics.LENS_FACING);
            boolean front = facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT;
            int deg = 0;
            int rot = getWindowManager().getDefaultDisplay().getRotation();
            switch (rot) {
                case Surface.ROTATION_90: deg = 90; break;
                case Surface.ROTATION_180: deg = 180; break;
                case Surface.ROTATION_270: deg = 270; break;
                default: deg = 0;
            }
            // For the back camera with sensor 90: upright (ROTATION_0) gives 90, and ROTATION_90
            // gives 0. The front formula adds the display rotation instead, to account for
            // mirroring.
            return front ? (sensor + deg) % 360 : (sensor - deg + 360) % 360;
        } catch (Throwable t) { return 90; }
    }

    private void paintAuto() {
        autoBtn.setText(autoShoot ? "التصوير التلقائي: شغال" : "التصوير التلقائي: مقفول");
        autoBtn.setTextColor(autoShoot ? 0xFF1FD1A5 : 0xFFBFD0DE);
        autoBtn.setBackgroundColor(autoShoot ? 0x221FD1A5 : 0x22FFFFFF);
    }

    /**
     * Runs on the background thread when the reader has a JPEG; plane 0 holds the whole compressed
     * file.
     */
    private void save(ImageReader r) {
        Image img = null;
        try {
            img = r.acquireNextImage();
            ByteBuffer buf = img.getPlanes()[0].getBuffer();
            byte[] data = new byte[buf.remaining()];
            buf.get(data);
            // This overwrites any existing file at outPath.
            FileOutputStream out = new FileOutputStream(new File(outPath));
            try { out.write(data); out.flush(); } finally { out.close(); }
            // Set before finishing is posted, so the sampling loop and setSteady() stop at once.
            finished = true;
            runOnUiThread(new Runnable() { public void run() {
                setResult(Activity.RESULT_OK);
                finish();
            }});
        } catch (Throwable t) {
            // On any failure the shot is abandoned and the loop resumes sampling, so the user can
            // try again.
            taking = false;
            setSteady(false, 0);
        } finally {
            // Always closes the image, even after a failure, so the reader's two-image queue does
            // not fill up.
            try { if (img != null) img.close(); } catch (Throwable ignored) {}
        }
    }

    @Override protected void onDestroy() {
        // Set first so that the sampling loop exits on its next run.
        finished = true;
        try { if (sess != null) sess.close(); } catch (Throwable ignored) {}
        try { if (dev != null) dev.close(); } catch (Throwable ignored) {}
        try { if (jpg != null) jpg.close(); } catch (Throwable ignored) {}
        // quitSafely lets messages already due run, then stops the thread; pending delayed ticks
        // are dropped.
        if (bg != null) bg.quitSafely();
        super.onDestroy();
    }

    /** Framing guide that lights when the page is steady. */
    private static class Frame extends View {
        /**
         * Written on the UI thread by setSteady() before invalidate(), and read in onDraw().
         */
        boolean steady;
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        Frame(Context c) {
            super(c);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(3 * c.getResources().getDisplayMetrics().density);
        }
        @Override protected void onDraw(Canvas cv) {
            float pad = 26 * getResources().getDisplayMetrics().density;
            p.setColor(steady ? 0xFF1FD1A5 : 0x66FFFFFF);
            // The guide is inset by pad on the sides, 2.2·pad at the top and 3.4·pad at the
            // bottom, leaving room for the controls. At density 3, pad is 78, so the top is 171.6
            // px and the bottom sits 265.2 px above the view's edge.
            RectF r = new RectF(pad, pad * 2.2f, getWidth() - pad, getHeight() - pad * 3.4f);
            float rad = 14 * getResources().getDisplayMetrics().density;
            cv.drawRoundRect(r, rad, rad, p);
        }
    }
}
