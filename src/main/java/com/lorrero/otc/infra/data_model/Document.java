/*
 * Holds one shared document's metadata and renders its current page with annotation overlays for
 * observers. downloadPage fetches the page image on the application executor and accepts only the
 * reply whose id matches the newest request. setDocumentImg then paints that image on white into
 * currentPageImg, rescales annotation coordinates from a 720x535 space, redraws every stored
 * annotation and snapshots the result into annotationPageImg. Transient drawing (laser, selection
 * highlight) repaints that snapshot first, so it shows above the stored annotations and is gone
 * after the next full redraw. Adding, removing or clearing annotations triggers a full redraw from
 * the untouched sourcePageImg.
 */
package com.lorrero.otc.infra.data_model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;

import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.gui.contextual_action_bar.IMultiSelectable;
import com.lorrero.otc.infra.mw_proxy.HttpDocumentImageDownloader;
import com.lorrero.otc.infra.mw_proxy.OtcObservable;
import com.lorrero.otc.infra.mw_proxy.OtcObserver;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Observers registered through OtcObservable must implement DocumentObserver, because both notify
 * methods cast each one.
 */
public class Document extends OtcObservable implements IMultiSelectable {

  private final String TAG = this.getClass().getSimpleName();

  private String docId           = "";
  private String id              = "";
  private String name            = "";
  private String server          = "";
  private String urlPattern      = "";
  private String type            = "";
  private String downloadUrl     = "";
  private boolean downloadable   = false;

  private String curPageName     = "";
  /**
   * Base address of the page image; downloadPage appends ?fmt= and the quality to it, and update
   * rebuilds it.
   */
  private String curPageUrl      = "";
  private int curPage            = 0;
  private int pages              = 0;
  /**
   * Stays UNKNOWN until a status is set or copied in by update.
   */
  private DocStatus status       = DocStatus.UNKNOWN;
  private String errorCode       = "";

  /**
   * Bitmap handed to observers; the drawing methods paint into it in place, so it must be mutable,
   * which the copy made in setDocumentImg provides.
   */
  private Bitmap currentPageImg;    
  private List<String> pagesUrls;
  private Handler  handler;
  
  private final SparseArray<Bitmap> pagesMosaic  = new SparseArray<Bitmap>();
  /**
   * Stored annotations keyed by id, so a second annotation with the same id replaces the first.
   * setAnnotations and update store the given map itself, so it can be shared with another
   * Document.
   */
  private HashMap<String, Annotation> annotations = new HashMap<String, Annotation>();
  /**
   * Annotations picked by selectAnnotationsArround; the remove and clear methods keep it in step
   * with the stored map.
   */
  private final HashMap<String, Annotation> selectedAnnotations =  new HashMap<String, Annotation>();
  /**
   * Last accepted downloaded page, never drawn on; every full redraw starts again from it.
   */
  private Bitmap sourcePageImg = null;
  /**
   * Copy of the page plus all stored annotations, taken after each full redraw; transient drawing
   * paints it back first, so earlier transient marks vanish.
   */
  private Bitmap annotationPageImg = null;
  
  private LaserPointer laserPointer = new LaserPointer();
  
  /**
   * Incremented by every downloadPage call; a reply carrying an older value is dropped.
   */
  private int requestId         = 0;

  /**
   * Page pixels per unit of the 720x535 annotation space, recomputed for each new page image.
   */
  private float ratioX = 1.0f, ratioY = 1.0f;
  private final int scaleX = 720;
  private final int scaleY = 535;
  
  public final int HIGHLIGHT_OUTER_BOUNDARY_WIDTH = 8;
  /**
   * Opaque black drawn under a highlighted annotation as a wider outline.
   */
  public final int HIGHLIGHT_OUTER_BOUNDARY_COLOR = 0xff000000;

  int sizeLimit = 20;
  
  
  @Override
  public String toString() {
    return "MeetingDocument [docId=" + docId + ", id=" + id + ", name=" + name + ", server=" + server +
      ", urlPattern=" + urlPattern + ", type=" + type + ", downloadUrl=" + downloadUrl + ", downloadable=" + downloadable +
      ", curPageName=" + curPageName + ", curPage=" + curPage + ", pages=" + pages + ", status=" + status +
      ", error code=, curPageUrl=" + curPageUrl + errorCode + "]";
  }

