/*
 * Shows one wall item on a stage: an avatar with either history or meeting action buttons, a
 * voicemail player, or an empty-state message when there is no valid item. setContent is the
 * single entry point and may run before the view exists; it then only stores the item, and
 * onCreateView applies it once the child views are bound. The avatar's data model class is picked
 * from the item's runtime type. onDetailsContactHistorySelected routes a voice messaging item
 * through setContent and then loads it into the player. The hosting activity must implement
 * StageListener, which onAttach checks.
 */
package com.lorrero.otc.gui.stage;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lorrero.otc.R;
import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.gui.avatar.Avatar;
import com.lorrero.otc.gui.avatar.data_model.AvatarDataModel;
import com.lorrero.otc.gui.avatar.data_model.CallAvatarDataModel;
import com.lorrero.otc.gui.avatar.data_model.CommunicationAvatarDataModel;
import com.lorrero.otc.gui.avatar.data_model.IMAvatarDataModel;
import com.lorrero.otc.gui.avatar.data_model.MeetingAvatarDataModel;
import com.lorrero.otc.gui.avatar.data_model.VoiceMessagingAvatarDataModel;
import com.lorrero.otc.infra.data_model.CallWallItem;
import com.lorrero.otc.infra.data_model.Conversation;
import com.lorrero.otc.infra.data_model.IMWallItem;
import com.lorrero.otc.infra.data_model.MeetingWallItem;
import com.lorrero.otc.infra.data_model.VoiceMessagingWallItem;
import com.lorrero.otc.infra.data_model.WallItem;

public class StageFragment extends Fragment {

	final private String LOG_TAG = getClass().getSimpleName();

	StageHistoryButtonsView historyButtonsView;
	StageMeetingButtonsView meetingButtonsView;
	StageVmPlayerView vmPlayerView;
	/**
	 * Item currently staged; may be null or invalid, in which case the empty-stage message is
	 * shown instead of the avatar.
	 */
	WallItem wallItem;
	TextView emptyStageText;
	Button callVoiceMailButton;
	
	private View rootView;
	
	/** Some observer (could be some activity) to notify of some event */
	StageListener listener;

	/** Container Activity must implement this interface */
	public interface StageListener {
		public void onStageDetailsSelected(WallItem wallItem);
	}

	Avatar avatar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater
				.inflate(R.layout.stage_fragment, container, false);

		historyButtonsView = (StageHistoryButtonsView) rootView
				.findViewById(R.id.stage_history_buttons);
		meetingButtonsView = (StageMeetingButtonsView) rootView
				.findViewById(R.id.stage_meeting_buttons);
		vmPlayerView = (StageVmPlayerView) rootView
				.findViewById(R.id.stage_vm_buttons);
		emptyStageText = (TextView) rootView.findViewById(R.id.emptyStage);

		// The font is loaded from the app assets each time the view is created; setTextSize(30) is
		// in scaled pixels.
		Typeface mTypeface = Typeface.createFromAsset(getActivity()
				.getAssets(), getString(R.string.roboto_regular));
		emptyStageText.setTypeface(mTypeface);
		emptyStageText.setTextSize(30);

