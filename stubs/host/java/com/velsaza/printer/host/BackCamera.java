/*
 * Stand-in for the phone's back camera (Camera2), which Robolectric's camera shadows open but give
 * no picture. install gives CameraManager a back lens with a JPEG stream size and a sensor
 * orientation; pointAt says what the lens sees (a photo). The nested shadows carry the picture: a
 * Surface remembers what it feeds (a SurfaceTexture or an ImageReader), a session's repeating
 * request streams what the lens sees into its SurfaceTexture, a TextureView shows that stream, and a
 * still capture hands each ImageReader target the photo's JPEG bytes, its EXIF orientation the one
 * the request asks for. Robolectric draws no frames, so a TextureView gets its SurfaceTexture once
 * it has its size, where its first frame would.
 */
package com.velsaza.printer.host;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.media.ExifInterface;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowNativeImageReader;
import org.robolectric.shadows.ShadowNativeSurface;
import org.robolectric.shadows.ShadowTextureView;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

public final class BackCamera {
    private BackCamera() {}

    /** What the lens sees: the photo's JPEG bytes and its picture; null before pointAt. */
    private static volatile byte[] jpeg;
    private static volatile Bitmap frame;
    /** The SurfaceTexture the repeating request streams into. */
    private static volatile SurfaceTexture preview;

    public static void install(Context c) {
        jpeg = null; frame = null; preview = null;
        CameraManager cm = (CameraManager) c.getSystemService(Context.CAMERA_SERVICE);
        try {
            if (cm.getCameraIdList().length > 0) return;      // the same phone, started again
        } catch (CameraAccessException e) { throw new IllegalStateException(e); }
        CameraCharacteristics ch = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics s = Shadow.extract(ch);
        s.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        s.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        // 0x21 is the BLOB buffer format behind ImageFormat.JPEG
        s.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                StreamConfigurationMapBuilder.newBuilder().addOutputSize(0x21, new Size(4032, 3024)).build());
        shadowOf(cm).addCamera("0", ch);
    }

    /** Points the lens at the photo in f. */
    public static void pointAt(File f) throws IOException {
        byte[] b = Files.readAllBytes(f.toPath());
        frame = BitmapFactory.decodeByteArray(b, 0, b.length);
        jpeg = b;
    }

    /** A Surface and what it feeds. */
    @Implements(value = Surface.class, isInAndroidSdk = false, callNativeMethodsByDefault = true)
    public static class Output extends ShadowNativeSurface {
        @RealObject Surface self;
        SurfaceTexture texture;
        ImageReader reader;

        @Implementation
        protected void __constructor__(SurfaceTexture t) {
            texture = t;
            Shadow.invokeConstructor(Surface.class, self, ClassParameter.from(SurfaceTexture.class, t));
        }
    }

    @Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
    public static class Session extends ShadowCameraCaptureSessionImpl {
        @Implementation
        @Override
        protected int setRepeatingRequest(CaptureRequest r, CameraCaptureSession.CaptureCallback cb, Handler h) {
            for (Surface s : r.getTargets()) {
                Output o = Shadow.extract(s);
                if (o.texture != null) preview = o.texture;
            }
            return 1;
        }

        @Implementation
        @Override
        protected int capture(CaptureRequest r, CameraCaptureSession.CaptureCallback cb, Handler h) {
            byte[] still = tagged(jpeg, r.get(CaptureRequest.JPEG_ORIENTATION));
            for (Surface s : r.getTargets()) {
                Output o = Shadow.extract(s);
                if (o.reader != null) ((Reader) Shadow.extract(o.reader)).take(still);
            }
            return 1;
        }
    }

    /** The still as the camera writes it: the photo, its EXIF orientation the request's turn. */
    static byte[] tagged(byte[] b, Integer turn) {
        if (turn == null) return b;
        try {
            File f = File.createTempFile("still", ".jpg");
            Files.write(f.toPath(), b);
            ExifInterface x = new ExifInterface(f.getPath());
            x.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(turn == 90 ? ExifInterface.ORIENTATION_ROTATE_90
                    : turn == 180 ? ExifInterface.ORIENTATION_ROTATE_180
                    : turn == 270 ? ExifInterface.ORIENTATION_ROTATE_270 : ExifInterface.ORIENTATION_NORMAL));
            x.saveAttributes();
            byte[] out = Files.readAllBytes(f.toPath());
            f.delete();
            return out;
        } catch (IOException e) { throw new IllegalStateException(e); }
    }

    /** Shows the frame the camera streams into its SurfaceTexture. */
    @Implements(TextureView.class)
    public static class Texture extends ShadowTextureView {
        @Implementation
        protected void onSizeChanged(int w, int h, int ow, int oh) {
            TextureView v = (TextureView) realView;
            reflector(TextureViewReflector.class, v).onSizeChanged(w, h, ow, oh);
            if (v.getSurfaceTexture() != null) return;
            SurfaceTexture t = new SurfaceTexture(false);
            t.setDefaultBufferSize(w, h);
            v.setSurfaceTexture(t);
            if (v.getSurfaceTextureListener() != null) v.getSurfaceTextureListener().onSurfaceTextureAvailable(t, w, h);
        }

        @Implementation
        protected Bitmap getBitmap(Bitmap b) {
            Bitmap f = frame;
            if (b != null && f != null && preview != null && preview == ((TextureView) realView).getSurfaceTexture())
                new Canvas(b).drawBitmap(f, null, new Rect(0, 0, b.getWidth(), b.getHeight()), null);
            return b;
        }
    }

    @ForType(TextureView.class)
    interface TextureViewReflector {
        @Direct void onSizeChanged(int w, int h, int ow, int oh);
    }

    /** An ImageReader that gets the camera's JPEG stills. */
    @Implements(value = ImageReader.class, isInAndroidSdk = false, callNativeMethodsByDefault = true)
    public static class Reader extends ShadowNativeImageReader {
        @RealObject ImageReader self;
        private final Queue<byte[]> stills = new ConcurrentLinkedQueue<byte[]>();

        @Implementation
        @Override
        protected Surface getSurface() {
            Surface s = super.getSurface();
            ((Output) Shadow.extract(s)).reader = self;
            return s;
        }

        /** A still came in: the reader's listener hears of it as from its native side. */
        void take(byte[] b) {
            stills.add(b);
            ReflectionHelpers.callStaticMethod(ImageReader.class, "postEventFromNative",
                    ClassParameter.from(Object.class, new WeakReference<ImageReader>(self)));
        }

        @Implementation
        protected Image acquireNextImage() {
            final byte[] b = stills.poll();
            if (b == null) return null;
            return new Image() {
                @Override public int getFormat() { return ImageFormat.JPEG; }
                @Override public int getWidth() { return self.getWidth(); }
                @Override public int getHeight() { return self.getHeight(); }
                @Override public long getTimestamp() { return 0; }
                @Override public int getTransform() { return 0; }
                @Override public int getScalingMode() { return 0; }
                @Override public void close() {}
                @Override public Plane[] getPlanes() {
                    return new Plane[] { new Plane() {
                        @Override public int getRowStride() { return 0; }
                        @Override public int getPixelStride() { return 0; }
                        @Override public ByteBuffer getBuffer() { return ByteBuffer.wrap(b); }
                    } };
                }
            };
        }
    }
}
