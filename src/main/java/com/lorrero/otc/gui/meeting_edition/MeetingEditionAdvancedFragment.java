/*
 * Shows and edits a meeting's advanced options (password protection, recurrence pattern and
 * recurrence end) and moves those values between a MeetingWallItem and the form's widgets.
 * setContent stores the item and, once the view exists, copies its values into the widgets.
 * onCreateView binds the widgets, wires the listeners and builds the password-policy dialogs, then
 * calls setContent with whatever item was stored earlier, so the item can be supplied before or
 * after the view is created. onResume then locks or unlocks the recurrence controls.
 * updateMeetingData reads the widgets back into the same item and needs both the view and the item
 * in place. Clicking a recurrence type radio writes that type's default recurrence into the item
 * straight away, not on save.
 */
package com.lorrero.otc.gui.meeting_edition;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorrero.otc.R;
import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.gui.utils.OtcAlertDialog;
import com.lorrero.otc.infra.data_model.MeetingWallItem;
import com.lorrero.otc.infra.data_model.SystemParameters;
import com.lorrero.otc.utils.GRadioGroup;

import java.util.ArrayList;
import java.util.Calendar;

public class MeetingEditionAdvancedFragment extends Fragment
{
	/**
	 * Built from the runtime class, so a subclass logs under its own simple name.
	 */
	private final String LOG_TAG = getClass().getSimpleName();

	// UI
	private View rootView;
	/**
	 * Kept from onCreateView because the end-date picker needs a context when it is created later,
	 * inside a touch callback.
	 */
	private Activity activity;

	// data
	private MeetingWallItem meetingWallItem;

	// view
	// passwords
	private CheckBox passwordCheckBox;
	private TextView audioPasswordLabel;
	private ImageView audioPasswordInfo;
	private EditText audioPasswordEdit;
	private Button audioPasswordToggle;
	private TextView webPasswordLabel;
	private ImageView webPasswordInfo;
	private EditText webPasswordEdit;
	private Button webPasswordToggle;
	// recurrence
	private RadioGroup recurrenceGroup;
	private TextView recurrenceLabel;
	private RadioButton noneRadio;
	private RadioButton dailyRadio;
	private RadioButton weeklyRadio;
	private RadioButton monthlyRadio;
	private LinearLayout dailyLayout;
	private RelativeLayout weeklyLayout;
	private LinearLayout monthlyLayout;
	// range
	private TextView rangeLabel;
	private RadioGroup rangeGroup;
	private RadioButton endAfterRadio;
	private RadioButton endByRadio;
	private EditText endAfterEdit;
	private TextView endAfterLabel;
	private EditText endByEdit;
	// daily recurrence
	private EditText everyEdit;
	private TextView everyLabel;
	private RadioButton everyRadio;
	private RadioButton everyWeekdayRadio;
	// weekly recurrence
	private EditText weeklyEdit;
	private CheckBox mondayCheckBox;
	private CheckBox tuesdayCheckBox;
	private CheckBox wednesdayCheckBox;
	private CheckBox thursdayCheckBox;
	private CheckBox fridayCheckBox;
	private CheckBox saturdayCheckBox;
	private CheckBox sundayCheckBox;
	// monthly recurrence
	private EditText dayEdit;
	private EditText monthEdit;
	private Spinner orderSpinner;
	private Spinner dayOfWeekSpinner;
	private EditText monthByWeekEdit;
	private RadioButton dayRadio;
	private RadioButton theRadio;
	
	// spinner items
	private ArrayList<String> orderItems;
	/**
	 * Positions 0 to 6 run Monday to Sunday, and each entry is the localized string that
	 * setContent looks up with indexOf. This differs from the weekly boolean array read in
	 * setContent, where index 0 is Sunday.
	 */
	private ArrayList<String> dayOfWeekItems;

	// password policy
	private AlertDialog.Builder audioPasswordPolicyDialog;
	/**
	 * Both builders are configured once in onCreateView. The info icons call show() on them, which
	 * builds a new dialog from the stored settings on each tap.
	 */
	private AlertDialog.Builder onlinePasswordPolicyDialog;

	// ////////////////////////////////////////////////////////////////////////////////////////////
	// Override

	/**
	 * onCreateView
	 */
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		OLog.getLogger().verbose(LOG_TAG, "<lc> onCreateView()");

		activity = getActivity();
		// attachToRoot is false because the fragment framework attaches the returned view to the
		// container.
		rootView = inflater.inflate(R.layout.meeting_edition_advanced_fragment, container, false);

		// passwords
		passwordCheckBox = (CheckBox) rootView.findViewById(R.id.meeting_password_cb);
		audioPasswordLabel = (TextView) rootView.findViewById(R.id.meeting_password_audio_txt);
		audioPasswordInfo = (ImageView) rootView.findViewById(R.id.meeting_password_audio_info);
		audioPasswordEdit = (EditText) rootView.findViewById(R.id.meeting_password_audio_edit);
		audioPasswordToggle = (Button) rootView.findViewById(R.id.meeting_password_audio_button);

		webPasswordLabel = (TextView) rootView.findViewById(R.id.meeting_password_data_txt);
		webPasswordInfo = (ImageView) rootView.findViewById(R.id.meeting_password_data_info);
		webPasswordEdit = (EditText) rootView.findViewById(R.id.meeting_password_data_edit);
		webPasswordToggle = (Button) rootView.findViewById(R.id.meeting_password_data_button);

