/*
 * Stands for the device's display of surface views (a Robolectric shadow of
 * android.view.SurfaceView, registered in src/test/resources/robolectric.properties): Robolectric's
 * surface view, whose holder has a surface to draw on, as a shown surface view has on a device (a
 * camera preview needs one). As the display does, it gives a surface view shown in a window a
 * surface of its size (its holder's callbacks hear it is created, changed, destroyed when the
 * view no longer shows), lets the app draw on it (lockCanvas, unlockCanvasAndPost), and composes
 * what was posted in the window where the view stands. The camera's preview surface is also laid
 * out by ShadowDeviceCamera.show.
 */
package com.lorrero.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewTreeObserver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(SurfaceView.class)
public class ShadowPreviewSurfaceView extends ShadowSurfaceView {

    @RealObject
    private SurfaceView view;

    private final Holder holder = new Holder();
    /** The window's traversals tell the display where the view stands. */
    private final ViewTreeObserver.OnPreDrawListener laidOut = () -> {
        updateSurface();
        return true;
    };

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }

    @Override
    public FakeSurfaceHolder getFakeSurfaceHolder() {
        return holder;
    }

    @Implementation
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        view.getViewTreeObserver().removeOnPreDrawListener(laidOut);
        view.getViewTreeObserver().addOnPreDrawListener(laidOut);
    }

    /** The view shown with a size has a surface of that size; one no longer shown loses it. */
    @Implementation
    protected void updateSurface() {
        int width = view.getWidth();
        int height = view.getHeight();
        boolean shown = view.isAttachedToWindow() && view.isShown() && width > 0 && height > 0;
        if (shown && (holder.buffer == null || holder.buffer.getWidth() != width || holder.buffer.getHeight() != height)) {
            boolean created = holder.buffer == null;
            holder.buffer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
                if (created) {
                    callback.surfaceCreated(holder);
                }
            }
            holder.emitSurfaceChanged(PixelFormat.RGBA_8888, width, height);
        } else if (!shown && holder.buffer != null) {
            holder.buffer = null;
            for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
                callback.surfaceDestroyed(holder);
            }
        }
    }

    /** The display shows what was posted on the surface where the view stands, in the hole the view leaves in its window. */
    @Implementation
    protected void dispatchDraw(Canvas canvas) {
        reflector(SurfaceViewReflector.class, view).dispatchDraw(canvas);
        if (holder.buffer != null) {
            canvas.drawBitmap(holder.buffer, 0, 0, null);
        }
    }

    @ForType(SurfaceView.class)
    interface SurfaceViewReflector {
        @Direct
        void dispatchDraw(Canvas canvas);
    }

    private final class Holder extends FakeSurfaceHolder {
        private final Surface surface = new Surface();
        /** What the surface shows, while it exists. */
        private Bitmap buffer;

        @Override
        public Surface getSurface() {
            return surface;
        }

        @Override
        public Canvas lockCanvas() {
            return buffer == null ? null : new Canvas(buffer);
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            Canvas canvas = lockCanvas();
            if (canvas != null && dirty != null) {
                canvas.clipRect(dirty);
            }
            return canvas;
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            view.postInvalidate();
        }

        @Override
        public Rect getSurfaceFrame() {
            return buffer == null ? new Rect() : new Rect(0, 0, buffer.getWidth(), buffer.getHeight());
        }
    }
}
