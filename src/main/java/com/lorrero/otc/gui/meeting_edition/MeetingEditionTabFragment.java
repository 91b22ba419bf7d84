/*
 * Shows a four-tab editor for one meeting and swaps a child fragment into the tab content area for
 * whichever tab is selected. onCreateView builds the tabs, each keyed by its enum id as a string,
 * and attaches a listener. The listener maps the selected key back to a MeetingEditionContent,
 * records it as contentType, creates the matching child fragment on first use, hands it the stored
 * meeting and puts it into the tab content area. The stored meetingWallItem is the shared state.
 * Search and save requests are passed on only to child fragments that already exist.
 */
package com.lorrero.otc.gui.meeting_edition;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.lorrero.otc.R;
import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.infra.data_model.MeetingWallItem;

/*
 * Holds a set of tabs to swap between various meeting editing fragments.
 *
 */

public class MeetingEditionTabFragment extends Fragment {
	// Debug
	private final String               LOG_TAG               = getClass().getSimpleName();

	/**
	 * The ids double as tab keys and tab indexes. The tabs are added in this order, so SETTINGS is
	 * index 0 and DOCUMENTS is index 3. Reordering the constants or the addTab calls would make
	 * displayTabContent select the wrong tab.
	 */
	public enum MeetingEditionContent {
		SETTINGS(0),
		ADVANCED(1),
		PARTICIPANTS(2),
		DOCUMENTS(3);
		private final int id;

		MeetingEditionContent(final int id) {
			this.id = id;
		}

		public int getId() {
			return id;
		}

		/**
		 * Returns the numeric id, for example "2" for PARTICIPANTS. The tab specs and onTabChanged
		 * compare keys against this string, so it must stay unique per constant.
		 */
		@Override
		public String toString() {
			return String.valueOf(id);
		}
	}

	/**
	 * Tracks the selected tab. It is null until onCreateView or a show method sets it, and
	 * setContent forwards nothing while it is null.
	 */
	MeetingEditionContent                   contentType;

	private View                               rootView;
	private TabHost                            tabHost;

	private MeetingWallItem                    meetingWallItem;
	// set content of child fragments; they can just translate this to their own non-meeting wall needs
	private MeetingEditionFragment             settingsFragment;
	private MeetingEditionAdvancedFragment     advancedFragment;
	private MeetingEditionParticipantsFragment participantsFragment;
	private MeetingEditionDocumentsFragment    documentsFragment;