		recurrenceLabel = (TextView) rootView.findViewById(R.id.meeting_recurrence_txt);
		recurrenceGroup = (RadioGroup) rootView.findViewById(R.id.radio_recurrence);
		noneRadio = (RadioButton) rootView.findViewById(R.id.meeting_none_radio);
		dailyRadio = (RadioButton) rootView.findViewById(R.id.meeting_daily_radio);
		weeklyRadio = (RadioButton) rootView.findViewById(R.id.meeting_weekly_radio);
		monthlyRadio = (RadioButton) rootView.findViewById(R.id.meeting_monthly_radio);

		dailyLayout = (LinearLayout) rootView.findViewById(R.id.meeting_daily_layout);
		weeklyLayout = (RelativeLayout) rootView.findViewById(R.id.meeting_weekly_layout);
		monthlyLayout = (LinearLayout) rootView.findViewById(R.id.meeting_monthly_layout);

		rangeLabel = (TextView) rootView.findViewById(R.id.meeting_range_txt);
		rangeGroup = (RadioGroup) rootView.findViewById(R.id.radio_range);
		endAfterRadio = (RadioButton) rootView.findViewById(R.id.meeting_end_after_radio);
		endByRadio = (RadioButton) rootView.findViewById(R.id.meeting_end_by_radio);
		endAfterEdit = (EditText) rootView.findViewById(R.id.meeting_end_after_edit);
		endAfterLabel = (TextView) rootView.findViewById(R.id.meeting_end_after_txt);
		endByEdit = (EditText) rootView.findViewById(R.id.meeting_end_by_edit);

		everyEdit = (EditText) rootView.findViewById(R.id.meeting_every_edit);
		everyLabel = (TextView) rootView.findViewById(R.id.meeting_every_txt);
		everyRadio = (RadioButton) rootView.findViewById(R.id.meeting_every_radio);
		everyWeekdayRadio = (RadioButton) rootView.findViewById(R.id.meeting_every_weekday_radio);
		// The GRadioGroup instance is not kept; it is built only for what its constructor does to
		// these two buttons. The same applies to the pair below.
		new GRadioGroup(new RadioButton[] { everyRadio, everyWeekdayRadio });

		weeklyEdit = (EditText) rootView.findViewById(R.id.meeting_weekly_edit);
		mondayCheckBox = (CheckBox) rootView.findViewById(R.id.meeting_monday_cb);
		tuesdayCheckBox = (CheckBox) rootView.findViewById(R.id.meeting_tuesday_cb);
		wednesdayCheckBox = (CheckBox) rootView.findViewById(R.id.meeting_wednesday_cb);
		thursdayCheckBox = (CheckBox) rootView.findViewById(R.id.meeting_thursday_cb);
		fridayCheckBox = (CheckBox) rootView.findViewById(R.id.meeting_friday_cb);
		saturdayCheckBox = (CheckBox) rootView.findViewById(R.id.meeting_saturday_cb);
		sundayCheckBox = (CheckBox) rootView.findViewById(R.id.meeting_sunday_cb);

		dayEdit = (EditText) rootView.findViewById(R.id.meeting_day_edit);
		monthEdit = (EditText) rootView.findViewById(R.id.meeting_month_edit);

		orderSpinner = (Spinner) rootView.findViewById(R.id.meeting_order_spinner);
		dayOfWeekSpinner = (Spinner) rootView.findViewById(R.id.meeting_day_of_the_week_spinner);

		monthByWeekEdit = (EditText) rootView.findViewById(R.id.meeting_month2_edit);
		dayRadio = (RadioButton) rootView.findViewById(R.id.meeting_day_radio);
		theRadio = (RadioButton) rootView.findViewById(R.id.meeting_the_radio);

		new GRadioGroup(new RadioButton[] { dayRadio, theRadio });

