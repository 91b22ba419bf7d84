/*
 * Holds a presentation toolbar's page indicator and the current annotation settings. Most setters
 * only store values. Changing the color or the tool also redraws the color preview, and changing
 * the tool enables or disables the width control. The width is kept as a step index from 0 to 2
 * and is turned into a pixel width per tool only when read, so one step gives different widths for
 * pen, highlighter and laser.
 */
package com.lorrero.otc.gui.conversation.data_sharing;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorrero.otc.R;
import com.lorrero.otc.common.tool.log.OLog;

public class PresentationToolBar extends LinearLayout {

	private static final String TAG = "PresentationToolBar";

	/**
	 * These arrays are indexed by the width step; penWidths also serves every tool not named in
	 * getAnnotationWidth.
	 */
	private final int[] penWidths = { 1, 5, 8 };
	private final int[] highlighterWidths = { 11, 15, 18 };
	private final int[] laserWidths = { 5, 10, 15 };

	private final View rootView;
	private final Spinner pageSpinner;
	private final TextView currentPageTextView;
	private final TextView lastPageTextView;
	private final ImageView displayView;
	private final View annotationColorView;
	private final ImageView annotationWidthView;

	private int annotationColor = Color.RED;
	/**
	 * Step 1 is the middle entry, so by default the pen reads 5 and the highlighter reads 15.
	 */
	private int annotationWidthIndex = 1;

	private String annotationType = "";
	private String annotationShape = "";
	private float annotationOpacity = -1;
	private AnnotationTool annotationTool = AnnotationTool.NONE;

	/**
	 * toString gives each constant's lowercase name, for example "rect" for RECT.
	 */
	public enum AnnotationTool {
		NONE("none"), PEN("pen"), HIGHLIGHTER("highlighter"), LINE("line"), RECT(
				"rect"), ERASER("eraser"), LASER("laser");

		private String name;

		private AnnotationTool(String name) {
			this.name = name;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	public PresentationToolBar(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		rootView = (View) inflater.inflate(R.layout.presentation_tools_bar,
				this);

		pageSpinner = (Spinner) rootView.findViewById(R.id.currentPageSpinner);
		currentPageTextView = (TextView) rootView
				.findViewById(R.id.currentPageTextView);
		lastPageTextView = (TextView) rootView.findViewById(R.id.lastPageText);
		displayView = (ImageView) rootView.findViewById(R.id.displayView);
		// Because inflate returned this, calling findViewById on this or on rootView finds the
		// same children.
		annotationWidthView = (ImageView) findViewById(R.id.annotationWidthView);
		annotationColorView = rootView.findViewById(R.id.annotationColorView);
		// Must run after annotationColorView is assigned. With the tool still NONE, it draws a
		// grey, disabled circle.
		updateColorPreview();
		annotationWidthView.setEnabled(false);
		
	}

	public void initAnnotationTools(String annotationType,
			float annotationOpacity, String annotationShape) {
		this.setAnnotationType(annotationType);
		this.setAnnotationOpacity(annotationOpacity);
		this.setAnnotationShape(annotationShape);
		// Reapplies the current width step, leaving it unchanged.
		this.setAnnotationWidth(annotationWidthIndex);
	}

	/**
	 * Page numbers are 1-based and spinner positions are 0-based, so page 3 selects position 2,
	 * which needs at least 3 entries. Out-of-range numbers are only logged. When the spinner is
	 * hidden, the number is shown as unchecked text.
	 */
	public void setCurrentPageNumber(int currentPageNumber) {

		if (pageSpinner.getVisibility() == View.VISIBLE) {
			int page = currentPageNumber - 1;
			if (page < 0 || page >= pageSpinner.getCount()) {
				OLog.getLogger().error(
						TAG,
						"Illegal page number : " + page
								+ "  spinner has been initialized with "
								+ pageSpinner.getCount() + " pages");
			} else {
				pageSpinner.setSelection(page, false);
			}
		} else {
			currentPageTextView.setText(String.valueOf(currentPageNumber));
		}
	}

	public void setLastPageNumber(int lastPage) {
		lastPageTextView.setText(String.valueOf(lastPage));
	}

	public String getLastPageNumber() {
		return lastPageTextView.getText().toString();
	}

	public int getAnnotationColor() {
		return annotationColor;
	}

	public void setAnnotationColor(int annotationColor) {
		this.annotationColor = annotationColor;

		updateColorPreview();
	}

	/**
	 * Builds a new oval drawable on each call.
	 */
	private void updateColorPreview() {
		ShapeDrawable circle = new ShapeDrawable(new OvalShape());

		if (annotationTool == AnnotationTool.NONE) {
			circle.getPaint().setColor(getResources().getColor(R.color.Grey));
			annotationColorView.setEnabled(false);
		} else {
			circle.getPaint().setColor(annotationColor);
			annotationColorView.setEnabled(true);
		}

		annotationColorView.setBackground(circle);
	}

	/**
	 * Example: HIGHLIGHTER with step 2 returns 18, and LINE with step 2 falls to the default and
	 * returns 8. The step must be 0 to 2, or the array access throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public int getAnnotationWidth() {
		int annotationWidth;

		switch (annotationTool) {
		case HIGHLIGHTER:
			annotationWidth = highlighterWidths[annotationWidthIndex]; 
			break;
			
		case LASER:
			annotationWidth = laserWidths[annotationWidthIndex];
			break;

		default:
			annotationWidth = penWidths[annotationWidthIndex];
			break;
		}

		return annotationWidth;
	}

	/**
	 * Despite the parameter name, this takes the width step index, not a pixel width.
	 */
	public void setAnnotationWidth(int annotationWidth) {
		this.annotationWidthIndex = annotationWidth;
	}
	

	public String getAnnotationType() {
		return annotationType;
	}

	public void setAnnotationType(String annotationType) {
		this.annotationType = annotationType;
	}

	public float getAnnotationOpacity() {
		return annotationOpacity;
	}

	public void setAnnotationOpacity(float annotationOpacity) {
		this.annotationOpacity = annotationOpacity;
	}

	public String getAnnotationShape() {
		return annotationShape;
	}

	public void setAnnotationShape(String annotationShape) {
		this.annotationShape = annotationShape;
	}

	public AnnotationTool getAnnotationTool() {
		return annotationTool;
	}

	public void setAnnotationTool(AnnotationTool annotationTool) {
		this.annotationTool = annotationTool;
		updateColorPreview();
		annotationWidthView.setEnabled(this.annotationTool != AnnotationTool.NONE);
	}
	
}