  /**
   * A Document is valid once it has a non-empty id; the initial id is empty, so a new instance is
   * invalid until setId.
   */
  public boolean isValid() {
    return !this.id.isEmpty();
  }

  @Override
  public boolean equals(Object obj) {
    if ( this == obj ) {
      return true;
    }
    if ( obj == null ){
      return false;
    }
    if ( getClass() != obj.getClass() ){
      return false;
    }
      Document other = (Document) obj;
      // Two null ids count as equal.
      if ( this.id == null ) {
        if (other.id != null) {
          return false;
        }
      }
      else if ( !this.id.equals( other.id ) ) {
        return false;
      }
    return true;
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getDocId() {
    return docId;
  }

  public void setDocId(String docId) {
    this.docId = docId;
  }

  public String getCurPageUrl() {
    return curPageUrl;
  }

  public void setCurPageUrl(String curPageUrl) {
    this.curPageUrl = curPageUrl;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getServer() {
    return server;
  }

  public void setServer(String server) {
    this.server = server;
  }

  public String getUrlPattern() {
    return urlPattern;
  }

  public void setUrlPattern(String urlPattern) {
    this.urlPattern = urlPattern;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public String getDownloadUrl() {
    return downloadUrl;
  }

  public void setDownloadUrl(String downloadUrl) {
    this.downloadUrl = downloadUrl;
  }

  public boolean isDownloadable() {
    return downloadable;
  }

  public void setDownloadable(boolean downloadable) {
    this.downloadable = downloadable;
  }

  public String getCurPageName() {
    return curPageName;
  }

  public void setCurPageName(String curPageName) {
    this.curPageName = curPageName;
  }

  public int getCurPage() {
    return curPage;
  }

  public void setCurPage(int curPage) {
    this.curPage = curPage;
  }

  public int getPages() {
    return pages;
  }

  public void setPages(int pages) {
    this.pages = pages;
  }

  /**
   * Returns without requesting anything if server, docId, id, curPageName or the quality's text is
   * empty, yet the request itself only uses curPageUrl plus "?fmt=" plus the quality. Replies
   * arrive through the Handler below on the thread that called this method, which therefore needs
   * a Looper.
   */
  public void downloadPage(Presentation.ImageQuality quality) {
    
    OLog.getLogger().debug(TAG, " request document :"+ this.getName());
    if( this.server.isEmpty() || this.docId.isEmpty() || this.id.isEmpty() 
        || this.curPageName.isEmpty() || quality.toString().isEmpty())
      return;

    // Each call creates a new Handler, but every handler compares against the shared requestId
    // field, so a reply to any earlier call is ignored.
    handler = new Handler() {
      @Override
      public void handleMessage(Message msg) {
        // what 0 carries a JSONObject holding reqId and documentImage; any other value is only
        // logged.
        switch ( msg.what ) {
          case 0:
            JSONObject docImgObj = (JSONObject)msg.obj;

            try {
              final int recvRequestId = docImgObj.getInt("reqId");

              // Example: two calls send ids 1 and then 2; if reply 1 arrives after call 2, 1 != 2
              // and that image is discarded.
              if ( recvRequestId == requestId ) {
                sourcePageImg = (Bitmap)docImgObj.get("documentImage");
                setDocumentImg(sourcePageImg);
              }
            } catch (JSONException ex) {
              OLog.getLogger().error(TAG, "JSONObject malformed : "+ex.getMessage());
            }
            break;
          default:
            OLog.getLogger().debug(TAG, "error while downloading photo for document : " + Document.this.getName());
            break;
        }
      }
    };

    // Pre-increment makes the first request id 1 and updates the field before the task is queued,
    // so the handler compares against this latest request.
    OtcApplication.getInstance().getExecutor().execute( new HttpDocumentImageDownloader(handler, this.curPageUrl+"?fmt="+quality, ++requestId) );
  }

  /**
   * A null image is ignored, leaving the current page and ratios unchanged and notifying nobody.
   */
  public void setDocumentImg(Bitmap documentImg) {

    if(documentImg != null) {
      // Drawing goes into a mutable copy so sourcePageImg stays free of annotations.
      Bitmap bmOverlay = documentImg.copy(documentImg.getConfig(), true);
      Canvas canvas    = new Canvas(bmOverlay);
      // White under the page fills any transparent pixels.
      canvas.drawColor(Color.WHITE );
      canvas.drawBitmap(documentImg, 0f, 0f, null);
      setCurrentPageImg(bmOverlay);
      // Example: a 1440x1070 page gives ratioX 1440/720 = 2.0 and ratioY 1070/535 = 2.0, so
      // annotation point (100, 50) lands at pixel (200, 100).
      ratioX=((float)documentImg.getWidth())/((float)this.scaleX);
      ratioY=((float)documentImg.getHeight())/((float)this.scaleY);
      redrawAnnotations();
    }
  }

  public DocStatus getStatus() {
    return status;
  }

  public void setStatus(DocStatus status) {
    this.status = status;
  }

  public String getErrorCode() {
    return errorCode;
  }

  public void setErrorCode(String errorCode) {
    this.errorCode = errorCode;
  }

  /**
   * Each constant's toString returns the lower-case name given to it, e.g. UPLOAD_FAILED gives
   * "upload_failed", not the constant name.
   */
  public enum DocStatus {
    PREPARING("preparing"),
    QUEUED("queued"),
    READY("ready"),
    UNKNOWN("unknown"),
    PLAYING("playing"), 
    UPLOAD_FAILED("upload_failed"), 
    UPLOADING("uploading"); 
    private final String name;
    DocStatus(String name) {
      this.name = name;
    }
    public String toString(){
      return this.name;
    }
  }
  
  /**
   * Called after every full redraw or transient draw; an observer that does not implement
   * DocumentObserver makes the cast throw ClassCastException.
   */
  private void notifyOnDocumentImgReady(){
    //notify observers
    for (OtcObserver obs : getObservers()) {
      ((DocumentObserver)obs).onDocumentImgReady(this);
    }
  }
  
  /**
   * Nothing in this class calls this, so metadata changes such as update reach observers only when
   * a caller invokes it.
   */
  public void notifyOnDocumentUpdated(){
    //notify observers
    for (OtcObserver obs : getObservers()) {
      ((DocumentObserver)obs).onDocumentUpdated(this);
    }
  }
  
  public interface DocumentObserver extends OtcObserver {
    public void onDocumentImgReady(Document document);
    public void onDocumentUpdated(Document document);
  }

  /**
   * @return the current page image
   */
  public Bitmap getCurrentPageImg() {
    return currentPageImg;
  }

  /**
   * @param currentPageImg the current page image to set
   */
  public void setCurrentPageImg(Bitmap currentPageImg) {
    this.currentPageImg = currentPageImg;
  }
  
  
  public HashMap<String, Annotation> getAnnotations() {
    return annotations;
  }
  
  /**
   * Stores the map reference without redrawing; the new set shows only after a redrawing call.
   */
  public void setAnnotations(HashMap<String, Annotation> annotations){
    this.annotations = annotations;
  }

  /**
   * Puts by id, replacing any same-id annotation, then redraws everything from sourcePageImg;
   * before the first page arrives the redraw is skipped and observers are not notified.
   */
  public void addAnnotation(Annotation annotation) {
    this.annotations.put(annotation.getId(), annotation);
    setDocumentImg(sourcePageImg);
  }

  /**
   * Empties both maps; since setAnnotations may share the map, the clear affects every holder of
   * it.
   */
  public void clearAnnotations() {
    this.annotations.clear();
    this.selectedAnnotations.clear();
    setDocumentImg(sourcePageImg);
  }
  
  /**
   * Strokes a freehand annotation. A supplied path is drawn as is; with null, the path is built
   * from the annotation's points scaled by the ratio. Stroke width scales too: width 4 at ratioX
   * 2.0 gives 8 px.
   */
  private void drawPath2(Annotation annotation, Canvas canvas, Path path, boolean highlight){
    
    OLog.getLogger().warn(TAG, "drawPath() canvas : w="+canvas.getWidth() + 
                           ", h="+canvas.getHeight());

    // create a paint object to define the way the path will be drawn
    Paint paint = new Paint();

    paint.setAntiAlias(true);
    paint.setDither(true);
    // Color.parseColor throws IllegalArgumentException for a color string it cannot parse.
    paint.setColor(Color.parseColor(annotation.getColor()));
    paint.setStrokeWidth(Float.valueOf(annotation.getWidth()) * this.ratioX);
    // Opacity in 0..1 becomes alpha 0..255, e.g. 0.6 gives 153; it must follow setColor, which
    // replaces the alpha.
    paint.setAlpha((int)(255*annotation.getOpacity()));

    paint.setStyle(Paint.Style.STROKE); // don't fill the path, border only
    paint.setStrokeCap(Paint.Cap.ROUND);
    paint.setStrokeJoin(Paint.Join.ROUND);

    // build the path from the annotation points, smoothing with quadratic curves
     if(path == null){
       path = new Path();
       for(int i=0; i< (annotation.getDef().size() -1); i++){
          int x1 = annotation.getDef().get(i).x;
          int y1 = annotation.getDef().get(i).y;
          int x2 = annotation.getDef().get(i + 1).x;
          int y2 = annotation.getDef().get(i + 1).y;
          if(i==0){
            path.moveTo(x1*ratioX, y1*ratioX);
            if(annotation.getDef().size() == 2){
              path.lineTo(x2*ratioX, y2*ratioX);
            }
          }else {
            if(i==(annotation.getDef().size() -2)){
              path.lineTo(x2*ratioX, y2*ratioX);
            }else{
              path.quadTo(x1*ratioX, y1*ratioX, (x1*ratioX + x2*ratioX)/2, (y2*ratioX + y1*ratioX)/2); // (xMid, yMid)
            }
          }
        } 
      }

      // Highlight draws the same path 16 units wider in opaque black, then restores width, color
      // and alpha and draws the stroke on top with LIGHTEN, which keeps the lighter of stroke and
      // underlying pixel. Example: width 4 at ratio 2.0 gives a 40 px black band under an 8 px
      // stroke.
      if(highlight) {
        // draw with Hightlighing enabled
        paint.setStrokeWidth(Float.valueOf(annotation.getWidth() + 16) * this.ratioX);
        paint.setColor(HIGHLIGHT_OUTER_BOUNDARY_COLOR);
        paint.setXfermode(null);
        canvas.drawPath(path, paint);

        paint.setStrokeWidth(Float.valueOf(annotation.getWidth()) * this.ratioX);
        paint.setColor(Color.parseColor(annotation.getColor()));
        paint.setAlpha((int)(255*annotation.getOpacity()));
        paint.setXfermode(new PorterDuffXfermode(android.graphics.PorterDuff.Mode.LIGHTEN));
      }

      canvas.drawPath(path, paint);
   }
  
  /**
   * Type "circle" fills a disc centred on the first point with the width as radius. Any other type
   * needs exactly two points and a shape of "rect" (opposite corners) or "line" (ends), otherwise
   * nothing is drawn. Highlighting applies only to rect and line, with the same wide black
   * underlay as drawPath2.
   */
  private void drawShape2(Annotation annotation, Canvas canvas, boolean highlight){
    
    OLog.getLogger().warn(TAG, "drawShape() canvas : w="+canvas.getWidth() + 
                           ", h="+canvas.getHeight());
    
    // create a paint object to define the way the path will be drawn
    Paint paint = new Paint();

    paint.setAntiAlias(true);
    paint.setDither(true);
    paint.setColor(Color.parseColor(annotation.getColor()));
    paint.setAlpha((int)(255*annotation.getOpacity()));

    paint.setStyle(Paint.Style.STROKE); // don't fill the path, border only
    paint.setStrokeCap(Paint.Cap.ROUND);
    paint.setStrokeJoin(Paint.Join.ROUND);

    if(annotation.getType().equals("circle")){
      paint.setStrokeWidth(0);
      paint.setStyle(Paint.Style.FILL);
     
      // A circle without points draws nothing.
      if (annotation.getDef().size()>0) {  
        int x  = annotation.getDef().get(0).x;
        int y  = annotation.getDef().get(0).y;
        float r = Float.valueOf(annotation.getWidth());
        
        canvas.drawCircle(x*ratioX, y*ratioX, r*ratioX, paint);
      }
    } else { // "shape": two points, first and opposite corner / line ends
      if (annotation.getDef().size()== 2) {
        paint.setStrokeWidth(Float.valueOf(annotation.getWidth()) * this.ratioX);
        if(annotation.getShape().equals("rect")){
          if(highlight) {
            // draw with Hightlighing enabled
            paint.setStrokeWidth(Float.valueOf(annotation.getWidth() + 16) * this.ratioX);
            paint.setColor(HIGHLIGHT_OUTER_BOUNDARY_COLOR);
            paint.setXfermode(null);
      
            canvas.drawRect(new RectF(
                                      annotation.getDef().get(0).x * this.ratioX, 
                                      annotation.getDef().get(0).y * this.ratioX,
                                      annotation.getDef().get(1).x * this.ratioX,
                                      annotation.getDef().get(1).y * this.ratioX
                                      ), paint);

            paint.setStrokeWidth(Float.valueOf(annotation.getWidth()) * this.ratioX);
            paint.setColor(Color.parseColor(annotation.getColor()));
            paint.setAlpha((int)(255*annotation.getOpacity()));
            paint.setXfermode(new PorterDuffXfermode(android.graphics.PorterDuff.Mode.LIGHTEN));
          }
          canvas.drawRect(new RectF(
                                    annotation.getDef().get(0).x * this.ratioX, 
                                    annotation.getDef().get(0).y * this.ratioX,
                                    annotation.getDef().get(1).x * this.ratioX,
                                    annotation.getDef().get(1).y * this.ratioX
                                    ), paint);
        }else if(annotation.getShape().equals("line")){
          if(highlight) {
            // draw with Hightlighing enabled
            paint.setStrokeWidth(Float.valueOf(annotation.getWidth() + 16) * this.ratioX);
            paint.setColor(HIGHLIGHT_OUTER_BOUNDARY_COLOR);
            paint.setXfermode(null);

            canvas.drawLine(
                          annotation.getDef().get(0).x * this.ratioX,
                          annotation.getDef().get(0).y * this.ratioX, 
                          annotation.getDef().get(1).x * this.ratioX, 
                          annotation.getDef().get(1).y * this.ratioX,
                          paint);

            paint.setStrokeWidth(Float.valueOf(annotation.getWidth()) * this.ratioX);
            paint.setColor(Color.parseColor(annotation.getColor()));
            paint.setAlpha((int)(255*annotation.getOpacity()));
            paint.setXfermode(new PorterDuffXfermode(android.graphics.PorterDuff.Mode.LIGHTEN));
          }
          canvas.drawLine(
                          annotation.getDef().get(0).x * this.ratioX,
                          annotation.getDef().get(0).y * this.ratioX, 
                          annotation.getDef().get(1).x * this.ratioX, 
                          annotation.getDef().get(1).y * this.ratioX,
                          paint);
        }     
      }     
    }
  }

  /**
   * Repaints the full-redraw snapshot over currentPageImg, then draws one annotation on top
   * without storing it, so it vanishes on the next full redraw or transient draw. A null
   * annotation only restores the snapshot. Before a page image exists nothing happens, not even a
   * notification, and annotationPageImg must already be set by a full redraw.
   */
  public void drawAnnotation(Annotation annotation, Path path){
    if( currentPageImg != null){
      final Canvas canvas = new Canvas(currentPageImg);
      canvas.drawBitmap(annotationPageImg, 0f, 0f, null);
      
      if(annotation != null) {
        if( annotation.getType().equals("shape") || annotation.getType().equals("circle")) {
          drawShape2(annotation, canvas, false);
        } else {
          drawPath2(annotation, canvas, path, false);
        }
      }
      notifyOnDocumentImgReady();
    }
  }
  
  
  /**
   * Draws every stored annotation onto currentPageImg in the map's unspecified iteration order,
   * then keeps a copy on white as annotationPageImg for later transient draws. Observers are
   * notified even when no page image exists.
   */
  private void redrawAnnotations(){
    if( currentPageImg != null){
      final Canvas canvas = new Canvas(currentPageImg);
      
      for (String key : annotations.keySet()) {
        if (annotations.get(key).getType().equals("shape")) {
          drawShape2(annotations.get(key), canvas, false);
        } else {
          drawPath2(annotations.get(key), canvas,
                          null, false);
        }
      }
      
      Bitmap overlayShot=currentPageImg.copy(currentPageImg.getConfig(), true);
      Canvas canvas2 = new Canvas(overlayShot);
      canvas2.drawColor(Color.WHITE);
      canvas2.drawBitmap(currentPageImg, 0f, 0f, null);
      
      setAnnotationPageImg(overlayShot);
    } 
    
    notifyOnDocumentImgReady();
  }

  
  /**
   * Copies the state of another instance of the same document into this one; passing itself does
   * nothing. A page of 0 becomes 1, and an empty or null page name keeps the current one. id and
   * server are not copied. curPageUrl is built as https://server/slides/docId/id/pageName from the other
   * document's server, docId and id and the resulting page name, for example https://S/slides/D/I/P.
   * The annotation map becomes shared.
   */
  public void update(Document document) {

    // Nothing is redrawn or announced here; observers learn of the copied state only through
    // notifyOnDocumentUpdated.
    if (this != document) {

      if ( document.getCurPage() != 0 ) {
        this.setCurPage(document.getCurPage());
      } else {
        this.setCurPage(1);
      }

      if(document.getCurPageName() != null && !document.getCurPageName().isEmpty()){
        this.setCurPageName(document.getCurPageName());
      }

      this.setName(document.getName());
      // pagesUrls is shared by reference, like the annotation map.
      this.setPagesUrls(document.getPagesUrls());
      this.setStatus(document.getStatus());
      this.setErrorCode(document.getErrorCode());
      this.setDownloadable(document.isDownloadable());
      this.setDownloadUrl((document.getDownloadUrl()));
      this.setDocId(document.getDocId());
      this.setPages(document.getPages());
 
      this.setAnnotations(document.getAnnotations());
      
      this.setCurPageUrl("https://" + document.getServer() + "/slides/" + document.getDocId()  + "/" +
                         document.getId()    + "/" + this.getCurPageName());
    }
  }
  
  /**
   * Only logs collection of the instance before normal finalization.
   */
  @Override
  protected void finalize() throws Throwable {
    OLog.getLogger().verbose(TAG, "Document : finalize() = " + name + ":" + this);
    super.finalize();
  }


  /**
   * @return the ratioX
   */
  public float getRatioX() {
    return ratioX;
  }

  /**
   * @return the ratioY
   */
  public float getRatioY() {
    return ratioY;
  }

  /**
   * Rebuilds the selection from scratch using Annotation.isNearbyTo, drawing each match
   * highlighted over the snapshot and notifying after each match.
   */
  public void selectAnnotationsArround(final PointAnnotation pointAnnotation) {

    // Recorded before clearing, so a miss after an earlier selection triggers one full redraw
    // without highlights, while a miss with nothing selected redraws nothing.
    boolean hasSelection = !selectedAnnotations.isEmpty();
    selectedAnnotations.clear();
    boolean foundSelection = false;
    
    for(Annotation annotation: annotations.values()) {
      if (annotation.isNearbyTo(pointAnnotation)) {
        selectedAnnotations.put(annotation.getId(), annotation);
        foundSelection = true;

        // draw annotation with highlighting
        if(currentPageImg != null) {
          final Canvas canvas = new Canvas(currentPageImg);
          canvas.drawBitmap(annotationPageImg, 0f, 0f, null);
          if( annotation.getType().equals("shape") ) {
            drawShape2(annotation, canvas, true);
          } else {
            drawPath2(annotation, canvas, null, true);
          }

          notifyOnDocumentImgReady();
        }
      }
    }

    // deselect all; draw without highlighting
    if(!foundSelection && hasSelection) {
      selectedAnnotations.clear();
      setDocumentImg(getSourcePageImg());
    }
  }
  
  public Bitmap getSourcePageImg() {
    return sourcePageImg;
  }

  /**
   * Asks the communication manager to erase each selected annotation in the given conversation,
   * removes it locally, then does one full redraw from sourcePageImg.
   */
  public void removeSelectedAnnotations(Conversation conference) {
    
    //notify erase to the conference
    Iterator<Annotation> ite = selectedAnnotations.values().iterator();
    while(ite.hasNext()) {
      Annotation annotation = ite.next();
      OtcApplication.getCommunicationMgr().eraseAnnotation(conference, this, annotation);
      annotations.remove(annotation.getId());
      // Removing through the iterator empties the selection during iteration; removing from the
      // map directly would throw ConcurrentModificationException.
      ite.remove();
    }
    
    setDocumentImg(this.sourcePageImg);
  }

  /**
   * Local removal only; unlike removeSelectedAnnotations, no erase is sent. A full redraw follows.
   */
  public void removeAnnotation(Annotation annotation) {
    annotations.remove(annotation.getId());
    selectedAnnotations.remove(annotation.getId());
    setDocumentImg(this.sourcePageImg);
  }

  /**
   * @return the annotationPageImg
   */
  public Bitmap getAnnotationPageImg() {
    return annotationPageImg;
  }

  /**
   * @param annotationPageImg the annotationPageImg to set
   */
  public void setAnnotationPageImg(Bitmap annotationPageImg) {
    this.annotationPageImg = annotationPageImg;
  }

  /**
   * @return the pagesUrls
   */
  public List<String> getPagesUrls() {
    return pagesUrls;
  }

  /**
   * @param pagesUrls the pagesUrls to set
   */
  public void setPagesUrls(List<String> pagesUrls) {
    this.pagesUrls = pagesUrls;
  }

  /**
   * @return the pagesMosaic
   */
  public SparseArray<Bitmap> getPagesMosaic() {
    return pagesMosaic;
  }

  /**
   * Drops all three page bitmaps; drawing is then skipped, and setDocumentImg(sourcePageImg) does
   * nothing until the next page is accepted.
   */
  public void clearBitmaps() {
    this.currentPageImg    = null;
    this.sourcePageImg     = null;
    this.annotationPageImg = null;
  }

  /**
   * @return the laserPointer
   */
  public LaserPointer getLaserPointer() {
    return laserPointer;
  }
  
  /**
   * Forces the passed annotation's opacity to 0.6 (alpha 153) and draws it as a transient mark, so
   * it is never stored and a full redraw removes it.
   */
  public void onLaserShow(Contact from, Annotation annotation){
    OLog.getLogger().verbose(TAG, "<laser> onLaserShow("+annotation+")");
    laserPointer.setOwner(from);
    annotation.setOpacity(0.6f);
    laserPointer.setAnnotation(annotation);
    laserPointer.setShown(true);
    drawAnnotation(annotation, null);
  }
  
  /**
   * Restores the snapshot, erasing the laser mark drawn by onLaserShow.
   */
  public void onLaserHide(Contact from) {
    laserPointer.setOwner(from);
    laserPointer.setShown(false);
    drawAnnotation(null, null);
  }
  
  /**
   * Records ownership only; nothing is drawn.
   */
  public void onLaserTake(Contact from) {
    laserPointer.setOwner(from);
    laserPointer.setTaken(true);
  }
  
  public void onLaserRelease(Contact from) {
    laserPointer.setOwner(from);
    laserPointer.setTaken(false);
  }

}
