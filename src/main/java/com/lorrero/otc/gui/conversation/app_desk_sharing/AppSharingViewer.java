/*
 * Connects to a remote frame buffer over the RFB protocol and mirrors it into AppSharingView
 * observers. The constructor splits the address into host and path, makes a small placeholder
 * bitmap and registers the first view. launch runs init and then start on a new thread: init finds
 * the sharing server, copies its WebView cookie and builds the RFB client, and start runs this
 * object's run method on viewerThread. The RFB callbacks write pixels into the shared bitMap, and
 * drawArea and updateFrameBufferSize pass redraws to every observer on the UI thread. onClose and
 * close end the session. Every observer must be an AppSharingView, because the observer loops cast
 * to it.
 */
package com.lorrero.otc.gui.conversation.app_desk_sharing;

import android.app.Activity;

import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.gui.startup.MainActivity;
import com.lorrero.otc.infra.data_model.Conversation;
import com.lorrero.otc.infra.data_model.MediaStatus;
import com.lorrero.otc.infra.data_model.ServerInformation;
import com.lorrero.otc.infra.mw_proxy.OtcObservable;
import com.lorrero.otc.infra.mw_proxy.OtcObserver;
import com.lorrero.rfb.PixelBitMap;
import com.lorrero.rfb.RfbCloseListener;
import com.lorrero.rfb.RfbClient;
import com.lorrero.rfb.RfbConnection;
import com.lorrero.rfb.RfbDisplay;
import com.lorrero.rfb.RfbOptions;
import com.lorrero.rfb.RfbViewer;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * This class displays the app sharing viewer.
 * 
 */
public class AppSharingViewer extends OtcObservable implements VncClient, RfbDisplay, RfbCloseListener, RfbViewer, Runnable {

	/**
     * Class name for logs.
     */
    private final String TAG = getClass().getSimpleName();
    
    /**
     * Host of application.
     */
    private String host = "";
    
    /**
     * Port of application.
     */
    private int port = 443;
    
    /**
     * Path of application.
     */
    private String path = "";
    
    /**
     * Options.
     */
    private RfbOptions options = new FakeOptionFrame();
    
    /**
     * rfb Client.
     */
    private RfbConnection rfbClient;
    
    /**
     * Application viewer.
     */
    private Thread viewerThread; 
    
    /**
     * Frame buffer bitmap.
     */
    private PixelBitMap bitMap;
    
    /**
     * AppSharingViewer constructor.
     * 
     * @param adress URL of application
     * @param boardView application view
     */
    public AppSharingViewer(final String adress, final AppSharingView boardView) {
    	// If the address is malformed, host and path stay empty, so launch later starts nothing.
    	try {
			URL urlAdress = new URL(adress);
			host = urlAdress.getHost();
			path = urlAdress.getPath();
		} catch (MalformedURLException e) {
			OLog.getLogger().error(TAG, "url is not valid");

		}
        // Placeholder buffer; updateFrameBufferSize replaces it with the size the server reports.
        bitMap = new BitMapImpl(100, 100);
        addBoardView(boardView);
    }
    
    /**
     * Add a new observer for the board view.
     * 
     * @param imageView board view
     */
    public void addBoardView(final AppSharingView imageView) {
    	addObserver(imageView);
    	// rfbClient is still null when this runs from the constructor, so there it only registers
    	// the observer; later calls also attach this object as the updater's frame buffer.
    	if (rfbClient != null && rfbClient.getUpdater() != null) {
    		rfbClient.getUpdater().setFrameBuffer(this);        	
    	}
    }
    
    @Override
    public void destroy() {
    }

    @Override
    public void disconnect() {
        
    }
    
    /**
     * Launch the app sharing viewer.
     * And initialize all variables
     */
	@Override
	public void launch() {
		if (!host.isEmpty() && !path.isEmpty()) {
			// init must finish before start, because start does nothing unless init got far enough
			// to create viewerThread; the extra thread lets the caller return at once.
			Thread initialisation = new Thread(new Runnable() {
				@Override
				public void run() {
					init();
					start();
				}
			});
			initialisation.start();
		}
	}
	
