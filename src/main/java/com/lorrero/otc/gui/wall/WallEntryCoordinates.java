/*
 * Measures the wall entry layout once per list width and keeps the positions and sizes of its
 * picture, presence, badge, text and counter views as package-private fields. forWidth looks in a
 * static cache keyed by width and builds a new instance only when that width is missing. The
 * private constructor inflates the layout detached, forces an exact measure and layout at that
 * width and the wall_item_height dimension, then reads each child. absoluteX and absoluteY turn a
 * child's position into coordinates relative to the inflated root. Cache entries are never
 * removed.
 */
package com.lorrero.otc.gui.wall;

import android.content.Context;
import android.graphics.Rect;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewParent;
import android.widget.TextView;

import com.lorrero.otc.R;

public class WallEntryCoordinates {

	/* Absolute coordinates of the user picture in the wall entry */
	int originX;
	int originY;

	/* Coordinates of wallentry's user picture */

	Rect userPictureCenterRect;
	Rect userPictureRect;
	Rect userPictureAbsRect;
	Rect userPictureCenterAbsRect;
	Rect userPictureCenterRightRect;

	/* quarters of the user picture */
	Rect quarterRect;
	Rect quarterTopLeftAbsRect;
	Rect quarterTopRightAbsRect;
	Rect quarterBottomLeftAbsRect;
	Rect quarterBottomRightAbsRect;


	/* coordinates of the user presence view */
	Rect userPresenceRect;

	/* coordinates of the media badge view */
	int imageBadgeLogX;
	int imageBadgeLogY;
	int imageBadgeLogWidth;
	int imageBadgeLogHeight;
	/**
	 * Unlike userPresenceRect, this rect and counterRect hold only a size at 0,0, and the position
	 * is kept in the separate X and Y fields.
	 */
	Rect imageBadgeLogRect;

	/* coordinates of the local picture view */
	int localPictureX;
	int localPictureY;
	/* coordinates of the favorite picture view */
	int favoritePictureX;
	int favoritePictureY;

	/* Coordinates of the text views */
	int mainInfoLogX;
	int mainInfoLogY;
	int mainInfoLogWidth;
	int mainInfoLogTextSize;
	/**
	 * Ascents come from Paint.ascent, which is negative above the baseline, rounded to the nearest
	 * int; text sizes are in pixels and truncated by the int cast.
	 */
	int mainInfoLogAscent;

	int secondaryInfoLogX;
	int secondaryInfoLogY;
	int secondaryInfoLogWidth;
	int secondaryInfoLogTextSize;
	int secondaryInfoLogAscent;

	int badgeTextX;
	int badgeTextY;
	int badgeTextWidth;
	int badgeTextHeight;
	int badgeTextSize;
	int badgeTextAscent;

	/* coordinates of the counter view */
	int counterX;
	int counterY;
	int counterWidth;
	int counterHeight;
	Rect counterRect;
	int counterAscent;
	int counterTextSize;

	/**
	 * One instance per list width, shared by all callers and built with the Context of whichever
	 * call first asked for that width.
	 */
	private static SparseArray<WallEntryCoordinates> coordinatesByWidth = new SparseArray<WallEntryCoordinates>();

