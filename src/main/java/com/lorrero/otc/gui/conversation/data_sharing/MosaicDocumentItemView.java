/*
 * One grid cell showing a page thumbnail, its page number and a highlight when that page is the
 * document's current page. update either draws the bitmap already cached in the document for that
 * page, or shows a spinner and starts a download on the application executor. The result returns
 * through a Handler, is cached, and is drawn only if the cell still shows that page. Page numbers
 * start at 1 and key the thumbnail cache, while the page URL list is read at page minus one.
 */
package com.lorrero.otc.gui.conversation.data_sharing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorrero.otc.R;
import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.infra.data_model.Document;
import com.lorrero.otc.infra.mw_proxy.HttpDocumentImageDownloader;

import org.json.JSONException;
import org.json.JSONObject;

public class MosaicDocumentItemView extends RelativeLayout{
	
	private static final String LOG_TAG = MosaicDocumentItemView.class.getSimpleName();
	
	private final static String QUERY_WIDTH_PARAM = "w=";
	
	private static final int THUMBNAIL_WIDTH=400;
    private static final int THUMBNAIL_HEIGHT=400;
	
	private final View contentView;
	private final ProgressBar progressBar;
	private final ImageView imageView;	
	private final TextView pageNumberView;
    
	private HttpDocumentImageDownloader imageDownloader;
	private Handler handler;
	/**
	 * Incremented for each download this cell starts and passed along with the request.
	 */
	private int requestId=0;
	/**
	 * Page this cell is bound to, checked when a download finishes because cells are reused for
	 * other pages.
	 */
	private int pageIndex;
	
	public MosaicDocumentItemView(Context context) {
	        super(context);
	        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        contentView = inflater.inflate(R.layout.document_mosaic_entry, this);
	        progressBar = (ProgressBar)contentView.findViewById(R.id.mosaicDocProgress);	      	        
	        imageView = (ImageView)contentView.findViewById(R.id.mosaicDocImg);	 
	        pageNumberView = (TextView)contentView.findViewById(R.id.mosaicDocNumPage);	         
	}
	
	@Override
	  protected void onDetachedFromWindow() {
		
		OLog.getLogger().verbose(LOG_TAG, "onDetachedFromWindow() ");
	
		// Force to clear picture
		imageView.setImageBitmap(null);
		
		super.onDetachedFromWindow();	
		
	  }
	
	public void update(final int position, final Document doc) {
			
		this.pageIndex = position;
				
		// If bitmap does not exist, we have to get it 
		if (doc.getPagesMosaic().get(position) == null) {
			
			progressBar.setVisibility(View.VISIBLE);
			imageView.setVisibility(View.INVISIBLE);
						
			// A cell rebound to another page cancels its previous download before starting a new
			// one.
			if (imageDownloader != null) {
				imageDownloader.cancel();
			}
						
			// Built inside update, so its messages are handled on the thread that called update.
			handler = new Handler() {
				@Override
				public void handleMessage(Message message) {
					switch (message.what) {
						case 0:
							// Message 0 carries a JSONObject whose documentImage entry is the
							// bitmap; it is cached under the page number and then drawn.
							final JSONObject payload = (JSONObject)message.obj;
						
							try {		
								doc.getPagesMosaic().size();				
								doc.getPagesMosaic().append(position, (Bitmap)(payload.get("documentImage")));							
								// Now show the downloaded thumbnail
								showPageThumbnail(doc, position);
							
							} catch (JSONException jsonException) {
								OLog.getLogger().error(LOG_TAG, "JSONObject malformed : " + jsonException.getMessage());
							}
							break;
					
						case 2:
							// Nothing to do
							break;
						// Any other message value is logged with the page URL; message 2 is
						// ignored.
						default:
							OLog.getLogger().debug(LOG_TAG, "error while downloading photo for document thumbnail: "+ doc.getPagesUrls().get(position -1));
							break;
					}		
				}
			};	
					
			// For page 3 with URL u, the request goes to u?w=400, reading the URL list at index 2.
			imageDownloader = new HttpDocumentImageDownloader(handler, doc.getPagesUrls().get(position -1) + "?" + QUERY_WIDTH_PARAM+THUMBNAIL_WIDTH, ++requestId);		
			OtcApplication.getInstance().getExecutor().execute(imageDownloader);
		
		} else {
			// Bitmap already exists, just draw it
			showPageThumbnail(doc, position);
		}
		
		// The number text and the highlight are set on every call, whether or not the thumbnail is
		// ready yet.
		pageNumberView.setText(String.valueOf(position));
		
		if (doc.getCurPage() == position) {
			// Current page is selected in a different color
			setBackgroundColor(getResources().getColor(R.color.AluPurple));
			pageNumberView.setBackgroundColor(getResources().getColor(R.color.AluPurple));
		} else {
			setBackgroundColor(getResources().getColor(R.color.Transparent));
			pageNumberView.setBackgroundColor(getResources().getColor(R.color.AluGrey));
		}
	}
	
	private void showPageThumbnail(Document doc, int position) {
		
		// A download that finishes after the cell was rebound to another page stays cached but is
		// not drawn here.
		if (pageIndex == position) {						
			Bitmap bgBitmap = (Bitmap) doc.getPagesMosaic().get(position);
			Bitmap.Config bgConf = bgBitmap.getConfig();
			// getConfig can return null, so ARGB_8888 is used for the copy in that case.
			if(bgConf == null){
			  bgConf = Bitmap.Config.ARGB_8888;
			}
			// Drawing the page onto a white canvas makes its transparent parts show as white.
			Bitmap bmpWithBorder = Bitmap.createBitmap(bgBitmap.getWidth(), bgBitmap.getHeight(), bgConf);
			Canvas canvas = new Canvas(bmpWithBorder);
			// Fill a white background
			canvas.drawColor(Color.WHITE);
			// Add main image on top of background
			canvas.drawBitmap(bgBitmap, 0f, 0f, null);							
								
			progressBar.setVisibility(View.INVISIBLE);
			imageView.setVisibility(View.VISIBLE);
			
			imageView.setImageBitmap(bmpWithBorder);
			
		}
    }
}