	/**
	 * Initialize the app sharing viewer connection.
	 */
	private void init() {
		try {
			// A null result means no server is known under that name; the error is logged and
			// ACS_url stays null.
			ServerInformation infos = OtcApplication.getConnectionMgr().getServerInformation("Teamwork ACS");
			URL ACS_url = null;
			
			if(infos != null){
				// The sharing URL is always https on the server's hostname with the "/share" path;
				// the default port is not involved here.
				String ACS_url_string = "https://" + infos.getHostname();
				ACS_url_string = ACS_url_string + "/share";
			
	        	try {
					ACS_url = new URL(ACS_url_string);
					OLog.getLogger().verbose(TAG, "URL = " + ACS_url_string);
				} catch (NumberFormatException e) {
					OLog.getLogger().error(TAG, e.toString());
				} catch (MalformedURLException e) {
					OLog.getLogger().error(TAG, e.toString());
				}
			}else{
				OLog.getLogger().error(TAG, "Failed to retrieve ACS url");
			}
			// Returning here leaves viewerThread null, so start does nothing.
			if (ACS_url == null) {
				return;
			}
	        
			// CookieHandler.setDefault replaces the process-wide default handler, so every later
			// java.net HTTP connection uses this manager.
			final CookieManager cm = new CookieManager();
			CookieHandler.setDefault(cm);
			
			// The cookie is named after the URL string, and its value is whatever the WebView
			// cookie store holds for that URL.
			HttpCookie cookie = new HttpCookie(ACS_url.toString(),android.webkit.CookieManager.getInstance().getCookie(ACS_url.toString()));
      
			try {
				// A URI error is only logged; the client is still created without the stored
				// cookie.
				cm.getCookieStore().add(ACS_url.toURI(), cookie);
			} catch (URISyntaxException e) {
				OLog.getLogger().error(TAG, "can't get the cookie for the sharing viewer (" + e.toString() + ")");
			}
			OLog.getLogger().verbose(TAG, "cookie present = " + (android.webkit.CookieManager.getInstance().getCookie(ACS_url.toString()) != null));

			// The WebView cookie string also goes straight to the client. This object is passed as
			// both the viewer and the display, and port keeps its initial 443.
			rfbClient = new RfbClient(host, port , path, this, this, android.webkit.CookieManager.getInstance().getCookie(ACS_url.toString()));
		} catch (IOException e) {
			OLog.getLogger().error(TAG, "Creating the RFB client failed! (" + e.getMessage() + ")");
			e.printStackTrace();
			return;
		}
        // The thread is only created here; start runs it.
        viewerThread = new Thread(this); 
	}
	
    private void start(){
		if (viewerThread == null) {
			return;
		}
		try {
			OLog.getLogger().info(TAG, "Starts viewer...");
			viewerThread.start();
		} catch (Exception e) {
			OLog.getLogger().error(TAG, "Starts viewer failed! (" +  e.getMessage() + ")");
			e.printStackTrace();
		}
    }

    @Override
    public void run() {
    	try {
			// Runs on viewerThread. Any exception from the handshake or the message loop is logged
			// and ends the thread; onClose is not called from here.
			rfbClient.init();
			rfbClient.processMessages();
    	} catch (Exception e) {
    		OLog.getLogger().error(TAG, "Pb with RFB protocol! (" +  e.getMessage() + ")");
			e.printStackTrace();
		}
    }

	@Override
	public boolean checkRecordingStatus() {
		return false;
	}

	@Override
	public RfbDisplay getBoard() {
		return this;
	}

	/**
	 * Always reports 0; the real frame size is held by bitMap.
	 */
	@Override
	public int getHeight() {
	    OLog.getLogger().verbose(TAG, "[Viewer]Get height...");
		return 0;
	}

	@Override
	public RfbOptions getOptions() {
		return options;
	}

	@Override
	public int getWidth() {
	    OLog.getLogger().verbose(TAG, "[Viewer]Get width...");
		return 0;
	}

	@Override
	public void moveFocusToDesktop() {
	    OLog.getLogger().verbose(TAG, "[Viewer]Move focus to desktop...");	
	}

	@Override
	public void resizeDesktopFrame(int width, int height) {
	    OLog.getLogger().verbose(TAG, "[Viewer]Resize desktop frame... (" + width + "x" + height + ")");
	}

	@Override
	public void waitIfDeferUpdateRequests() {
	    OLog.getLogger().verbose(TAG, "[Viewer]Wait if defer Update requests...");
	}

