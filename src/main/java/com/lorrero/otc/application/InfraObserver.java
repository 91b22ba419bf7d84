/*
 * Connects the infrastructure managers to the GUI by registering one listener with each of the
 * connection, wall, communication, routing, voice messaging, meeting and hunting group managers in
 * the constructor, and removing all seven again in clean(). Each listener turns manager events
 * into screen actions through the application's on-screen display state context: it selects or
 * removes the displayed conversation, shows toasts and dialogs, updates action bar buttons or
 * brings the main activity to the front. Most of this UI work runs only while the state context
 * holds an activity. The dialing-failure path shares failureDialog and handler with the busy tone
 * stopper, and incoming call toasts share toastStack.
 */
package com.lorrero.otc.application;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.lorrero.otc.R;
import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.gui.conversation.incoming.IncomingCallToast;
import com.lorrero.otc.gui.dialer.DtmfDialpadFragment;
import com.lorrero.otc.gui.dialer.OutgoingCallDialpadFragment;
import com.lorrero.otc.gui.startup.MainActivity;
import com.lorrero.otc.gui.state_machine.OnScreenDisplayState;
import com.lorrero.otc.gui.state_machine.OnScreenDisplayStateContext;
import com.lorrero.otc.gui.state_machine.states.ConversationDisplayed;
import com.lorrero.otc.gui.utils.OtcAlertDialog;
import com.lorrero.otc.gui.utils.OtcToastStack;
import com.lorrero.otc.infra.data_model.CallIdentifiers;
import com.lorrero.otc.infra.data_model.Conversation;
import com.lorrero.otc.infra.data_model.HuntingGroup;
import com.lorrero.otc.infra.data_model.MediaStatus;
import com.lorrero.otc.infra.data_model.MeetingItem;
import com.lorrero.otc.infra.data_model.MeetingWallItem;
import com.lorrero.otc.infra.data_model.RoutingError;
import com.lorrero.otc.infra.data_model.RoutingProfile;
import com.lorrero.otc.infra.data_model.RoutingState;
import com.lorrero.otc.infra.data_model.WallItem;
import com.lorrero.otc.infra.manager.CommunicationMgr;
import com.lorrero.otc.infra.manager.ConnectionMgr;
import com.lorrero.otc.infra.manager.HuntingGroupMgr;
import com.lorrero.otc.infra.manager.MeetingMgr;
import com.lorrero.otc.infra.manager.RoutingMgr;
import com.lorrero.otc.infra.manager.VoiceMessagingMgr;
import com.lorrero.otc.infra.manager.WallMgr;
import com.lorrero.otc.infra.mw_proxy.HuntingGroupProxy;
import com.lorrero.otc.infra.mw_proxy.OtcObserver;

import java.util.ArrayList;

public class InfraObserver {
	
	
	/**
	 * Application-level context used for toasts, intents and string lookups; inside several
	 * listeners a local OnScreenDisplayStateContext variable named context hides this field.
	 */
	Context context;
	/**
	 * Latest dialog built by showDialingFailure; busyToneStopper dismisses it when the timed busy
	 * tone ends, and only the most recent one is tracked.
	 */
	private AlertDialog failureDialog;
	/**
	 * Holds the incoming call toasts; onConversationRemoved casts every child view to
	 * IncomingCallToast, so only such views may be added here.
	 */
	OtcToastStack toastStack;
	private final String TAG = getClass().getSimpleName();
	/**
	 * Created with the no-argument constructor, so it posts busyToneStopper to the looper of the
	 * thread that built this object.
	 */
	private Handler handler;
	
	private final ConnectionMgr.ConnectionMgrObserver connectionObserver;
	private final WallMgr.WallMgrObserver wallObserver;
	/**
	 * Kept as a field so clean() detaches from the same manager instance, and so incoming call
	 * toasts can be given this manager.
	 */
	private final CommunicationMgr communicationMgr;
	private final CommunicationMgr.CommunicationMgrObserver communicationObserver;
	private final RoutingMgr.RoutingMgrObserver routingObserver;
	private final VoiceMessagingMgr.VoiceMessagingMgrObserver voiceMessagingObserver;
	private final MeetingMgr.MeetingMgrObserver meetingObserver;
	private final HuntingGroupMgr.HuntingGroupMgrObserver huntingGroupObserver;

