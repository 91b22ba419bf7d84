/*
 * Displays a list of wall items as fixed-size Avatar tiles for one horizontal dashboard row. The
 * owner passes in a list and later swaps it with update(), which does not refresh the views
 * itself, so the caller must follow it with notifyDataSetChanged(). getView builds or recycles an
 * Avatar, then picks a data model class matching the wall item's concrete type and links that
 * model and the avatar to each other.
 */
package com.lorrero.otc.gui.dashboard;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

import com.lorrero.otc.R;
import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.gui.avatar.Avatar;
import com.lorrero.otc.gui.avatar.data_model.CallAvatarDataModel;
import com.lorrero.otc.gui.avatar.data_model.CommunicationAvatarDataModel;
import com.lorrero.otc.gui.avatar.data_model.MeetingAvatarDataModel;
import com.lorrero.otc.gui.avatar.data_model.VoiceMessagingAvatarDataModel;
import com.lorrero.otc.infra.data_model.CallWallItem;
import com.lorrero.otc.infra.data_model.Conversation;
import com.lorrero.otc.infra.data_model.MeetingWallItem;
import com.lorrero.otc.infra.data_model.VoiceMessagingWallItem;
import com.lorrero.otc.infra.data_model.WallItem;
import com.lorrero.otc.utils.BitmapUtils;

import java.util.ArrayList;

/**
 * Adapter for the dashboard horizontal wall heads
 */
public class DashboardAdapter extends BaseAdapter{
	
	private static final String TAG = "DashboardAdapter";
    public final static int ITEM_VIEW_TYPE_WALL_ENTRY = 0;
    
    private Context context;
	/**
	 * Holds the caller's list itself, not a copy, so changes the caller makes to that list are
	 * seen on the next redraw.
	 */
	private ArrayList<Object> items;
	
 
	public DashboardAdapter(Context context, ArrayList<Object> items) {
		this.items   = items;
		this.context = context;
	}

	/**
	 * Only replaces the list reference; the views refresh only once notifyDataSetChanged() is
	 * called afterwards.
	 */
	public void update(ArrayList<Object> items) {
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int location) {
		return items.get(location);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so it does not stay with an item when the list is
		// reordered.
		return position;
	}

	@Override
	public View getView(int position, View entryView, ViewGroup group) {
		
		// Sizing is done only when a new Avatar is created, so a recycled view keeps the 140 dip
		// square and margins it was first given.
		if (entryView == null) {
			entryView = new Avatar(context);
            
            Avatar avatar = (Avatar) entryView;
        	RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) avatar.findViewById(R.id.avatar_container).getLayoutParams();
        	
        	if ( lp != null ) {
	    		lp.height = BitmapUtils.convertDipToPixels(140);
	    		lp.width  = BitmapUtils.convertDipToPixels(140);
	    		// These margin values are passed as raw pixels, unlike the width and height above,
	    		// which are converted from dips.
	    		lp.setMargins(25 /*left*/, 10 /*top*/, 25 /*right*/, 10 /*bottom*/);
        	}
        	else
        		OLog.getLogger().warn(TAG, "getView()"
        				+ "problem : getLayoutParams() returned null. too early? ");
		}
		
		
		// Entries that are not WallItems leave the avatar as it is, so a recycled avatar still
		// shows its previous content.
		if (items.get(position) instanceof WallItem) {
			
            Avatar avatar = (Avatar) entryView;
        	WallItem wallItem = (WallItem) items.get(position);
            
        	if (wallItem instanceof CallWallItem) {
        		// Each branch links both ways: the model gets the avatar and the avatar gets the
        		// model; the true flag is passed the same way for all four kinds.
        		CallAvatarDataModel callAvatarDataModel = new CallAvatarDataModel((CallWallItem) wallItem, true);
        		callAvatarDataModel.setAvatar(avatar);
        		avatar.setDataModel(callAvatarDataModel);
        	}
        	else if (wallItem instanceof MeetingWallItem) {
        		MeetingAvatarDataModel meetingAvatarDataModel = 
        				new MeetingAvatarDataModel((MeetingWallItem) wallItem, true);
				meetingAvatarDataModel.setAvatar(avatar);
				avatar.setDataModel(meetingAvatarDataModel);
        	}
        	else if (wallItem instanceof Conversation) {
        		CommunicationAvatarDataModel convAvatarDataModel = new CommunicationAvatarDataModel((Conversation) wallItem, true);
        		convAvatarDataModel.setAvatar(avatar);
        		avatar.setDataModel(convAvatarDataModel);
        	}
        	else if (wallItem instanceof VoiceMessagingWallItem) {
        		VoiceMessagingAvatarDataModel vmAvatarDataModel = new VoiceMessagingAvatarDataModel((VoiceMessagingWallItem) wallItem, true);
        		vmAvatarDataModel.setAvatar(avatar);
        		avatar.setDataModel(vmAvatarDataModel);
        	}
		}
		
		return entryView;
	}
}
