package com.lorrero.otc.gui.conversation.app_desk_sharing;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.infra.data_model.Conversation;
import com.lorrero.otc.infra.mw_proxy.OtcObserver;
import com.lorrero.rfb.PixelBitMap;

/**
 * This view displays the picture captured from the sharing.
 *
 */
public class AppSharingView extends SurfaceView implements SurfaceHolder.Callback, OtcObserver {

    /**
     * Class name for logs.
     */
    private static final String TAG = AppSharingView.class.getSimpleName();
    /**
     * Delay in milliseconds before a scheduled refresh runs. Each new size change within this
     * window restarts it, so a burst of changes gives a single refresh.
     */
    private static final long refreshDelay = 400;

    /**
     * Application sharing conversation.
     */
    private Conversation conversation;

    /**
     * Application sharing listener.
     */
    private AppSharingViewListener listener;

    /**
     * Current surface width.
     */
    private int surfaceWidth = 0;

    /**
     * Current surface height.
     */
    private int surfaceHeight = 0;

    /**
     * Surface visibility state.
     */
    private boolean surfaceReady = false;

    /**
     * Handler for the delayed refresh.
     */
    Handler handler;

    /**
     * The current area of the bitmap that is displayed on the screen.
     */
    private Rect displayedBitmapArea = new Rect();

    /**
     * Reference to the external display in case application sharing is done over HDMI / WiFi.
     */
    private Display externalDisplay = null;