	/**
	 * Each listener is created and registered straight away, in the same order that clean() later
	 * removes them; callbacks can arrive as soon as a listener is added.
	 */
	public InfraObserver(Context ctx) {
		context = ctx;
		toastStack = new OtcToastStack(ctx);
		handler = new Handler();
		
		connectionObserver = createConnectionObserver();
		OtcApplication.getConnectionMgr().addObserver(connectionObserver);
		
		wallObserver = createWallObserver();
		OtcApplication.getWallMgr().addObserver(wallObserver);
		
		communicationObserver = createCommunicationObserver();
		communicationMgr = OtcApplication.getCommunicationMgr();
		communicationMgr.addObserver(communicationObserver);

		routingObserver = createRoutingObserver();
		OtcApplication.getRoutingMgr().addObserver(routingObserver);
		
		voiceMessagingObserver = createVoiceMessagingObserver();
		OtcApplication.getVoiceMessagingMgr().addObserver(voiceMessagingObserver);
		
		meetingObserver = createMeetingObserver();
		OtcApplication.getMeetingMgr().addObserver(meetingObserver);
		
		huntingGroupObserver = createHuntingGroupObserver();
		OtcApplication.getHuntingGroupMgr().addObserver(huntingGroupObserver);
	}
	
	/**
	 * After this call no manager calls back into this instance; the constructor's registrations
	 * are undone one for one.
	 */
	public void clean() {
		OtcApplication.getConnectionMgr().deleteObserver(connectionObserver);
		OtcApplication.getWallMgr().deleteObserver(wallObserver);
		communicationMgr.deleteObserver(communicationObserver);
		OtcApplication.getRoutingMgr().deleteObserver(routingObserver);
		OtcApplication.getVoiceMessagingMgr().deleteObserver(voiceMessagingObserver);
		OtcApplication.getMeetingMgr().deleteObserver(meetingObserver);
		OtcApplication.getHuntingGroupMgr().deleteObserver(huntingGroupObserver);
	}
	
