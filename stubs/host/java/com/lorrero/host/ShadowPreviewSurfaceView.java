/*
 * Stands for the device's display of surface views (a Robolectric shadow of
 * android.view.SurfaceView, registered in src/test/resources/robolectric.properties): Robolectric's
 * surface view, whose holder has a surface to draw on, as a shown surface view has on a device (a
 * camera preview needs one). The surface is laid out by ShadowDeviceCamera.show.
 */
package com.lorrero.host;

import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class ShadowPreviewSurfaceView extends ShadowSurfaceView {

    private final Holder holder = new Holder();

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }

    @Override
    public FakeSurfaceHolder getFakeSurfaceHolder() {
        return holder;
    }

    private static final class Holder extends FakeSurfaceHolder {
        private final Surface surface = new Surface();

        @Override
        public Surface getSurface() {
            return surface;
        }
    }
}
