/*
 * Stands for the device's camera (a Robolectric shadow of android.hardware.Camera, registered in
 * src/test/resources/robolectric.properties): Robolectric's camera, which keeps the camera the app
 * opened so that the host can put a picture in front of it. show(text) lays out the preview
 * surface the app gave the camera (ShadowPreviewSurfaceView), if it is not shown yet, then
 * delivers one preview frame holding a QR code of the text (made with ZXing's encoder), in the
 * camera's preview format, NV21: the grey plane (white page, black modules), then the colour plane.
 */
package com.lorrero.host;

import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(Camera.class)
public class ShadowDeviceCamera extends ShadowCamera {

    /** The camera the app opened last, until it releases it. */
    private static Camera opened;

    @RealObject
    private Camera camera;

    @Implementation
    protected static Camera open() {
        return open(0);
    }

    @Implementation
    protected static Camera open(int cameraId) {
        opened = ShadowCamera.open(cameraId);
        return opened;
    }

    @Implementation
    @Override
    protected void release() {
        super.release();
        // a camera released late (e.g. when collected) is not the one open now
        if (opened == camera) {
            opened = null;
        }
    }

    /** Shows a QR code holding text to the open camera: false when no camera is open. */
    public static boolean show(String text) {
        if (opened == null) {
            return false;
        }
        ShadowCamera shadow = Shadow.extract(opened);
        if (!shadow.isPreviewing()) {
            for (View window : WindowManagerGlobal.getInstance().getWindowViews()) {
                layOutSurfaces(window);
            }
        }
        Camera.Size size = opened.getParameters().getPreviewSize();
        shadow.invokePreviewCallback(frame(text, size.width, size.height));
        return true;
    }

    /** The display shows the surface views of a window: each one's holder hears it exists. */
    private static void layOutSurfaces(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof SurfaceView) {
            ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
                callback.surfaceCreated(holder);
            }
            holder.emitSurfaceChanged(holder.getRequestedFormat(), view.getWidth(), view.getHeight());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                layOutSurfaces(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** An NV21 frame of width x height with the QR code in its middle. */
    private static byte[] frame(String text, int width, int height) {
        BitMatrix code;
        try {
            int side = Math.min(width, height) * 3 / 4;
            code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        } catch (WriterException e) {
            throw new IllegalArgumentException("no QR code holds " + text, e);
        }
        byte[] frame = new byte[width * height * 3 / 2];
        Arrays.fill(frame, 0, width * height, (byte) 0xff);
        Arrays.fill(frame, width * height, frame.length, (byte) 0x80);
        int left = (width - code.getWidth()) / 2;
        int top = (height - code.getHeight()) / 2;
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                if (code.get(x, y)) {
                    frame[(top + y) * width + left + x] = 0;
                }
            }
        }
        return frame;
    }
}
