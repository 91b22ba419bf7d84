/*
 * Grid form of the favourites fragment: it inflates the grid layout, keeps it as rootView so hide
 * can act on it, and supplies a ContactsGridAdapter.
 */
package com.lorrero.otc.gui.favourites;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorrero.otc.R;
import com.lorrero.otc.gui.contact.ContactsGridAdapter;
import com.lorrero.otc.gui.contact.ContactsMultiSelectAdapter;

public class FavouritesGridFragment extends FavouritesFragment {
    private static final String TAG = FavouritesGridFragment.class.getSimpleName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.favourites_grid_fragment, container, false);
        return rootView;
    }

    @Override
    protected ContactsMultiSelectAdapter createAdapter() {
        // Called from the base onViewCreated, after activity and multiSelectListener have been
        // set.
        return new ContactsGridAdapter(activity, favourites, multiSelectListener);
    }
}
