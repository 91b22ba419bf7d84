/*
 * Shows one entry of a tool pop-up list as an icon and a label inflated from a layout. A caller
 * passes a string resource id to update, which picks a selector icon for the known tool ids and
 * always sets the label from that same id. setSelected then switches the icon's state and recolors
 * the label.
 */
package com.lorrero.otc.gui.conversation.data_sharing;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorrero.otc.R;

public class PopupListItemView extends RelativeLayout {

	private final String LOG_TAG = this.getClass().getSimpleName();
	private final View rootView;
	private final Resources resources;

	private final ImageView iconView;
	private final TextView labelView;

	public PopupListItemView(Context context) {
		super(context);

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with this as root attaches the layout's children to this view and returns
		// this, so rootView is this view itself.
		rootView = (View) inflater.inflate(
				R.layout.dialog_annotation_tool_item, this);

		resources = context.getResources();

		iconView = (ImageView) rootView.findViewById(R.id.imgTool);
		labelView = (TextView) rootView.findViewById(R.id.txtTool);
	}

	/**
	 * Ids that match no case leave the icon as it was, so a reused item keeps its earlier icon.
	 * The id must still name a string resource, because getString throws
	 * Resources.NotFoundException otherwise.
	 */
	public void update(int toolMessageId) {

		switch (toolMessageId) {
		case R.string.pen:
			iconView.setImageResource(R.drawable.selector_icon_pen);
			break;
		case R.string.highlighter:
			iconView.setImageResource(R.drawable.selector_icon_highlighter);
			break;
		case R.string.line:
			iconView.setImageResource(R.drawable.selector_icon_stroke);
			break;
		case R.string.rectangle:
			iconView.setImageResource(R.drawable.selector_icon_rectangle);
			break;
		case R.string.eraser:
			iconView.setImageResource(R.drawable.selector_icon_erasor);
			break;
		case R.string.laser:
			iconView.setImageResource(R.drawable.selector_icon_laserpointer);
			break;
		case R.string.exit_annotation:
			iconView.setImageResource(R.drawable.selector_icon_selector);
			break;
		case R.string.erase_all:
			iconView.setImageResource(R.drawable.selector_icon_eraserall);
			break;
		case R.string.upload_attachment:
			iconView.setImageResource(R.drawable.selector_icon_attach);
			break;
		case R.string.upload_presentation:
			iconView.setImageResource(R.drawable.selector_icon_share);
			break;
		case R.string.upload_both:
			iconView.setImageResource(R.drawable.selector_icon_shareattach);
			break;
		case R.string.thin:
			iconView.setImageResource(R.drawable.selector_icon_pensize1);
			break;
		case R.string.medium:
			iconView.setImageResource(R.drawable.selector_icon_pensize2);
			break;
		case R.string.bold:
			iconView.setImageResource(R.drawable.selector_icon_pensize3);
			break;
		default:
			break;
		}

		labelView.setText(resources.getString(toolMessageId));
	}

	@Override
	public void setSelected(boolean selected) {
		iconView.setSelected(selected);

		if (selected) {
			labelView.setTextColor(resources.getColor(R.color.AluPurple));		
		} else {
			labelView.setTextColor(resources.getColor(R.color.Black));
		}
	}

}
