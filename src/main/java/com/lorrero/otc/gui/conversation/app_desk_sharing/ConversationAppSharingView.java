/*
 * Hosts a shared application screen inside a conversation. It inflates a board view, a toolbar, a
 * progress bar and a photo view, binds the board to the conversation's app sharing viewer, and
 * watches touches without consuming them. Each touch restarts a 3 second timer that fades the
 * toolbar out. A press shows a still snapshot of the current frame in the photo view. When the
 * press ends or a 300 ms countdown fires, the snapshot's zoom and pan are copied to the board and
 * the snapshot is hidden.
 */
package com.lorrero.otc.gui.conversation.app_desk_sharing;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.lorrero.otc.R;
import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.gui.conversation.presentation_external_screen.TriggerPresentationExternalScreen;
import com.lorrero.otc.infra.data_model.Conversation;
import com.lorrero.rfb.PixelBitMap;

import java.util.Timer;
import java.util.TimerTask;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class ConversationAppSharingView extends RelativeLayout implements View.OnTouchListener, AppSharingView.AppSharingViewListener {

    // views
    private AppSharingViewer appSharingViewer;
    private AppSharingView appSharingView;
    private AppSharingToolBar toolBar;
    private PhotoView photoView;

    // animations
    private final Animation fadeInAnimation;
    private final Animation fadeOutAnimation;
    private Timer toolbarTimer;

    // show snapshot & sync zooming/scrolling upon touch down/up
    private final long hideDelayMillis = 300L;
    /**
     * Runs 300 ms after the last press or other unmatched action, unless ACTION_UP or
     * ACTION_CANCEL removes it first.
     */
    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            syncZoomAndHidePhoto();
        }
    };
    /**
     * Created lazily by postHideDelayed on the thread that handles touches, so the hide runs back
     * on that thread's looper.
     */
    Handler handler;

    // misc
    private final ProgressBar progressBar;
    private final View rootView;
    private final Context context;
    private final Activity activity;
    private Conversation conversation;
    private TriggerPresentationExternalScreen presentationTrigger;

    private final String TAG = getClass().getSimpleName();

    public ConversationAppSharingView(Context context, AttributeSet attrs){
        super(context, attrs);

        this.context = context;
        Activity activity = null;
        // A context that is not an Activity throws ClassCastException here and activity stays
        // null, which setDisplayExternalScreen later checks.
        try{
            activity = (Activity)context;
        }catch(Exception e){
            // not an activity so cannot use for the moment the external screen presentation...
        }
        this.activity = activity;

        // inflate the layout
        rootView = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.conversation_app_sharing_view, this);

        // build the screen elements
        appSharingView = (AppSharingView) rootView.findViewById(R.id.appSharingBoardView);
        toolBar        = (AppSharingToolBar) rootView.findViewById(R.id.appSharingToolBar);

        // for show snapshot
        photoView = (PhotoView) rootView.findViewById(R.id.appSharingPhotoView);
        photoView.setScaleType(ImageView.ScaleType.FIT_START);

        fadeInAnimation  = AnimationUtils.loadAnimation(context, R.anim.anim_fade_in);
        fadeOutAnimation = AnimationUtils.loadAnimation(context, R.anim.anim_fade_out);
        progressBar      = (ProgressBar) rootView.findViewById(R.id.appSharingProgressView);

        // The conversation field is not yet assigned at this point, so this call stores null and
        // skips the board sync.
        update(conversation);

        presentationTrigger = new TriggerPresentationExternalScreen(this.activity);
    }

    @Override
    protected void onAttachedToWindow() {
        // Registering on attach and removing on detach means onDrawingLoaded reaches this view
        // only while it is in a window.
        if(appSharingView!=null){
            appSharingView.addAppSharingViewListener(this);
        }
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        if(appSharingView!=null){
            appSharingView.removeAppSharingViewListener();
        }
        super.onDetachedFromWindow();
    }

    /**
     * Binds the board to a conversation. If the viewer has not started, it is started against a
     * cleared board with the progress bar shown. If it is already running, the board is added to
     * its frame and redrawn. A null conversation or one without app sharing leaves the board as it
     * is.
     */
    public void update(Conversation conversation){
        this.conversation = conversation;

        // sync the view
        if(appSharingView!=null && this.conversation!=null && this.conversation.getAppSharing()!=null){
            appSharingView.setConversation(this.conversation);
            if(!this.conversation.getAppSharing().isViewerStarted()){
                progressBar.setVisibility(View.VISIBLE);
                appSharingView.clear();
                this.conversation.getAppSharing().startViewer(appSharingView);
            }else{
                this.conversation.getAppSharing().getViewerFrame().addBoardView(appSharingView);
                appSharingView.refreshArea();
            }
        }
    }

    /**
     * Sees every touch on its way to the children and always returns false, so the board and photo
     * view still get the whole gesture.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        scheduleToolbarAnimation();

        int action = event.getAction();
        if(action==MotionEvent.ACTION_DOWN) {
            showSnapshot();
            postHideDelayed();

            presentationTrigger.onTouchActionDown(event, conversation);

        } else if(action==MotionEvent.ACTION_MOVE){
            presentationTrigger.onTouchActionMove(event);

        } else if(action==MotionEvent.ACTION_UP) {
            // Lifting the finger applies the zoom at once, so the pending delayed run is removed
            // first to keep it from running a second time.
            cancelHide();
            syncZoomAndHidePhoto();

        } else if (action==MotionEvent.ACTION_CANCEL) {
            // A cancelled gesture drops the snapshot without copying its zoom to the board.
            cancelHide();
            photoView.setVisibility(View.GONE);

        } else {
            // Any other action, such as a second finger going down, restarts the 300 ms countdown;
            // ACTION_MOVE does not.
            postHideDelayed();
        }

        // do not intercept: let the underlying views handle the gesture
        return false;
    }

    // show a snapshot of the current sharing frame in the photo view while touching

    private void showSnapshot(){

        // no snapshot while the first drawing is still loading
        if(progressBar.getVisibility() == View.VISIBLE) return;

        try{
            // Reads the live bitmap behind the viewer frame. Any exception in this chain hides the
            // photo view instead, for example a null value or a frame that is not a BitMapImpl.
            Bitmap snapshot = ((BitMapImpl)conversation.getAppSharing().getViewerFrame().getBitMap()).getBitmap();
            photoView.setImageBitmap(snapshot);
            photoView.setVisibility(View.VISIBLE);
        }catch(Exception e){            // captured exception must not fail/close app,
            photoView.setVisibility(View.GONE); // e.g. bitmap not yet initialized so no snapshot to show
        }
    }

    /**
     * Copies the photo view's current zoom and pan to the board, then hides the photo. The
     * translation is divided by the scale to give the offset in unscaled image pixels. For
     * example, a translate of -200 at scale 2 gives a scroll of 100.
     */
    private void syncZoomAndHidePhoto(){

        // get the current image matrix
        PhotoViewAttacher attacher = (PhotoViewAttacher) photoView.getIPhotoViewImplementation();
        float[] values = new float[9];
        attacher.getDrawMatrix().getValues(values);

        // sync zoom params
        float scrollX = Math.abs(values[Matrix.MTRANS_X] / values[Matrix.MSCALE_X]);
        float scrollY = Math.abs(values[Matrix.MTRANS_Y] / values[Matrix.MSCALE_Y]);

        // only if a non-empty bitmap is available
        if(conversation!=null && conversation.getAppSharing()!=null && conversation.getAppSharing().getViewerFrame()!=null){
            PixelBitMap bitMap = conversation.getAppSharing().getViewerFrame().getBitMap();
            // With a missing or zero-sized bitmap the board is not zoomed, but the photo is still
            // hidden below.
            if(bitMap!=null && bitMap.getWidth()>0 && bitMap.getHeight()>0){
                appSharingView.zoomArea(scrollX, scrollY, values[Matrix.MSCALE_X], values[Matrix.MSCALE_Y]);
            }
        }

        photoView.setVisibility(View.GONE);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        OLog.getLogger().verbose(TAG, "onTouch("+v.toString()+","+event.toString()+")");
        return false;
    }

    /**
     * Keeps the toolbar up for 3000 ms after the latest touch. A visible toolbar has its pending
     * timer cancelled and a hidden one fades in. Either way, a fresh Timer schedules the hide.
     */
    public void scheduleToolbarAnimation(){
        if(toolBar.getVisibility() == View.VISIBLE){
            // reschedule visibility timeout
            toolbarTimer.cancel();
        }else{
            showDataSharingToolbar();
        }
        toolbarTimer = new Timer();
        toolbarTimer.schedule(new HideToolbarTask(), 3000);
    }

    /**
     * Timer tasks run on the timer's own background thread, so the hide is posted to the view's UI
     * thread before it touches the toolbar.
     */
    private class HideToolbarTask extends TimerTask {
        @Override
        public void run() {
            ConversationAppSharingView.this.post(new Runnable() {
                @Override
                public void run() {
                    hideDataSharingToolbar();
                }
            });
        }
    }

    public void hideDataSharingToolbar() {
        // The visibility check keeps a repeated hide from replaying the fade-out on a toolbar that
        // is already invisible.
        if(toolBar.getVisibility() != View.INVISIBLE){
            toolBar.startAnimation(fadeOutAnimation);
            toolBar.setVisibility(View.INVISIBLE);
        }
    }

    public void showDataSharingToolbar() {
        if(toolBar.getVisibility() != View.VISIBLE){
            toolBar.setVisibility(View.VISIBLE);
            toolBar.startAnimation(fadeInAnimation);
        }
    }

    private void postHideDelayed(){
        if(handler==null){
            handler = new Handler();
        }else{
            handler.removeCallbacks(hideRunnable);
        }
        handler.postDelayed(hideRunnable, hideDelayMillis);
    }

    private void cancelHide(){
        if(handler!=null){
            handler.removeCallbacks(hideRunnable);
        }
    }

    /**
     * Called by the board once its first drawing has loaded. Hiding the progress bar here also
     * lets showSnapshot start producing snapshots.
     */
    @Override
    public void onDrawingLoaded() {
        if(progressBar!=null){
            progressBar.setVisibility(View.INVISIBLE);
        }
    }
    
    /**
     * Forwards the display to the board only when the context was not an Activity.
     */
    public void setDisplayExternalScreen(Display display){
        if(activity==null){
            appSharingView.setDisplayExternalScreen(display);            
        }
    }
}
