/*
 * Main screen of the app. On create, start and resume it hands its panes to the application's
 * on-screen display state context, in the current orientation, and it routes menu items, the back
 * key, fragment callbacks and notification intent extras to that context or to the managers. Photo
 * changes chain activity results: gallery or camera first, then a crop, then a thumbnail and an
 * upload. A file chooser result is copied to the cache and added to the shown conversation or to
 * the meeting in edition. As a Cordova host it keeps one plugin waiting for a result and forwards
 * every unknown request code to it.
 */
package com.lorrero.otc.gui.startup;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.Toast;

import com.lorrero.otc.R;
import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.gui.animation.ThreePanesContainerLayout;
import com.lorrero.otc.gui.conversation.data_sharing.PopupListAdapter;
import com.lorrero.otc.gui.conversation.presentation_external_screen.PresentationExternalScreen;
import com.lorrero.otc.gui.details.IDetailsListener;
import com.lorrero.otc.gui.dialer.FillInPhoneNumberDialpadFragment;
import com.lorrero.otc.gui.dialer.OutgoingCallDialpadFragment;
import com.lorrero.otc.gui.dialog.AboutDialog;
import com.lorrero.otc.gui.dialog.ExitDialog;
import com.lorrero.otc.gui.preferences.SettingsPreferencesActivity;
import com.lorrero.otc.gui.stage.StageFragment;
import com.lorrero.otc.gui.state_machine.NullViewException;
import com.lorrero.otc.gui.state_machine.OnScreenDisplayStateContext;
import com.lorrero.otc.gui.state_machine.states.ConversationDisplayed;
import com.lorrero.otc.gui.state_machine.states.HelpDisplayed;
import com.lorrero.otc.gui.state_machine.states.StageDisplayed;
import com.lorrero.otc.gui.utils.OtcAlertDialog;
import com.lorrero.otc.gui.wall.WallFragment;
import com.lorrero.otc.infra.data_model.CallIdentifiers;
import com.lorrero.otc.infra.data_model.Contact;
import com.lorrero.otc.infra.data_model.Conversation;
import com.lorrero.otc.infra.data_model.WallItem;
import com.lorrero.otc.infra.manager.CommunicationMgr;
import com.lorrero.otc.infra.manager.ContactMgr;
import com.lorrero.otc.infra.manager.HistoryMgr;
import com.lorrero.otc.utils.BitmapUtils;
import com.lorrero.otc.utils.UploadPhotoTask;
import com.lorrero.otc.utils.camera.CameraScanActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;

/**
 * The application's screen. It binds itself to the on-screen display state context, which shows
 * the fragments of the current state in the panes of the main layout, and forwards to that context
 * the life cycle, the keys, the options menu, the notification intents and the activity results.
 * It is also the Cordova host of the middleware web view.
 */
