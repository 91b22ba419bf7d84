/*
 * Shows the emoticon picker as a dialog: a grid of 16 emoticon drawables built by EmoticonAdapter,
 * where a click passes the chosen drawable id to the current listener. The caller sets the
 * listener before showing the dialog and may clear it with removeListener, after which clicks do
 * nothing.
 */
package com.lorrero.otc.gui.conversation.im.emoticon;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.lorrero.otc.R;
import com.lorrero.otc.common.tool.log.OLog;

public class EmoticonFragment extends DialogFragment {
    /****************** PRIVATE FIELDS ******************/
    private static final String TAG = EmoticonFragment.class.getSimpleName();
    private EmoticonFragmentListener listener;
    /**
     * Each id here has at least one text key in EmoticonTranslator's map, which is how a picked
     * emoticon turns into message text; a new entry needs a key there too. The order here is the
     * grid order.
     */
    private Integer[] emoticonIds = new Integer[] {
            R.drawable.emo_angry,
            R.drawable.emo_cheeky,
            R.drawable.emo_crying,
            R.drawable.emo_devil,
            R.drawable.emo_dreamer,
            R.drawable.emo_happy,
            R.drawable.emo_laughing,
            R.drawable.emo_nerd,
            R.drawable.emo_no_expression,
            R.drawable.emo_sad,
            R.drawable.emo_shock,
            R.drawable.emo_sick,
            R.drawable.emo_sorry,
            R.drawable.emo_surprise,
            R.drawable.emo_tired,
            R.drawable.emo_wink
    };


    /***************** OVERRIDE METHODS *****************/
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        OLog.getLogger().verbose(TAG, "<lc> onCreateView()");

        View view = inflater.inflate(R.layout.emoticon_fragment, container, false);

        GridView gridView = (GridView) view.findViewById(R.id.emoticonGridView);
        gridView.setAdapter(new EmoticonAdapter(getActivity(), emoticonIds));
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // position indexes the same array the adapter draws from, so the id matches the
                // clicked image.
                if(listener != null){
                    listener.onEmoticonSelected(emoticonIds[position]);
                }
            }
        });

        return view;
    }

    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);
    }

    public void setListener(EmoticonFragmentListener listener){
        this.listener = listener;
    }

    /**
     * Drops the reference to the caller; until setListener is called again, grid clicks are
     * ignored.
     */
    public void removeListener(){
        this.listener = null;
    }

    /******************** INNER CLASSES *******************/
    public interface EmoticonFragmentListener {
        public void onEmoticonSelected(int emoticonId);
    }

}
