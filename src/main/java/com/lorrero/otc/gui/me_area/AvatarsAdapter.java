/*
 * Multi-select adapter that shows a list of Avatar items as SmallAvatar views. Each view gets the
 * avatar bitmap, an unknown presence colour and centred gravity, and the base class applies the
 * selection state per row through updateItemViewState. updateAvatarList replaces the list and
 * notifies observers so the view refreshes. A null list counts as empty in getCount and gives null
 * from getItem.
 */
package com.lorrero.otc.gui.me_area;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.lorrero.otc.R;
import com.lorrero.otc.gui.avatar.SmallAvatar;
import com.lorrero.otc.gui.contextual_action_bar.IMultiSelectListener;
import com.lorrero.otc.gui.contextual_action_bar.MultiSelectAdapter;
import com.lorrero.otc.infra.data_model.Avatar;
import com.lorrero.otc.infra.data_model.Presence;
import com.lorrero.otc.utils.BitmapUtils;

import java.util.List;

public class AvatarsAdapter extends MultiSelectAdapter
{
    private static final String LOG_TAG = "AvatarsAdapter";

    private LayoutInflater inflater;
    private Activity activity;
    private List<Avatar> avatars;

    public AvatarsAdapter(Activity context, List<Avatar> avatars, IMultiSelectListener msListener)
    {
        super(context, msListener);
        this.avatars = avatars;
        activity = context;
        inflater = LayoutInflater.from(context);
    }

    public void updateAvatarList(List<Avatar> avatars)
    {
        this.avatars = avatars;
        notifyDataSetChanged();
    }

    /**
     * Hands the current list to the MultiSelectAdapter base class.
     */
    @Override
    protected List<?> getAdapterItems()
    {
        return avatars;
    }


    @Override
    public int getCount()
    {
        return avatars == null ? 0 : avatars.size();
    }

    @Override
    public Object getItem(int position)
    {
        return avatars == null? null : avatars.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The id is the row position, so ids are not kept when updateAvatarList replaces the list.
        return position;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup)
    {
        View currentView = view;
        SmallAvatar avatar;

        // Size and margins are set only when a view is created; recycled views keep them. The
        // container is 50 dp square with 25-pixel margins (raw pixels, not dp).
        if (currentView == null){
            currentView = new SmallAvatar(activity);
            currentView.setBackgroundResource(R.drawable.selector_small_avatar_background_color);

            View preChildView = currentView.findViewById(R.id.small_avatar_container);
            RelativeLayout.LayoutParams preChildLayoutParams =  (RelativeLayout.LayoutParams)preChildView.getLayoutParams();
            if(preChildLayoutParams != null){
                preChildLayoutParams.height =  BitmapUtils.convertDipToPixels(50);
                preChildLayoutParams.width = BitmapUtils.convertDipToPixels(50);
                preChildLayoutParams.setMargins(25,25,25,25);
            }
        }

        // A null entry fails this test, and its view is returned without being updated.
        if (avatars.get(i) instanceof Avatar){
            avatar = (SmallAvatar)currentView;
            avatar.setAvatarPicture(avatars.get(i).getBitmap());
            avatar.setPresenceColor(Presence.PresenceStatus.UNKNOWN);
            avatar.setGravity(Gravity.CENTER);
            updateItemViewState(currentView, i);
        }

        return currentView;
    }
}