	/**
	 * Empty constructor called by Android system
	 */
	public MeetingEditionTabFragment () {
		super();
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {
		OLog.getLogger().verbose(LOG_TAG, "<lc> onCreateView()");

		rootView = inflater.inflate(R.layout.meeting_edition_tab_fragment, container, false);

		// Get the tab host
		tabHost = (TabHost) rootView.findViewById(android.R.id.tabhost);
		tabHost.setup();

		// Attach a tab change listener to the tab host
		final TabHost.OnTabChangeListener tabChangeListener = new TabHost.OnTabChangeListener ()
		{
			@Override
			public void onTabChanged(final String tabId) {

				// The key is the string produced by MeetingEditionContent.toString. A key matching
				// no constant only logs a warning.
				if (tabId.equals(MeetingEditionContent.SETTINGS.toString()))
				{
					showSettingsTab();
					OtcApplication.getOnScreenDisplayStateContext().onHideRightPanel();

				} else if (tabId.equals(MeetingEditionContent.ADVANCED.toString())) {
					showAdvancedTab();
					OtcApplication.getOnScreenDisplayStateContext().onHideRightPanel();

				} else if (tabId.equals(MeetingEditionContent.PARTICIPANTS.toString())) {
					showParticipantsTab();

				} else if (tabId.equals(MeetingEditionContent.DOCUMENTS.toString())) {
					showDocumentsTab();
					OtcApplication.getOnScreenDisplayStateContext().onHideRightPanel();

				} else
					OLog.getLogger().warn(LOG_TAG, "<From GUI> click an unexpected button");

			}

		};
		getResources();
		tabHost.setOnTabChangedListener(tabChangeListener);

		// Create the settings tab spec with label text and icon
		final View settingsIndicator = LayoutInflater.from(getActivity())
				.inflate(R.layout.tab_indicator, null, false);
		final TextView settingsTitle = (TextView) settingsIndicator.findViewById(R.id.title);
		settingsTitle.setText(getString(R.string.settings));
		final ImageView settingsIcon = (ImageView) settingsIndicator.findViewById(R.id.icon);
		settingsIcon.setImageResource(R.drawable.acbar_meeting_black);
		TabHost.TabSpec tabSpec = tabHost.newTabSpec(MeetingEditionContent.SETTINGS.toString());
		tabSpec.setIndicator(settingsIndicator);
		// The visible content of each tab comes from the child fragment placed in
		// android.R.id.tabcontent, not from this tab content object.
		tabSpec.setContent(new DummyTabContent(getActivity()));
		tabHost.addTab(tabSpec);

		// Create the advanced settings tab spec with label text and icon
		final View advancedIndicator = LayoutInflater.from(getActivity()).inflate(R.layout.tab_indicator, null, false);
		final TextView advancedTitle = (TextView) advancedIndicator.findViewById(R.id.title);
		advancedTitle.setText(getString(R.string.advanced_settings));
		final ImageView advancedIcon = (ImageView) advancedIndicator.findViewById(R.id.icon);
		advancedIcon.setImageResource(R.drawable.acbar_advanced_meeting_black);
		tabSpec = tabHost.newTabSpec(MeetingEditionContent.ADVANCED.toString());
		tabSpec.setIndicator(advancedIndicator);
		tabSpec.setContent(new DummyTabContent(getActivity()));
		tabHost.addTab(tabSpec);


		// Create the participants tab spec with label text and icon
		final View participantsIndicator = LayoutInflater.from(getActivity())
				.inflate(R.layout.tab_indicator, null, false);
		final TextView participantsTitle =
				(TextView) participantsIndicator.findViewById(R.id.title);
		participantsTitle.setText(getString(R.string.people));
		final ImageView participantsIcon = (ImageView) participantsIndicator.findViewById(R.id.icon);
		participantsIcon.setImageResource(R.drawable.acbar_listparticipant_black);
		tabSpec = tabHost.newTabSpec(MeetingEditionContent.PARTICIPANTS.toString());
		tabSpec.setIndicator(participantsIndicator);
		tabSpec.setContent(new DummyTabContent(getActivity()));
		tabHost.addTab(tabSpec);

		// Create the documents tab spec with label text and icon
		final View documentsIndicator = LayoutInflater.from(getActivity()).inflate(R.layout.tab_indicator, null, false);
		final TextView documentsTitle =
				(TextView) documentsIndicator.findViewById(R.id.title);
		documentsTitle.setText(getString(R.string.details_meeting_documents));
		final ImageView documentsIcon = (ImageView) documentsIndicator.findViewById(R.id.icon);
		documentsIcon.setImageResource(R.drawable.acbar_document_black);
		tabSpec = tabHost.newTabSpec(MeetingEditionContent.DOCUMENTS.toString());
		tabSpec.setIndicator(documentsIndicator);
		tabSpec.setContent(new DummyTabContent(getActivity()));
		tabHost.addTab(tabSpec);

		// Each new view starts on the settings tab, whatever tab was selected before.
		setContentType(MeetingEditionContent.SETTINGS);

		// Re-forwards any meeting that was stored before the view existed, then selects the tab
		// that matches contentType.
		setContent(meetingWallItem);
		displayTabContent();

		return rootView;
	}

	/**
	 * Stores the meeting and passes it to the fragment of the current tab, if created.
	 *
	 * @param meetingWallItem
	 */
	public void setContent (final MeetingWallItem meetingWallItem) {
		this.meetingWallItem = meetingWallItem;

		if (contentType != null)
			switch (contentType) {
				case SETTINGS:

					if (settingsFragment!=null)
						settingsFragment.setContent(meetingWallItem);
					break;
				case ADVANCED:
					if (advancedFragment!=null)
						advancedFragment.setContent(meetingWallItem);
					break;

				case DOCUMENTS:
					if (documentsFragment!=null)
						documentsFragment.setContent(meetingWallItem);
					break;

				case PARTICIPANTS:
					if (participantsFragment!=null)
						participantsFragment.setContent(meetingWallItem);
					break;
				default:
					break;

			} // end switch content type, end if not null
	}

	/**
	 * Selects the tab whose index equals contentType's id. contentType must be set first, as
	 * onCreateView does. Before the view is built, the call does nothing.
	 */
	public void displayTabContent() {
		if (tabHost!=null)
			tabHost.setCurrentTab(contentType.getId());

	}

	/**
	 * This and the other three show methods follow the same steps: record the tab, create the
	 * fragment if needed, pass the meeting, and add it only if it is not yet added. Nothing
	 * happens while the fragment is detached from its activity.
	 */
	private void showSettingsTab() {
		setContentType( MeetingEditionContent.SETTINGS );

		final Activity activity = getActivity();
		if (activity != null) {
			if (settingsFragment == null)
				settingsFragment = new MeetingEditionFragment();

			settingsFragment.setContent(meetingWallItem);

			// The isAdded check prevents committing a second replace for a fragment that is
			// already showing. It is still refreshed through setContent above.
			if ( !settingsFragment.isAdded() ) {
				final FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
				// The class name is used as the tag. Replacing the contents of the shared
				// container removes whichever other tab fragment was there.
				fragmentTransaction.replace(android.R.id.tabcontent, settingsFragment,
						MeetingEditionFragment.class.toString());
				fragmentTransaction.commit();
			}
		}

	}

	private void showAdvancedTab() {
		setContentType( MeetingEditionContent.ADVANCED );

		final Activity activity = getActivity();
		if (activity != null) {
			if (advancedFragment == null)
				advancedFragment = new MeetingEditionAdvancedFragment();

			advancedFragment.setContent(meetingWallItem);

			if ( !advancedFragment.isAdded() ) {
				final FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
				fragmentTransaction.replace(android.R.id.tabcontent, advancedFragment,
						MeetingEditionAdvancedFragment.class.toString());
				fragmentTransaction.commit();
			}
		}

	}

	private void showParticipantsTab() {
		setContentType( MeetingEditionContent.PARTICIPANTS );

		final Activity activity = getActivity();
		if (activity != null) {
			if (participantsFragment == null)
				participantsFragment = new MeetingEditionParticipantsFragment ();

			// setContent in the participants fragment rebuilds its lists from the meeting's
			// invited contacts. It discards any unsaved contact edits made in that fragment.
			participantsFragment.setContent(meetingWallItem);


			if ( !participantsFragment.isAdded() ) {
				final FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
				fragmentTransaction.replace(android.R.id.tabcontent, participantsFragment,
						MeetingEditionParticipantsFragment.class.toString());
				fragmentTransaction.commit();
			}
		}

	}

	private void showDocumentsTab() {
		setContentType( MeetingEditionContent.DOCUMENTS );

		final Activity activity = getActivity();
		if (activity != null) {
			if (documentsFragment == null)
				documentsFragment = new MeetingEditionDocumentsFragment ();

			documentsFragment.setContent(meetingWallItem);


			if ( !documentsFragment.isAdded() ) {
				final FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
				fragmentTransaction.replace(android.R.id.tabcontent, documentsFragment,
						MeetingEditionDocumentsFragment.class.toString());
				fragmentTransaction.commit();
			}
		}

	}
	public void setContentType(final MeetingEditionContent contentType)  {
		this.contentType = contentType;
	}

	public MeetingEditionContent getContentType(){
		return contentType;
	}

	/**
	 * Does nothing until the participants tab has been shown once, because the fragment is created
	 * only at that point.
	 */
	public void hideSearchView ()
	{
		if (participantsFragment!=null)
			participantsFragment.hideSearchView();
	}

	public void showSearchView () {
		if (participantsFragment!=null)
			participantsFragment.showSearchView();
	}

	public void updateSettingMeetingData(){
		if (settingsFragment != null){
			settingsFragment.updateMeetingData();
		}
	}

	/**
	 * Only the settings and advanced fragments are asked to update the meeting data. Participant
	 * changes are kept in the invited list that the participants fragment edits directly.
	 */
	public void updateMeetingData(){

		if (settingsFragment != null){
			settingsFragment.updateMeetingData();
		}
		if (advancedFragment != null){
			advancedFragment.updateMeetingData();
		}
	}

}
