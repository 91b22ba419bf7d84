/*
 * Base dialog fragment that shows the favourite contacts in a list-type view whose layout and
 * adapter come from a subclass. The subclass inflates the layout into rootView and builds the
 * adapter in createAdapter. onViewCreated then attaches that adapter to the view with id
 * favouritesList, for both item clicks and long clicks. The multi-select listener must be set
 * through setMsListener before onViewCreated, because it is handed to the adapter when the adapter
 * is built; if none was set, the on-screen display state context is used. The adapter is resumed
 * with the fragment, and paused and reset when it pauses.
 */
package com.lorrero.otc.gui.favourites;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;

import com.lorrero.otc.R;
import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.gui.contact.ContactsMultiSelectAdapter;
import com.lorrero.otc.gui.contextual_action_bar.IMultiSelectContainer;
import com.lorrero.otc.gui.contextual_action_bar.IMultiSelectListener;
import com.lorrero.otc.infra.data_model.Contact;

import java.util.ArrayList;

public abstract class FavouritesFragment extends DialogFragment implements IMultiSelectContainer {
    private static final String TAG = FavouritesFragment.class.getSimpleName();

    /**
     * Read once, when the fragment instance is created, from the contact manager; subclasses pass
     * this list to their adapter.
     */
    protected ArrayList<Contact> favourites = OtcApplication.getContactMgr().getFavourites();

    protected Activity activity;
    private AbsListView listView;
    protected ContactsMultiSelectAdapter adapter;
    protected IMultiSelectListener multiSelectListener;
    /**
     * Package-private so subclasses set it in onCreateView; hide does nothing until they have.
     */
    View rootView;

    public void hide(){
        if (rootView != null) {
            rootView.setVisibility(View.INVISIBLE);
        }
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        OLog.getLogger().verbose(TAG, "<lc> onViewCreated()");		
        super.onViewCreated(view, savedInstanceState);

        activity = getActivity();
        // Without an activity, listView and adapter stay null; onPause checks adapter for that
        // case.
        if (activity != null) {
            listView = (AbsListView) view.findViewById(R.id.favouritesList);

            if (multiSelectListener == null) {
                OLog.getLogger().warn(TAG, "msListener is null; using OnScreenDisplayStateContext as default listener");
                multiSelectListener = OtcApplication.getOnScreenDisplayStateContext();
            }

            // Built only after activity and multiSelectListener are set, since subclass adapters
            // take both.
            adapter = createAdapter();
            listView.setAdapter(adapter);
            adapter.setLongClickListener(listView);
            listView.setOnItemClickListener(adapter);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        OLog.getLogger().error(TAG, "---------------------------------------");
        super.onCancel(dialog);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    protected abstract ContactsMultiSelectAdapter createAdapter();

    @Override
    public void setMsListener(IMultiSelectListener msListener) {
        this.multiSelectListener = msListener;
    }

    @Override
    public void onResume() {
        adapter.onResume();
        super.onResume();
    }

    @Override
    public void onPause() {
        if (adapter != null) {
            adapter.onPause();
            // Each time the fragment leaves the foreground, the adapter is paused and then reset.
            adapter.reset();
        }
        super.onPause();
    }
}