public class MainActivity extends OtcActivity implements CordovaInterface, WallFragment.WallListener,
    StageFragment.StageListener, IDetailsListener,
    FillInPhoneNumberDialpadFragment.FillInPhoneNumberDialpadFragmentListener, ExitDialog.IExitDialog
{
  private static final String TAG = MainActivity.class.getSimpleName();

  /** Permission request codes, asked by ChangeUserPhotoFragment and ConnectionFragment. */
  private static final int CAMERA_PERMISSION_FOR_PHOTO = 2;
  /**
   * Codes 2 and 3 are matched only in onRequestPermissionsResult and differ from all the activity
   * request codes here.
   */
  private static final int CAMERA_PERMISSION_FOR_QR_CODE = 3;
  /** Activity request code of NativeContactProxy's native contact insert. */
  private static final int NATIVE_CONTACT_INSERT = 23;
  /** Activity request codes of this activity. */
  private static final int SCAN_QR_CODE = 4;
  /**
   * Any other code reaching onActivityResult goes to the waiting Cordova plugin, so plugin request
   * codes must stay clear of 4 to 9 and 23.
   */
  private static final int PHOTO_FROM_GALLERY = 5;
  private static final int PHOTO_FROM_CAMERA = 6;
  private static final int CROP_PHOTO = 7;
  private static final int FILE_CHOOSER = 8;
  private static final int SETTINGS = 9;

  /**
   * Taken from the application when this activity is constructed; the lifecycle, key, menu and
   * result events below are forwarded to it.
   */
  private final OnScreenDisplayStateContext context = OtcApplication.getOnScreenDisplayStateContext();

  /** True when the layout has the three panes side by side. */
  private boolean mMultiPane;
  /** True between onResume and onPause. */
  private boolean active;
  /**
   * Stays null unless the preference is on at onCreate, and every use checks for null.
   */
  private PresentationExternalScreen externalScreen = null;
  /** The plugin waiting for an activity result. */
  private CordovaPlugin activityResultCallback = null;

  @Override
  protected void onCreate(final Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.main);
    // The custom action bar every menu update works on; the states show or hide it.
    OtcApplication.getActionBarMgr().init(this);
    // The class of the inflated panes container tells the layout variant: only a
    // ThreePanesContainerLayout counts as multi-pane.
    mMultiPane = findViewById(R.id.panesContainer) instanceof ThreePanesContainerLayout;

    // Create external screen if requested
    if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pref_presentation_external_screen_enabled", false)) {
      // The preference is read only here, so changing it takes effect on the next creation of the
      // activity.
      externalScreen = new PresentationExternalScreen(this);
    }

    // The panes are bound before the context starts, so the state it starts in has views to show
    // its fragments in.
    bindToStateContext();
    context.onStart();
    // A recreated activity has already handled its intent.
    if (savedInstanceState == null) {
      handleIntent(getIntent());
    }
  }

  @Override
  protected void onNewIntent(final Intent intent)
  {
    super.onNewIntent(intent);
    // Keeps getIntent() returning the newest intent rather than the one that first created the
    // activity.
    setIntent(intent);
    // LogoutDisplayed resets the state machine to Init and relaunches this activity: the new
    // intent starts it again.
    context.onStart();
    handleIntent(intent);
  }

  @Override
  protected void onStart()
  {
    super.onStart();
    // Bound again before the activity results, which come before onResume.
    bindToStateContext();
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    active = true;
    // onStart has already bound the panes; binding once more covers a resume without a stop, such
    // as after the permission prompt or a dialog-styled activity.
    bindToStateContext();
    if (externalScreen != null) {
      externalScreen.onResume();
    }
  }

  @Override
  protected void onPause()
  {
    // Cleared before the context hears of the pause, so anything it runs already sees the screen
    // as inactive.
    active = false;
    context.onMainActivityPause();
    if (externalScreen != null) {
      externalScreen.onPause();
    }
    super.onPause();
  }

  @Override
  protected void onStop()
  {
    super.onStop();
    // A rotation recreates the activity; it is not a stop of the application.
    if (!isChangingConfigurations()) {
      context.onStop();
    }
  }

  @Override
  public void onWindowFocusChanged(final boolean hasFocus)
  {
    super.onWindowFocusChanged(hasFocus);
    if (hasFocus) {
      // Runs on each focus gain, for instance when a dialog over the screen closes, not only the
      // first time.
      context.onMainActivityFocusGained();
    }
  }

  @Override
  public void onBackPressed()
  {
    // super is not called: the context alone decides whether back leaves the screen or moves
    // between states.
    context.onBackPressed();
  }

  /**
   * Gives the panes of this activity to the state context, in the current orientation.
   */
  private void bindToStateContext()
  {
    try {
      // Any orientation other than portrait, including an undefined one, is bound as landscape.
      if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
        context.onPortraitMode(this);
      } else {
        context.onLandscapeMode(this);
      }
    } catch (NullViewException e) {
      // A missing pane view is only logged, and the activity stays unbound until the next call.
      OLog.getLogger().error(TAG, e.reason());
    }
  }

  /**
   * Ends the screen. The logout, if any, is the state context's: it calls this once done.
   */
  public void onExit()
  {
    finish();
  }

  /**
   * Fixed in onCreate from the inflated layout; a rotation recreates the activity and computes it
   * again.
   */
  public boolean ismMultiPane()
  {
    return mMultiPane;
  }

  public boolean isActive()
  {
    return active;
  }

  /**
   * @return the second screen manager, or null when the preference does not enable it
   */
  public PresentationExternalScreen getPresentationExternalScreen()
  {
    return externalScreen;
  }

  // ---------------------------------------------------------------------------------------------
  // Options menu

  @Override
  public boolean onCreateOptionsMenu(final Menu menu)
  {
    // The action bar manager builds the menu, and its return value decides whether the menu is
    // shown.
    return OtcApplication.getActionBarMgr().onCreateOptionsMenu(this, menu);
  }

  @Override
  public void onOptionsMenuClosed(final Menu menu)
  {
    OtcApplication.getActionBarMgr().onOptionsMenuClosed(menu);
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item)
  {
    OLog.getLogger().info(TAG, "<From GUI> menu item " + item.getTitle());
    switch (item.getItemId()) {
      case android.R.id.home:
        // The home (app icon) item scrolls the wall back to now instead of navigating up.
        context.onWallScrollToNowRequested();
        break;
      case R.id.action_search:
        context.onShowHideSearchContacts();
        break;
      case R.id.action_favourites:
        context.onShowHideFavourites();
        break;
      case R.id.action_add:
        // StageDisplayed shows this item on the meetings list only (spinner state 1): it adds a
        // meeting there. Elsewhere it is the state's action button.
        if (context.getCurrentState() instanceof StageDisplayed) {
          context.onMeetingEdition(OtcApplication.getMeetingMgr().getMeetingUnderCreation());
        } else {
          context.onActionButtonPressed();
        }
        break;
      case R.id.action_add_meeting:
        context.onMeetingEdition(OtcApplication.getMeetingMgr().getMeetingUnderCreation());
        break;
      case R.id.action_meeting:
        context.onMeetingsSelected(null);
        break;
      case R.id.action_vm:
      case R.id.action_vm_unread:
        context.onVoiceMessagesSelected(null);
        break;
      case R.id.action_dialer:
        final OutgoingCallDialpadFragment dialpad = new OutgoingCallDialpadFragment();
        // Retained so that the dialpad and what was typed survive a configuration change.
        dialpad.setRetainInstance(true);
        dialpad.setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
        dialpad.show(getFragmentManager(), OutgoingCallDialpadFragment.class.toString());
        break;
      case R.id.action_hunting_group:
        OtcApplication.getHuntingGroupMgr().showDialog();
        break;
      case R.id.menu_delete_all_log:
        confirmDeleteAllLog();
        break;
      case R.id.action_help:
        context.setState(new HelpDisplayed(context));
        break;
      case R.id.action_settings:
        // Started for a result, so that the SETTINGS case in onActivityResult can refresh the
        // external screen on return.
        startActivityForResult(new Intent(this, SettingsPreferencesActivity.class), SETTINGS);
        break;
      case R.id.action_about:
        new AboutDialog(this, false).show();
        break;
      case R.id.action_send_survey:
        OtcApplication.getInstance().getLogMailSender(this).sendSurveyByMail();
        break;
      case R.id.action_exit:
        // This activity is the dialog's listener, so the answer arrives in onExitOK or onExitKO.
        new ExitDialog(this, TAG, this).show();
        break;
      default:
        // Items not handled here go to the platform's default handling.
        return super.onOptionsItemSelected(item);
    }
    return true;
  }

  /**
   * Asks before clearing the history shown by the wall filter: missed calls are acknowledged, read
   * voice messages deleted, and otherwise every log is deleted.
   */
  private void confirmDeleteAllLog()
  {
    // Read once, when the dialog opens; the Yes handler uses this captured value even if the wall
    // filter changes meanwhile. For example, 3 shows ack_all_missed_call_popup and acknowledges
    // the missed calls, 2 deletes the voice message logs, and 0, 1 or any other value deletes all
    // logs.
    final int spinnerState = context.getSpinnerState();
    final int message = spinnerState == 3 ? R.string.ack_all_missed_call_popup
        : spinnerState == 2 ? R.string.delete_all_vm_popup : R.string.delete_all_popup;
    // No has no listener: the dialog just closes and nothing is deleted.
    new OtcAlertDialog.Builder(this).setMessage(message).setNegativeButton(android.R.string.no, null)
        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            final HistoryMgr historyMgr = OtcApplication.getHistoryMgr();
            if (spinnerState == 3) {
              historyMgr.acknowledgeAllMissedCall();
            } else if (spinnerState == 2) {
              historyMgr.deleteAllVMLog();
            } else {
              historyMgr.deleteAllLog();
            }
          }
        }).show();
  }

  @Override
  public void onExitOK()
  {
    // Exit is confirmed; what ending involves is left to the state context.
    context.onExit();
  }

  /**
   * A refused exit needs no action: the dialog has already closed.
   */
  @Override
  public void onExitKO()
  {
  }

  // ---------------------------------------------------------------------------------------------
  // Fragment listeners

  @Override
  public void onWallEntrySelected(final WallItem wallItem, final int scrollPosition)
  {
    // The scroll position is dropped, because the context only needs the selected item.
    context.onWallEntrySelected(wallItem);
  }

  @Override
  public void onStageDetailsSelected(final WallItem wallItem)
  {
    context.onDetailSelected(wallItem);
  }

  @Override
  public void onCloseDetailSelected()
  {
    context.onHideRightPanel();
  }

  @Override
  public void onPhoneNumberSelected(final String phoneNumber)
  {
    context.onPhoneNumberSelected(phoneNumber);
  }

  // ---------------------------------------------------------------------------------------------
  // Intents of the notifications, the incoming call toast and InfraObserver

  private void handleIntent(final Intent intent)
  {
    // Everything here is driven by the extras, so an intent without any, such as a plain launch,
    // changes nothing.
    final Bundle extras = intent.getExtras();
    if (extras == null) {
      return;
    }
    OLog.getLogger().info(TAG, "handleIntent() " + extras.keySet());
    // The keys are tested in this order and only the first key found is acted on, so an intent
    // that carries several keys is handled by the earliest.
    if (extras.containsKey(getString(R.string.display_missed_calls))) {
      context.onMissedCallsSelected(null);
    } else if (extras.containsKey(getString(R.string.display_new_voice_messages))) {
      context.onVoiceMessagesSelected(null);
    } else if (extras.containsKey(getString(R.string.display_new_instant_messages))) {
      // With a known conversation, the wall selects it and its instant messages open; otherwise
      // the instant messages list is shown.
      final Conversation conversation = findConversation(extras);
      if (conversation != null) {
        context.onWallEntrySelected(conversation);
        context.onShowIM(conversation);
      } else {
        context.onInstantMessagesSelected(null);
      }
    } else if (extras.containsKey(getString(R.string.display_next_meetings))) {
      // The meeting is looked up by the id extra, and the result is given to the context as the
      // one to select.
      context.onMeetingsSelected(OtcApplication.getMeetingMgr().findMeetingWallItemById(extras.getString(getString(R.string.id))));
    } else if (extras.containsKey(getString(R.string.display_dashboard))) {
      context.onAllCallsSelected(null);
    } else if (extras.containsKey(getString(R.string.upload_error_notification))) {
      // Opening this notification only cancels it; the screen does not change.
      OtcApplication.getNotificationMgr().cancelUploadErrorNotification();
    } else if (extras.containsKey(getString(R.string.answer_conversation))) {
      final Conversation conversation = findConversation(extras);
      if (conversation != null) {
        // A conversation that can no longer be found, for example one already ended, is ignored
        // without a message.
        OtcApplication.getCommunicationMgr().acceptConversation(conversation);
      }
    } else if (extras.containsKey(getString(R.string.release_conversation))) {
      final Conversation conversation = findConversation(extras);
      if (conversation != null) {
        OtcApplication.getCommunicationMgr().endCall(conversation);
      }
    } else if (extras.containsKey(getString(R.string.display_incoming_conversation))) {
      // The conversation is already selected; it is shown over the lock screen. InfraObserver
      // clears these flags when the conversation is removed.
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
    }
  }

  /**
   * @return the conversation with the call identifiers of the extras, or null
   */
  private Conversation findConversation(final Bundle extras)
  {
    // The two-argument Bundle.getString returns the default for a missing or null value, so
    // CallIdentifiers always gets strings, possibly empty.
    final CallIdentifiers callIds = new CallIdentifiers(extras.getString(getString(R.string.callID), ""),
        extras.getString(getString(R.string.sipSessionId), ""), extras.getString(getString(R.string.gsmId), ""));
    final CommunicationMgr communicationMgr = OtcApplication.getCommunicationMgr();
    // A negative index means no match and yields null; otherwise the int overload is given that
    // index.
    final int index = communicationMgr.getCommunicationHistoryIndex(callIds);
    return index >= 0 ? communicationMgr.getCommunicationHistoryIndex(index) : null;
  }

  // ---------------------------------------------------------------------------------------------
  // Photo, QR code and file chooser

  public void startScanQrCode()
  {
    // The context hears of the request before the camera activity starts; the credentials come
    // back under SCAN_QR_CODE.
    context.onQrCodeRequest();
    startActivityForResult(new Intent(this, CameraScanActivity.class), SCAN_QR_CODE);
  }

  public void changeMyPhotoFromGallery()
  {
    final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
    intent.setType("image/*");
    // The chooser lets the user pick the app; the uri of the picked image comes back in data and
    // is then cropped.
    startActivityForResult(Intent.createChooser(intent, getString(R.string.select_photo_from_gallery)), PHOTO_FROM_GALLERY);
  }

  public void changeMyPhotoFromCamera()
  {
    final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    // Kept in the application rather than in this activity, and read back under PHOTO_FROM_CAMERA;
    // the camera writes the full-size image to it.
    OtcApplication.setCapturedPhotoUri(newPhotoUri());
    intent.putExtra(MediaStore.EXTRA_OUTPUT, OtcApplication.getCapturedPhotoUri());
    startActivityForResult(intent, PHOTO_FROM_CAMERA);
  }

  /**
   * Picks a document to share in the current conversation or in the meeting under edition: a file,
   * or a photo taken with the camera.
   */
  public void openCameraAndFileChooser()
  {
    if (externalScreen != null) {
      // Set before the chooser is started, since the chooser covers and pauses this activity.
      externalScreen.setOpeningFileChooser(true);
    }
    final Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    OtcApplication.setCapturedPhotoUri(newPhotoUri());
    // The camera entry reuses the captured photo uri, which uploadChosenFile reads when the result
    // carries no data uri.
    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, OtcApplication.getCapturedPhotoUri());
    final Intent fileIntent = new Intent(Intent.ACTION_GET_CONTENT);
    fileIntent.setType("*/*");
    fileIntent.addCategory(Intent.CATEGORY_OPENABLE);
    final Intent chooser = Intent.createChooser(fileIntent, getString(R.string.choose_file));
    // The camera appears beside the document pickers in a single chooser, and both kinds of answer
    // come back under FILE_CHOOSER.
    chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { cameraIntent });
    startActivityForResult(chooser, FILE_CHOOSER);
  }

  /**
   * @return a new file in the photo directory, for the camera to write into
   */
  private Uri newPhotoUri()
  {
    // The time in milliseconds keeps each name new, so the crop output, asked for after the
    // capture, does not overwrite the captured photo.
    return Uri.fromFile(new File(OtcApplication.getContactMgr().getPhotoDirectory(), "photo_" + System.currentTimeMillis() + ".jpg"));
  }

  private void cropPhoto(final Uri photo)
  {
    OtcApplication.setCroppedPhotoUri(newPhotoUri());
    final Intent intent = new Intent("com.android.camera.action.CROP");
    intent.setDataAndType(photo, "image/*");
    intent.putExtra("crop", "true");
    // aspectX and aspectY of 1 ask the crop screen for a square.
    intent.putExtra("aspectX", 1);
    intent.putExtra("aspectY", 1);
    // The crop writes to the cropped uri, and updateMyPhoto decodes it after CROP_PHOTO returns.
    intent.putExtra(MediaStore.EXTRA_OUTPUT, OtcApplication.getCroppedPhotoUri());
    startActivityForResult(intent, CROP_PHOTO);
  }

  /**
   * The cropped photo becomes the user's photo, and is uploaded as the user's avatar.
   */
  private void updateMyPhoto()
  {
    // Decoded from the uri's path, which works because newPhotoUri always builds a file uri.
    final Bitmap photo = BitmapFactory.decodeFile(OtcApplication.getCroppedPhotoUri().getPath());
    if (photo == null) {
      OLog.getLogger().warn(TAG, "updateMyPhoto() no photo in " + OtcApplication.getCroppedPhotoUri());
      return;
    }
    // The in-app avatar is a centre-cropped thumbnail at the small size, converted from dp to
    // pixels; the upload gets the full decoded photo.
    OtcApplication.getInstance().getUser_2().setOtPhoto(ThumbnailUtils.extractThumbnail(photo,
        BitmapUtils.convertDipToPixels(BitmapUtils.smallWidthDp), BitmapUtils.convertDipToPixels(BitmapUtils.smallHeightDp)));
    // The upload runs on the application's executor, off the main thread.
    OtcApplication.getInstance().getExecutor().execute(new UploadPhotoTask(photo, true));
  }

  /**
   * Asks how the chosen file is shared, then adds it to the conversation shown or to the meeting
   * under edition.
   */
  private void uploadChosenFile(final Intent data)
  {
    final File file;
    try {
      // A data uri means a file was picked; without one the camera was used and wrote to the
      // captured photo uri.
      if (data != null && data.getData() != null) {
        file = copyToFile(data.getData());
      } else {
        // No copy is made here, because the camera has already written a local file.
        file = new File(OtcApplication.getCapturedPhotoUri().getPath());
      }
    } catch (IOException e) {
      OLog.getLogger().error(TAG, "uploadChosenFile() " + e.toString());
      Toast.makeText(this, R.string.error_selecting_file, Toast.LENGTH_LONG).show();
      return;
    }

    // The order of these ids is the order of the list rows, and the which argument indexes this
    // array.
    final int[] choices = { R.string.upload_presentation, R.string.upload_attachment, R.string.upload_both };
    new OtcAlertDialog.Builder(this).setTitle(R.string.upload_question)
        .setAdapter(new PopupListAdapter(choices, this), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // Both flags come from the choice: presentation gives document only, attachment gives
            // attachment only, and both gives both flags true.
            final boolean asDocument = choices[which] != R.string.upload_attachment;
            final boolean asAttachment = choices[which] != R.string.upload_presentation;
            OLog.getLogger().info(TAG, "<From GUI> upload " + file.getName() + " document=" + asDocument + " attachment=" + asAttachment);
            // The current state is read when the user answers, not when the file was chosen, so
            // the target is whatever screen is showing then.
            if (context.getCurrentState() instanceof ConversationDisplayed) {
              OtcApplication.getMeetingMgr().addDocument(((ConversationDisplayed) context.getCurrentState()).getConversation(), file, asDocument, asAttachment);
            } else if (context.getMeetingInEdition() != null) {
              OtcApplication.getMeetingMgr().addDocument(context.getMeetingInEdition(), file, asDocument, asAttachment);
            } else {
              OLog.getLogger().warn(TAG, "no conversation or meeting to add " + file.getName() + " to");
            }
          }
        }).show();
  }

  /**
   * Copies the content of the uri into a file of the cache directory, under its display name.
   */
  private File copyToFile(final Uri uri) throws IOException
  {
    // The last path segment is the fallback name when the provider gives no cursor or no row.
    String name = uri.getLastPathSegment();
    final Cursor cursor = getContentResolver().query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null);
    if (cursor != null) {
      if (cursor.moveToFirst()) {
        name = cursor.getString(0);
      }
      cursor.close();
    }
    // new File(name).getName() drops any directory part, so a/b.pdf becomes b.pdf in the cache
    // directory; an existing file with that name is replaced.
    final File file = new File(getCacheDir(), new File(name).getName());
    final InputStream in = getContentResolver().openInputStream(uri);
    try {
      final OutputStream out = new FileOutputStream(file);
      try {
        // The content is copied 8 KiB at a time until read reports the end of the stream.
        final byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) > 0) {
          out.write(buffer, 0, count);
        }
      } finally {
        // The nested finally blocks close the output and then the input, also when the copy
        // throws.
        out.close();
      }
    } finally {
      in.close();
    }
    return file;
  }

  // ---------------------------------------------------------------------------------------------
  // Results

  @Override
  public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
  {
    // Only the first permission's result counts; a denial or an empty result, as given for a
    // cancelled request, does nothing.
    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
      if (requestCode == CAMERA_PERMISSION_FOR_PHOTO) {
        // Once the camera is granted, the action that needed it is started again.
        changeMyPhotoFromCamera();
      } else if (requestCode == CAMERA_PERMISSION_FOR_QR_CODE) {
        startScanQrCode();
      }
    }
  }

  @Override
  protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
  {
    OLog.getLogger().verbose(TAG, "onActivityResult(" + requestCode + ", " + resultCode + ")");
    switch (requestCode) {
      case NATIVE_CONTACT_INSERT:
        // The saved contact was not local: the contacts not yet linked to a native one are looked
        // up again in the native contacts.
        if (resultCode == RESULT_OK) {
          final ContactMgr contactMgr = OtcApplication.getContactMgr();
          for (Contact contact : contactMgr.getContacts()) {
            if (!contact.isLocal()) {
              contactMgr.searchNativeContactsByPhoneNumberOrEmail(contact);
            }
          }
        }
        break;
      case SCAN_QR_CODE:
        if (resultCode == RESULT_OK) {
          // On RESULT_OK the scanner is expected to return data with a credentials extra, which is
          // handed as is to the context.
          context.onCredentialsXmlLoaded(data.getStringExtra("credentials"));
        }
        break;
      case PHOTO_FROM_GALLERY:
        // The gallery's data uri is the image to crop.
        if (resultCode == RESULT_OK && data != null) {
          cropPhoto(data.getData());
        }
        break;
      case PHOTO_FROM_CAMERA:
        if (resultCode == RESULT_OK) {
          // The camera returns no uri here, so the photo is taken from the uri chosen before the
          // capture.
          cropPhoto(OtcApplication.getCapturedPhotoUri());
        }
        break;
      case CROP_PHOTO:
        if (resultCode == RESULT_OK) {
          updateMyPhoto();
        }
        break;
      case FILE_CHOOSER:
        if (resultCode == RESULT_OK) {
          // data may be null when the camera answered the chooser; uploadChosenFile handles that
          // case.
          uploadChosenFile(data);
        }
        break;
      case SETTINGS:
        if (externalScreen != null) {
          // Runs for any result code that settings returns.
          externalScreen.onActivityResultAfterSettings();
        }
        break;
      default:
        // A result for the plugin that started the activity; it gets one result.
        final CordovaPlugin callback = activityResultCallback;
        // Cleared before the call, so a plugin that starts another activity from its callback can
        // register itself again.
        activityResultCallback = null;
        if (callback != null) {
          callback.onActivityResult(requestCode, resultCode, data);
        }
    }
  }

  // ---------------------------------------------------------------------------------------------
  // CordovaInterface

  @Override
  public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode)
  {
    // The plugin is recorded first; only one can wait at a time, and a later call replaces it.
    setActivityResultCallback(command);
    startActivityForResult(intent, requestCode);
  }

  @Override
  public void setActivityResultCallback(CordovaPlugin plugin)
  {
    activityResultCallback = plugin;
  }

  @Override
  public Activity getActivity()
  {
    return this;
  }

  @Override
  public Object onMessage(String id, Object data)
  {
    // No messages are handled here; every id gets null.
    return null;
  }

  @Override
  public ExecutorService getThreadPool()
  {
    // Plugins run their background work on the application's Cordova executor.
    return OtcApplication.getInstance().getCordovaExecutor();
  }

  @Override
  public void requestPermission(CordovaPlugin plugin, int requestCode, String permission)
  {
    // Activity.requestPermissions exists from API 23; below that the request is only logged and
    // the plugin gets no answer.
    if(Build.VERSION.SDK_INT >= 23) {
      String[] permissions = { permission };
      // The answer arrives in onRequestPermissionsResult under the plugin's request code.
      getActivity().requestPermissions(permissions, requestCode);
    } else {
      OLog.getLogger().verbose(TAG, "requestPermission - Not supported yet.");
    }
  }

  @Override
  public void requestPermissions(final CordovaPlugin plugin, final int requestCode, final String[] permissions)
  {
    if(Build.VERSION.SDK_INT >= 23) {
      getActivity().requestPermissions(permissions, requestCode);
    } else {
      OLog.getLogger().verbose(TAG, "requestPermission - Not supported yet.");
    }
  }

  @Override
  public boolean hasPermission(String permission)
  {
    // Below API 23 permissions are granted at install time, so every permission is reported as
    // held.
    if(Build.VERSION.SDK_INT >= 23) {
      // The check is made on the base context; any result other than PERMISSION_GRANTED gives
      // false.
      if(getBaseContext().checkSelfPermission( permission ) == PackageManager.PERMISSION_GRANTED)
      {
        return true;
      }
      else
      {
        return false;
      }
    } else {
      return true;
    }
  }
}