    /**
     * AppSharingView constructor.
     *
     * @param context application context
     * @param attrs attributes set
     */
    public AppSharingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Keeps the screen awake while this view is displayed.
        setKeepScreenOn(true);
    }

    @Override
    protected void onAttachedToWindow() {
        // Surface callbacks are registered only while attached. They drive surfaceReady, which
        // gates all drawing.
        getHolder().addCallback(this);
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops frame notifications from reaching this view before it leaves the window.
        if (conversation != null && conversation.getAppSharing().getViewerFrame() != null) {
            conversation.getAppSharing().getViewerFrame().deleteObserver(this);
        }
        getHolder().removeCallback(this);
        super.onDetachedFromWindow();
    }

    /**
     * Set conversation for viewer.
     *
     * @param c conversation
     */
    public void setConversation(Conversation c) {
        this.conversation = c;
    }

    /**
     * Get conversation for viewer.
     *
     * @return conversation
     */
    public Conversation getConversation() {
        return conversation;
    }

    /**
     * Get the current displayed bitmap area.
     *
     * @return rectangle
     */
    public Rect getDisplayedBitmapArea() {
        // Returns the live rectangle, not a copy. Changing it changes what drawArea maps against.
        return displayedBitmapArea;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        OLog.getLogger().verbose(TAG, "onSizeChanged x:" + w + " y:" + h);

        // These sizes are the destination used for the scale factors in drawArea and zoomArea.
        surfaceWidth = w;
        surfaceHeight = h;

		/*
         * The size has changed and we need to display the area of the bitmap we were displaying initially,
		 * but at the right zoom level. So we will not do a zoom since that would zoom towards the top-left corner.
		 */
        scheduleRefresh();
    }

    /**
     * Called when the surface size changes to refresh.
     */
    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {

            //because this is a runnable, the screen may have changed since the refresh was initially scheduled
            Activity currentActivity = OtcApplication.getOnScreenDisplayStateContext().getActivity();
            // With no current activity the refresh is dropped, and nothing reschedules it.
            if (currentActivity != null) {
                currentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshArea();
                    }
                });
            }

        }
    };

    /**
     * Clear draw surface.
     */
    public void clear() {
        // Drawing is only possible between surfaceCreated and surfaceDestroyed. lockCanvas can
        // still return null.
        if (surfaceReady) {
            Canvas canvas = getHolder().lockCanvas();
            if (canvas != null) {
                canvas.drawColor(Color.BLACK);
                getHolder().unlockCanvasAndPost(canvas);
            }
        }
    }

    /**
     * Delays the refresh and makes sure a refresh will be done
     * eventually even if no other layout change during the delay window.
     */
    private void scheduleRefresh() {
        // Created lazily on the first call, the handler is bound to the calling thread's looper;
        // onSizeChanged runs on the UI thread.
        if (handler == null) {
            handler = new Handler();
        } else {
            // Removing the pending refresh makes the delay restart from this call.
            handler.removeCallbacks(refreshRunnable);
        }
        handler.postDelayed(refreshRunnable, refreshDelay);
    }

    /**
     * Refresh to the current zoom level.
     */
    public void refreshArea() {
        // Resets the zoom, so the whole bitmap becomes the displayed area.
        if (conversation != null && conversation.getAppSharing() != null && conversation.getAppSharing().getViewerFrame() != null) {
            PixelBitMap bitmap = conversation.getAppSharing().getViewerFrame().getBitMap();
            if (bitmap != null && bitmap.getWidth() > 0 && bitmap.getHeight() > 0) {
                // The listener is told before the first draw so the drawing gets its UI layer.
                if (listener != null) listener.onDrawingLoaded();
                clear();
                // In this rectangle, right and bottom hold the width and height of the displayed
                // area, as in zoomArea. With left and top at 0 they also serve as the end
                // coordinates here.
                displayedBitmapArea.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
                drawArea(displayedBitmapArea.left, displayedBitmapArea.top,
                        displayedBitmapArea.right, displayedBitmapArea.bottom);
            }
        }
    }

    /**
     * Redraw a defined part of the application sharing picture when screen content is updated.
     *
     * @param x x-value
     * @param y y-value
     * @param width drawing width
     * @param height drawing height
     */
    public void drawArea(int x, int y, int width, int height) {

        if (surfaceReady && conversation != null && conversation.getAppSharing() != null
                && conversation.getAppSharing().getViewerFrame() != null) {

            PixelBitMap bitmap = conversation.getAppSharing().getViewerFrame().getBitMap();

            if (bitmap != null) {

                //Compute the scaling factor
                float horizontalScaleFactor = (float) surfaceWidth;
                float verticalScaleFactor = (float) surfaceHeight;

                int xOffset = 0;
                int yOffset = 0;

                if (externalDisplay != null) {
                    Point externalDisplaySize = new Point();
                    externalDisplay.getSize(externalDisplaySize);

                    //compute the scale factors of the external display against the bitmap
                    float horizontalExternalScaleFactor = (float) externalDisplaySize.x / (float) displayedBitmapArea.right;
                    float verticalExternalScaleFactor = (float) externalDisplaySize.y / (float) displayedBitmapArea.bottom;
                    float maxScaleFactor;

                    //pick the min so we ensure the bitmap will fit the external display
                    maxScaleFactor = Math.min(horizontalExternalScaleFactor, verticalExternalScaleFactor);

                    horizontalScaleFactor = maxScaleFactor * (float) displayedBitmapArea.right;
                    verticalScaleFactor = maxScaleFactor * (float) displayedBitmapArea.bottom;

                    //Center the drawing
                    if (horizontalExternalScaleFactor > verticalExternalScaleFactor) {
                        xOffset = (externalDisplaySize.x - (int) horizontalScaleFactor) / 2;

                    } else {
                        yOffset = (externalDisplaySize.y - (int) verticalScaleFactor) / 2;
                    }
                }

                int mapX = 0, mapY = 0, mapXEnd = 0, mapYEnd = 0;
                //Drawing area for a bitmap wider than high
                if (bitmap.getWidth() > bitmap.getHeight()) {
                    mapX = Math.round((x - displayedBitmapArea.left) * (horizontalScaleFactor / (float) displayedBitmapArea.right));
                    mapY = Math.round((y - displayedBitmapArea.top) * (horizontalScaleFactor / (float) displayedBitmapArea.right));
                    mapXEnd = Math.round((x + width - displayedBitmapArea.left) * (horizontalScaleFactor / (float) displayedBitmapArea.right));
                    mapYEnd = Math.round((y + height - displayedBitmapArea.top) * (horizontalScaleFactor / (float) displayedBitmapArea.right));
                } else {
                    //Drawing area for a bitmap not wider than high
                    mapX = Math.round((x - displayedBitmapArea.left) * (verticalScaleFactor / (float) displayedBitmapArea.bottom));
                    mapY = Math.round((y - displayedBitmapArea.top) * (verticalScaleFactor / (float) displayedBitmapArea.bottom));
                    mapXEnd = Math.round((x + width - displayedBitmapArea.left) * (verticalScaleFactor / (float) displayedBitmapArea.bottom));
                    mapYEnd = Math.round((y + height - displayedBitmapArea.top) * (verticalScaleFactor / (float) displayedBitmapArea.bottom));
                }

                // The source rectangle is in bitmap coordinates; the destination is in surface
                // coordinates, shifted by any centering offset.
                drawBitmapToSurface(bitmap, x, y, width, height, mapX + xOffset, mapY + yOffset, mapXEnd + xOffset, mapYEnd + yOffset);

            }
        }
    }

    /**
     * Zoom in a defined part of the application sharing picture after zoom gestures.
     *
     * @param srcX x-value of source
     * @param srcY y-value of source
     * @param scaleX x-value scale factor
     * @param scaleY y-value scale factor
     */
    public void zoomArea(float srcX, float srcY, float scaleX, float scaleY) {
        if (surfaceReady && conversation != null && conversation.getAppSharing() != null
                && conversation.getAppSharing().getViewerFrame() != null) {

            PixelBitMap bitmap = conversation.getAppSharing().getViewerFrame().getBitMap();

            if (bitmap != null) {

                // srcX and srcY become the top-left bitmap pixel of the zoomed view.
                int x = Math.round(srcX);
                int y = Math.round(srcY);
                int width = 0;
                int height = 0;
                int size_x = 0;
                int size_y = 0;

                //Drawing area for a bitmap wider than high
                if (bitmap.getWidth() > bitmap.getHeight()) {
                    size_x = surfaceWidth;
                    width = Math.round(size_x / scaleX);
                    //Check if the zoom level exceeds the width
                    if (Float.compare(scaleX, (float) surfaceWidth / (float) bitmap.getWidth()) <= 0) {
                        size_y = Math.round(((float) surfaceWidth / (float) bitmap.getWidth()) * bitmap.getHeight());
                        width = bitmap.getWidth();
                        height = bitmap.getHeight();
                        clear();
                        y = 0;
                        x = 0;
                    }
                    //Check if the zoom level exceeds the height
                    else if (Float.compare((float) bitmap.getHeight() * scaleY, (float) surfaceHeight) <= 0) {
                        size_y = Math.round((float) bitmap.getHeight() * scaleY);
                        height = bitmap.getHeight();
                        clear();
                        y = 0;
                    } else {
                        // Otherwise the surface height is filled, and the source height is the
                        // surface height divided by the zoom.
                        size_y = surfaceHeight;
                        height = Math.round(size_y / scaleY);
                    }
                }
                //Drawing area for a bitmap not wider than high
                else {
                    // Mirror of the wide case, with height as the leading axis.
                    size_y = surfaceHeight;
                    height = Math.round(size_y / scaleY);
                    //Check if the zoom level exceeds the height
                    if (Float.compare(scaleY, (float) surfaceHeight / (float) bitmap.getHeight()) <= 0) {
                        size_x = Math.round(((float) surfaceHeight / (float) bitmap.getHeight()) * bitmap.getWidth());
                        width = bitmap.getWidth();
                        height = bitmap.getHeight();
                        clear();
                        y = 0;
                        x = 0;
                    }
                    //Check if the zoom level exceeds the width
                    else if (Float.compare((float) bitmap.getWidth() * scaleX, (float) surfaceWidth) <= 0) {
                        size_x = Math.round((float) bitmap.getWidth() * scaleX);
                        width = bitmap.getWidth();
                        clear();
                        x = 0;
                    } else {
                        size_x = surfaceWidth;
                        width = Math.round(size_x / scaleX);
                    }
                }

                // Width and height are stored in the right and bottom slots, which drawArea
                // divides by.
                displayedBitmapArea.set(x, y, width, height);
                // The zoomed view is always drawn from the surface's top-left corner.
                drawBitmapToSurface(bitmap, x, y, width, height, 0, 0, size_x, size_y);

            }
        }
    }

    /**
     * Draw a bitmap of the captured picture to draw surface.
     *
     * @param bitmap picture bitmap
     * @param x x position of bitmap source
     * @param y y position of bitmap source
     * @param width width of bitmap source
     * @param height height of bitmap source
     * @param mapX x position of map destination
     * @param mapY y position of map destination
     * @param mapXEnd x end position of map destination
     * @param mapYEnd y end position of map destination
     */
    private void drawBitmapToSurface(PixelBitMap bitmap, int x, int y, int width, int height, int mapX, int mapY, int mapXEnd, int mapYEnd) {
        try {
            // The frame bitmap must be a BitMapImpl. If the source rectangle runs past its pixel
            // array, createBitmap throws and the surface is left as it was.
            Bitmap scaledBitmap = ((BitMapImpl) bitmap).getBitmap(x, y, width, height);

            //Draw the scaled bitmap in the portion of the buffer that was modified
            Rect drawingZone = new Rect(mapX, mapY, mapXEnd, mapYEnd);
            // Only the target rectangle is locked, so the rest of the surface keeps its previous
            // content.
            Canvas canvas = getHolder().lockCanvas(drawingZone);
            if (canvas != null) {
                // The source crop is stretched to fill the destination rectangle.
                canvas.drawBitmap(scaledBitmap, null, new Rect(mapX, mapY, mapXEnd, mapYEnd), null);
                getHolder().unlockCanvasAndPost(canvas);
            }
        } catch (Exception e) {
            OLog.getLogger().error(TAG, "Unable to draw bitmap to surface", e);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn here. All drawing goes through the surface holder.
        OLog.getLogger().verbose(TAG, "[Board]Drawing order...");
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        OLog.getLogger().verbose(TAG, "surface is visible");
        // Enables clear, drawArea and zoomArea.
        surfaceReady = true;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        OLog.getLogger().verbose(TAG, "surface is hidden");
        surfaceReady = false;
    }

    /**
     * Interface listening for invocation to ensure drawing gets a UI layer.
     */
    public interface AppSharingViewListener {

        /**
         * Invocation to ensure drawing gets a UI layer.
         */
        void onDrawingLoaded();
    }

    /**
     * Add listener for drawing.
     *
     * @param drawingListener drawing listener
     */
    public void addAppSharingViewListener(AppSharingViewListener drawingListener) {
        this.listener = drawingListener;
    }

    /**
     * Remove listener.
     */
    public void removeAppSharingViewListener() {
        listener = null;
    }

    @Override
    public boolean equals(OtcObserver other) {
        // Identity comparison, so an observer is matched and removed only as this exact instance.
        return this == other;
    }

    public void setDisplayExternalScreen(Display display) {
        // A non-null display makes drawArea fit and center on that display's size. Null restores
        // scaling to the surface size.
        this.externalDisplay = display;
    }
}
