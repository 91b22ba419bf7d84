/*
 * Feeds a grid with one image view per drawable id, in array order, recycling views by resetting
 * only their image.
 */
package com.lorrero.otc.gui.conversation.im.emoticon;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

public class EmoticonAdapter extends BaseAdapter {
    /****************** PRIVATE FIELDS ******************/
    private Context context;
    /**
     * Drawable resource ids; a position in this array is the grid position, which EmoticonFragment
     * uses to look the id up again.
     */
    private Integer[] emoticonIds;
    /**
     * Padding in pixels, as setPadding takes pixel values.
     */
    private static final int PADDING = 4;


    /****************** CONSTRUCTORS ********************/
    public EmoticonAdapter(Context context, Integer[] emoticonIds) {
        this.context = context;
        this.emoticonIds = emoticonIds;
    }


    /***************** OVERRIDE METHODS *****************/
    @Override
    public int getCount() {
        return emoticonIds.length;
    }

    /**
     * No item object or id is exposed; callers identify an emoticon by its position.
     */
    @Override
    public Object getItem(int arg0) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView;
        // New views get layout params, scale type and padding once; a recycled convertView already
        // has them, so only the image is set below.
        if (convertView == null) {
            imageView = new ImageView(context);
            imageView.setLayoutParams(new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            ));

            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setPadding(PADDING, PADDING, PADDING, PADDING);

        } else {
            imageView = (ImageView) convertView;
        }
        imageView.setImageResource(emoticonIds[position]);
        return imageView;
    }

}