		callVoiceMailButton = (Button) rootView.findViewById(R.id.callVM);
		callVoiceMailButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				OLog.getLogger().info(LOG_TAG,
						"<From GUI> Configure VoiceMail (TUI)");
				OtcApplication.getCommunicationMgr().callVoiceMail();
			}
		});

		avatar = (Avatar) rootView.findViewById(R.id.avatar);

		// The listener reads the wallItem field at click time, so it always reports the item
		// staged last, which may be null.
		avatar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				OtcApplication
						.getOnScreenDisplayStateContext()
						.onDetailSelected(wallItem);
			}
		});

		// set default view
		setContent(wallItem);

		// scroll layout to bottom
		rootView.post(new Runnable() {
			public void run() {
				((ScrollView) rootView).fullScroll(ScrollView.FOCUS_DOWN);
			}
		});

		return rootView;
	}

	public void hide() {
		if (rootView != null) {
			rootView.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * set wallItem
	 * 
	 * @param wallItem
	 */
	public void setContent(WallItem wallItem) {
		OLog.getLogger().verbose(LOG_TAG, "setContent(" + wallItem + ")");

		this.wallItem = wallItem;

		if (avatar != null) {

			// Invalid items are treated like null: avatar hidden, both button rows removed, and
			// the empty text chosen from the wall filter state.
			if (this.wallItem == null || !this.wallItem.isValid()) {
				avatar.setVisibility(View.INVISIBLE);
				historyButtonsView.setVisibility(View.GONE);
				meetingButtonsView.setVisibility(View.GONE);
				updateEmptyStageText();

			} else {
				// The voicemail call button is shown only by the empty-stage path, so it is hidden
				// whenever a real item is staged.
				emptyStageText.setVisibility(View.GONE);
				callVoiceMailButton.setVisibility(View.GONE);

				historyButtonsView.update(wallItem);
				meetingButtonsView.update(wallItem);

				AvatarDataModel avatartDataModel = null;
				// The type checks run in order and the first match wins; a type matching none
				// leaves the avatar with its previous data model.
				if (this.wallItem instanceof CallWallItem) {
					avatartDataModel = new CallAvatarDataModel(
							((CallWallItem) this.wallItem), false);
				} else if (this.wallItem instanceof MeetingWallItem) {
					avatartDataModel = new MeetingAvatarDataModel(
							((MeetingWallItem) this.wallItem), false);
				} else if (this.wallItem instanceof Conversation) {
					avatartDataModel = new CommunicationAvatarDataModel(
							((Conversation) this.wallItem), false);
				} else if (this.wallItem instanceof VoiceMessagingWallItem) {
					avatartDataModel = new VoiceMessagingAvatarDataModel(
							((VoiceMessagingWallItem) this.wallItem), false);
				} else if (this.wallItem instanceof IMWallItem) {
					avatartDataModel = new IMAvatarDataModel(
							((IMWallItem) this.wallItem), false);
				}
				if (avatartDataModel != null) {
					avatartDataModel.setAvatar(avatar);
					avatar.setDataModel(avatartDataModel);
					avatartDataModel.setIsNonFavoritePresenceDisplayed(true);
				}

				avatar.setVisibility(View.VISIBLE);
				// Meeting items get the meeting buttons; every other valid item gets the history
				// buttons, so exactly one row is visible.
				if (this.wallItem instanceof MeetingWallItem) {
					historyButtonsView.setVisibility(View.GONE);
					meetingButtonsView.setVisibility(View.VISIBLE);
				} else {
					historyButtonsView.setVisibility(View.VISIBLE);
					meetingButtonsView.setVisibility(View.GONE);
				}
			}

			if (vmPlayerView != null) {
				// Voice messaging items leave the player as it is, since
				// onDetailsContactHistorySelected fills it; any other item, or null, hides and
				// clears it.
				if ((this.wallItem instanceof VoiceMessagingWallItem)) {
				} else {
					vmPlayerView.setVisibility(View.INVISIBLE);
					OLog.getLogger()
							.verbose(
									LOG_TAG,
									"setContent("
											+ wallItem
											+ ") will clear vmplayerContent (because wallItem instanceof VoiceMessagingWallItem)");
					vmPlayerView.clearContent();
				}
			}

			OLog.getLogger().verbose(
					LOG_TAG,
					"histButtonsView is :"
							+ (historyButtonsView.getVisibility() == View.VISIBLE ? ""
									: "not") + "VISIBLE");
		}
	}

	/**
	 * Picks the empty-stage message from the filter spinner state; only state 2 shows the
	 * voicemail call button.
	 */
	private void updateEmptyStageText() {
		String message = "";
		int state = OtcApplication.getActionBarMgr().getWallFilterSpinner()
				.getSpinnerState();
		callVoiceMailButton.setVisibility(View.GONE);
		switch (state) {
		case 1:
			message = getString(R.string.no_stage_meeting);
			break;
		case 2:
			String defaultnoStageVoiceMailMessage = getString(R.string.no_stage_voicemail);
			String noStageVoiceMailMessage = defaultnoStageVoiceMailMessage;
			// With 0 unread the plain text is used, with 1 the singular text, and with for example
			// 3 the plural text formatted with 3.
			int nbUnreadVoiceMails = OtcApplication.getVoiceMessagingMgr()
					.getUnReadVMNumber();
			if (nbUnreadVoiceMails == 0) {
				noStageVoiceMailMessage = getString(R.string.no_stage_voicemail);
			} else if (nbUnreadVoiceMails == 1) {
				noStageVoiceMailMessage = getString(R.string.no_stage_unread_voicemail);
			} else {
				noStageVoiceMailMessage = getString(
						R.string.no_stage_unread_voicemails,
						nbUnreadVoiceMails);
			}
			message = noStageVoiceMailMessage;
			callVoiceMailButton.setVisibility(View.VISIBLE);
			break;
		case 3:
			// State 3 shows its message only when there are no missed calls; otherwise the text is
			// set to empty.
			message = (OtcApplication.getWallMgr().getNumberMissedCalls() == 0) ? getString(R.string.no_stage_missed_call)
					: "";
			break;
		case 4:
			message = getString(R.string.no_stage_im);
			break;
		default:
			message = getString(R.string.no_stage_all);
			break;
		}
		emptyStageText.setVisibility(View.VISIBLE);
		emptyStageText.setText(message);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Fails fast with a clearer message when the hosting activity does not implement
		// StageListener.
		try {
			listener = (StageListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement StageListener");
		}
	}

	public void onDetailsContactHistorySelected(VoiceMessagingWallItem vmItem) {
		if (vmPlayerView == null) {
			OLog.getLogger().verbose(LOG_TAG,
					"<u> onDetailsContactHistorySelected() --- vmPlayerView is null");
		} else if (vmItem == null) {
			OLog.getLogger()
					.verbose(LOG_TAG,
							"<u> onDetailsContactHistorySelected(null) will clear vmplayerContent");
			vmPlayerView.clearContent();
		} else {
			OLog.getLogger().verbose(LOG_TAG,
					"<u> onDetailsContactHistorySelected() VmItem: " + vmItem.getId());
			// Reference comparison: a different item is staged first, so the cast below reads
			// vmItem through the wallItem field.
			if (vmItem != wallItem) {
				setContent((WallItem) vmItem);
			}
			vmPlayerView
					.setContent(((VoiceMessagingWallItem) this.wallItem));
		}
	}
}
