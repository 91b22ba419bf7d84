/*
 * Draws one row of the wall list entirely on a Canvas: up to four avatar tiles, a presence bar, a
 * state badge, local and favourite markers, a missed counter, two text lines and a date or time
 * label. updateContent binds a WallItem and derives the texts, counter, badge, paints and avatar
 * list from it. It also schedules a blink runnable that swaps one avatar tile every 3 s and, for a
 * Conversation, a refresh runnable that alternates the progress badge every 500 ms. onMeasure
 * stores the width, and onLayout builds WallEntryCoordinates for it, ellipsizes the texts and
 * builds the StaticLayouts that onDraw reads. Contact and item observers are registered only while
 * the view is attached, and are removed on detach or when the view is rebound. Bitmaps, paints,
 * the date format and the default row height are static, shared by all rows, and loaded once by
 * the first instance constructed.
 */
package com.lorrero.otc.gui.wall;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.lorrero.otc.R;
import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.gui.contextual_action_bar.IMultiSelectableView;
import com.lorrero.otc.gui.conversation.im.ImSessionLauncher;
import com.lorrero.otc.infra.data_model.CallWallItem;
import com.lorrero.otc.infra.data_model.Contact;
import com.lorrero.otc.infra.data_model.Conversation;
import com.lorrero.otc.infra.data_model.IMWallItem;
import com.lorrero.otc.infra.data_model.MeetingItem;
import com.lorrero.otc.infra.data_model.MeetingWallItem;
import com.lorrero.otc.infra.data_model.PastWallItem;
import com.lorrero.otc.infra.data_model.Presence;
import com.lorrero.otc.infra.data_model.StatusInformation;
import com.lorrero.otc.infra.data_model.VoiceMessagingWallItem;
import com.lorrero.otc.infra.data_model.WallItem;
import com.lorrero.otc.infra.mw_proxy.OtcObserver;
import com.lorrero.otc.utils.DateConverter;
import com.lorrero.otc.utils.MultiMap;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class OptimizedWallEntry extends View implements IMultiSelectableView {

  private final static String TAG = OptimizedWallEntry.class.getSimpleName();

  /**
   * Guards the one-time static setup in init; once true, later instances reuse what the first
   * Context loaded.
   */
  private static boolean resourcesLoaded = false;

  /**
   * Drawn alone when a row has no avatars, and used as padding by updateAvatars for contacts that
   * have no thumbnail.
   */
  private static Bitmap defaultAvatar;

  /**
   * Rebuilt by updateAvatars; its size picks the tile arrangement in onDraw (0, 1, 2, 3, or 4 and
   * more).
   */
  private List<Bitmap> avatars;
  /**
   * Badge drawables are loaded per instance in init, so the bounds set on them by
   * updateTextLayouts and refreshRunnable belong to this row only; getBadge picks one.
   */
  private Drawable meetingActiveBadge;
  private Drawable meetingProgress1Badge;
  private Drawable meetingProgress2Badge;
  private Drawable meetingFutureBadge;
  private Drawable meetingMissedBadge;
  private Drawable meetingPastBadge;
  private Drawable audioProgress1Badge;
  private Drawable audioProgress2Badge;
  private Drawable audioMissedBadge;
  private Drawable audioPastBadge;
  private Drawable voicemailMissedBadge;
  private Drawable voicemailPastBadge;
  private Drawable imProgress1Badge;
  private Drawable imProgress2Badge;
  private Drawable imPastBadge;
  private Drawable imMissedBadge;

  /**
   * The white variants are drawn only for a highlighted Conversation, where the background is the
   * on-stage one.
   */
  private static Bitmap localBitmap;
  private static Bitmap localWhiteBitmap;
  private static Bitmap favoriteBitmap;
  private static Bitmap favoriteWhiteBitmap;

  /**
   * These paints are static, and updateTextLayouts sets their text size from the current
   * coordinates, so all rows share the size set last.
   */
  private static final TextPaint mainTextPaint=new TextPaint(); // dark (no missed, not a conversation)
  private static final TextPaint missedMainTextPaint=new TextPaint(); // red (missed, not a conversation)
  private static final TextPaint highlightedMainTextPaint=new TextPaint(); // white (conversation on stage)
  private static final TextPaint conversationMainTextPaint=new TextPaint(); // purple (conversation not on stage)

  private static final TextPaint secondaryTextPaint=new TextPaint(); // grey (not a conversation)
  private static final TextPaint highlightedSecondaryTextPaint=new TextPaint(); // white (conversation on stage)
  private static final TextPaint conversationSecondaryTextPaint=new TextPaint(); // light purple (conversation not on stage)

  /**
   * Point at one of the static paints above; updateTextPaints switches them on item kind,
   * highlight and missed count.
   */
  private TextPaint mainInfoPaint=mainTextPaint;
  private TextPaint secondaryInfoPaint=secondaryTextPaint;

  /**
   * Badge paint draws the date label; counter paint draws the missed count inside
   * counterBackground.
   */
  private static final TextPaint badgeTextPaint=new TextPaint();
  private static final TextPaint counterTextPaint=new TextPaint();
  /**
   * Fill colours for the presence bar, chosen by paintForPresence.
   */
  private static final Paint presenceOnlinePaint=new Paint();
  private static final Paint presenceOnThePhonePaint=new Paint();
  private static final Paint presenceOfflinePaint=new Paint();
  private static final Paint presenceComingSoonPaint=new Paint();
  private static final Paint presenceUnknownPaint=new Paint();

  /**
   * Pattern read from resources; used for items not dated today, with the result upper-cased.
   */
  private static SimpleDateFormat dateFormat;

  private Paint presencePaint;

  /**
   * True between onAttachedToWindow and onDetachedFromWindow; observers are added only while this
   * is true.
   */
  private boolean attached;

  /**
   * Quadrant (0 to 3) that rotateAvatar replaces next; wraps from 4 back to 0.
   */
  private int imageSlot;
  /**
   * Bitmaps shown in the four quadrants when there are four or more avatars; onDraw puts third
   * top-left, first bottom-left, second top-right and fourth bottom-right.
   */
  private Bitmap firstAvatar;
  private Bitmap secondAvatar;
  private Bitmap thirdAvatar;
  private Bitmap fourthAvatar;

  /**
   * Position in avatars of the next bitmap rotateAvatar brings in; wraps to 0 at the end of the
   * list.
   */
  private int imageIndex;

  private Drawable badge;
  private boolean isLocal;
  private boolean isFavourite;

  /**
   * Created lazily by scheduleRefresh and scheduleBlink, and removed and set to null on detach so
   * the next schedule call creates them again.
   */
  private Handler refreshHandler;
  private Handler blinkHandler;

  private boolean multiSelected = false;
  private boolean highlighted = false;

  private Drawable pastFutureBackground = null;
  private Drawable pastFutureOnStageBackground = null;
  private Drawable conversationBackground = null;
  private Drawable conversationOnStageBackground = null;
  private Drawable multiSelectedOnStageBackground = null;
  private Drawable multiSelectedBackground = null;
  /**
   * Last drawable passed to setBackground; updateBackground compares against it so setBackground
   * runs only when the choice changes.
   */
  private Drawable currentBackground = null;

  /**
   * Flipped on each getConversationBadge call, so successive refresh ticks alternate between the
   * two progress frames.
   */
  private boolean progressToggle;
  /**
   * Last measured size; width is the input to WallEntryCoordinates.forWidth.
   */
  private int height=0;
  private int width=0;

  private static final String TIME_FORMAT_12H = "hh:mm aa";
  private static final String TIME_FORMAT_24H = "kk:mm";

  /**
   * Refresh period for the conversation badge and period of the avatar rotation.
   */
  final int refreshDelayMs = 500;
  final int blinkDelayMs = 3000;

  private WallItem wallItem;
  private boolean pastSingleContact;
  /**
   * Empty for a Conversation, a time for items dated today, otherwise a formatted date.
   */
  private String dateText = "";
  /**
   * Ellipsized form of mainInfo built by updateTextLayouts; onDraw draws this, so a change to
   * mainInfo shows only after a layout pass.
   */
  private CharSequence mainInfoText;
  private String mainInfo = "";
  private CharSequence secondaryInfoText;
  private String secondaryInfo = "";
  /**
   * Missed or unread count shown in the counter; 0 hides the counter and selects the non-missed
   * badge and paint.
   */
  private int missedNumber = 0;

  private StaticLayout badgeTextLayout;
  /**
   * Static default row height, used by measureHeight whenever the height spec is not EXACTLY.
   */
  private static int wallItemHeight;
  private Drawable counterBackground;
  /**
   * "1" to "9", or "9+" for ten and above.
   */
  private String counterText;
  private StaticLayout counterLayout;
  /**
   * Loaded on first need and reused for every later binding of this view.
   */
  private Animation blinkAnimation;

  /**
   * Both observers are created once in init and reused across rebinding; equals on each compares
   * identity, so deleteObserver finds the same object.
   */
  private Contact.ContactObserver contactObserver;
  private WallItem.WallItemObserver wallItemObserver;
  /**
   * Contacts that currently hold contactObserver, kept so they can all be removed even after the
   * item's contact list has changed.
   */
  private final List<Contact> observedContacts = new ArrayList<Contact>();

  private String timeFormat;

  /**
   * Null until the first onLayout, or until refreshRunnable builds it; onDraw and onTouchEvent
   * read it without a null check.
   */
  private WallEntryCoordinates coordinates;

  private boolean updatePending;

  /**
   * Repeats every 500 ms while the bound item is a Conversation; each run calls getBadge, which
   * flips progressToggle and so alternates the badge frame.
   */
  private final Runnable refreshRunnable = new Runnable() {

    @Override
    public void run() {
      if (wallItem instanceof Conversation) {
        badge = getBadge(wallItem);
        // A freshly picked drawable has no bounds yet; if layout has not run but a width is known,
        // building the coordinates here also sets bounds and text layouts through
        // updateTextLayouts.
        if (coordinates == null) {
          if (width > 0) {
            coordinates = WallEntryCoordinates.forWidth(getContext(), width);
            updateTextLayouts();
          }
          OLog.getLogger().warn(TAG, "coordinates is null");
        } else {
          badge.setBounds(coordinates.imageBadgeLogRect);
        }
        invalidate();
        // Reposting is what keeps the loop alive; only the Conversation branch reposts, so after
        // rebinding to another item kind the chain ends at its next tick.
        refreshHandler.postDelayed(this, refreshDelayMs);
      }
    }

  };

  /**
   * Swaps one avatar tile every 3 s; it stops only when the list is empty, so with one to four
   * avatars it keeps reposting although rotateAvatar changes no tile.
   */
  private final Runnable blinkRunnable = new Runnable() {

    @Override
    public void run() {
      int posInc = rotateAvatar();
      if (posInc > 0) {
        invalidate();
        blinkHandler.postDelayed(this, blinkDelayMs);
      }
    }

  };

  /**
   * Replaces one quadrant per call. With 6 avatars, updateAvatars leaves imageIndex at 4; with
   * imageSlot at 0 the calls give first=avatars[4], then second=avatars[5], then the index wraps
   * and third=avatars[0]. Returns the avatar count, which the caller uses as its continue flag.
   */
  private int rotateAvatar(){
    if (imageIndex >= avatars.size()) {
      imageIndex = 0;
    }

    if(imageSlot >=4){
      imageSlot = 0;
    }
    // With four or fewer avatars every one is already visible, so only the counters advance.
    if(avatars.size() > 4){
      switch (imageSlot) {
        case 0:
          firstAvatar = avatars.get(imageIndex);
          break;
        case 1:
          secondAvatar = avatars.get(imageIndex);
          break;
        case 2:
          thirdAvatar =  avatars.get(imageIndex);
          break;
        case 3:
          fourthAvatar = avatars.get(imageIndex);
        default:
          break;
      }
    }
    imageSlot++;
    imageIndex++;
    return avatars.size();
  }

  /**
   * All three standard View constructors funnel into init.
   */
  public OptimizedWallEntry(Context context) {
    super(context);
    init(context);
  }
  
  public OptimizedWallEntry(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }
  
  public OptimizedWallEntry(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init(context);
  }
  
  /**
   * Loads shared resources once, then per-instance drawables and rotation state; the 12/24-hour
   * choice is read from the system setting here, once per instance.
   */
  private void init(Context context){
    Resources res = context.getResources();

    // The static block uses the Resources of whichever Context constructs the first instance.
    if (!resourcesLoaded) {
      wallItemHeight = res.getDimensionPixelSize(R.dimen.wall_item_height);

      defaultAvatar = BitmapFactory.decodeResource(res, R.drawable.avatar0);
      localBitmap = BitmapFactory.decodeResource(res, R.drawable.log_contact_local);
      localWhiteBitmap = BitmapFactory.decodeResource(res, R.drawable.log_contact_local_white);
      favoriteBitmap = BitmapFactory.decodeResource(res, R.drawable.log_contact_favorite_on);
      favoriteWhiteBitmap = BitmapFactory.decodeResource(res, R.drawable.log_contact_favorite_on_white);
      mainTextPaint.setAntiAlias(true);
      missedMainTextPaint.setAntiAlias(true);
      highlightedMainTextPaint.setAntiAlias(true);
      conversationMainTextPaint.setAntiAlias(true);
      secondaryTextPaint.setAntiAlias(true);
      highlightedSecondaryTextPaint.setAntiAlias(true);
      conversationSecondaryTextPaint.setAntiAlias(true);

      // The typeface asset paths come from string resources; each call creates a separate
      // Typeface.
      mainTextPaint.setTypeface(Typeface.createFromAsset(context.getAssets(), context.getString(R.string.roboto_bold)));
      missedMainTextPaint.setTypeface(Typeface.createFromAsset(context.getAssets(), context.getString(R.string.roboto_bold)));
      highlightedMainTextPaint.setTypeface(Typeface.createFromAsset(context.getAssets(), context.getString(R.string.roboto_bold)));
      conversationMainTextPaint.setTypeface(Typeface.createFromAsset(context.getAssets(), context.getString(R.string.roboto_bold)));
      secondaryTextPaint.setTypeface(Typeface.createFromAsset(context.getAssets(), context.getString(R.string.roboto_regular)));
      highlightedSecondaryTextPaint.setTypeface(Typeface.createFromAsset(context.getAssets(), context.getString(R.string.roboto_regular)));
      conversationSecondaryTextPaint.setTypeface(Typeface.createFromAsset(context.getAssets(), context.getString(R.string.roboto_regular)));

      mainTextPaint.setColor(res.getColor(R.color.Black));
      missedMainTextPaint.setColor(res.getColor(R.color.wall_Red));//Red
      highlightedMainTextPaint.setColor(res.getColor(R.color.White));//White
      conversationMainTextPaint.setColor(res.getColor(R.color.wall_Purple));//Purple
      secondaryTextPaint.setColor(res.getColor(R.color.wall_Grey));
      highlightedSecondaryTextPaint.setColor(res.getColor(R.color.White));//White
      conversationSecondaryTextPaint.setColor(res.getColor(R.color.wall_light_Purple));//light Purple

      presenceOnlinePaint.setColor(res.getColor(R.color.PresenceOnline));
      presenceOnThePhonePaint.setColor(res.getColor(R.color.PresenceOnThePhone));
      presenceOfflinePaint.setColor(res.getColor(R.color.PresenceOffline));
      presenceComingSoonPaint.setColor(res.getColor(R.color.PresenceComingSoon));
      presenceUnknownPaint.setColor(res.getColor(R.color.PresenceUnknown));

      badgeTextPaint.setAntiAlias(true);
      badgeTextPaint.setTypeface(Typeface.createFromAsset(context.getAssets(), context.getString(R.string.roboto_bold)));
      badgeTextPaint.setColor(res.getColor(R.color.White));

      counterTextPaint.setAntiAlias(true);
      counterTextPaint.setColor(res.getColor(R.color.White));
      counterTextPaint.setTypeface(Typeface.createFromAsset(context.getAssets(), context.getString(R.string.roboto_regular)));

      // SimpleDateFormat is built with the default locale at the time of first load.
      dateFormat = new SimpleDateFormat(getContext().getString(R.string.wall_entry_simple_date_format));
      resourcesLoaded = true;
    }
    meetingActiveBadge = res.getDrawable(R.drawable.log_badge_meeting_active);
    meetingProgress1Badge = res.getDrawable(R.drawable.log_badge_meeting_progress1);
    meetingProgress2Badge = res.getDrawable(R.drawable.log_badge_meeting_progress2);
    meetingFutureBadge = res.getDrawable(R.drawable.log_badge_meeting_future);
    meetingMissedBadge = res.getDrawable(R.drawable.log_badge_meeting_missed);
    meetingPastBadge = res.getDrawable(R.drawable.log_badge_meeting_past);
    audioProgress1Badge = res.getDrawable(R.drawable.log_badge_audio_progress1);
    audioProgress2Badge = res.getDrawable(R.drawable.log_badge_audio_progress2);
    audioMissedBadge = res.getDrawable(R.drawable.log_badge_audio_missed);
    audioPastBadge = res.getDrawable(R.drawable.log_badge_audio_past);
    voicemailMissedBadge = res.getDrawable(R.drawable.log_badge_vm_missed);
    voicemailPastBadge = res.getDrawable(R.drawable.log_badge_vm_past);
    imProgress1Badge = res.getDrawable(R.drawable.log_badge_im_progress1);
    imProgress2Badge = res.getDrawable(R.drawable.log_badge_im_progress2);
    imPastBadge = res.getDrawable(R.drawable.log_badge_im_past);
    imMissedBadge = res.getDrawable(R.drawable.log_badge_im_missed);

    // Rotation and timer state start empty; updateContent fills them when an item is bound.
    imageSlot = 0;
    avatars = new ArrayList<Bitmap>();
    imageIndex = 0;
    pastSingleContact = false;
    refreshHandler = null;
    blinkHandler = null;

    pastFutureBackground = res.getDrawable(R.drawable.log_cell_past_future);
    pastFutureOnStageBackground = res.getDrawable(R.drawable.log_cell_past_future_on_stage);
    conversationBackground= res.getDrawable(R.drawable.log_cell_conversation);
    conversationOnStageBackground= res.getDrawable(R.drawable.log_cell_conversation_on_stage);
    multiSelectedOnStageBackground=res.getDrawable(R.drawable.log_cell_multiselected_on_stage);
    multiSelectedBackground=res.getDrawable(R.drawable.log_cell_multiselected);
    counterBackground = res.getDrawable(R.drawable.oval_background_small);

    contactObserver = createContactObserver();
    wallItemObserver = createWallItemObserver();


    // Only the pattern is chosen here; updateContent formats today's times with it.
    if (DateFormat.is24HourFormat(getContext())) {
      timeFormat = TIME_FORMAT_24H;
    } else {
      timeFormat = TIME_FORMAT_12H;
    }
    
    multiSelected = false;
    highlighted = false;
  }
  
  /**
   * Rebinds this recycled view to another item. Observers must be removed while this.wallItem
   * still refers to the old item, because deleteObservers detaches from the current item. They
   * are only added while attached; otherwise onAttachedToWindow adds them.
   */
  public void updateContent(WallItem wallItem) {
	deleteObservers();
	this.wallItem = wallItem;
	if (attached) {
	  addObservers();
	}
	// For a MeetingWallItem the list holds the owner first, then the item's contacts.
	List<Contact> contacts = getContactList(wallItem);
	// Reset before recomputing, so values from the item this recycled view showed before do not
	// carry over.
	missedNumber = 0;
	isFavourite = false;
	isLocal = false;

	// The counter and the favourite and local markers apply only to past items; getMissedNumber
	// itself returns 0 unless there is exactly one contact.
	if (wallItem instanceof PastWallItem) {
	  missedNumber = getMissedNumber();
	  if (wallItem.getContacts().size() == 1) {
		pastSingleContact = true;
		if (contacts.size() == 1) {
		  isFavourite = contacts.get(0).isFavourite();
		  isLocal = contacts.get(0).isLocal();
		} else {
		  isFavourite = false;
		  isLocal = false;
		}
	  }
	}

	// Order matters: missedNumber is set above before getBadge and updateTextPaints, which read
	// it, and getPresencePaint reads this.wallItem, which is assigned earlier.
	presencePaint = getPresencePaint(wallItem);
	badge = getBadge(wallItem);
	mainInfo = getMainInfo(wallItem);
	secondaryInfo = getSecondaryInfo(wallItem);
	updateTextPaints();
	DateConverter dateConverter = new DateConverter(wallItem.getBeginDate());
	if (wallItem instanceof Conversation) {
	  dateText = "";
	} else if (dateConverter.isToday()) {
	  // For example, 14:05 is shown as "14:05" with the 24-hour pattern and "02:05 PM" with the
	  // 12-hour one.
	  dateText = "" + DateFormat.format(timeFormat, wallItem.getBeginDate());
	} else {
	  dateText = "" + dateFormat.format(wallItem.getBeginDate()).toUpperCase();
	}

	// The first avatar swap happens 2 s after binding, then every blinkDelayMs.
	updateAvatars();
	scheduleBlink(2000);

	if (wallItem instanceof Conversation) {
	  scheduleRefresh(refreshDelayMs);
	}

	//Activate Notification for incoming conversation or remove
	if (wallItem instanceof Conversation && (!((Conversation) wallItem).isImRead() || !((Conversation) wallItem).isSharingSeen())) {
	  if (blinkAnimation == null) {
		blinkAnimation = AnimationUtils.loadAnimation(OtcApplication.getInstance().getApplicationContext(), R.anim.anim_blink);
	  }
	  this.startAnimation(blinkAnimation);
	} else {
	  this.clearAnimation();
	}

	// The texts changed, and ellipsizing and the StaticLayouts are rebuilt only in onLayout, so a
	// layout pass is requested.
	requestLayout();
  }
  
  /**
   * Removing the pending runnable before posting keeps a single refresh chain per view; a new
   * Handler binds to the calling thread's Looper.
   */
  private void scheduleRefresh(int millis) {
    if (refreshHandler == null) {
      refreshHandler = new Handler();
    } else {
      refreshHandler.removeCallbacks(refreshRunnable);
    }
    refreshHandler.postDelayed(refreshRunnable, millis);
  }

  /**
   * Same single-chain rule for the avatar rotation.
   */
  private void scheduleBlink(int millis) {
    if (blinkHandler == null) {
      blinkHandler = new Handler();
    } else {
      blinkHandler.removeCallbacks(blinkRunnable);
    }
    blinkHandler.postDelayed(blinkRunnable, millis);
  }
  
  /**
   * Set the item background
   */
  
  private void updateBackground() {

	Drawable wantedBackground;
	if(wallItem instanceof Conversation){
      if (highlighted) {
        wantedBackground = conversationOnStageBackground;
      } else {
        wantedBackground = conversationBackground;
      }
    }else if(isMultiSelected()) {
      if (highlighted) {
        wantedBackground = multiSelectedOnStageBackground;
      } else {
        wantedBackground = multiSelectedBackground;
      }
    }else {
      if (highlighted) {
        wantedBackground = pastFutureOnStageBackground;
      } else {
        wantedBackground = pastFutureBackground;
      }
    }
    // Because draw calls this on every frame, the identity check keeps setBackground from running
    // again when nothing changed.
    if (wantedBackground != currentBackground) {
      setBackground(wantedBackground);
      currentBackground = wantedBackground;
    }  
  }

  /**
   * Requires coordinates and badge to be set. Sizes go on the shared static paints, so every row's
   * text size follows the last coordinates built.
   */
  private void updateTextLayouts() {
    mainTextPaint.setTextSize(coordinates.mainInfoLogTextSize);
    missedMainTextPaint.setTextSize(coordinates.mainInfoLogTextSize);
    highlightedMainTextPaint.setTextSize(coordinates.mainInfoLogTextSize);
    conversationMainTextPaint.setTextSize(coordinates.mainInfoLogTextSize);

    secondaryTextPaint.setTextSize(coordinates.secondaryInfoLogTextSize);
    highlightedSecondaryTextPaint.setTextSize(coordinates.secondaryInfoLogTextSize);
    conversationSecondaryTextPaint.setTextSize(coordinates.secondaryInfoLogTextSize);


    // Measured with mainTextPaint even when another paint draws the text; all main paints share
    // typeface and size, so the ellipsized width matches.
    mainInfoText= TextUtils.ellipsize(mainInfo,mainTextPaint,coordinates.mainInfoLogWidth, TextUtils.TruncateAt.END);

    secondaryInfoText=TextUtils.ellipsize(secondaryInfo,secondaryTextPaint,coordinates.secondaryInfoLogWidth,TextUtils.TruncateAt.END);

    badgeTextPaint.setTextSize(coordinates.badgeTextSize);

    // Spacing multiplier 1, extra spacing 0, with font padding included; the text is centred in
    // badgeTextWidth.
    badgeTextLayout = new StaticLayout(dateText,
        badgeTextPaint,
        coordinates.badgeTextWidth,
        Layout.Alignment.ALIGN_CENTER,
        1,
        0,
        true);

    counterTextPaint.setTextSize(coordinates.counterTextSize);

    badge.setBounds(coordinates.imageBadgeLogRect);
    counterBackground.setBounds(coordinates.counterRect);
    // For example 3 gives "3" and 12 gives "9+". When the count is 0 the old layout is kept, but
    // onDraw skips it because it also checks missedNumber.
    if (missedNumber > 0) {
      if (missedNumber < 10) {
        counterText = Integer.toString(missedNumber);
      } else {
        counterText = "9+";
      }
      counterLayout = new StaticLayout(counterText,
          counterTextPaint,
          coordinates.counterWidth,
          Layout.Alignment.ALIGN_CENTER,
          1,
          0,
          true);
    }
  }
    
  
  /**
   * The background is picked before super.draw paints it, so highlight and selection changes show
   * on the same frame.
   */
  @Override
  public void draw(Canvas canvas) {
    updateBackground();
    super.draw(canvas);
  }

  /**
   * Coordinates are rebuilt from the measured width on every layout; if forWidth returns null, the
   * previous texts and layouts stay.
   */
  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);
    coordinates = WallEntryCoordinates.forWidth(getContext(), width);
    if (coordinates != null) {
      updateTextLayouts();
    }
  }
  
  /**
   * A spec equal to 0 is UNSPECIFIED with size 0; it keeps the stored size unless nothing was
   * measured yet. For example, after a 480 px pass, a 0 spec keeps 480.
   */
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    if ((widthMeasureSpec != 0) || (width == 0)) {
      width = MeasureSpec.getSize(widthMeasureSpec);
      height = measureHeight(heightMeasureSpec);
    }
    
    setMeasuredDimension(width, height);
  }

  /**
   * EXACTLY uses the given size, AT_MOST caps the default row height, and UNSPECIFIED uses the
   * default; a 72 px default under AT_MOST 60 gives 60.
   */
  private int measureHeight(int measureSpec) {
    int result = 0;
    int specMode = MeasureSpec.getMode(measureSpec);
    int specSize = MeasureSpec.getSize(measureSpec);

    if (specMode == MeasureSpec.EXACTLY) {
      result = specSize;
    } else {
      result = wallItemHeight;
      if (specMode == MeasureSpec.AT_MOST) {
        result = Math.min(result, specSize);
      }
    }
    return result;
  }

  /**
   * Tile layouts: none draws the default avatar unscaled at the origin; one fills the picture; two
   * show two centre strips side by side; three show a strip on the left and two quarters on the
   * right; more show four quarters.
   */
  @Override
  protected void onDraw(Canvas canvas) {
    switch (avatars.size()) {
    case 0:
      canvas.drawBitmap(defaultAvatar, coordinates.originX, coordinates.originY, null);
      break;
      
    case 1:
      canvas.drawBitmap(avatars.get(0),
          coordinates.userPictureRect,
          coordinates.userPictureAbsRect,
          null);
      break;

    case 2:
      canvas.drawBitmap(avatars.get(0),
          coordinates.userPictureCenterRect,
          coordinates.userPictureCenterAbsRect,
          null);
      canvas.drawBitmap(avatars.get(1),
          coordinates.userPictureCenterRect,
          coordinates.userPictureCenterRightRect,
          null);
      break;

      case 3:
        canvas.drawBitmap(avatars.get(0),
            coordinates.userPictureCenterRect,
            coordinates.userPictureCenterAbsRect,
            null);
        canvas.drawBitmap(avatars.get(1),
            coordinates.userPictureRect,
            coordinates.quarterTopRightAbsRect,
            null);
        canvas.drawBitmap(avatars.get(2),
            coordinates.userPictureRect,
            coordinates.quarterBottomRightAbsRect,
            null);
        break;

    default:
      // Fills any empty quadrant with the first four avatars and sets imageSlot to 4, so the next
      // rotateAvatar call wraps to slot 0.
      if(firstAvatar == null || secondAvatar == null || thirdAvatar == null || fourthAvatar == null){
        firstAvatar = avatars.get(0);
        secondAvatar = avatars.get(1);
        thirdAvatar = avatars.get(2);
        fourthAvatar = avatars.get(3);
        imageSlot = 4;
      }
      canvas.drawBitmap(thirdAvatar,
          coordinates.userPictureRect,
          coordinates.quarterTopLeftAbsRect,
          null);
      canvas.drawBitmap(firstAvatar,
          coordinates.userPictureRect,
          coordinates.quarterBottomLeftAbsRect,
          null);
      canvas.drawBitmap(secondAvatar,
          coordinates.userPictureRect,
          coordinates.quarterTopRightAbsRect,
          null);
      canvas.drawBitmap(fourthAvatar,
          coordinates.userPictureRect,
          coordinates.quarterBottomRightAbsRect,
          null);
      break;
    }
    
    // Presence colour bar; unknown colour unless the item has a single favourite contact.
    canvas.drawRect(coordinates.userPresenceRect, presencePaint);
    
    // The badge bounds are relative to its own origin, so the canvas is translated to the badge
    // position and restored afterwards.
    canvas.save();
    canvas.translate(coordinates.imageBadgeLogX, coordinates.imageBadgeLogY);
    badge.draw(canvas); 
    canvas.restore();

    // White marker variants are used only on a highlighted Conversation background.
    if (isLocal) {
      if (highlighted && wallItem instanceof Conversation) {
        canvas.drawBitmap(localWhiteBitmap, coordinates.localPictureX, coordinates.localPictureY, null);
      } else {
        canvas.drawBitmap(localBitmap, coordinates.localPictureX, coordinates.localPictureY, null);
      }
    }
    if (isFavourite) {
      if (highlighted && wallItem instanceof Conversation) {
        canvas.drawBitmap(favoriteWhiteBitmap, coordinates.favoritePictureX, coordinates.favoritePictureY, null);
      } else {
        canvas.drawBitmap(favoriteBitmap, coordinates.favoritePictureX, coordinates.favoritePictureY, null);
      }
    }

    // The oval is drawn first, then the text is centred on it vertically: y = counterY -
    // layoutHeight/2 + counterHeight/2, so a 14 px layout in a 20 px oval is shifted down 3 px.
    if (missedNumber > 0 && counterLayout != null) {
      canvas.save();
      canvas.translate(coordinates.counterX, coordinates.counterY);
      counterBackground.draw(canvas);
      canvas.restore();
      canvas.save();
      canvas.translate(coordinates.counterX,
          coordinates.counterY-counterLayout.getHeight()/2+coordinates.counterHeight/2);
      counterLayout.draw(canvas);
      canvas.restore();
    }

    // drawText takes a baseline, so the stored Y is shifted by the ascent value from the
    // coordinates.
    canvas.drawText(mainInfoText,
        0,
        mainInfoText.length(),
        coordinates.mainInfoLogX,
        coordinates.mainInfoLogY-coordinates.mainInfoLogAscent,
        mainInfoPaint);

    canvas.drawText(secondaryInfoText,
        0,
        secondaryInfoText.length(),
        coordinates.secondaryInfoLogX,
        coordinates.secondaryInfoLogY-coordinates.secondaryInfoLogAscent,
        secondaryInfoPaint);

    // The date label is centred vertically in badgeTextHeight the same way as the counter.
    canvas.save();
    canvas.translate(coordinates.badgeTextX,
        coordinates.badgeTextY-badgeTextLayout.getHeight()/2+coordinates.badgeTextHeight/2);
    badgeTextLayout.draw(canvas);
    canvas.restore();
  }

  /**
   * Meetings always get the unknown colour, and so does an item with other than one contact; a
   * single contact shows its status only when it is a favourite. The contact is read from
   * this.wallItem, not from the parameter.
   */
  private Paint getPresencePaint(WallItem wallItem) {
	Paint result = presenceUnknownPaint;
	if (wallItem instanceof MeetingWallItem) {
	  return result;
	} else if (this.wallItem.getContacts().size() == 1) {
	  Contact contact = this.wallItem.getContacts().get(0);
	  if (contact == null) {
		OLog.getLogger().warn(TAG, "getPresencePaint() contact is null");
		return result;
	  }
	  if (contact.isFavourite()) {
		return paintForPresence(contact.getOtPresence());
	  }
	}
	return result;
  }
  
  /**
   * BUSY and ONTHEPHONE share one colour; any other status falls to the unknown colour.
   */
  private Paint paintForPresence(Presence presence) {
	switch (presence.getStatus()) {
	case ONLINE:
	  return presenceOnlinePaint;

	case BUSY:
	case ONTHEPHONE:
	  return presenceOnThePhonePaint;

	case OFFLINE:
	  return presenceOfflinePaint;

	case COMING_SOON:
	  return presenceComingSoonPaint;

	default:
	  return presenceUnknownPaint;
	}
  }
    
  /**
   * Meetings map by state, with any unlisted state shown as past; a Conversation gets an animated
   * frame; voicemail, IM and any other item show the missed variant when missedNumber is non-zero.
   */
  private Drawable getBadge(WallItem wallItem) {
	if (wallItem instanceof MeetingWallItem) {
	  MeetingWallItem meetingWallItem = (MeetingWallItem) wallItem;
	  switch (meetingWallItem.getMeetingItem().getState()) {
	  case ACTIVE:
		return meetingActiveBadge;
		
	  case INACTIVE:
		return meetingFutureBadge;
	
	  case EXPIRED:
		return meetingPastBadge;

	  default:
		return meetingPastBadge;
	  
	  }
	} else if (wallItem instanceof VoiceMessagingWallItem) {
	  VoiceMessagingWallItem voiceMessagingWallItem = (VoiceMessagingWallItem) wallItem;
	  if (missedNumber == 0) {
		return voicemailPastBadge;
	  } else {
		return voicemailMissedBadge;
	  }
	} else if (wallItem instanceof Conversation) {
	  return getConversationBadge((Conversation) wallItem);
	} else if (wallItem instanceof IMWallItem) {
	  if (missedNumber == 0) {
		return imPastBadge;
	  } else {
		return imMissedBadge;
	  }
	} else {
	  if (missedNumber == 0) {
		return audioPastBadge;
	  } else {
		return audioMissedBadge;
	  }
	}
  }

  /**
   * Each call flips progressToggle, including the one made by updateContent. Conferences use the
   * meeting frames, audio and IM media their own pair, and any other media the single audio frame.
   */
  private Drawable getConversationBadge(Conversation conversation) {
	progressToggle = !progressToggle;
	if (conversation.isConference()) {
	  if (progressToggle) {
		return meetingProgress1Badge;
	  } else {
		return meetingProgress2Badge;
	  }
	} else {
	  if(conversation.getMediaStatus().isAudio()){
		if (progressToggle) {
		  return audioProgress1Badge;
		} else {
		  return audioProgress2Badge;
		}
	  }else if(conversation.getMediaStatus().isIm()){
		if (progressToggle) {
		  return imProgress1Badge;
		} else {
		  return imProgress2Badge;
		}
	  }else{
		return audioProgress1Badge;
	  }
	}
  }
  
  /**
   * Counts contacts other than the local user and collects their thumbnails; a meeting adds its
   * owner, and the list is then padded with the default avatar.
   */
  private void updateAvatars() {
	avatars.clear();
	int contactNumber = 0;
	for (Contact contact : wallItem.getContacts()) {
	  // The local user is never shown as one of the row's avatars.
	  if (!contact.equals(OtcApplication.getInstance().getUser_2())) {
		contactNumber++;
		Bitmap avatar = contact.getThumbnail();
		if (avatar != null) {
		  avatars.add(avatar);
		}
	  }
	}
	
	// Meetings show no counter, favourite or local marker, so the values set by updateContent are
	// cleared here.
	if (wallItem instanceof MeetingWallItem) {
	  missedNumber = 0;
      isFavourite = false;
      isLocal = false;
	  MeetingWallItem meetingWallItem = (MeetingWallItem) wallItem;
	  Contact ownerContact = meetingWallItem.getMeetingItem().getOwner();
	  // The owner is added when no other contact was counted or when the owner is not the local
	  // user; a meeting with only the user as owner still shows one avatar.
	  if (contactNumber == 0 || !ownerContact.equals(OtcApplication.getInstance().getUser_2())) {
		contactNumber++;
		Bitmap avatar = ownerContact.getThumbnail();
		if (avatar != null) {
		  // Inserted at index 0 so the owner takes the left half or the bottom-left quadrant.
		  avatars.add(0, avatar);
		}
	  }
	}

    // Missing pictures are filled with the default avatar
    final int avatarCount = avatars.size();
    // Padding cases: 3 contacts with 1 thumbnail become 3 avatars; 6 with 2 become 6; 7 with 5 get
    // one default and become 6.
    if(contactNumber > avatarCount) {

      if(contactNumber > 4){

        if(avatarCount >= 4){
          avatars.add(defaultAvatar);
        }else{
          for (int i = 0; i < contactNumber - avatarCount; i++) {
            avatars.add(defaultAvatar);
          }
        }
      }else{
        for (int i = 0; i < contactNumber - avatarCount; i++) {
          avatars.add(defaultAvatar);
        }

      }
    }

    // The quadrants restart from the first four, and imageIndex 4 makes the fifth avatar the next
    // one rotated in.
    if(avatars.size() >= 4){
      firstAvatar = avatars.get(0);
      secondAvatar = avatars.get(1);
      thirdAvatar = avatars.get(2);
      fourthAvatar = avatars.get(3);
      imageIndex = 4;
    }
  }
 
  private Bitmap getAvatar(WallItem wallItem) {
	if(wallItem instanceof MeetingWallItem){
      if (((MeetingWallItem) wallItem).getOwner() != null) {
        Bitmap avatar = ((MeetingWallItem) wallItem).getOwner().getThumbnail();
        if (avatar != null) {
          return avatar;
        }
      }

    }else if (!wallItem.getContacts().isEmpty()) {
      Contact contact = wallItem.getContacts().get(0);
      if (contact != null) {
        Bitmap avatar = contact.getThumbnail();
        if (avatar != null) {
          return avatar;
        }
      }

    }else if(wallItem instanceof Conversation){
      Bitmap avatar = OtcApplication.getInstance().getUser_2().getThumbnail();
      if (avatar != null) {
        return avatar;
      }
    }
    return defaultAvatar;
  }
  
  /**
   * Meetings and conference conversations show their subject. Otherwise, no contacts gives the
   * local user's name for a Conversation and an empty string for others, one contact gives its
   * full display name, and two or more give the first two abbreviated names joined by ", ".
   */
  private String getMainInfo(WallItem wallItem) {
	String result="";
	int contactsCount;
	Contact contact;
	if (wallItem instanceof MeetingWallItem) {
	  result=((MeetingWallItem) wallItem).getSubject();
	} else if (wallItem instanceof Conversation && ((Conversation) wallItem).isConference()) {
	  result = ((Conversation) wallItem).getMeetingSubject();
	} else {
	  contactsCount = wallItem.getContacts().size();
	  switch (contactsCount) {
	  case 0:
		if (wallItem instanceof Conversation) {
		  return OtcApplication.getInstance().getUser_2().getDisplayName();
		} else {
		  OLog.getLogger().warn(TAG, "getMainText() contact is null");
		}
		return "";

	  case 1:
		contact = wallItem.getContacts().get(0);
		if (contact != null) {
		  return contact.getDisplayName();
		}
		break;

	  default:
		break;
	  }
	  contact = wallItem.getContacts().get(0);
	  if (contact != null) {
		result = contact.getAbreviatedDisplayName();
	  } 
	  contact = wallItem.getContacts().get(1);
	  if (contact != null) {
		result += ", " + contact.getAbreviatedDisplayName();
	  } 
	}
	return result;
  }

  /**
   * Delegates to the item's own secondary text.
   */
  private String meetingSecondaryText(MeetingWallItem meetingWallItem) {
	String result = meetingWallItem.getSecondaryText();
	return result;
  }

  /**
   * Conference conversations look up their meeting by id and stay empty if none is found. A call
   * with one contact uses its own text, or else the presence label with " - " and the calendar
   * label when there is one. Two contacts show nothing, and more show the and_x_more string with
   * the count minus two, so 5 contacts pass 3.
   */
  private String getSecondaryInfo(WallItem wallItem) {
	String result="";
	int contactCount;
	Contact contact;
	if (wallItem instanceof MeetingWallItem) {
	  result=meetingSecondaryText((MeetingWallItem) wallItem);
	} else if (wallItem instanceof Conversation && ((Conversation) wallItem).isConference()) {
	  MeetingItem meetingItem = OtcApplication.getMeetingMgr().findMeetingItemById(((Conversation) wallItem).getMeetingItemId());
	  if (meetingItem != null) {
		result=meetingSecondaryText(new MeetingWallItem(meetingItem));
	  }
	} else {
	  contactCount = wallItem.getContacts().size();
	  switch (contactCount) {
	  case 0:
		break;
	  case 1:
		contact = wallItem.getContacts().get(0);
		if (wallItem instanceof CallWallItem) {
		  CallWallItem callWallItem = (CallWallItem)wallItem;
		  if (callWallItem.getSecondaryText(getContext()).isEmpty()) {
			if ((contact == null) || contact.getOtPresence().getTranslation(getContext()).isEmpty()) {
			  result = "";
			} else {
			  if (contact.getCalendarPresenceLabel().isEmpty()) {
				result = contact.getOtPresence().getTranslation(getContext());
			  } else {
				result = contact.getOtPresence().getTranslation(getContext())+" - "+contact.getCalendarPresenceLabel();
			  }
			}
		  } else {
			result = callWallItem.getSecondaryText(getContext());
		  }
		} else {
		  if (contact == null) {
			result = "";
		  } else {
			result = contact.getOtPresence().getTranslation(getContext());
		  }
		}
		break;
	  case 2:
        result = "";
		break;
	  default:
		result = String.format(getContext().getString(R.string.and_x_more), contactCount-2);
		break;
	  }
	}
	return result;
  }
  
  /**
   * Only single-contact items have a count; the spinner state selects which count: 0 all missed, 2
   * unread voicemails, 3 missed calls, 4 missed IMs, and any other value 0.
   */
  private int getMissedNumber() {
	  int result = 0;
      if (wallItem.getContacts().size() == 1) {
          switch (OtcApplication.getOnScreenDisplayStateContext().getSpinnerState()) {
          case 0:
              result =  wallItem.getContacts().get(0).getNumberOfAllMissed();
              break;
          case 2:
              result =  wallItem.getContacts().get(0).getNumberVMsNotRead();
              break;
          case 3:
              result =  wallItem.getContacts().get(0).getNumberMissedCallsNotRead();
              break;
          case 4:
              result =  wallItem.getContacts().get(0).getNumberMissedIMsNotRead();
              break;
          default:
              result = 0;
          }
      }
      
      return result;
  }
  
  /**
   * Conversations use white when highlighted and purple otherwise; other items use red for the
   * main line when missedNumber is non-zero, and grey for the secondary line.
   */
  private void updateTextPaints(){
    if(wallItem instanceof Conversation){
      if (highlighted) {
        mainInfoPaint = highlightedMainTextPaint;
        secondaryInfoPaint = highlightedSecondaryTextPaint;
      } else {
        mainInfoPaint = conversationMainTextPaint;
        secondaryInfoPaint = conversationSecondaryTextPaint;
      }
    }else{
      if(missedNumber != 0){
        mainInfoPaint = missedMainTextPaint;
      }else{
        mainInfoPaint = mainTextPaint;
      }
      secondaryInfoPaint = secondaryTextPaint;
    }
  }
  
  public WallItem getWallItem() {
    return wallItem;
  }
  
  /**
   * Never returns null; a meeting owner comes first, and a null or empty contact list adds
   * nothing.
   */
  private List<Contact> getContactList(WallItem wallItem) {
	List<Contact> result = new ArrayList<Contact>();
	if (wallItem instanceof MeetingWallItem) {
	  MeetingWallItem meetingWallItem = (MeetingWallItem)wallItem;
	  result.add(meetingWallItem.getOwner());
	}
	if ((wallItem.getContacts() != null) && !wallItem.getContacts().isEmpty()) {
	  result.addAll(wallItem.getContacts());
	}
	return result;
  }
  
  /**
   * Each callback recomputes only the fields it affects; text changes request a layout because
   * ellipsizing happens in onLayout, while marker-only changes just invalidate.
   */
  private Contact.ContactObserver createContactObserver() {
	return new Contact.ContactObserver() {
	  
  	@Override
	public boolean equals(OtcObserver otherObserver) {
	  return otherObserver == this;
	}

	@Override
	public void onMiscContactChange() {
	  mainInfo = getMainInfo(wallItem);
	  secondaryInfo = getSecondaryInfo(wallItem);
	  requestLayout();
	}
	
	@Override
	public void onOtPhoneNumbersChanged(MultiMap<Contact.PhoneType, String> numbers) {
	  
	}

	@Override
	public void onPhotoChanged() {
	  // A new photo changes the avatar list, so the rotation and, for a Conversation, the badge
	  // refresh are restarted.
	  updateAvatars();
	  scheduleBlink(2000);
	  if (wallItem instanceof Conversation) {
		scheduleRefresh(refreshDelayMs);
	  }
	  requestLayout();
	}
	
	@Override
	public void onPresenceChanged(Presence presence) {
	  secondaryInfo = getSecondaryInfo(wallItem);
	  presencePaint = getPresencePaint(wallItem);
	  requestLayout();
	}
	
	@Override
	public void onIsFavouriteChanged(boolean favourite) {
	  // Recomputed from the single contact of a past item, so the flag for one contact cannot
	  // linger on a multi-contact row.
	  isFavourite = false;
      isLocal = false;

	  if (wallItem instanceof PastWallItem) {
		missedNumber = getMissedNumber();
		if (wallItem.getContacts() != null && wallItem.getContacts().size() == 1) {
		  isFavourite = wallItem.getContacts().get(0).isFavourite();
		  isLocal = wallItem.getContacts().get(0).isLocal();
		} else {
		  isFavourite = false;
		  isLocal = false;
		}
	  }
	  invalidate();
	}

	@Override
	public void addToFavouriteFailed() {
	}

	@Override
	public void deleteFromFavouriteFailed() {
	}

    @Override
    public void onIsLocalChanged(boolean isLocal) {
      // Qualified because the parameter shadows the field.
      OptimizedWallEntry.this.isLocal = isLocal;
      invalidate();
    }

    @Override
    public void onNbrVMsNotReadChanged(int nbrVMsNotRead) {
      // Same order as updateContent: the count first, because getBadge and updateTextPaints read
      // it.
      missedNumber = getMissedNumber();
      badge = getBadge(wallItem);
      updateTextPaints();
      requestLayout();
    }

    @Override
    public void onNbrMissedCallsNotReadChanged(int nbrMissedCallsNotRead) {
      missedNumber = getMissedNumber();
      badge = getBadge(wallItem);
      updateTextPaints();
      requestLayout();
    }

    @Override
    public void onNbrMissedIMsNotReadChanged(int nbrMissedIMsNotRead) {
      missedNumber = getMissedNumber();
      badge = getBadge(wallItem);
      updateTextPaints();
      requestLayout();
    }

	};
  }
  
  /**
   * Registered only for Conversations; when participants change it moves contactObserver to the
   * new contact list, but only while the view is attached.
   */
  private WallItem.WallItemObserver createWallItemObserver() {
	return new WallItem.WallItemObserver() {

	  @Override
	  public boolean equals(OtcObserver otherObserver) {
		return (otherObserver == this);
	  }

	  @Override
	  public void onParticipantListChanged(List<Contact> contacts) {
		// Detaches from the contacts actually observed, which can differ from the new list.
		for (Contact contact : observedContacts) {
		  contact.deleteObserver(contactObserver);
		}
		observedContacts.clear();
		if (attached) {
		  for (Contact contact : getContactList(wallItem)) {
		    contact.addObserver(contactObserver);
		    observedContacts.add(contact);
		  }
		}
		mainInfo = getMainInfo(wallItem);
		secondaryInfo = getSecondaryInfo(wallItem);
		updateAvatars();
		requestLayout();
	  }

	  @Override
	  public void onMediaStatusChanged(Conversation conversation) {
	  }

	@Override
	public void onCallStateChanged(Conversation.CallState callState) {
	}
	
	@Override
	public void onIMLoaded() {
	}

	@Override
	public void onConversationDurationChanged(Conversation conversation) {
	}

	@Override
	public void onLogListChanged() {
		
	}

	@Override
	public void onReadCall() {
	}

    @Override
    public void onParticipantStatusUpdate(Contact contact, StatusInformation statusInfo) {
    }
    
    @Override
    public void onCommunicationCapabilitiesChanged(Conversation conversation) {
    }

      @Override
      public void onDocumentUploadStatusChanged(boolean ok) {

      }
      
      @Override
      public void onImRead(Conversation conversation) {
      }

      @Override
      public void onPendingStateChanged(boolean pending) {
      }
	};
  }
  
  /**
   * DOWN and UP events to the right of the badge's x position are consumed so the row's own click
   * does not fire; only UP acts, and other item kinds are consumed with no action. Launching IM
   * requires the view's Context to be an Activity.
   */
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // Touches right of the badge start a call or an IM session
    if ( ((event.getAction() == MotionEvent.ACTION_DOWN) || (event.getAction() == MotionEvent.ACTION_UP)) 
    		&& ((int)event.getX() > coordinates.imageBadgeLogX )) {
      if (event.getAction() == MotionEvent.ACTION_UP) {
        if (wallItem instanceof CallWallItem) {
          OLog.getLogger().info(TAG, "<From GUI> make call from wall badge");
          OtcApplication.getCommunicationMgr().makeCall(wallItem);

        } else if (wallItem instanceof IMWallItem) {
          OLog.getLogger().info(TAG, "<From GUI> start IM session from wall badge");
          new ImSessionLauncher((Activity)getContext(), wallItem.getContacts());
        }

      }
      return true;
    }
    return super.onTouchEvent(event);
  }

  @Override
  protected void onAttachedToWindow() {
    // The flag is set before adding observers, because updateContent and onParticipantListChanged
    // check it to decide whether to subscribe.
    attached = true;
    addObservers();
    super.onAttachedToWindow();
  }

  @Override
  protected void onDetachedFromWindow() {
    // Pending runnables are removed and the handlers set to null, so no callback posted earlier
    // runs after detach and the next schedule call starts fresh.
    attached = false;
    deleteObservers();
    if (refreshHandler != null) {
      refreshHandler.removeCallbacks(refreshRunnable);
      refreshHandler = null;
    }
    if (blinkHandler != null) {
      blinkHandler.removeCallbacks(blinkRunnable);
      blinkHandler = null;
    }
    super.onDetachedFromWindow();

  }

  /**
   * Records each contact in observedContacts so deleteObservers removes exactly these, even if the
   * item's contacts change meanwhile.
   */
  private void addObservers() {
    List<Contact> contacts = getContactList(wallItem);
    for (Contact contact : contacts) {
      contact.addObserver(contactObserver);
      observedContacts.add(contact);
    }
    if (wallItem instanceof Conversation) {
      wallItem.addObserver(wallItemObserver);
    }
  }
  
  private void deleteObservers() {
    // Before any item has been bound there is nothing to remove.
    if (wallItem != null) {
      for (Contact contact : observedContacts) {
        contact.deleteObserver(contactObserver);
      }
      observedContacts.clear();
      if (wallItem instanceof Conversation) {
        wallItem.deleteObserver(wallItemObserver);
      }
    }
  }
  
  /**
   * Acts only on a real change; setBackground inside updateBackground triggers the redraw that
   * applies the new paints.
   */
  @Override
  public void setHighlighted(final boolean highlighted) {
    if(this.highlighted != highlighted){
      this.highlighted = highlighted;
      updateBackground();
      updateTextPaints();
    }
  }
  
  @Override
  public boolean isMultiSelected() {
    return multiSelected;
  }

  @Override
  public void setMultiSelected(final boolean multiSelected) {
    if (this.multiSelected != multiSelected) {
      this.multiSelected = multiSelected;
      updateBackground();
      updateTextPaints();
    }
  }
  
  @Override
  public boolean isHighlighted(){
    return this.highlighted;
  }
}