		// //////////////////////////////////////////////////////////////////////////////////////////
		// LISTENERS
		// //////////////////////////////////////////////////////////////////////////////////////////
		passwordCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked)
			{
				// Checking or unchecking only enables or disables the password widgets here; the
				// model's password values are written only in updateMeetingData.
				MeetingEditionAdvancedFragment.this.setPasswordFieldsEnabled(isChecked);
			}
		});

		noneRadio.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				// With no recurrence there is no end range, so the range block is collapsed (GONE)
				// while the three pattern layouts are only made INVISIBLE.
				setRangeVisible(false);

				setNoRecurrence();
				dailyLayout.setVisibility(View.INVISIBLE);
				weeklyLayout.setVisibility(View.INVISIBLE);
				monthlyLayout.setVisibility(View.INVISIBLE);

			}
		});
		dailyRadio.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				setRangeVisible(true);

				// Each click, including a repeat click on the already selected radio, replaces the
				// model's recurrence with the daily defaults and discards earlier daily edits. The
				// weekly and monthly radios below behave the same way.
				setDefaultDailyRecurrence();
				dailyLayout.setVisibility(View.VISIBLE);
				weeklyLayout.setVisibility(View.INVISIBLE);
				monthlyLayout.setVisibility(View.INVISIBLE);
			}
		});
		weeklyRadio.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				setRangeVisible(true);

				setDefaultWeeklyRecurrence();
				dailyLayout.setVisibility(View.INVISIBLE);
				weeklyLayout.setVisibility(View.VISIBLE);
				monthlyLayout.setVisibility(View.INVISIBLE);
			}
		});
		monthlyRadio.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				setRangeVisible(true);

				setDefaultMonthlyRecurrence();
				dailyLayout.setVisibility(View.INVISIBLE);
				weeklyLayout.setVisibility(View.INVISIBLE);
				monthlyLayout.setVisibility(View.VISIBLE);
			}
		});

		// The two end options are exclusive: exactly one of the end-after count and the end-by
		// date field is enabled at a time.
		endAfterRadio.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View arg0)
			{
				endAfterEdit.setEnabled(true);
				endAfterLabel.setEnabled(true);
				endByEdit.setEnabled(false);
			}
		});
		endByRadio.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View arg0)
			{
				endAfterEdit.setEnabled(false);
				endAfterLabel.setEnabled(false);
				endByEdit.setEnabled(true);
				// Refreshes the date text from the model, because updateMeetingData or a type
				// change may have moved the end date since it was last shown.
				endByEdit.setText(meetingWallItem.getMeetingItem().getEndDateString());
			}
		});

		// spinner items
		orderItems = new ArrayList<String>();
		// The list order fixes the spinner positions: 0 first, 1 second, 2 third, 3 fourth, 4
		// last. The rank stored in the model is the displayed text of one of these entries, not
		// its position.
		orderItems.add(getString(R.string.first));
		orderItems.add(getString(R.string.second));
		orderItems.add(getString(R.string.third));
		orderItems.add(getString(R.string.fourth));
		orderItems.add(getString(R.string.last));
		ArrayAdapter<String> orderAdapter = new ArrayAdapter<String>(getActivity(),
		    android.R.layout.simple_spinner_dropdown_item, orderItems);
		orderSpinner.setAdapter(orderAdapter);

		dayOfWeekItems = new ArrayList<String>();
		dayOfWeekItems.add(getString(R.string.monday));
		dayOfWeekItems.add(getString(R.string.tuesday));
		dayOfWeekItems.add(getString(R.string.wednesday));
		dayOfWeekItems.add(getString(R.string.thursday));
		dayOfWeekItems.add(getString(R.string.friday));
		dayOfWeekItems.add(getString(R.string.saturday));
		dayOfWeekItems.add(getString(R.string.sunday));
		ArrayAdapter<String> dayOfWeekAdapter = new ArrayAdapter<String>(getActivity(),
		    android.R.layout.simple_spinner_dropdown_item, dayOfWeekItems);
		dayOfWeekSpinner.setAdapter(dayOfWeekAdapter);

		// dialog to select date
		final DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener()
		{
			@Override
			public void onDateSet(final DatePicker datepicker, final int year, final int month, final int day)
			{
				// getInstance gives the current moment, and set(year, month, day) replaces only
				// the date, so the stored end date keeps the current time of day. The month is
				// zero-based, as the picker delivers it.
				Calendar newDate = Calendar.getInstance();
				newDate.set(year, month, day);
				meetingWallItem.getMeetingItem().setEndDate(newDate);
				endByEdit.setText(meetingWallItem.getMeetingItem().getEndDateString());
			}

		};
		// This replaces normal text entry: the end date can change only through the picker.
		endByEdit.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(final View v, final MotionEvent event)
			{
				switch (event.getAction())
				{
					case MotionEvent.ACTION_DOWN:
						// start the picker on the current end date
						Calendar c = meetingWallItem.getMeetingItem().getEndDate();
						int year = c.get(Calendar.YEAR);
						int month = c.get(Calendar.MONTH);
						int day = c.get(Calendar.DAY_OF_MONTH);
						DatePickerDialog datePickerDialog = new DatePickerDialog(activity, dateListener, year, month,
						    day);
						datePickerDialog.show();
						break;
				}
				// Returning true consumes every touch event, so the field never takes focus or
				// opens a keyboard. The picker opens only on ACTION_DOWN, so one tap opens one
				// dialog.
				return true;
			}
		});

		// EDIT TEXT PASSWORDS TOGGLING LISTENER
		audioPasswordToggle.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{

				int type;
				// Exact equality is required. If the field's type is anything other than precisely
				// number plus numberPassword (for example, with extra flags from the layout), the
				// first tap masks it instead of revealing it.
				if (audioPasswordEdit.getInputType() == (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD))
				{
					type = InputType.TYPE_CLASS_NUMBER;
				}
				else
				{
					type = (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
				}
				audioPasswordEdit.setInputType(type);
				// Moves the cursor back to the end of the text after the input type change.
				audioPasswordEdit.setSelection(audioPasswordEdit.length());
				// Refreshes the button label so it names the action the next tap will do.
				refreshAudioPasswordToggle();
			}
		});

		webPasswordToggle.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				int type;
				if (webPasswordEdit.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD))
				{
					// The web field switches between a masked and a visible text password, while
					// the audio field switches between a masked and a plain number field.
					type = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
				}
				else
				{
					type = (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}
				webPasswordEdit.setInputType(type);
				webPasswordEdit.setSelection(webPasswordEdit.length());
				refreshWebPasswordToggle();
			}
		});

		// init
		refreshAudioPasswordToggle();
		refreshWebPasswordToggle();

		// PASSWORD POLICY
		SystemParameters sysParam = OtcApplication.getInstance().getUser_2().getSystemParameters();
		audioPasswordPolicyDialog = new OtcAlertDialog.Builder(getActivity());

		audioPasswordPolicyDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
		{
			public void onClick(final DialogInterface dialog, final int which)
			{
			}
		});
		audioPasswordPolicyDialog.setTitle(getString(R.string.audio_pwd_policy_title));

		String policy = "";
		// A minimum length of zero or below means no limit. For example, 4 gives the formatted
		// with-limit text for 4, and 0 or -1 gives the no-limit text.
		if (sysParam.getAudioPasswordMinLength() <= 0)
		{
			policy += getString(R.string.audio_pwd_policy_nolimit);
		}
		else
		{
			policy += String.format(getString(R.string.audio_pwd_policy_withlimit),
			    sysParam.getAudioPasswordMinLength());
		}
		audioPasswordPolicyDialog.setMessage(policy);
		// The dialog built here is not kept; the later show() calls build their own from the same
		// builder.
		audioPasswordPolicyDialog.create();

		onlinePasswordPolicyDialog = new OtcAlertDialog.Builder(getActivity());
		onlinePasswordPolicyDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
		{
			public void onClick(final DialogInterface dialog, final int which)
			{
			}
		});
		onlinePasswordPolicyDialog.setTitle(getString(R.string.online_pwd_policy_title));

		policy = "";
		// There are three cases: no minimum length; a minimum length plus at least one required
		// character class, with one extra line per class in the fixed order digit, lower case,
		// special, upper case; or a minimum length alone. For example, a minimum of 8 with only
		// digits and upper case required gives the notonly text for 8 followed by the digit line
		// and then the upper-case line.
		if (sysParam.getWebPasswordMinLength() <= 0)
		{
			policy += getString(R.string.online_pwd_policy_nolimit);
		}
		else if (sysParam.isWebPasswordDigitNeeded() || sysParam.isWebPasswordLowerCaseNeeded()
		    || sysParam.isWebPasswordSpecialCharNeeded() || sysParam.isWebPasswordUpperCaseNeeded())
		{
			policy += String.format(getString(R.string.online_pwd_policy_withlimit_caracters_notonly),
			    sysParam.getWebPasswordMinLength());
			if (sysParam.isWebPasswordDigitNeeded())
			{
				policy += "\n" + getString(R.string.online_pwd_policy_withlimit_caracters_digit);
			}
			if (sysParam.isWebPasswordLowerCaseNeeded())
			{
				policy += "\n" + getString(R.string.online_pwd_policy_withlimit_caracters_lowercase);
			}
			if (sysParam.isWebPasswordSpecialCharNeeded())
			{
				policy += "\n" + getString(R.string.online_pwd_policy_withlimit_caracters_special);
			}
			if (sysParam.isWebPasswordUpperCaseNeeded())
			{
				policy += "\n" + getString(R.string.online_pwd_policy_withlimit_caracters_uppercase);
			}

		}
		else
		{
			policy += String.format(getString(R.string.online_pwd_policy_withlimit_caracters_only),
			    sysParam.getWebPasswordMinLength());
		}
		onlinePasswordPolicyDialog.setMessage(policy);
		onlinePasswordPolicyDialog.create();

		audioPasswordInfo.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				MeetingEditionAdvancedFragment.this.audioPasswordPolicyDialog.show();
			}
		});
		webPasswordInfo.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				MeetingEditionAdvancedFragment.this.onlinePasswordPolicyDialog.show();
			}
		});

		// The monthly field listeners are attached before setContent so they are present when its
		// spinner selections run.
		setEditListener();
		// This pushes in an item given through setContent before the view existed. If no item has
		// been given yet, setContent does nothing here.
		setContent(meetingWallItem);

		return rootView;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Outlook meetings without Exchange sync get read-only recurrence controls. This runs
		// after setContent, so the read-only branch overrides the end-after/end-by enabled split
		// that setContent set. The else branch enables the end fields from the checked range radio.
		if (meetingWallItem != null && meetingWallItem.getMeetingItem().isOutlookMeeting()
		    && !meetingWallItem.getMeetingItem().isExchangeSynchroOn())
		{
			// Recurrence
			endAfterEdit.setEnabled(false);
			endByEdit.setEnabled(false);
			// In this branch every recurrence control is disabled, whichever type and end option
			// is checked.
			noneRadio.setEnabled(false);
			dailyRadio.setEnabled(false);
			weeklyRadio.setEnabled(false);
			monthlyRadio.setEnabled(false);
			endAfterRadio.setEnabled(false);
			endByRadio.setEnabled(false);
			everyRadio.setEnabled(false);
			everyWeekdayRadio.setEnabled(false);
			dayRadio.setEnabled(false);
			theRadio.setEnabled(false);
			orderSpinner.setEnabled(false);
			dayOfWeekSpinner.setEnabled(false);
			everyEdit.setEnabled(false);
			weeklyEdit.setEnabled(false);
			mondayCheckBox.setEnabled(false);
			tuesdayCheckBox.setEnabled(false);
			wednesdayCheckBox.setEnabled(false);
			thursdayCheckBox.setEnabled(false);
			fridayCheckBox.setEnabled(false);
			saturdayCheckBox.setEnabled(false);
			sundayCheckBox.setEnabled(false);
			dayEdit.setEnabled(false);
			monthEdit.setEnabled(false);
			monthByWeekEdit.setEnabled(false);
			endAfterLabel.setEnabled(false);
		}
		else
		{
			// Recurrence
			endAfterEdit.setEnabled(endAfterRadio.isChecked());
			endByEdit.setEnabled(endByRadio.isChecked());
			noneRadio.setEnabled(true);
			dailyRadio.setEnabled(true);
			weeklyRadio.setEnabled(true);
			monthlyRadio.setEnabled(true);
			endAfterRadio.setEnabled(true);
			endByRadio.setEnabled(true);
			everyRadio.setEnabled(true);
			everyWeekdayRadio.setEnabled(true);
			dayRadio.setEnabled(true);
			theRadio.setEnabled(true);
			orderSpinner.setEnabled(true);
			dayOfWeekSpinner.setEnabled(true);
			everyEdit.setEnabled(true);
			weeklyEdit.setEnabled(true);
			mondayCheckBox.setEnabled(true);
			tuesdayCheckBox.setEnabled(true);
			wednesdayCheckBox.setEnabled(true);
			thursdayCheckBox.setEnabled(true);
			fridayCheckBox.setEnabled(true);
			saturdayCheckBox.setEnabled(true);
			sundayCheckBox.setEnabled(true);
			dayEdit.setEnabled(true);
			monthEdit.setEnabled(true);
			monthByWeekEdit.setEnabled(true);
			// As with the two end fields above, the label follows the checked end-after radio
			// rather than being enabled outright.
			endAfterLabel.setEnabled(endAfterRadio.isChecked());

		}
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////
	// Private
	private void refreshAudioPasswordToggle()
	{
		// The audio field counts as hidden only when its input type is exactly number plus
		// numberPassword; any other value shows the Hide label.
		if (audioPasswordEdit.getInputType() == (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD))
		{
			audioPasswordToggle.setText(getString(R.string.show));
		}
		else
		{
			audioPasswordToggle.setText(getString(R.string.hide));
		}
	}

	private void refreshWebPasswordToggle()
	{
		// The web field counts as hidden only when its input type is exactly text plus
		// textPassword.
		if (webPasswordEdit.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD))
		{
			webPasswordToggle.setText(getString(R.string.show));
		}
		else
		{
			webPasswordToggle.setText(getString(R.string.hide));
		}
	}

	/**
	 * Update range dates views according to there visibility
	 * 
	 * @param isVisible
	 *            visibility of range dates view
	 */
	private void setRangeVisible(final boolean isVisible)
	{
		if (isVisible)
		{
			rangeLabel.setVisibility(View.VISIBLE);
			rangeGroup.setVisibility(View.VISIBLE);
			endAfterEdit.setVisibility(View.VISIBLE);
			endAfterLabel.setVisibility(View.VISIBLE);
			endByEdit.setVisibility(View.VISIBLE);
		}
		else
		{
			// GONE removes the range rows from the layout so they take no space, unlike the
			// INVISIBLE pattern layouts, which keep theirs.
			rangeLabel.setVisibility(View.GONE);
			rangeGroup.setVisibility(View.GONE);
			endAfterEdit.setVisibility(View.GONE);
			endAfterLabel.setVisibility(View.GONE);
			endByEdit.setVisibility(View.GONE);
		}
	}

	/**
	 * Set password fields enabled
	 * 
	 * @param isEnable
	 */
	private void setPasswordFieldsEnabled(final boolean isEnable)
	{
		// The labels follow the same enabled state as their fields, so the whole password block
		// greys out together.
		audioPasswordLabel.setEnabled(isEnable);
		audioPasswordEdit.setEnabled(isEnable);
		audioPasswordToggle.setEnabled(isEnable);
		webPasswordLabel.setEnabled(isEnable);
		webPasswordEdit.setEnabled(isEnable);
		webPasswordToggle.setEnabled(isEnable);
		// The red colour is only applied here and never reset, so a mandatory label stays red
		// whether the block is enabled or not. This call needs meetingWallItem to be set.
		if (meetingWallItem.getMeetingItem().isAudioPasswordMandatory())
		{
			audioPasswordLabel.setTextColor(Color.RED);
		}
		if (meetingWallItem.getMeetingItem().isWebPasswordMandatory())
		{
			webPasswordLabel.setTextColor(Color.RED);
		}
	}

	/**
	 * Stores the item even when the view does not exist yet; onCreateView calls this again with
	 * the stored item. With a null item the view is left unchanged but the field is cleared, so a
	 * later updateMeetingData would fail.
	 */
	public void setContent(final MeetingWallItem meetingWallItem)
	{
		this.meetingWallItem = meetingWallItem;

		if (rootView != null && meetingWallItem != null)
		{
			// passwords
			passwordCheckBox.setChecked(meetingWallItem.getMeetingItem().isPasswordRequired());
			setPasswordFieldsEnabled(meetingWallItem.getMeetingItem().isPasswordRequired());
			if (meetingWallItem.getMeetingItem().isPasswordRequired())
			{
				// The stored passwords are copied into the fields only when a password is
				// required; otherwise the fields keep their current text.
				audioPasswordEdit.setText(meetingWallItem.getMeetingItem().getAudioPassword());
				webPasswordEdit.setText(meetingWallItem.getMeetingItem().getWebPassword());
			}

			// if meeting scheduled
			if (meetingWallItem.getMeetingItem().isScheduled())
			{
				// Recurrence controls are shown only for scheduled meetings. The range visibility
				// set here is replaced by the isRecurrent-based call further down.
				recurrenceLabel.setVisibility(View.VISIBLE);
				recurrenceGroup.setVisibility(View.VISIBLE);
				setRangeVisible(true);
			}
			else
			{
				recurrenceLabel.setVisibility(View.INVISIBLE);
				recurrenceGroup.setVisibility(View.INVISIBLE);
				setRangeVisible(false);
			}

			// recurrence
			if (!meetingWallItem.getMeetingItem().isRecurrent())
			{
				// The three pattern layouts are hidden only in this branch. The daily, weekly and
				// monthly branches below make their own layout VISIBLE without hiding the other
				// two.
				setRangeVisible(false);
				noneRadio.setChecked(true);
				dailyLayout.setVisibility(View.INVISIBLE);
				weeklyLayout.setVisibility(View.INVISIBLE);
				monthlyLayout.setVisibility(View.INVISIBLE);

			}
			else if (meetingWallItem.getMeetingItem().isDaily())
			{
				dailyLayout.setVisibility(View.VISIBLE);
				dailyRadio.setChecked(true);
				// Both branches below set everyRadio again, so this line's value never survives.
				everyRadio.setChecked(meetingWallItem.getMeetingItem().getRecurrence().isDaily());
				// Every-weekday and every-N-days are exclusive. The day count is written to
				// everyEdit only for every-N-days, so in the weekday case everyEdit keeps its old
				// text.
				if (meetingWallItem.getMeetingItem().getRecurrence().isEveryWeekDayReccurrence())
				{
					everyRadio.setChecked(false);
					everyWeekdayRadio.setChecked(true);
				}
				else
				{
					everyRadio.setChecked(true);
					everyWeekdayRadio.setChecked(false);
					everyEdit.setText(String.valueOf(meetingWallItem.getMeetingItem().getRecurrence()
					    .getDailyReccurrence()));
				}
			}
			else if (meetingWallItem.getMeetingItem().isWeekly())
			{

				weeklyLayout.setVisibility(View.VISIBLE);
				weeklyRadio.setChecked(true);
				weeklyEdit.setText(String.valueOf(meetingWallItem.getMeetingItem().getRecurrence()
				    .getWeeklyReccurrenceInterval()));
				final boolean[] weeklyReccurrence = meetingWallItem.getMeetingItem().getRecurrence()
				    .getWeeklyReccurrence();
				// The array is indexed from Sunday: index 0 is Sunday, then 1 to 6 are Monday to
				// Saturday. For example, {false, true, false, true, false, false, false} checks
				// Monday and Wednesday only.
				mondayCheckBox.setChecked(weeklyReccurrence[1]);
				tuesdayCheckBox.setChecked(weeklyReccurrence[2]);
				wednesdayCheckBox.setChecked(weeklyReccurrence[3]);
				thursdayCheckBox.setChecked(weeklyReccurrence[4]);
				fridayCheckBox.setChecked(weeklyReccurrence[5]);
				saturdayCheckBox.setChecked(weeklyReccurrence[6]);
				sundayCheckBox.setChecked(weeklyReccurrence[0]);

			}
			else if (meetingWallItem.getMeetingItem().isMonthly())
			{
				monthlyLayout.setVisibility(View.VISIBLE);
				monthlyRadio.setChecked(true);

				// The by-day and by-week radios are set as exact opposites from one flag, and only
				// the fields of the chosen mode are filled from the model.
				dayRadio.setChecked(!meetingWallItem.getMeetingItem().getRecurrence().isMonthlyRecurrenceByWeek());
				if (!meetingWallItem.getMeetingItem().getRecurrence().isMonthlyRecurrenceByWeek())
				{
					dayEdit.setText(String.valueOf(meetingWallItem.getMeetingItem().getRecurrence()
					    .getMonthyReccurrenceDay()));
					monthEdit.setText(String.valueOf(meetingWallItem.getMeetingItem().getRecurrence()
					    .getMonthyReccurrenceMonth()));
				}
				theRadio.setChecked(meetingWallItem.getMeetingItem().getRecurrence().isMonthlyRecurrenceByWeek());
				if (meetingWallItem.getMeetingItem().getRecurrence().isMonthlyRecurrenceByWeek())
				{
					// The stored rank and day strings must equal one of the localized spinner
					// entries for indexOf to find a position. Setting a selection here can also
					// reach the spinner listeners added in setEditListener.
					orderSpinner.setSelection(orderItems.indexOf(meetingWallItem.getMeetingItem().getRecurrence()
					    .getMonthyRecurrenceByWeekRank()));
					dayOfWeekSpinner.setSelection(dayOfWeekItems.indexOf(meetingWallItem.getMeetingItem()
					    .getRecurrence().getMonthyRecurrenceByWeekDay()));
					monthByWeekEdit.setText(String.valueOf(meetingWallItem.getMeetingItem().getRecurrence()
					    .getMonthyReccurrenceByWeekMonth()));
				}

			}

			// range
			setRangeVisible(meetingWallItem.getMeetingItem().isRecurrent());
			// After the scheduled branch above, the range visibility here depends only on whether
			// the meeting recurs. The end-after and end-by pairs are set as opposites from
			// isEndBy, matching what the end radio listeners do on click.
			endAfterRadio.setChecked(!meetingWallItem.getMeetingItem().isEndBy());
			endByRadio.setChecked(meetingWallItem.getMeetingItem().isEndBy());
			endAfterEdit.setEnabled(!meetingWallItem.getMeetingItem().isEndBy());
			endAfterLabel.setEnabled(!meetingWallItem.getMeetingItem().isEndBy());
			endByEdit.setEnabled(meetingWallItem.getMeetingItem().isEndBy());
			endByEdit.setText(meetingWallItem.getMeetingItem().getEndDateString());

			if (meetingWallItem.getMeetingItem().isPasswordMandatory())
			{
				// disable
				passwordCheckBox.setEnabled(false);
				// A mandatory password locks the checkbox in its current state but enables the
				// password fields anyway, even if the checkbox is unchecked.
				setPasswordFieldsEnabled(true);
			}

		}
	}

	// Recurrent
	private void setNoRecurrence()
	{
		// Only the meeting item is checked for null; meetingWallItem itself must already be set,
		// and this holds for the other default-recurrence helpers as well.
		if (meetingWallItem.getMeetingItem() != null)
		{
			meetingWallItem.getMeetingItem().setRecurrence(false);
			// Clearing the count makes its parse in updateMeetingData fail, so a later switch back
			// to a recurring type does not reuse the old count.
			endAfterEdit.setText("");
			endByEdit.setText(meetingWallItem.getMeetingItem().getEndDateString());
		}
	}

	private void setDefaultDailyRecurrence()
	{
		if (meetingWallItem.getMeetingItem() != null)
		{
			// The recurrence is switched on before the defaults are applied so that
			// getRecurrence() is not reached until recurrence is enabled. The two other default
			// helpers use the same order.
			meetingWallItem.getMeetingItem().setRecurrence(true);
			meetingWallItem.getMeetingItem().getRecurrence().setDefautDailyRecurrence();
			everyEdit.setText(String.valueOf(meetingWallItem.getMeetingItem().getRecurrence().getDailyReccurrence()));
			endByEdit.setText(meetingWallItem.getMeetingItem().getEndDateString());
		}
	}

	private void setDefaultWeeklyRecurrence()
	{
		if (meetingWallItem.getMeetingItem() != null)
		{
			meetingWallItem.getMeetingItem().setRecurrence(true);
			// Only the interval is copied back into the form; the weekday check boxes keep their
			// current state.
			meetingWallItem.getMeetingItem().getRecurrence().setDefautWeeklyRecurrence();
			weeklyEdit.setText(String.valueOf(meetingWallItem.getMeetingItem().getRecurrence()
			    .getWeeklyReccurrenceInterval()));
			endByEdit.setText(meetingWallItem.getMeetingItem().getEndDateString());
		}
	}

	private void setDefaultMonthlyRecurrence()
	{
		if (meetingWallItem.getMeetingItem() != null)
		{
			// The by-day mode is preselected. The defaults fill both the by-day fields and the
			// by-week month field, so switching modes later does not show stale values.
			meetingWallItem.getMeetingItem().setRecurrence(true);
			dayRadio.setChecked(true);
			theRadio.setChecked(false);

			meetingWallItem.getMeetingItem().getRecurrence().setDefautMonthlyRecurrence();
			dayEdit.setText(String.valueOf(meetingWallItem.getMeetingItem().getRecurrence().getMonthyReccurrenceDay()));
			monthEdit.setText(String.valueOf(meetingWallItem.getMeetingItem().getRecurrence()
			    .getMonthyReccurrenceMonth()));
			endByEdit.setText(meetingWallItem.getMeetingItem().getEndDateString());
			monthByWeekEdit.setText(String.valueOf(meetingWallItem.getMeetingItem().getRecurrence()
			    .getMonthyReccurrenceByWeekMonth()));
		}

	}

	// ////////////////////////////////////////////////////////////////////////////////////////////
	// Public
	public void setEditListener()
	{
		// touching a monthly field selects the matching monthly radio
		dayEdit.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(final View v, final MotionEvent event)
			{
				dayRadio.setChecked(true);
				theRadio.setChecked(false);
				// Returning false lets the EditText still handle the touch, so it gains focus and
				// accepts typing; this differs from the end-by field, which consumes its touches.
				return false;
			}
		});
		monthEdit.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(final View v, final MotionEvent event)
			{
				dayRadio.setChecked(true);
				theRadio.setChecked(false);
				return false;
			}
		});
		monthByWeekEdit.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(final View v, final MotionEvent event)
			{
				dayRadio.setChecked(false);
				theRadio.setChecked(true);
				return false;
			}
		});

		dayOfWeekSpinner.setOnItemSelectedListener(new OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(final AdapterView<?> arg0, final View arg1, final int arg2, final long arg3)
			{
				// The selected view can be null, for example when the spinner has not laid out its
				// item. Without this check the cast and getText below would throw.
				if (arg1 != null)
				{
					TextView textView = (TextView) arg1;

					if (meetingWallItem.getMeetingItem() != null)
					{
						dayRadio.setChecked(false);
						theRadio.setChecked(true);
						// The model stores the displayed, localized day name. setContent later
						// relies on indexOf to find that same string in dayOfWeekItems.
						meetingWallItem.getMeetingItem().getRecurrence()
						    .setMonthyRecurrenceByWeekDay(textView.getText().toString());
					}
				}
			}
			@Override
			public void onNothingSelected(final AdapterView<?> arg0)
			{
				// No onNothingSelected
			}
		});
		orderSpinner.setOnItemSelectedListener(new OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(final AdapterView<?> arg0, final View arg1, final int arg2, final long arg3)
			{
				if (arg1 != null)
				{
					TextView textView = (TextView) arg1;

					if (meetingWallItem.getMeetingItem() != null)
					{
						// Unlike the day-of-week spinner, choosing a rank does not force the
						// by-week mode; the radios are set from the model's current by-week flag.
						dayRadio.setChecked(!meetingWallItem.getMeetingItem().getRecurrence()
						    .isMonthlyRecurrenceByWeek());
						theRadio.setChecked(meetingWallItem.getMeetingItem().getRecurrence()
						    .isMonthlyRecurrenceByWeek());
						meetingWallItem.getMeetingItem().getRecurrence()
						    .setMonthyRecurrenceByWeekRank(textView.getText().toString());
					}
				}
			}
			@Override
			public void onNothingSelected(final AdapterView<?> arg0)
			{
				// No onNothingSelected
			}
		});

	}

	/**
	 * Copies the form into the meeting item in a fixed order: recurrence flag, then the checked
	 * pattern, then the end-after count, then the passwords. It needs onCreateView and setContent
	 * to have run. Unparsable numbers are ignored, so the model keeps its previous value for that
	 * field.
	 */
	public void updateMeetingData()
	{
		// reccurrence
		if (noneRadio.isChecked())
		{
			meetingWallItem.getMeetingItem().setRecurrence(false);
		}
		else
		{
			meetingWallItem.getMeetingItem().setRecurrence(true);
		}
		// The three type checks are separate ifs, but the radios share a RadioGroup, so at most
		// one of these blocks runs.
		if (dailyRadio.isChecked())
		{
			if (everyRadio.isChecked())
			{
				try
				{
					// Integer.valueOf throws on an empty or non-numeric value. For example, "" or
					// "2x" skips the call, while "3" sets a 3-day recurrence.
					int nbDay = Integer.valueOf(everyEdit.getText().toString());
					meetingWallItem.getMeetingItem().getRecurrence().setDailyRecurrence(nbDay);
				}
				catch (Exception e)
				{

				}
				// This runs after the try in every case, so the daily recurrence is always set
				// again from the recurrence's current interval. This includes the case where the
				// text failed to parse.
				meetingWallItem.getMeetingItem().getRecurrence()
				    .setDailyRecurrence(meetingWallItem.getMeetingItem().getRecurrence().getInterval());
			}
			else
			{
				// Every-weekday takes no count, so everyEdit is not read in this branch.
				meetingWallItem.getMeetingItem().getRecurrence().setEveryWeekDayRecurrence();
			}
		}
		if (weeklyRadio.isChecked())
		{
			// The check boxes are passed Monday to Sunday, which differs from the Sunday-first
			// array that setContent reads.
			meetingWallItem.getMeetingItem()
			    .getRecurrence()
			    .setWeeklyRecurrenceDays(mondayCheckBox.isChecked(), tuesdayCheckBox.isChecked(),
			        wednesdayCheckBox.isChecked(), thursdayCheckBox.isChecked(), fridayCheckBox.isChecked(),
			        saturdayCheckBox.isChecked(), sundayCheckBox.isChecked());
			try
			{
				// The days are stored before the interval, so a bad interval such as "" still
				// saves the chosen weekdays but keeps the old interval.
				int nbWeekly = Integer.valueOf(weeklyEdit.getText().toString());
				meetingWallItem.getMeetingItem().getRecurrence().setInterval(nbWeekly);
			}
			catch (Exception e)
			{

			}
		}
		if (monthlyRadio.isChecked())
		{
			if (dayRadio.isChecked())
			{
				try
				{
					// Both values must parse or neither is stored. For example, day "15" with
					// month "" throws on the month before setMonthlyRecurrence is called.
					int nbDay = Integer.valueOf(dayEdit.getText().toString());
					int nbMonth = Integer.valueOf(monthEdit.getText().toString());
					meetingWallItem.getMeetingItem().getRecurrence().setMonthlyRecurrence(nbDay, nbMonth);
				}
				catch (Exception e)
				{

				}
			}
			else
			{
				try
				{
					// Only the month interval is read here; the by-week rank and weekday were
					// already stored by the spinner listeners when they were selected.
					int nbMonth = Integer.valueOf(monthByWeekEdit.getText().toString());
					meetingWallItem.getMeetingItem().getRecurrence().setMonthyRecurrenceByWeekMonth(nbMonth);
				}
				catch (Exception e)
				{

				}
			}
		}

		// range
		if (meetingWallItem.getMeetingItem().isRecurrent() && endAfterRadio.isChecked())
		{
			// This runs only when the meeting is recurrent and the end-after radio is checked. An
			// empty end-after field (setNoRecurrence clears it) leaves the end date as it was.
			try
			{
				int nbOfDay = Integer.valueOf(endAfterEdit.getText().toString());
				meetingWallItem.getMeetingItem().getRecurrence().setEndDate(nbOfDay);
				// The end-by text is refreshed from the model so it shows the end date that
				// results from the occurrence count.
				endByEdit.setText(meetingWallItem.getMeetingItem().getEndDateString());
			}
			catch (Exception e)
			{

			}
		}

		// passwords
		if (passwordCheckBox.isChecked())
		{
			// Passwords are written only while the checkbox is checked. Unchecking it leaves the
			// stored passwords as they were.
			meetingWallItem.getMeetingItem().setAudioPassword(audioPasswordEdit.getText().toString());
			meetingWallItem.getMeetingItem().setWebPassword(webPasswordEdit.getText().toString());
		}
	}

}
