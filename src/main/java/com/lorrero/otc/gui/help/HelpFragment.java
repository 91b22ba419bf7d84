/*
 * Shows a paged help tour whose pages are found by resource name. Page n uses drawable help_tour_n
 * as its image, string help_screenNN_title as its title and up to five strings help_screenNN_textK
 * as its body. onCreateView binds the views and loads the show-at-start preference into the
 * checkbox; init then counts the pages and shows page 1. The prev and next buttons move one page
 * at a time through showPage, and the exit button triggers back navigation. Toggling the checkbox
 * writes the preference at once.
 */
package com.lorrero.otc.gui.help;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrero.otc.R;
import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.common.tool.log.OLog;

import java.util.ArrayList;
import java.util.List;

public class HelpFragment extends Fragment 
{
	private final String LOG_TAG = this.getClass().getSimpleName();
	private View rootView;
	private TextView titleView;
	private TextView textView;
	private ImageView imageView = null;
	private CheckBox autoDisplayCheckBox = null;
	private ImageButton prevButton;
	private ImageButton nextButton;
	private ImageButton exitButton;
	private TextView pageNumberView;

	/**
	 * 1-based once a page is shown; 0 means no page has been shown yet.
	 */
	private int currentPage = 0;
	private int pageCount = 0;
	/**
	 * Drawable id per page, stored at index pageNo-1.
	 */
	private List<Integer> helpImageIds = new ArrayList<Integer>();

	/**
	 * Preference key; when the key is absent it reads as true, so help is shown at start by
	 * default.
	 */
	public static final String SHOW_HELP_AT_APPLICATION_START = "showHelpAtApplicationStart";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		OLog.getLogger().verbose(LOG_TAG, "<lc> onCreateView()");		

		rootView = inflater.inflate(R.layout.help_fragment, container, false);
		titleView = (TextView) rootView.findViewById(R.id.helpTitle);
		textView = (TextView) rootView.findViewById(R.id.helpText);
		pageNumberView = (TextView) rootView.findViewById(R.id.help_page_number);
		prevButton = (ImageButton) rootView.findViewById(R.id.btn_prev);
		nextButton = (ImageButton) rootView.findViewById(R.id.btn_next);
		exitButton = (ImageButton) rootView.findViewById(R.id.btn_exit);
		imageView = (ImageView) rootView.findViewById(R.id.help_image);
		autoDisplayCheckBox = (CheckBox) rootView.findViewById(R.id.auto_display_checkBox);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean showHelpAtApplicationStart = sharedPreferences.getBoolean(SHOW_HELP_AT_APPLICATION_START, true);
        OLog.getLogger().verbose(LOG_TAG, "get preferences : showHelpAtApplicationStart="+showHelpAtApplicationStart);		
        autoDisplayCheckBox.setChecked(showHelpAtApplicationStart);
		// Must run after the views are bound, because showPage(1) writes to them.
		init();

		prevButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPage(currentPage-1);
			}
		});	

		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPage(currentPage+1);
			}
		});	

		exitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                OtcApplication.getOnScreenDisplayStateContext().onBackPressed();
			}
		});	

		autoDisplayCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				OLog.getLogger().verbose(LOG_TAG, "save preferences : showHelpAtApplicationStart="+isChecked);		
				SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
				SharedPreferences.Editor sharedPreferencesEdit = sharedPreferences.edit();
				sharedPreferencesEdit.putBoolean(SHOW_HELP_AT_APPLICATION_START, isChecked);
				sharedPreferencesEdit.commit();
			}
		});	

		return rootView;
	}

	private void showPage(int pageNo)
	{
		// Out-of-range numbers are ignored. For example, with pageCount 3, a next press on page 3
		// asks for page 4 and nothing changes.
		if((pageNo >0) && (pageNo <= pageCount))
		{
			currentPage = pageNo;
			// [prev]
			prevButton.setVisibility( (pageNo > 1) ? View.VISIBLE : View.INVISIBLE);
			// [next] and [exit]
			if(pageNo == pageCount) {
				nextButton.setVisibility(View.INVISIBLE);
				exitButton.setVisibility(View.VISIBLE);
				autoDisplayCheckBox.setVisibility(View.VISIBLE);
			} else {
				nextButton.setVisibility(View.VISIBLE);
				exitButton.setVisibility(View.INVISIBLE);
				autoDisplayCheckBox.setVisibility(View.INVISIBLE);
			}
			
			titleView.setText(getTitle(pageNo));
			textView.setText(getPageText(pageNo));
			// The id list is zero-based, hence pageNo-1.
			imageView.setImageResource(helpImageIds.get(pageNo-1));

			// page number
			Resources resources = rootView.getContext().getResources();
			String help_label_page = resources.getString(R.string.help_label_page);
			// Page 2 of 5, for example, reads as the label followed by " 2/5".
			pageNumberView.setText(help_label_page + " "+ pageNo +"/"+pageCount);
			
			// action bar shows the help title; the in-page title is hidden
	        OtcApplication.getActionBarMgr().updateTitle(getTitle(pageNo));
			titleView.setVisibility(View.GONE);
		}		
	}

	private void init() 
	{
		// -1 is a nonzero seed so the loop runs at least once; getIdentifier returns 0 for a
		// missing resource, which ends the loop. Pages must therefore be numbered without gaps: if
		// help_tour_3 is missing, help_tour_4 and later are never found.
		int imageId = -1;
		int pageNo = 1;
		Resources resources = rootView.getContext().getResources();
		
		helpImageIds.clear();
		// collect help_tour_1, help_tour_2, ... until one is missing
		while(imageId!=0) {
			imageId = resources.getIdentifier(String.format("help_tour_%d",pageNo), "drawable", "com.lorrero.otc");	
			if(imageId!=0) { helpImageIds.add(imageId); }
			pageNo++;
		}
		pageCount = helpImageIds.size();

		// With no pages, nothing is shown and the views keep their layout state.
		if( pageCount == 0) {
			OLog.getLogger().error(LOG_TAG, "no help images found");
		} else {
			// display first page
			showPage(1);
		}
	}	

	private String getTitle(int pageNo)
	{
		Resources resources = rootView.getContext().getResources();		
		// %02d pads to two digits, so page 3 looks up help_screen03_title; a missing title gives
		// an empty string.
		int id = resources.getIdentifier(String.format("help_screen%02d_title",pageNo), "string", "com.lorrero.otc");
		return (id != 0) ? getString(id) : "";
	}

	private String getPageText(int pageNo)
	{
		String text = "";
		Resources resources = rootView.getContext().getResources();
	
		// A newline is added before parts 2 to 5 even when a part is missing, so the text always
		// has four newlines; a page with only text1 ends in four empty lines.
		for(int i=1; i<=5; i++) {
			int id = resources.getIdentifier(String.format("help_screen%02d_text%d",pageNo, i), "string", "com.lorrero.otc");
			text += (i>1) ? "\n" : "" ;
			if (id != 0) {
				text += getString(id);
			}		
		}
		return text;
	}

}
