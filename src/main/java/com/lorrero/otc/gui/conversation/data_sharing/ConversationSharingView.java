/*
 * A RelativeLayout that shows the current page of a shared document in a PhotoView, with a toolbar
 * for page navigation, display mode, image quality, full screen and annotation tools. update and
 * updatePage read the current document from the conversation's presentation and refresh the image
 * and the controls. The buttons send page, quality and annotation requests through the
 * communication manager, and the page image comes back later through updatePage and
 * updateSharedView, which hides the progress indicator. Touches on the image go either to
 * zoomTouchListener (pan, zoom, external-screen trigger) or to this view's onTouch (drawing); the
 * annotation tool dialog switches between them. onTouch drives startAnnotation, continueAnnotation
 * and finishAnnotation, which share currentAnnotation, annotationPoints and annotationPath.
 */
package com.lorrero.otc.gui.conversation.data_sharing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Path;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrero.otc.R;
import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.gui.conversation.data_sharing.PresentationToolBar.AnnotationTool;
import com.lorrero.otc.gui.conversation.presentation_external_screen.TriggerPresentationExternalScreen;
import com.lorrero.otc.gui.utils.OtcAlertDialog;
import com.lorrero.otc.infra.data_model.Annotation;
import com.lorrero.otc.infra.data_model.Conversation;
import com.lorrero.otc.infra.data_model.Document;
import com.lorrero.otc.infra.data_model.PointAnnotation;
import com.lorrero.otc.infra.data_model.Presentation;
import com.lorrero.otc.infra.data_model.Presentation.ImageQuality;
import com.larswerkman.holocolorpicker.ColorPicker;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Display a shared document inside the main conversation screen.
 */
public class ConversationSharingView extends RelativeLayout implements OnTouchListener {
	private final String LOG_TAG = getClass().getSimpleName();
	/**
	 * This view as an OnTouchListener, so the anonymous listeners below can install it as the
	 * drawing handler, since "this" inside them means the inner class.
	 */
	private final ConversationSharingView drawingTouchListener = this;

	/**
	 * Stays null when the context is not an Activity; zoomTouchListener checks for null before
	 * using it.
	 */
	private TriggerPresentationExternalScreen presentationTrigger;

	private final Context context;
	private final Activity activity;
	private final View rootView;
	private final PhotoView sharedDocView;
	private final PresentationToolBar toolbar;
	private final TextView pageTextView;
	private final CustomSpinner pageSpinner;
	private final ImageView stopSharingButton;
	private final ImageView mosaicButton;
	private final ImageView firstPageButton;
	private final ImageView previousPageButton;
	private final ImageView nextPageButton;
	private final ImageView lastPageButton;
	private final ImageView displayButton;
	private final ImageView fullScreenButton;
	private final ImageView qualityButton;
	private final ImageView annotationToolButton;
	private final View annotationColorView;
	private final ImageView annotationWidthButton;
	private final Animation fadeInAnimation;
	private final Animation fadeOutAnimation;
	/**
	 * Replaced with a fresh Timer on every scheduleToolbarAnimation call; it is cancelled there
	 * only while the toolbar is visible.
	 */
	private Timer hideTimer;
	/**
	 * Per-stroke drawing state set up by startAnnotation and extended by continueAnnotation and
	 * finishAnnotation.
	 */
	private List<PointAnnotation> annotationPoints;
	private Annotation currentAnnotation;
	private Paint paint;
	private Path annotationPath;
	/**
	 * Copy of the last ACTION_DOWN, moved to the latest finger position on each move; it is
	 * replayed to PhotoView when a second finger turns the stroke into a pinch.
	 */
	private MotionEvent downEvent;
	private Conversation conversation;
	private Document document;
	/**
	 * Earliest time for the next laser position broadcast; with LASER_REFRESH_MS this caps laser
	 * updates at one per 200 ms while the finger moves.
	 */
	private long nextLaserUpdateTime = 0;
	private static final long LASER_REFRESH_MS = 200;
	/**
	 * True while touches on the image draw. A pinch clears it so the gesture goes to zoom, and the
	 * next finger lift sets it again.
	 */
	private boolean editAnnotations = false;

	/**
	 * Starts at a random value below 67108864 (2^26) and is incremented for each new annotation;
	 * its decimal string becomes the annotation id.
	 */
	int annotationIdCounter = (int) Math.floor(Math.random() * 67108864);