	private CommunicationMgr.CommunicationMgrObserver createCommunicationObserver() {
		return new CommunicationMgr.CommunicationMgrObserver() {
			
			// Matches only this very listener instance.
			@Override
			public boolean equals(OtcObserver obs) {
				return this == obs;
			}

			@Override
			public void onConversationAdded(Conversation conversation) {
				
				// The test below skips an IM-only conversation whose last IM item is not empty
				// (onImReceived handles that case), and skips a presentation or app-sharing
				// conversation that this side did not initiate; any audio or video conversation
				// always passes.
				MediaStatus mediaStatus = conversation.getMediaStatus();
				
				if (mediaStatus.isAudio() || mediaStatus.isVideo() || 
						((!mediaStatus.isIm() || conversation.getLastIMItem().isEmpty()) &&
						(conversation.isImSessionInitiator() || (!mediaStatus.isPresentation() && !mediaStatus.isAppSharing())))) {

					// This local shadows the context field for the rest of the method.
					OnScreenDisplayStateContext context = OtcApplication.getOnScreenDisplayStateContext();
					
					if(context.getActivity() != null) {
					
						OnScreenDisplayState state = context.getCurrentState();
						// When an audio call over local SIP is on screen, the new conversation is
						// not selected: it appears only as an incoming call toast and the method
						// returns.
						if(state instanceof ConversationDisplayed) {
							Conversation curDisplayedConv = ((ConversationDisplayed) state).getConversation();
							
							if (curDisplayedConv.getMediaStatus().isAudio() && curDisplayedConv.isLocalSipUsed()) {
								// Keep the current local SIP audio conversation on screen
								new IncomingCallToast(context.getActivity(), toastStack, conversation, communicationMgr).addToToastStack();
								return;
							}
						}
					}
						
					// Selects the new conversation in the display state even when no activity is
					// attached.
					context.onWallEntrySelected(conversation);

					// If the application is locked or no activity exists, a non-IM conversation
					// brings the main activity forward carrying its call identifiers.
					if (OtcApplication.getInstance().isApplicationLocked() || context.getActivity() == null) {
						if (!mediaStatus.isIm())
							bringActivityToFront2(conversation);
					}
					
					// Any visible outgoing dialpad is dismissed once the new conversation has been
					// selected.
					if(context.getActivity()!=null){
						OutgoingCallDialpadFragment dialerFragment = (OutgoingCallDialpadFragment) context.getActivity().getFragmentManager().findFragmentByTag(OutgoingCallDialpadFragment.class.toString());
						if(dialerFragment!=null && dialerFragment.isVisible()){
							OLog.getLogger().verbose(TAG, "communicationDialingInProgress() : dismiss dialerFragment");
							dialerFragment.dismiss();
						}
					}
				}
			}

			@Override
			public void onConversationRemoved(Conversation conversationRemoved, Conversation nextSelectedConversation) {
				// The display state is told first, with nextSelectedConversation possibly null,
				// before toasts and fragments tied to the removed conversation are cleared.
				OtcApplication.getOnScreenDisplayStateContext().onCommunicationDelete(conversationRemoved, nextSelectedConversation);
				// Each toast of the removed conversation leaves the stack.
				ViewGroup toasts = toastStack.getViews();
				// The loop runs backwards because removing a child shifts the later indices down:
				// with matching toasts at 0 and 1, a forward loop would remove 0, move the other
				// to 0, then stop at i=1 and miss it.
				for (int i = toasts.getChildCount() - 1; i >= 0; i--) {
					IncomingCallToast toast = (IncomingCallToast) toasts.getChildAt(i);
					if (conversationRemoved.equals(toast.getConversation()))
						toast.removeFromToastStack();
				}
				//close dtmfFragment
				OnScreenDisplayStateContext context = OtcApplication.getOnScreenDisplayStateContext();
				if(context.getActivity() != null){
					DtmfDialpadFragment dtmfDialpadFragment = (DtmfDialpadFragment) context.getActivity().getFragmentManager().findFragmentByTag(DtmfDialpadFragment.class.toString());
					if(dtmfDialpadFragment!=null && dtmfDialpadFragment.isVisible()){
						// The DTMF dialpad is closed only when it belongs to the removed
						// conversation, compared by call identifiers.
						if(conversationRemoved.getCallIds().equals(dtmfDialpadFragment.getConversationIds())){
							dtmfDialpadFragment.dismiss();
						}
	
					}
					
					// With no conversation left to select, the soft keyboard is hidden.
					if(nextSelectedConversation == null){
							context.hideKeyboard();
					}
					
					// Clears the flags that let the window dismiss the keyguard and show over the
					// lock screen once the conversation ends.
					context.getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
					context.getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
					
					// The external presentation screen, when present, stops showing the removed
					// conversation.
					if(context.getActivity().getPresentationExternalScreen()!=null)
						context.getActivity().getPresentationExternalScreen().hide(conversationRemoved);
				}
			}

			@Override
			public void showDialingFailure(CallIdentifiers callIds, String error, boolean shouldToast, int toneDuration) {
				OnScreenDisplayStateContext context = OtcApplication.getOnScreenDisplayStateContext();
				
				if (context.getActivity() != null) {
					if (!shouldToast) {
						AlertDialog.Builder builder = new OtcAlertDialog.Builder(context.getActivity());
						failureDialog = builder.create();
						failureDialog.setMessage(error);
						failureDialog.setTitle(R.string.app_name);
						failureDialog.setCancelable(false);
						// The OK button stops the busy tone only if one was started, i.e.
						// toneDuration is nonzero.
						failureDialog.setButton(Dialog.BUTTON_POSITIVE, OtcApplication.getInstance().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
					           public void onClick(DialogInterface dialog, int which) {
					        	   OLog.getLogger().info(TAG, "<From GUI> Communication failure popup dismiss");
					        	   if (toneDuration != 0)
					        		   OtcApplication.getToneMgr().stopBusyTone();
								   dialog.dismiss();
					           } });
						failureDialog.show();
					} else {
						OLog.getLogger().info(TAG, "showDialingFailure() show toaster with error=" + error);
						// The outer class is named explicitly because the local context variable
						// hides the field.
						Toast.makeText(InfraObserver.this.context, error, Toast.LENGTH_LONG).show();
					}
					if (toneDuration != 0)
						startBusyToneTimed(toneDuration);
				}
			}

			@Override
			public void onConversationError(CallIdentifiers callIds, String error, String errorCode) {
				// A toast is shown only while an activity is attached; otherwise the error goes
				// nowhere.
				if (OtcApplication.getOnScreenDisplayStateContext().getActivity() != null) {
					Toast.makeText(context, error, Toast.LENGTH_LONG).show();
				}
			}

			@Override
			public void onImReceived(Conversation conversation) {
				OtcApplication.getOnScreenDisplayStateContext().onImReceived(conversation);
			}
			
		};
	}
	
	private RoutingMgr.RoutingMgrObserver createRoutingObserver() {
		return new RoutingMgr.RoutingMgrObserver() {
			
			@Override
			public boolean equals(OtcObserver obs) {
				return this == obs;
			}
			
			@Override
			public void onRoutingStateUpdate(RoutingState state) {}

			@Override
			public void onRoutingSuccess(String parameters) {}

			@Override
			public void onRoutingProfileUpdate(RoutingProfile profile) {}

			@Override
			public void onRoutingProfileError(RoutingError routingError) {
				
				// Messages are shown only with an activity attached; an empty message does
				// nothing, and the message "setRoutesTreatmentCallback" is logged as an error but
				// not toasted.
				if (OtcApplication.getOnScreenDisplayStateContext().getActivity() != null){
					String errorMessage = routingError.getErrorMessage();
					if (!errorMessage.isEmpty()){ 
						if(!errorMessage.equals("setRoutesTreatmentCallback")){
							Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
						}
						OLog.getLogger().error(TAG, "onRoutingProfileError("+ errorMessage + ")");
					}
				}
			}
		};
	}

	private ConnectionMgr.ConnectionMgrObserver createConnectionObserver() {
		return new ConnectionMgr.ConnectionMgrObserver() {
			
			@Override
			public boolean equals(OtcObserver obs) {
				return this == obs;
			}
			
			
			
			@Override
			public void onLoginSuccess(boolean reconnect) {
				OtcApplication.getHistoryMgr().onLoginSuccess(reconnect);
				OtcApplication.getRoutingMgr().onLoginSuccess(reconnect);
				OtcApplication.getVoiceMessagingMgr().onLoginSuccess(reconnect);
				OtcApplication.getMeetingMgr().onLoginSuccess(reconnect);
				OtcApplication.getSupervisionMgr().onLoginSuccess(reconnect);
                OtcApplication.getOnScreenDisplayStateContext().onLoginSuccess();
			}

			@Override
			public void onReconnectSuccess() {
				OLog.getLogger().info(TAG, "onReconnectSuccess");
			}

			@Override
			public void onLogoutSuccess(String errorMessage, String errorCode) {
				OtcApplication.getOnScreenDisplayStateContext().onLogoutSuccess(errorMessage, errorCode);
			}
			
			@Override
			public void onConnectError(String errorCode, String errorMessage, String status) {
				OtcApplication.getOnScreenDisplayStateContext().onLoginFailed(errorCode, errorMessage, status);
			}

			@Override
			public void onConnectionMgrErrorOccured(String errorMessage) {
				if (OtcApplication.getOnScreenDisplayStateContext().getActivity() != null) {
					Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
				}
			}

			@Override
			public void onGetMiddlewareVersionSuccess(String middlewareVersion) {
			}

			@Override
			public void onGetMiddlewareVersionError() {
			}

			@Override
			public void onLoginRetried() {
				OLog.getLogger().info(TAG, "Login Retried");
				OtcApplication.getOnScreenDisplayStateContext().onLoginRequest();
			}
		
		};
	}
	
	
	
	private VoiceMessagingMgr.VoiceMessagingMgrObserver createVoiceMessagingObserver() {
		return new VoiceMessagingMgr.VoiceMessagingMgrObserver() {
			
			@Override
			public boolean equals(OtcObserver obs) {
				return false;
			}

			@Override
			public void onMessageFileDownloaded(String filename) {}

			@Override
			public void onMessageFileDownloadFailed(String id) {
				// The toast uses a fixed resource string; the failed message id is not shown.
				if (OtcApplication.getOnScreenDisplayStateContext().getActivity() != null) {
					Toast.makeText(context, OtcApplication.getInstance().getString(R.string.failed_to_download_voicemail), Toast.LENGTH_LONG).show();
				}
			}
			
			@Override
			public void onVoiceMessageCountChanged(int messagesCount) {
				// Any change in message count makes the action bar refresh its voicemail button
				// state.
				OtcApplication.getActionBarMgr().updateVMButtonState();
			}
			
			@Override
			public void onVoiceMessageDeleted(String id) {}

		};
	}
	
	private MeetingMgr.MeetingMgrObserver createMeetingObserver() {
		return new MeetingMgr.MeetingMgrObserver() {
			
			@Override
			public boolean equals(OtcObserver obs) {
				return false;
			}

			@Override
			public void onMeetingMgrErrorOccured(String errorMessage) {}

			@Override
			public void meetingDelete(MeetingWallItem meetingWallItemDeleted) {}

			@Override
			public void meetingUpdate(MeetingWallItem meetingWallItemUpdated) {
				// The display state receives every meeting update unfiltered.
				OtcApplication.getOnScreenDisplayStateContext().onMeetingUpdate(meetingWallItemUpdated);
			}

			@Override
			public void onMeetingCreationDone(MeetingItem meetingItem) {}

			@Override
			public void onMeetingCreationInProgress(MeetingWallItem meeting) {
				// A meeting being created is selected as the current wall entry, like a new
				// conversation.
				OtcApplication.getOnScreenDisplayStateContext().onWallEntrySelected(meeting);
			}

			@Override
			public void onMeetingsLoadFinished() {}

		};
	}
	
	private WallMgr.WallMgrObserver createWallObserver() {
		return new WallMgr.WallMgrObserver() {
			
			@Override
			public boolean equals(OtcObserver obs) {
				return this == obs;
			}

			@Override
			public void onWallUpdated(WallItem updatedItem) {
				if (updatedItem == null)
					OtcApplication.getOnScreenDisplayStateContext().onWallUpdated();
			}

			@Override
			public void onWallLoaded() {
				// The all-calls view is selected first, then CommunicationMgr is told the wall is
				// loaded, so conversation handling runs after the wall view exists.
				OLog.getLogger().verbose(TAG, "onWallLoaded()");
				
				OtcApplication.getOnScreenDisplayStateContext().onAllCallsSelected(null);

				OtcApplication.getCommunicationMgr().onWallLoaded();
			}

			@Override
			public void onWallErrorOccured(String errorMessage) {
				
				if (OtcApplication.getOnScreenDisplayStateContext().getActivity() != null) {
					OLog.getLogger().warn(TAG, "onWallErrorOccured(" + errorMessage + ")");
					Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
				}
			}

			@Override
			public void onWallComplete() {
				// Completion of the wall always refreshes the wall display.
				OtcApplication.getOnScreenDisplayStateContext().onWallUpdated();
			}
		
		};
	}
	
	private HuntingGroupMgr.HuntingGroupMgrObserver createHuntingGroupObserver() {
		return new HuntingGroupMgr.HuntingGroupMgrObserver() {
			@Override
			public boolean equals(OtcObserver obs) {
				return false;
			}
			
			// Builds a dialog listing hunting group names with single choice; tapping a row logs
			// into that group unless it is already the current one, and the logout button is shown
			// only while a group is logged in.
			@Override
			public void showDialog() {
				final OnScreenDisplayStateContext context = OtcApplication.getOnScreenDisplayStateContext();
				if (context.getActivity() != null) {
					final Dialog dialog = new Dialog(context.getActivity());
					dialog.setContentView(R.layout.dialog_hunting_groups);
					dialog.setTitle(context.getActivity().getString(R.string.hunting_groups_log_in));
					
					Button btnLogout = (Button) dialog.findViewById(R.id.btn_log_out);
					btnLogout.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							OtcApplication.getHuntingGroupMgr().getHuntingGroupProxy().logoutGroup();
							dialog.dismiss();
						}
					});
					
					// Names come from getGroupNames but taps are resolved through getHuntingGroups
					// by position, so both lists must keep the same order and length.
					ArrayList<String> hgList = OtcApplication.getHuntingGroupMgr().getGroupNames();
					final HuntingGroupProxy proxy = OtcApplication.getHuntingGroupMgr().getHuntingGroupProxy();
					
					ListView listView = (ListView) dialog.findViewById(R.id.lv_hunting_groups);
					listView.setAdapter(new ArrayAdapter<String>(context.getActivity(), android.R.layout.simple_list_item_single_choice, hgList));
					listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
					listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent, View itemView, int pos, long id) {
							HuntingGroup hg = OtcApplication.getHuntingGroupMgr().getCurrentHuntingGroup();
							ArrayList<HuntingGroup> hgList = OtcApplication.getHuntingGroupMgr().getHuntingGroups();
							
							// Tapping the group already logged in only closes the dialog.
							if (!hgList.get(pos).equals(hg))
								proxy.loginGroup(hgList.get(pos));
							dialog.dismiss();
						}
					});
					
					// The title and logout button set above are overridden here from the current
					// login state; when logged in, that group's row is checked.
					HuntingGroup hg = OtcApplication.getHuntingGroupMgr().getCurrentHuntingGroup();
					if (hg != null) {
						dialog.setTitle(context.getActivity().getString(R.string.hunting_groups_logged_in));
						btnLogout.setVisibility(View.VISIBLE);
						listView.setItemChecked(OtcApplication.getHuntingGroupMgr().getHuntingGroups().indexOf(hg), true);
					} else {
						dialog.setTitle(context.getActivity().getString(R.string.hunting_groups_log_in));
						btnLogout.setVisibility(View.GONE);
						listView.clearChoices();
					}
					
					
					dialog.show();
				}
			}

			@Override
			public void onHuntingGroupCreated(HuntingGroup group) {

				if (OtcApplication.getOnScreenDisplayStateContext().getActivity() != null) {
					Toast.makeText(context, TAG + ".onHuntingGroupCreated", Toast.LENGTH_SHORT).show();
					
					// The action bar button visibility is refreshed only when the group count has
					// just become one, i.e. the first group appeared.
					if (OtcApplication.getHuntingGroupMgr().getHuntingGroups().size() == 1)
						OtcApplication.getActionBarMgr().updateHuntingGroupButtonVisibility();
				}
			}

			@Override
			public void onHuntingGroupRemoved() {

				if (OtcApplication.getOnScreenDisplayStateContext().getActivity() != null) {
					Toast.makeText(context, TAG + ".onHuntingGroupRemoved", Toast.LENGTH_SHORT).show();
					
					// Refreshed only once the last group is gone.
					if (OtcApplication.getHuntingGroupMgr().getHuntingGroups().isEmpty())
						OtcApplication.getActionBarMgr().updateHuntingGroupButtonVisibility();
				}
			}

			@Override
			public void onLoginGroup(HuntingGroup group) {

				if (OtcApplication.getOnScreenDisplayStateContext().getActivity() != null) {
					Toast.makeText(context, TAG + ".onLoginGroup(" + group.getName() + ")", Toast.LENGTH_SHORT).show();
					
					// Logging into a group refreshes the hunting groups button state on the action
					// bar.
					OtcApplication.getActionBarMgr().updateHuntingGroupsButtonState();
				}
			}

			@Override
			public void onLogoutGroup() {

				if (OtcApplication.getOnScreenDisplayStateContext().getActivity() != null) {
					Toast.makeText(context, TAG + ".onLogoutGroup", Toast.LENGTH_SHORT).show();;
					
					OtcApplication.getActionBarMgr().updateHuntingGroupsButtonState();
				}
			}
		};
	}

	/**
	 * A null conversation does nothing; otherwise the main activity is started or reordered to the
	 * front with the conversation's call, SIP session and GSM ids, plus a "true" flag asking it to
	 * display the incoming conversation, all keyed by string resources.
	 */
	private void bringActivityToFront2(Conversation conversation) {
		if(conversation!=null){
			OLog.getLogger().info(TAG, "bringActivityToFront()");
			Intent intent = new Intent(context, MainActivity.class);
			// FLAG_ACTIVITY_NEW_TASK lets the start work from a context that is not an activity,
			// and the reorder flag reuses an existing instance instead of stacking a new one.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
					Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT |
					Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			
			CallIdentifiers callIds = conversation.getCallIds();
			intent.putExtra(context.getString(R.string.callID), callIds.getCallID());
			intent.putExtra(context.getString(R.string.sipSessionId), callIds.getSipSessionId());
			intent.putExtra(context.getString(R.string.gsmId), callIds.getGsmId());
			intent.putExtra(context.getString(R.string.display_incoming_conversation), "true");
			
			context.startActivity(intent);
		}
	}

	/**
	 * Restarting cancels any pending stop, so the newest call sets the end: 5 s at t=0 then 5 s at
	 * t=2 stops the tone at t=7, not t=5; toneDuration is in seconds, e.g. 3 gives a 3000 ms
	 * delay.
	 */
	private void startBusyToneTimed(int toneDuration) {

		OtcApplication.getToneMgr().startBusyTone(); // Continuous tone, stopped by busyToneStopper after toneDuration seconds.

		if (handler == null) { handler = new Handler(); } else { handler.removeCallbacks(busyToneStopper); }
		handler.postDelayed(busyToneStopper, toneDuration * 1000);
    }

	/**
	 * When the timer fires, a still-showing failure dialog is dismissed together with the tone, so
	 * the dialog closes on its own only when a timed tone was started.
	 */
	private final Runnable busyToneStopper = new Runnable() { public void run() {
		if (failureDialog != null) { if (failureDialog.isShowing()) failureDialog.dismiss(); }
		OtcApplication.getToneMgr().stopBusyTone();
	} };

}
