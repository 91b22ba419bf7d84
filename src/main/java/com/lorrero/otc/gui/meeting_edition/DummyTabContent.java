/*
 * Supplies a TabHost with a new, empty View for every tab, whatever its tag, built from the
 * context given at construction, so tabs can exist without their own content.
 */
package com.lorrero.otc.gui.meeting_edition;

import android.content.Context;
import android.view.View;
import android.widget.TabHost;

/**
 * Dummy tab content <br/>
 *
 * It returns a dummy view.
 */
public class DummyTabContent implements TabHost.TabContentFactory {

    private final Context mContext;

    public DummyTabContent(Context context) {
        this.mContext = context;
    }

    @Override
    public View createTabContent(String tag) {
        View v = new View(mContext);
        return v;
    }


}
