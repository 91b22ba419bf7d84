/*
 * Base row view for the contact details list. Subclasses inflate their layout into it and then
 * call init, which looks up the text and icon children and sets fonts. setDetailsEntryDataModel
 * copies text, colours, visibility and icon from a data model into those children. The attached
 * flag ties the model's observers to the window lifecycle: they are added on attach and removed on
 * detach. When a row is rebound while attached, the old model's observers are removed before the
 * new model's are added. A data model must be set before the view is attached, since the attach
 * and detach callbacks use it without a null check.
 */
package com.lorrero.otc.gui.details.contacts;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrero.otc.R;
import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.gui.contextual_action_bar.MsRelativeLayout;
import com.lorrero.otc.gui.details.contacts.data_model.DetailsEntryDataModel;
import com.lorrero.otc.infra.mw_proxy.OtcObserver;

public class DetailsEntry extends MsRelativeLayout implements DetailsEntryDataModel.DetailsEntryDataModelObserver
{
	/**
	 * True between onAttachedToWindow and onDetachedFromWindow; decides whether rebinding moves
	 * observers.
	 */
	private boolean attached;
	private static final String TAG = DetailsEntry.class.getSimpleName();
	private Typeface boldTypeface;
	private Typeface regularTypeface;
	private DetailsEntryDataModel dataModel;
	private TextView mainTextView;
	private TextView subTextView;
	private ImageView iconView;
	private View detailText;

	public DetailsEntry(Context context, AttributeSet _attrs)
	{
		super(context, _attrs);
	}

	/**
	 * Must run after the subclass has inflated its layout, otherwise findViewById finds none of
	 * the children.
	 */
	protected void init(Context context)
	{
		attached = false;
		mainTextView = (TextView) findViewById(R.id.textDetail);
		subTextView = (TextView) findViewById(R.id.textSubdetail);
		iconView = (ImageView) findViewById(R.id.imageDetail);
		detailText = findViewById(R.id.detailText);

		// Asset fonts are skipped in the layout editor's preview mode, which leaves the default
		// typeface.
		if (!isInEditMode())
		{
			boldTypeface = Typeface.createFromAsset(getContext().getAssets(), context.getString(R.string.roboto_bold));
			regularTypeface = Typeface.createFromAsset(getContext().getAssets(), context.getString(R.string.roboto_regular));

			mainTextView.setTypeface(regularTypeface);
			subTextView.setTypeface(regularTypeface);
		}
	}

	public void setDetailsEntryDataModel(DetailsEntryDataModel dataModel)
	{
		// For the same model, observers are left untouched. Otherwise the old model stops
		// observing only while attached, the only time its observers were added.
		if (this.dataModel != null && this.dataModel != dataModel)
		{
			if (attached)
				this.dataModel.deleteObservers();
		}

		this.dataModel = dataModel;

		if (attached)
		{
			OLog.getLogger().verbose(TAG, "<t>DetailsEntry " + hashCode() + " setDetailsEntryDataModel(" + dataModel.hashCode() + ") => addObservers to dataModel " + this.dataModel.hashCode());
			this.dataModel.addObservers();
		}

		// The background is set only when the flag is true; a false value leaves the current
		// background in place.
		if(this.dataModel.isLeftBackground())
			setBackgroundResource(R.drawable.selector_ms_cell_left_background);

		String mainTextString = dataModel.getMainText();
		String subTextString = dataModel.getSubText();

		// A null or empty main text shows the undefined placeholder, while the sub text is shown
		// as given.
		if (mainTextString == null || mainTextString.equals(""))
			mainTextString = getContext().getString(R.string.undefined);

		mainTextView.setText(mainTextString);
		mainTextView.setTextColor(getContext().getResources().getColor(dataModel.getMainTextColor()));

		subTextView.setText(subTextString);
		subTextView.setTextColor(getContext().getResources().getColor(dataModel.getSubTextColor()));
		subTextView.setVisibility(dataModel.getSubTextVisibility());

		iconView.setImageResource(dataModel.getIconRessource());
		iconView.setVisibility(dataModel.getIconVisibility());
	}

	public ImageView getIconView()
	{
		return iconView;
	}

	public View getDetailText()
	{
		return detailText;
	}

	public TextView getTextDetails()
	{
		return mainTextView;
	}

	@Override
	public boolean equals(OtcObserver o)
	{
		return (this == o);
	}

	@Override
	protected void onAttachedToWindow()
	{
		// The flag is set before the observers are added, so a rebind from here on takes the
		// attached path.
		attached = true;
		OLog.getLogger().verbose(TAG, "<t>DetailsEntry " + hashCode() + " onAttachedToWindow() => addObservers");
		dataModel.addObservers();
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow()
	{
		attached = false;
		OLog.getLogger().verbose(TAG, "<t>DetailsEntry " + hashCode() + " onDetachedFromWindow() => deleteObservers");
		dataModel.deleteObservers();
		super.onDetachedFromWindow();
	}
}