	/**
	 * Create a view for the shared document.
	 * 
	 * @param ctx
	 * @param attrs
	 */
	public ConversationSharingView(final Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
		this.context = ctx;
		// A context that is not an Activity fails the cast, and activity stays null. The mosaic
		// button uses activity for its fragment manager, and no external-screen trigger is
		// created.
		Activity act = null;
		try {
			act = (Activity) context;
		} catch (Exception e) {
			// If the given context is not an activity (for example it was
			// application context), just keep activity null.
		}
		this.activity = act;

		// The screen stays on while this view is attached and visible.
		setKeepScreenOn(true);

		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With a non-null root, inflate attaches the layout's children to this view and returns
		// it, so rootView is this layout.
		this.rootView = layoutInflater.inflate(R.layout.conversation_sharing_view, this);

		final Resources resources = context.getResources();

		if (activity != null) {
			this.presentationTrigger = new TriggerPresentationExternalScreen(activity);
		}

		sharedDocView = (PhotoView) rootView.findViewById(R.id.sharedDocView);
		toolbar = (PresentationToolBar) rootView.findViewById(R.id.sharedDocTools);

		pageTextView = (TextView) toolbar.findViewById(R.id.currentPageTextView);
		pageSpinner = (CustomSpinner) toolbar.findViewById(R.id.currentPageSpinner);
		stopSharingButton = (ImageView) toolbar.findViewById(R.id.stopSharingView);
		mosaicButton = (ImageView) toolbar.findViewById(R.id.mosaicPageView);
		firstPageButton = (ImageView) toolbar.findViewById(R.id.firstPageView);
		previousPageButton = (ImageView) toolbar.findViewById(R.id.previousPageView);
		nextPageButton = (ImageView) toolbar.findViewById(R.id.nextPageView);
		lastPageButton = (ImageView) toolbar.findViewById(R.id.lastPageView);
		displayButton = (ImageView) toolbar.findViewById(R.id.displayView);
		fullScreenButton = (ImageView) toolbar.findViewById(R.id.fullScreenView);
		qualityButton = (ImageView) toolbar.findViewById(R.id.qualityView);
		annotationToolButton = (ImageView) toolbar.findViewById(R.id.annotationToolView);
		annotationColorView = (View) toolbar.findViewById(R.id.annotationColorView);
		annotationWidthButton = (ImageView) toolbar.findViewById(R.id.annotationWidthView);

		fadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.anim_fade_in);
		fadeOutAnimation = AnimationUtils.loadAnimation(context, R.anim.anim_fade_out);

		// The image starts in zoom mode. The annotation dialog swaps this listener for
		// drawingTouchListener and back.
		sharedDocView.setOnTouchListener(zoomTouchListener);

		stopSharingButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				OLog.getLogger().info(LOG_TAG, "<From GUI> click stop sharing presentation");
				OtcApplication.getCommunicationMgr().stopPresentation(conversation);
			}
		});

		mosaicButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				OLog.getLogger().info(LOG_TAG, "<From GUI> click view mosaic page");
				MosaicDocumentFragment mosaicDocumentFragment = new MosaicDocumentFragment();
				mosaicDocumentFragment.update(conversation);
				mosaicDocumentFragment.show(activity.getFragmentManager(), "MosaicDocumentFragment");
			}
		});

		firstPageButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				OLog.getLogger().info(LOG_TAG, "<From GUI> click view first page");
				// Page numbers are 1-based: the first page is 1 and the last is
				// document.getPages().
				OtcApplication.getCommunicationMgr().gotoPage(conversation, 1);
				// update listener will showHideScrollbarProgress(false) when page data updates
				OtcApplication.getOnScreenDisplayStateContext().showHideScrollbarProgress(true);
			}
		});

		previousPageButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				OLog.getLogger().info(LOG_TAG, "<From GUI> click view previous page (" + document.getCurPage() + ")");
				// No bound check here. updatePage disables the previous and first buttons on page
				// 1 and the next and last buttons on the last page.
				OtcApplication.getCommunicationMgr().gotoPage(conversation, document.getCurPage() - 1);
				// update listener will showHideScrollbarProgress(false) when page data updates
				OtcApplication.getOnScreenDisplayStateContext().showHideScrollbarProgress(true);
			}
		});

		nextPageButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				OLog.getLogger().info(LOG_TAG, "<From GUI> click view next page(" + document.getCurPage() + ")");
				OtcApplication.getCommunicationMgr().gotoPage(conversation, document.getCurPage() + 1);
				// update listener will showHideScrollbarProgress(false) when page data updates
				OtcApplication.getOnScreenDisplayStateContext().showHideScrollbarProgress(true);
			}
		});

		lastPageButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				OLog.getLogger().info(LOG_TAG, "<From GUI> click view last page(" + document.getPages() + ")");
				OtcApplication.getCommunicationMgr().gotoPage(conversation, document.getPages());
				// update listener will showHideScrollbarProgress(false) when page data updates
				OtcApplication.getOnScreenDisplayStateContext().showHideScrollbarProgress(true);
			}
		});

		displayButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				OLog.getLogger().info(LOG_TAG, "<From GUI> click display view");
				// Toggles between filling the view (CENTER_CROP) and fitting inside it
				// (CENTER_INSIDE), then initZoomButton updates the icon to match.
				if (sharedDocView.getScaleType() == ScaleType.CENTER_CROP) {
					sharedDocView.setScaleType(ScaleType.CENTER_INSIDE);
				} else {
					sharedDocView.setScaleType(ScaleType.CENTER_CROP);
				}
				initZoomButton();
			}
		});

		pageSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			// The spinner reports a selection when it is first laid out. That first call is
			// skipped, so page changes only follow later selections.
			private boolean selectionSeen = false;

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				OLog.getLogger().debug(LOG_TAG, "<From GUI> spinner selected");
				if (view != null && selectionSeen) {
					TextView textView = (TextView) view;
					OLog.getLogger().info(LOG_TAG, "<From GUI> go to page number: " + textView.getText().toString());
					// The selected item's text is the page number, for example "3" gives
					// gotoPage(conversation, 3). The progress indicator is shown only when that
					// page is not already the current one.
					OtcApplication.getCommunicationMgr().gotoPage(conversation, Integer.parseInt(textView.getText().toString()));
					if (document.getCurPage() != Integer.parseInt(textView.getText().toString())) {
						// update listener will showHideScrollbarProgress(false) when page data updates
						OtcApplication.getOnScreenDisplayStateContext().showHideScrollbarProgress(true);
					}
				}
				selectionSeen = true;
				// Marks the spinner closed so hideDataSharingToolbar no longer postpones hiding
				// the toolbar.
				pageSpinner.setOpened(false);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				pageSpinner.setOpened(false);
			}
		});

		fullScreenButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				OLog.getLogger().info(LOG_TAG, "<From GUI> click full screen document");
				OtcApplication.getOnScreenDisplayStateContext().onShowHideFullScreenPresentation();
			}
		});

		qualityButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				OLog.getLogger().info(LOG_TAG, "<From GUI> click change document quality");
				// Switches between HD and normal and downloads the current page again at the new
				// quality. The progress indicator stays until updateSharedView receives a bitmap.
				Presentation pres = conversation.getPresentation();
				if (pres.getImageQuality().equals(ImageQuality.HD)) {
					pres.setImageQuality(ImageQuality.normal);
				} else {
					pres.setImageQuality(ImageQuality.HD);
				}
				pres.getCurrentDoc().downloadPage(pres.getImageQuality());
				OtcApplication.getOnScreenDisplayStateContext().showHideScrollbarProgress(true);
			}
		});

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(OtcApplication.getInstance());
		// The laser entry is only offered when this preference is true.
		boolean laserPointerEnabled = prefs.getBoolean("pref_enable_laserpointer", false);

		PopupListAdapter toolAdapter = null;
		// Maps the dialog position "which" to a tool string id. Positions after erase_all differ
		// between the two lists (position 6 is laser in one and exit_annotation in the other), so
		// the switch compares toolIds[which], not which.
		final int[] toolIds;
		OLog.getLogger().verbose(LOG_TAG, "<laser> display annotation tools. laserPointerEnabled=" + laserPointerEnabled);
		if (laserPointerEnabled) {
			toolIds = new int[] { R.string.pen, R.string.highlighter, R.string.line, R.string.rectangle, R.string.eraser, R.string.erase_all, R.string.laser,
					R.string.exit_annotation };
			toolAdapter = new PopupListAdapter(toolIds, context);
		} else {
			toolIds = new int[] { R.string.pen, R.string.highlighter, R.string.line, R.string.rectangle, R.string.eraser, R.string.erase_all,
					R.string.exit_annotation };
			toolAdapter = new PopupListAdapter(toolIds, context);
		}

		final PopupListAdapter popupAdapter = toolAdapter;

		annotationToolButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				OLog.getLogger().info(LOG_TAG, "<From GUI> show annotation tool");
				AlertDialog.Builder builder = new OtcAlertDialog.Builder(context);
				builder.setTitle(resources.getString(R.string.select_annotation_tool));
				builder.setAdapter(popupAdapter, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						OLog.getLogger().info(LOG_TAG, "<From GUI> Annotation tool choosed: " + which);
						// Each drawing tool sets the toolbar's tool, type, opacity and shape,
						// routes image touches to onTouch, enters edit mode and marks the entry
						// selected. The type "shape" and shape "rect" strings are the ones the
						// annotation methods test.
						switch (toolIds[which]) {
						case R.string.pen:
							toolbar.setAnnotationTool(AnnotationTool.PEN);
							sharedDocView.setOnTouchListener(drawingTouchListener);
							toolbar.initAnnotationTools("pen", 1, "");
							annotationToolButton.setImageResource(R.drawable.selector_bt_pen);
							setEditAnnotations(true);
							popupAdapter.setSelected(which);
							break;
						case R.string.highlighter:
							toolbar.setAnnotationTool(AnnotationTool.HIGHLIGHTER);
							sharedDocView.setOnTouchListener(drawingTouchListener);
							toolbar.initAnnotationTools("pen", (float) 0.3, "");
							annotationToolButton.setImageResource(R.drawable.selector_bt_highlighter);
							setEditAnnotations(true);
							popupAdapter.setSelected(which);
							break;
						case R.string.line:
							toolbar.setAnnotationTool(AnnotationTool.LINE);
							sharedDocView.setOnTouchListener(drawingTouchListener);
							toolbar.initAnnotationTools("shape", 1, "line");
							annotationToolButton.setImageResource(R.drawable.selector_bt_stroke);
							setEditAnnotations(true);
							popupAdapter.setSelected(which);
							break;
						case R.string.rectangle:
							toolbar.setAnnotationTool(AnnotationTool.RECT);
							sharedDocView.setOnTouchListener(drawingTouchListener);
							toolbar.initAnnotationTools("shape", 1, "rect");
							annotationToolButton.setImageResource(R.drawable.selector_bt_rectangle);
							setEditAnnotations(true);
							popupAdapter.setSelected(which);
							break;
						case R.string.eraser:
							toolbar.setAnnotationTool(AnnotationTool.ERASER);
							sharedDocView.setOnTouchListener(drawingTouchListener);
							toolbar.initAnnotationTools("erase", 1, "");
							annotationToolButton.setImageResource(R.drawable.selector_bt_erasor);
							setEditAnnotations(true);
							popupAdapter.setSelected(which);
							break;
						case R.string.laser:
							// If the laser is already ours, nothing changes. If another
							// participant holds it, a toast names them and the tool is left as it
							// was. Otherwise the laser is requested and marked as ours locally.
							if (!document.getLaserPointer().isTakenByMe()) {
								if (document.getLaserPointer().isTaken()) {
									String takenBy = document.getLaserPointer().getOwner() == null ? "null" : document.getLaserPointer().getOwner()
											.getDisplayName();
									OLog.getLogger().info(LOG_TAG, "<from GUI> <laser> request using laserPointer impossible : already used by " + takenBy);
									Toast.makeText(OtcApplication.getInstance(), "Laser already used by " + takenBy, Toast.LENGTH_SHORT).show();
									break;
								}
								OLog.getLogger().info(LOG_TAG, "<from GUI> <laser> start using laserPointer");
								toolbar.setAnnotationTool(AnnotationTool.LASER);
								sharedDocView.setOnTouchListener(drawingTouchListener);
								toolbar.initAnnotationTools("circle", (float) 0.6, "");
								annotationToolButton.setImageResource(R.drawable.selector_bt_laserpointer);

								setEditAnnotations(true);
								popupAdapter.setSelected(which);
								OtcApplication.getCommunicationMgr().takeLaser(conversation);
								document.getLaserPointer().setTakenByMe(true);
							}
							break;
						case R.string.erase_all:
							// The confirmation dialog is shown without waiting. Control falls into
							// exit_annotation right away, so annotation mode ends whether the user
							// later confirms or cancels.
							AlertDialog.Builder builder = new OtcAlertDialog.Builder(context);
							builder.setMessage(getResources().getString(R.string.erase_all_annotations_dialog_text));
							builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									OLog.getLogger().info(LOG_TAG, "<From GUI> clear annotation");
									OtcApplication.getCommunicationMgr().clearAnnotations(conversation, document);
								}
							}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									OLog.getLogger().info(LOG_TAG, "<From GUI> cancel clear annotation");
								}
							});
							builder.show();
							// falls through: leave annotation mode as well
						case R.string.exit_annotation:
							toolbar.setAnnotationTool(AnnotationTool.NONE);
							sharedDocView.setOnTouchListener(zoomTouchListener);
							annotationToolButton.setImageResource(R.drawable.selector_bt_selector);
							setEditAnnotations(false);
							popupAdapter.setSelected(-1);
							break;
						default:
							break;
						}
						// Choosing any entry other than laser releases a laser this user holds,
						// including a switch to another drawing tool.
						if (toolIds[which] != R.string.laser) {
							if (document != null && document.getLaserPointer().isTakenByMe()) {
								OLog.getLogger().info(LOG_TAG, "<from GUI> <laser> stop using laserPointer");
								OtcApplication.getCommunicationMgr().releaseLaser(conversation);
								document.getLaserPointer().setTakenByMe(false);
							}
						}
						// Swiping in the display handler stays disabled while any tool other than
						// NONE is active.
						OtcApplication.getOnScreenDisplayStateContext().getDisplayHandler()
								.setSwipeDisabled(toolbar.getAnnotationTool() != AnnotationTool.NONE);

						dialog.dismiss();
					}
				});
				builder.show();
			}
		});

		annotationColorView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The picker's old and new center colors start at the current annotation color. OK
				// applies the picked color, and cancel leaves the toolbar unchanged.
				LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View layout = inflater.inflate(R.layout.color_picker_dialog, null);
				final ColorPicker picker = (ColorPicker) layout.findViewById(R.id.picker);
				int color = toolbar.getAnnotationColor();
				picker.setOldCenterColor((color));
				picker.setColor(color);
				picker.setNewCenterColor((color));
				AlertDialog.Builder builder = new OtcAlertDialog.Builder(ctx);
				builder.setView(layout);
				builder.setTitle(ctx.getResources().getString(R.string.color_picker));

				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						OLog.getLogger().info(LOG_TAG, "<From GUI> set annotation color");
						toolbar.setAnnotationColor(picker.getColor());
					}
				}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						OLog.getLogger().info(LOG_TAG, "<From GUI> cancel set annotation color");
						dialog.cancel();
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
		});

		// Width choices in the order thin, medium, bold. Medium (index 1) is preselected, and the
		// chosen index 0 to 2 is passed to the toolbar as the width.
		final PopupListAdapter popupAdapter2 = new PopupListAdapter(new int[] { R.string.thin, R.string.medium, R.string.bold }, context);
		popupAdapter2.setSelected(1);

		annotationWidthButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final Resources resources = ctx.getResources();
				OLog.getLogger().info(LOG_TAG, "<From GUI> set annotation thin");
				AlertDialog.Builder builder = new OtcAlertDialog.Builder(ctx);
				builder.setTitle(resources.getString(R.string.select_annotation_width));
				builder.setAdapter(popupAdapter2, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						OLog.getLogger().info(LOG_TAG, "<From GUI> pen size choosed: " + which);
						switch (which) {
						case 0:
							toolbar.setAnnotationWidth(which);
							annotationWidthButton.setImageResource(R.drawable.selector_bt_pensize1);
							popupAdapter2.setSelected(which);
							break;
						case 1:
							toolbar.setAnnotationWidth(which);
							annotationWidthButton.setImageResource(R.drawable.selector_bt_pensize2);
							popupAdapter2.setSelected(which);
							break;
						case 2:
							toolbar.setAnnotationWidth(which);
							annotationWidthButton.setImageResource(R.drawable.selector_bt_pensize3);
							popupAdapter2.setSelected(which);
							break;
						default:
							break;
						}
						dialog.dismiss();
					}
				});
				builder.show();
			}
		});
	}

	/**
	 * Stores the conversation, shows leader or viewer controls according to isLeader, then
	 * refreshes the page.
	 */
	public void update(Conversation conv) {
		this.conversation = conv;
		updateRoleView(conv.isLeader());
		updatePage(conv);
	}

	/**
	 * Update the page image and the page controls for the current document
	 */
	public void updatePage(Conversation conv) {
		// A different conversation passed here is logged and then adopted.
		if (this.conversation != conv) {
			OLog.getLogger().warn(LOG_TAG, "Not same conversation");
			this.conversation = conv;
		}
		// This document is also what the page buttons and the annotation methods read, so they
		// depend on updatePage having run.
		document = conv.getPresentation().getCurrentDoc();

		ImageQuality imageQuality = conv.getPresentation().getImageQuality();
		if (imageQuality.equals(ImageQuality.HD)) {
			qualityButton.setImageResource(R.drawable.selector_bt_hd);
		} else {
			qualityButton.setImageResource(R.drawable.selector_bt_nohd);
		}

		if (document != null) {
			// Prevent having to check all content of page spinner
			if (!toolbar.getLastPageNumber().equals(String.valueOf(document.getPages()))) {
				toolbar.setLastPageNumber(document.getPages());
				populatePageSpinner();
			}

			// The mosaic overview is offered only for documents with more than one page.
			if (document.getPages() > 1) {
				mosaicButton.setVisibility(View.VISIBLE);
			} else {
				mosaicButton.setVisibility(View.GONE);
			}

			updateSharedView(document.getCurrentPageImg());

			toolbar.setCurrentPageNumber(document.getCurPage());
			initZoomButton();
			// Despite their names, these methods enable the buttons when passed true. Next and
			// last are off only on the last page, and first and previous only on page 1; for a
			// one-page document all four are off.
			disableNextPageBtn(document.getCurPage() != document.getPages());
			disablePreviousPageBtn((document.getCurPage() != 1));
		} else {
			// With no current document the image is cleared, and the progress indicator is left as
			// it is.
			updateSharedView(null);
		}
	}

	/**
	 * Update the shared document view image
	 */
	public void updateSharedView(Bitmap data) {
		sharedDocView.setImageBitmap(data);
		
		// Hide the loading indicator once a page image is available
		if (data != null) {
			OtcApplication.getOnScreenDisplayStateContext().showHideScrollbarProgress(false);
		}
	}

	/**
	 * Reads document without a null check, so it must run after updatePage has set a document. The
	 * icon shows the mode the display button switches to next: for a portrait page, CENTER_CROP
	 * fills the width, so the icon offers fit to height.
	 */
	public void initZoomButton() {
		if (document.getCurrentPageImg() != null) {
			// If portrait image
			if (document.getCurrentPageImg().getHeight() > document.getCurrentPageImg().getWidth()) {

				// Display mode is fitToWidth
				if (sharedDocView.getScaleType() == ImageView.ScaleType.CENTER_CROP) {
					displayButton.setImageResource(R.drawable.selector_bt_fittoheight);
				} else { // Display mode is fitToHeight
					displayButton.setImageResource(R.drawable.selector_bt_fittowidth);
				}

			} else { // Landscape image
				if (sharedDocView.getScaleType() == ImageView.ScaleType.CENTER_CROP) {
					displayButton.setImageResource(R.drawable.selector_bt_fittowidth);
				} else {
					displayButton.setImageResource(R.drawable.selector_bt_fittoheight);
				}
			}
		}
	}

	/**
	 * Enable or disable the previous and first page buttons.
	 * 
	 * @param enabled
	 */
	public void disablePreviousPageBtn(boolean enabled) {
		// The first and previous buttons share one enabled state, as do the next and last buttons
		// below.
		previousPageButton.setEnabled(enabled);
		firstPageButton.setEnabled(enabled);
	}

	/**
	 * Enable or disable the next and last page buttons.
	 * 
	 * @param enabled
	 */
	public void disableNextPageBtn(boolean enabled) {
		nextPageButton.setEnabled(enabled);
		lastPageButton.setEnabled(enabled);
	}

	/**
	 * Populate the spinner with one item per page.
	 */
	private void populatePageSpinner() {
		List<String> pages = new ArrayList<String>();
		// Items are "1" to "n". The selection listener parses the text, so the page does not
		// depend on the item's position.
		for (int i = 0; i < document.getPages(); i++) {
			pages.add((i + 1) + "");
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, pages);
		pageSpinner.setAdapter(adapter);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Any touch that reaches this layout shows the toolbar and restarts its hide delay.
		// Returning false lets the PhotoView and the toolbar still receive the event.
		scheduleToolbarAnimation();
		return false;
	}

	/**
	 * Show the data sharing toolbar and reschedule its hiding
	 */
	public void scheduleToolbarAnimation() {

		// A visible toolbar only has its pending hide cancelled; a hidden one is faded in. Either
		// way a new 5000 ms hide is scheduled.
		if (toolbar.getVisibility() == View.VISIBLE) {
			hideTimer.cancel();
		} else {
			showDataSharingToolbar();
		}
		hideTimer = new Timer();
		hideTimer.schedule(new HideToolbarTask(), 5000);
	}

	/**
	 * Hide presentation toolbar.
	 */
	public void hideDataSharingToolbar() {

		// Hiding is postponed by another 5 s while the page spinner is open or annotations are
		// being edited.
		if (pageSpinner.isOpened() || isEditAnnotations()) {
			scheduleToolbarAnimation();
		} else {
			toolbar.startAnimation(fadeOutAnimation);
			// INVISIBLE rather than GONE keeps the toolbar's space in the layout.
			toolbar.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Show presentation toolbar.
	 */
	public void showDataSharingToolbar() {
		// The check avoids restarting the fade-in when the toolbar is already showing.
		if (toolbar.getVisibility() != View.VISIBLE) {
			toolbar.setVisibility(View.VISIBLE);
			toolbar.startAnimation(fadeInAnimation);
		}
	}

	/**
	 * Timer runs its tasks on a background thread, so the view change is posted to the UI thread
	 * through this view, which also works when the view has no Activity (the external screen).
	 */
	private class HideToolbarTask extends TimerTask {
		@Override
		public void run() {
			ConversationSharingView.this.post(new Runnable() {
				public void run() {
					hideDataSharingToolbar();
				}
			});
		}
	}

	public void updateFullScreenButton(boolean isFullScreen) {
		// The icon reflects the current state: in full screen it shows the exit icon.
		if (isFullScreen) {
			fullScreenButton.setImageResource(R.drawable.selector_bt_exitfullscreen);
		} else {
			fullScreenButton.setImageResource(R.drawable.selector_bt_fullscreen);
		}
	}

	public void updateRoleView(boolean isLeader) {
		// Leaders get the page spinner, navigation, stop-sharing and annotation controls. Other
		// participants see only the page number text. Buttons not listed here keep their
		// visibility.
		if (isLeader) {
			pageSpinner.setVisibility(VISIBLE);
			pageTextView.setVisibility(GONE);
			stopSharingButton.setVisibility(VISIBLE);
			firstPageButton.setVisibility(VISIBLE);
			previousPageButton.setVisibility(VISIBLE);
			nextPageButton.setVisibility(VISIBLE);
			lastPageButton.setVisibility(VISIBLE);
			annotationToolButton.setVisibility(VISIBLE);
			annotationColorView.setVisibility(VISIBLE);
			annotationWidthButton.setVisibility(VISIBLE);
		} else {
			pageSpinner.setVisibility(GONE);
			pageTextView.setVisibility(VISIBLE);
			stopSharingButton.setVisibility(GONE);
			firstPageButton.setVisibility(GONE);
			previousPageButton.setVisibility(GONE);
			nextPageButton.setVisibility(GONE);
			lastPageButton.setVisibility(GONE);
			annotationToolButton.setVisibility(GONE);
			annotationColorView.setVisibility(GONE);
			annotationWidthButton.setVisibility(GONE);
		}
	}

	/**
	 * Sets spinner open or closed state
	 * 
	 * @param opened
	 */
	public void setSpinnerState(boolean opened) {
		if (pageSpinner != null) {
			pageSpinner.setOpened(opened);
		}
	}

	private void startAnnotation(int x, int y) {
		// Opens a new annotation with the toolbar's color, width, opacity, type and shape.
		currentAnnotation = new Annotation();
		annotationPoints = new ArrayList<PointAnnotation>();
		// The ARGB color is written as hex and its first two digits (alpha) are dropped, for
		// example 0xFFFF0000 gives "ffff0000" and then "#ff0000".
		currentAnnotation.setColor("#" + Integer.toHexString(toolbar.getAnnotationColor()).substring(2));
		currentAnnotation.setWidth(toolbar.getAnnotationWidth());
		currentAnnotation.setOpacity(toolbar.getAnnotationOpacity());
		currentAnnotation.setType(toolbar.getAnnotationType());
		currentAnnotation.setShape(toolbar.getAnnotationShape());
		currentAnnotation.setId(String.valueOf(annotationIdCounter++));
		currentAnnotation.setDef(annotationPoints);

		// The laser uses one point as its definition instead of the point list. It is drawn and
		// broadcast right away, and the next broadcast is allowed 200 ms later.
		if (toolbar.getAnnotationTool() == AnnotationTool.LASER) {
			document.getLaserPointer().setShown(true);
			nextLaserUpdateTime = System.currentTimeMillis() + LASER_REFRESH_MS;
			currentAnnotation.setDef(new PointAnnotation(x, y));
			document.getLaserPointer().setAnnotation(currentAnnotation);
			document.drawAnnotation(currentAnnotation, null);
			OtcApplication.getCommunicationMgr().showLaser(conversation);

		} else if (toolbar.getAnnotationTool() != AnnotationTool.ERASER) {
			// The eraser records nothing on touch down. The drawing tools record the first point
			// and start the path at the scaled position; both axes are scaled by getRatioX.
			annotationPoints.add(new PointAnnotation(x, y));

			annotationPath = new Path();
			annotationPath.moveTo(x * document.getRatioX(), y * document.getRatioX());

			// Adds a second point one unit away, so the freehand branch can read the last two
			// points and the rectangle code in finishAnnotation finds points 0 and 1.
			continueAnnotation(x + 1, y + 1);
		}
	}

	private void continueAnnotation(int x, int y) {

		if (toolbar.getAnnotationTool() == AnnotationTool.LASER) {
			// Moves in the 200 ms after the last broadcast are dropped. For example, after a
			// broadcast at t=1000, moves at 1100 and 1199 send nothing and one at 1201 sends.
			if (System.currentTimeMillis() > nextLaserUpdateTime) {
				nextLaserUpdateTime = System.currentTimeMillis() + LASER_REFRESH_MS;
				currentAnnotation.setDef(new PointAnnotation(x, y));
				document.drawAnnotation(currentAnnotation, null);
				OtcApplication.getCommunicationMgr().showLaser(conversation);
			}
		} else if (toolbar.getAnnotationTool() != AnnotationTool.ERASER) {
			annotationPoints.add(new PointAnnotation(x, y));

			// For shapes the current point is appended only to draw the preview and is then
			// removed. The list keeps just the start point until finishAnnotation adds the end
			// point.
			if (toolbar.getAnnotationType().equals("shape")) {
				document.drawAnnotation(currentAnnotation, null);
				annotationPoints.remove(annotationPoints.size() - 1);
			} else {
				// Freehand smoothing: the previous point is the control point and the midpoint of
				// previous and current is the end. With ratio 1, previous (10,10) and current
				// (20,30) give quadTo(10,10,15,20).
				int tempX = annotationPoints.get(annotationPoints.size() - 2).x;
				int tempY = annotationPoints.get(annotationPoints.size() - 2).y;
				int xCur = annotationPoints.get(annotationPoints.size() - 1).x;
				int yCur = annotationPoints.get(annotationPoints.size() - 1).y;

				annotationPath.quadTo(tempX * document.getRatioX(), tempY * document.getRatioX(), (xCur * document.getRatioX() + tempX * document.getRatioX())
						/ 2, (yCur * document.getRatioX() + tempY * document.getRatioX()) / 2);

				document.drawAnnotation(currentAnnotation, annotationPath);
			}
		} else {
			// The eraser selects annotations near each point it passes. finishAnnotation then
			// removes everything selected.
			document.selectAnnotationsArround(new PointAnnotation(x, y));
		}
	}

	private void finishAnnotation(int x, int y) {

		// Ending a laser gesture hides the laser locally (null redraw) and for the other
		// participants; no annotation is stored.
		if (toolbar.getAnnotationTool() == AnnotationTool.LASER) {
			document.getLaserPointer().setShown(false);
			document.drawAnnotation(null, null);
			OtcApplication.getCommunicationMgr().hideLaser(conversation);
		} else {
			annotationPoints.add(new PointAnnotation(x, y));
			if (toolbar.getAnnotationTool() == AnnotationTool.ERASER) {
				// Selects around the lift point as well, then removes every annotation selected
				// during this stroke.
				document.selectAnnotationsArround(new PointAnnotation(x, y));
				document.removeSelectedAnnotations(conversation);
			} else {
				// The path is closed with a straight segment to the end point, drawn, stored in
				// the document and then sent.
				annotationPath.lineTo(x * document.getRatioX(), y * document.getRatioX());
				document.drawAnnotation(currentAnnotation, annotationPath);
				document.addAnnotation(currentAnnotation);

				if (toolbar.getAnnotationType().equals("shape")) {
					// reverseXY is applied to the shape points before sending and again after
					// annotatePage returns.
					Annotation.reverseXY(annotationPoints);
					if (toolbar.getAnnotationShape().equals("rect")) {
						// Rectangles are normalized so point 0 holds the smaller x and y, for
						// example (50,80),(20,30) becomes (20,30),(50,80).
						int x1 = annotationPoints.get(0).x;
						int y1 = annotationPoints.get(0).y;
						int x2 = annotationPoints.get(1).x;
						int y2 = annotationPoints.get(1).y;
						if (y1 > y2) {
							annotationPoints.get(0).y = y2;
							annotationPoints.get(1).y = y1;
						}
						if (x1 > x2) {
							annotationPoints.get(0).x = x2;
							annotationPoints.get(1).x = x1;
						}
					}
				}

				OtcApplication.getCommunicationMgr().annotatePage(conversation, document, currentAnnotation);

				if (toolbar.getAnnotationType().equals("shape")) {
					Annotation.reverseXY(annotationPoints);
				}
			}
		}
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// After a pinch, editing stays off. Events go to PhotoView until the finger lift, which
		// turns editing back on, so the next single-finger stroke draws.
		if (!isEditAnnotations()) {
			if (event.getActionMasked() == MotionEvent.ACTION_UP) {
				setEditAnnotations(true);
			} else {
				((PhotoViewAttacher) sharedDocView.getIPhotoViewImplementation()).onTouch(sharedDocView, event);
			}
		} else {
			float x = event.getX();
			float y = event.getY();
			// Matrix.getValues order puts scale X at 0, translate X at 2, scale Y at 4 and
			// translate Y at 5.
			float[] v = new float[9];
			if (document != null) {
				((PhotoViewAttacher) sharedDocView.getIPhotoViewImplementation()).getDrawMatrix().getValues(v);
				// Convert the touch position into image coordinates
				float xFac = (x - v[2]) / v[0];
				// For example, x=300 with translate 100 and scale 2 gives xFac 100 bitmap pixels.
				// Dividing by getRatioX then gives annotation coordinates.
				float yFac = (y - v[5]) / v[4];

				switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					startAnnotation((int) (xFac / document.getRatioX()), (int) (yFac / document.getRatioX()));
					// obtain keeps a copy, since the event passed in is not kept by the framework
					// after dispatch.
					downEvent = MotionEvent.obtain(event);
					break;
				case MotionEvent.ACTION_MOVE:
					// Moves past the left or top edge are clamped to 0; the down and up positions
					// are not clamped.
					if (xFac < 0) {
						xFac = 0;
					}
					if (yFac < 0) {
						yFac = 0;
					}
					continueAnnotation((int) (xFac / document.getRatioX()), (int) (yFac / document.getRatioX()));
					downEvent.setLocation(x, y);
					break;
				// A second finger turns the stroke into a pinch: a laser is hidden here, for the
				// others too, because the lift then only switches editing back on; the unfinished
				// annotation is dropped, and the saved down event is replayed before this pointer
				// event so the PhotoView handler sees a full gesture from one finger to two.
				case MotionEvent.ACTION_POINTER_DOWN:
					// Only the laser is ended here, which also hides it for the others. Drawn
					// strokes are simply removed from the document.
					if (toolbar.getAnnotationTool() == AnnotationTool.LASER) {
						finishAnnotation((int) (xFac / document.getRatioX()), (int) (yFac / document.getRatioX()));
					}
					setEditAnnotations(false);
					document.removeAnnotation(currentAnnotation);
					((PhotoViewAttacher) sharedDocView.getIPhotoViewImplementation()).onTouch(sharedDocView, downEvent);
					((PhotoViewAttacher) sharedDocView.getIPhotoViewImplementation()).onTouch(sharedDocView, event);
					break;
				case MotionEvent.ACTION_UP:
					// The lift ends the stroke with its final position: a laser is hidden, erased
					// annotations are removed, and a drawn annotation is stored and sent.
					finishAnnotation((int) (xFac / document.getRatioX()), (int) (yFac / document.getRatioX()));
					break;
				default:
					break;
				}
			}

		}

		// Every event is consumed, so PhotoView gets events only through the explicit forwarding
		// above.
		return true;
	}

	public boolean isEditAnnotations() {
		return editAnnotations;
	}

	public void setEditAnnotations(boolean editAnnotations) {
		// Entering edit mode also shows the toolbar; leaving it does not hide it.
		this.editAnnotations = editAnnotations;
		if (editAnnotations) {
			showDataSharingToolbar();
		}
	}

	private OnTouchListener zoomTouchListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (presentationTrigger != null) {
				// Touch down and move also go to the external-screen trigger, which receives the
				// conversation on touch down.
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					presentationTrigger.onTouchActionDown(event, conversation);
					break;
				case MotionEvent.ACTION_MOVE:
					presentationTrigger.onTouchActionMove(event);
					break;
				default:
					break;
				}
			}

			// Always forward the event to the PhotoView zoom handler
			((PhotoViewAttacher) sharedDocView.getIPhotoViewImplementation()).onTouch(sharedDocView, event);
			return true;
		}
	};
}