	@Override
	public void onClose() {
	    OLog.getLogger().info(TAG, "[Viewer]RFB communication closed");
		// The conversation is read only from the first observer, and the cast needs that observer
		// to be an AppSharingView.
		if (getObservers().size() > 0) {
		    // The conversation is taken from the first observer
			Conversation conversation = ((AppSharingView) getObservers().get(0)).getConversation();
			if(conversation != null){
				// Builds a copy of the status with app sharing off and sets it back, instead of
				// changing the current object.
				MediaStatus mediaStatus = new MediaStatus(conversation.getMediaStatus());
				mediaStatus.setAppSharing(false);
				conversation.setMediaStatus(mediaStatus);

				//In case remote desktop is stopped && second screen (presentation mode) is displayed (as sharing & conference is now over),
				//we must hide it
				Activity activity = OtcApplication.getOnScreenDisplayStateContext().getActivity();

				if (activity != null && activity instanceof MainActivity){
					MainActivity mainActivity = ((MainActivity) activity);
					if (mainActivity.getPresentationExternalScreen() != null){
						mainActivity.getPresentationExternalScreen().hide(conversation);
					}
				}
			}
		}
		// Delete the observers
		for (OtcObserver observer : getObservers()) {
			deleteObserver(observer);
		}
	}
	
	/**
	 * Close the viewer connection.
	 */
	public void close() {

		// Closing runs on a separate thread so the caller does not wait on the connection; it is
		// skipped when init never created a client or the client is already closed.
		Thread destroyThread = new Thread(new Runnable() {
			@Override
			public void run() {
				if (rfbClient != null && !rfbClient.isClosed()) {
					rfbClient.close();
				}
			}
		});
		destroyThread.start();
	}

	@Override
	public void beep() {
	    OLog.getLogger().verbose(TAG, "[Board]Beep");	    
		
	}

	@Override
	public void copyArea(int srcX, int srcY, int width, int height, int destX, int destY) {
		
	}

	@Override
	public void drawImage(int x, int y, int width, int height, byte[] data) throws Exception {
		
	}

	@Override
	public void fillRectangle(int colour, int x, int y, int width, int height) {
	    // Fills rows y to y+height-1 and columns x to x+width-1; for example x=2, y=3, width=2,
	    // height=1 sets (2,3) and (3,3). A zero or negative size writes nothing.
	    for (int j = y; j < y + height; ++j) {
	        for (int i = x; i < x + width; ++i) {
	        	bitMap.setPixel(i, j, colour);
	        }
	    }
	}

	@Override
	public void handleCursorShapeUpdate(int hotX, int hotY, int width, int height, int[] pixels) {

	}

	@Override
	public void handleUpdatedPixels(int x, int y, int width, int height) {

	}

	@Override
	public void drawArea(final int x, final int y, final int width, final int height) {
		// Called from the RFB thread, so the redraw is posted to the current activity's UI thread.
		// With no observers or no activity the update is not drawn.
		if (getObservers().size() > 0) {
			Activity currentActivity = OtcApplication.getOnScreenDisplayStateContext().getActivity();
			if (currentActivity != null) {
				currentActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						for (OtcObserver o : getObservers()) {
							((AppSharingView) o).drawArea(x, y, width, height);
						}
					}
				});
			}
		}
	}

	@Override
	public void setPixel(int x, int y, int pixel) {
		bitMap.setPixel(x, y, pixel);
	}

	@Override
	public void softCursorMove(int x, int y) {
		
	}
	
	@Override
	public void updateFrameBufferSize(final int width, final int height) {
		((BitMapImpl)bitMap).resize(width, height);
		if (getObservers().size() > 0) {
			Activity currentActivity = OtcApplication.getOnScreenDisplayStateContext().getActivity();
			if (currentActivity != null) {
				currentActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						for (OtcObserver o : getObservers()) {
							((AppSharingView) o).refreshArea();
						}
					}
				});
			}
		}
	}
	
	@Override
	public PixelBitMap getBitMap() {
		return bitMap;
	}
	
	@Override
	public int getPixelColor(byte[] buffer) {
		// Delegates to bitMap, which needs its bits per pixel set first.
		return bitMap.getPixelColor(buffer);
	}
}