	private WallEntryCoordinates(Context context, int listWidth) {
		int listHeight = context.getResources().getDimensionPixelSize(R.dimen.wall_item_height);

		LayoutInflater inflater = LayoutInflater.from(context);
		View inflated = null;
		// Inflated without a parent, so the root is detached and the absolute helpers stop at it,
		// making every position relative to the root's top-left corner.
		inflated = inflater.inflate(R.layout.wall_entry_optimized, null);
		// EXACTLY specs force the root to the list width and the fixed item height; without this
		// measure and layout, every getWidth, getHeight and getX below would read 0.
		inflated.measure(View.MeasureSpec.makeMeasureSpec(listWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(listHeight, View.MeasureSpec.EXACTLY));
		inflated.layout(0, 0, listWidth, listHeight);

		/* relative User Picture */
		View userPicture = inflated.findViewById(R.id.userPicture);
		originX = absoluteX(userPicture);
		originY = absoluteY(userPicture);

		// This is the middle half of the picture width at full height; for an 80 by 80 picture it
		// is (20,0,60,80).
		this.userPictureCenterRect = new Rect(Math.abs(userPicture.getWidth()) * 1 / 4, 0, Math.abs(
				userPicture.getWidth()) * 3 / 4, Math.abs(userPicture.getHeight()));

		this.userPictureRect = new Rect(0, 0, Math.abs(userPicture.getWidth()), Math.abs(userPicture
				.getHeight()));

		this.userPictureAbsRect = new Rect(this.userPictureRect);
		this.userPictureAbsRect.offset(originX, originY);

		this.userPictureCenterAbsRect = new Rect(this.userPictureCenterRect);
		// offsetTo moves the left edge to originX itself, not originX plus a quarter, so with that
		// picture and an origin of (10,5) this becomes (10,5,50,85).
		this.userPictureCenterAbsRect.offsetTo(originX, originY);

		this.userPictureCenterRightRect = new Rect(this.userPictureCenterRect);
		// This is a band of the same size starting at the picture's horizontal middle, which gives
		// (50,5,90,85) in the example above.
		this.userPictureCenterRightRect.offsetTo(originX + Math.abs(userPicture.getWidth()) * 1 / 2,
				originY);

		// Half the width and half the height; integer division drops the remainder, so an 81 pixel
		// wide picture gives 40 pixel wide quarters.
		this.quarterRect = new Rect(0, 0, Math.abs(userPicture.getWidth()) * 1 / 2, Math
				.abs(userPicture.getHeight() * 1 / 2));

		this.quarterTopLeftAbsRect = new Rect(this.quarterRect);
		this.quarterTopLeftAbsRect.offsetTo(originX, originY);

		this.quarterTopRightAbsRect = new Rect(this.quarterRect);
		this.quarterTopRightAbsRect.offsetTo(originX + userPicture.getWidth() / 2, originY);

		this.quarterBottomLeftAbsRect = new Rect(this.quarterRect);
		this.quarterBottomLeftAbsRect.offsetTo(originX, originY + userPicture.getHeight() / 2);

		this.quarterBottomRightAbsRect = new Rect(this.quarterRect);
		this.quarterBottomRightAbsRect.offsetTo(originX + userPicture.getWidth() / 2, originY
				+ userPicture.getHeight() / 2);

		/* userPresence */
		View userPresence = inflated.findViewById(R.id.userPresence);
		int userPresenceX = absoluteX(userPresence);
		int userPresenceY = absoluteY(userPresence);
		int userPresenceWidth = userPresence.getWidth();
		int userPresenceHeight = userPresence.getHeight();
		this.userPresenceRect = new Rect(userPresenceX, userPresenceY, userPresenceX + userPresenceWidth,
				userPresenceY + userPresenceHeight);

		/* Media badge view */
		View mediaBadgeView = inflated.findViewById(R.id.imageBadgeLog);
		this.imageBadgeLogX = absoluteX(mediaBadgeView);
		this.imageBadgeLogY = absoluteY(mediaBadgeView);
		this.imageBadgeLogWidth = mediaBadgeView.getWidth();
		this.imageBadgeLogHeight = mediaBadgeView.getHeight();
		this.imageBadgeLogRect = new Rect(0, 0, imageBadgeLogWidth, imageBadgeLogHeight);

		View localPicture = inflated.findViewById(R.id.localPicture);
		localPictureX = absoluteX(localPicture);
		localPictureY = absoluteY(localPicture);

		View favoritePicture = inflated.findViewById(R.id.favoritePicture);
		favoritePictureX = absoluteX(favoritePicture);
		favoritePictureY = absoluteY(favoritePicture);

		TextView textView = (TextView) inflated.findViewById(R.id.mainInfoLog);
		mainInfoLogX = absoluteX(textView);
		mainInfoLogY = absoluteY(textView);
		mainInfoLogWidth = textView.getWidth();
		mainInfoLogTextSize = (int) textView.getTextSize();
		mainInfoLogAscent = Math.round(textView.getPaint().ascent());

		textView = (TextView) inflated.findViewById(R.id.secondaryInfoLog);
		secondaryInfoLogX = absoluteX(textView);
		secondaryInfoLogY = absoluteY(textView);
		secondaryInfoLogWidth = textView.getWidth();
		secondaryInfoLogTextSize = (int) textView.getTextSize();
		secondaryInfoLogAscent = Math.round(textView.getPaint().ascent());

		textView = (TextView) inflated.findViewById(R.id.badgeText);
		badgeTextX = absoluteX(textView);
		badgeTextY = absoluteY(textView);
		badgeTextWidth = textView.getWidth();
		badgeTextHeight = textView.getHeight();
		badgeTextSize = (int) textView.getTextSize();
		badgeTextAscent = Math.round(textView.getPaint().ascent());

		textView = (TextView) inflated.findViewById(R.id.small_avatar_counter);
		counterX = absoluteX(textView);
		counterY = absoluteY(textView);
		counterWidth = textView.getWidth();
		counterHeight = textView.getHeight();
		this.counterRect = new Rect(0, 0, counterWidth, counterHeight);
		counterAscent = Math.round(textView.getPaint().ascent());
		counterTextSize = (int) textView.getTextSize();
	}

	/**
	 * Returns the cached instance for this width, or builds and stores one; a later call with the
	 * same width gets the same object even if its Context differs.
	 */
	public static WallEntryCoordinates forWidth(Context context, int listWidth) {
		WallEntryCoordinates coordinates = coordinatesByWidth.get(listWidth);
		if (coordinates == null) {
			coordinates = new WallEntryCoordinates(context, listWidth);
			coordinatesByWidth.put(listWidth, coordinates);
		}

		return coordinates;
	}

	/**
	 * Sums getX, which includes translation, from the view up through each ancestor. For example,
	 * a child at x=12 inside a container at x=60 inside the root at 0 gives 72. The loop ends when
	 * getParent returns null, which for this detached layout happens at the inflated root.
	 */
	private static int absoluteX(View view) {
		int x = 0;
		while (view != null) {
			x += (int) view.getX();
			ViewParent viewParent = view.getParent();
			view = viewParent == null ? null : (View) viewParent;
		}
		return x;
	}

	/**
	 * Vertical counterpart of absoluteX, summing getY in the same way.
	 */
	private static int absoluteY(View view) {
		int y = 0;
		while (view != null) {
			y += (int) view.getY();
			ViewParent viewParent = view.getParent();
			view = viewParent == null ? null : (View) viewParent;
		}
		return y;
	}

}
