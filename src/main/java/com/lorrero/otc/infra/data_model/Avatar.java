package com.lorrero.otc.infra.data_model;

import android.graphics.Bitmap;

import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.gui.contextual_action_bar.IMultiSelectable;

/**
 * Equality is by id only; url does not count.
 */
public class Avatar implements IMultiSelectable{
	/* *
	 * This class represent an Avatar for a contact.
	 * You can get the bitmap representing the avatar (the user image linked to a contact)
	 * and more information about the URL.
	 ***/
	
	public Avatar(){
		this.id = "";
		this.url = "";
		this.bitmap = null ;

	}

	public Avatar(String id, String url){
		this.id = id;
		this.url = url;
		this.bitmap = null ;
	}
	
	private String id;
	private String url;
	private Bitmap bitmap;
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Avatar other = (Avatar) obj;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		return (id == null) ? 0 : id.hashCode();
	}

	public String getId() {
		return id;
	}
	
	public void setId(String id) {
		this.id = id;
	}
	
	public String getUrl() {
		return url;
	}
	
	public void setUrl(String url) {
		this.url = url;
	}
	
	public Bitmap getBitmap(){
	    // Reads through the contact manager's bitmap cache, keyed by the local file path.
	    return OtcApplication.getContactMgr().getBitmapCache().getBitmap(getLocalAvatarUri(), OtcApplication.getInstance().getUser_2(), false);
	}
	
	/**
	 * Retrieve the absolute path to get the avatar File object for a given Avatar object.
	 * 
	 * @return The path of the Avatar inside the contact photo directory
	 */
	public String getLocalAvatarUri() {
	    // The file name is the avatar id, so id "42" gives "<photo dir>/42". An empty id yields
	    // the directory path with a trailing slash.
	    return OtcApplication.getContactMgr().getPhotoDirectory() + "/" + id;
	}

   
    @Override
    public String toString() {
        return "Avatar [id=" + id + ", url=" + url + "]";
    }
}
