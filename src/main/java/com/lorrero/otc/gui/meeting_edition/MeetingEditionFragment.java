/*
 * Edits the general settings of one meeting held in a MeetingWallItem: subject, start date and
 * hour, scheduled or reservationless type, profile, timezone, and either a duration (scheduled) or
 * an end date (reservationless). setContent may be called before or after the view exists; it
 * always stores the item but fills the widgets only once the view is inflated, so onCreateView and
 * onViewCreated both apply it again. The date and time pickers and the spinner listeners write
 * straight into the shared meeting item as the user picks. The subject reaches the model only
 * through updateMeetingData, which also writes the type from the checked radio. The type radios
 * swap which of the duration widgets or the end-date widgets is visible.
 */
package com.lorrero.otc.gui.meeting_edition;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.format.DateFormat;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.lorrero.otc.R;
import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.gui.utils.OtcAlertDialog;
import com.lorrero.otc.infra.data_model.MeetingItem;
import com.lorrero.otc.infra.data_model.MeetingWallItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class MeetingEditionFragment extends Fragment {
    private final String LOG_TAG = this.getClass().getSimpleName();

    private View rootView;
    private EditText meetingNameEdit;
    private EditText startDateEdit;
    private TextView hourLabel;
    private EditText startHourEdit;
    private EditText endDateEdit;
    private RadioButton scheduledRadio;
    private RadioButton reservationlessRadio;
    private Spinner profileSpinner;
    private Spinner timezoneSpinner;
    /**
     * Display strings for the profile spinner, in the same order as buildProfileInfoMessage;
     * setContent finds a meeting's profile by its index in this list, so a stored profile has to
     * equal one of these strings to be shown.
     */
    private ArrayList<String> profiles;

    /**
     * The item being edited, shared by every listener below; each of them dereferences it, so it
     * must be set through setContent before the user touches any control.
     */
    private MeetingWallItem meetingWallItem;

    private ImageView profileInfoIcon;
    /**
     * Built once in onCreateView; each tap on the info icon calls show() on it, which produces a
     * new dialog every time.
     */
    private AlertDialog.Builder profileInfoDialog;
    private Typeface dialogTypeface;
    private Activity activity;

    private Spinner durationHourSpinner;
    private Spinner durationMinSpinner;
    private TextView durationLabel;
    private TextView durationHourLabel;
    private TextView durationMinLabel;
    private TextView endLabel;

    /**
     * Timezone remembered from the last setContent call that had a view; onViewCreated uses it to
     * restore the spinner, and an empty string means none is remembered, so the first entry is
     * picked.
     */
    private String selectedTimezone = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        OLog.getLogger().verbose(LOG_TAG, "<lc> onCreateView()");

        activity = getActivity();
        rootView = inflater.inflate(R.layout.meeting_edition_layout, container, false);

        meetingNameEdit = (EditText) rootView.findViewById(R.id.meeting_name_edit);

        startDateEdit = (EditText) rootView.findViewById(R.id.meeting_start_date_edit);

        hourLabel = (TextView) rootView.findViewById(R.id.meeting_hour_txt);
        startHourEdit = (EditText) rootView.findViewById(R.id.meeting_start_hour_edit);

        scheduledRadio = (RadioButton) rootView.findViewById(R.id.meeting_scheduled_radio);
        reservationlessRadio = (RadioButton) rootView.findViewById(R.id.meeting_reservationless_radio);

        profileSpinner = (Spinner) rootView.findViewById(R.id.meeting_profile_spinner);
        timezoneSpinner = (Spinner) rootView.findViewById(R.id.meeting_timezone_spinner);

        // info icons
        profileInfoIcon = (ImageView) rootView.findViewById(R.id.meeting_profil_info);
        // Loaded once so that every profile info dialog can apply it to its message text.
        dialogTypeface = Typeface.createFromAsset(activity.getAssets(), getString(R.string.roboto_regular));

        durationLabel = (TextView) rootView.findViewById(R.id.meeting_duration_txt);
        durationHourSpinner = (Spinner) rootView.findViewById(R.id.meeting_duration_hour_spinner);
        durationMinSpinner = (Spinner) rootView.findViewById(R.id.meeting_duration_min_spinner);

        durationHourLabel = (TextView) rootView.findViewById(R.id.meeting_duration_hour);
        durationMinLabel = (TextView) rootView.findViewById(R.id.meeting_duration_min);

        endLabel = (TextView) rootView.findViewById(R.id.meeting_end_txt);
        endDateEdit = (EditText) rootView.findViewById(R.id.meeting_end_edit);

        // radio listeners
        scheduledRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The model type changes as soon as the radio is tapped; updateMeetingData later
                // writes the type again from the checked state.
                meetingWallItem.getMeetingItem().setType(MeetingItem.MeetingType.SCHEDULED);

                showScheduledFields();
            }
        });

        reservationlessRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                meetingWallItem.getMeetingItem().setType(MeetingItem.MeetingType.RESERVATIONLESS);
                meetingWallItem.getMeetingItem().setRecurrence(false); //a reservationless meeting is never a recurring meeting

                showReservationlessFields();
            }
        });

        // profil types
        profiles = new ArrayList<String>();
        profiles.add(getString(R.string.meeting));
        profiles.add(getString(R.string.webinar));
        profiles.add(getString(R.string.training));
        profiles.add(getString(R.string.conference_call));
        ArrayAdapter<String> profiltAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, profiles);
        profileSpinner.setAdapter(profiltAdapter);

        // build profil types info
        profileInfoIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // show() is what builds the dialog's views, so the message TextView can only be
                // looked up and restyled after this call.
                AlertDialog alertDialog = profileInfoDialog.show();
                TextView messageText = (TextView) alertDialog.findViewById(android.R.id.message);
                messageText.setTypeface(dialogTypeface);
            }
        });
        profileInfoDialog =  new OtcAlertDialog.Builder(getActivity());
        // The OK handler is empty; pressing the button only dismisses the dialog, which
        // AlertDialog buttons do on their own.
        profileInfoDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        profileInfoDialog.setMessage(buildProfileInfoMessage());
        profileInfoDialog.create();

        // DURATION
        ArrayList<String> durationHours = new ArrayList<String>();
        // Hours 0 to 23 here and minutes 0 to 59 below, so a spinner position always equals the
        // number it shows; setContent relies on this when it selects a duration by position.
        for(int hour=0;hour<24;hour++){
            durationHours.add(String.valueOf(hour));
        }
        ArrayAdapter<String> durationHourAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, durationHours);
        durationHourSpinner.setAdapter(durationHourAdapter);

        ArrayList<String> durationMins = new ArrayList<String>();
        for(int min=0;min<60;min++){
            durationMins.add(String.valueOf(min));
        }
        ArrayAdapter<String> durationMinAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, durationMins);
        durationMinSpinner.setAdapter(durationMinAdapter);


        // START DATE PICKER DIALOG
        final DatePickerDialog.OnDateSetListener dateStartSetListener =
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                        // set(year, month, day) changes only the date fields, so the hour and
                        // minute already in this Calendar survive when it is passed back to
                        // setStartDate.
                        Calendar selectedCal = meetingWallItem.getMeetingItem().getStartDate();
                        selectedCal.set(year, month, day);
                        meetingWallItem.getMeetingItem().setStartDate(selectedCal);

                        startDateEdit.setText(meetingWallItem.getMeetingItem().getStartDateString());
                    }
                };
        // Returning true consumes every touch, so the EditText never runs its own focus or
        // keyboard handling; only ACTION_DOWN opens a picker, preset to the current start date.
        startDateEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch(event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    {
                        Calendar selectedCal = meetingWallItem.getMeetingItem().getStartDate();
                        int year = selectedCal.get(Calendar.YEAR);
                        int month = selectedCal.get(Calendar.MONTH);
                        int day = selectedCal.get(Calendar.DAY_OF_MONTH);
                        new DatePickerDialog(activity, dateStartSetListener,
                                year, month, day).show();
                    }
                    break;
                    case MotionEvent.ACTION_UP:
                        break;
                }
                return true;
            }
        });

        // END DATE PICKER DIALOG
        final DatePickerDialog.OnDateSetListener dateEndSetListener =
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                        // A fresh Calendar carries the current time of day and the default zone,
                        // and only year, month and day are overwritten, so the end date keeps the
                        // clock time at which it was picked.
                        Calendar selectedCal = Calendar.getInstance();
                        selectedCal.set(year, month, day);
                        meetingWallItem.getMeetingItem().setEndDate(selectedCal);

                        endDateEdit.setText(meetingWallItem.getMeetingItem().getEndDateString());
                    }
                };
        // Same pattern as the start date field: the touch is consumed and a picker opens, seeded
        // from getEndDate.
        endDateEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch(event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    {
                        Calendar selectedCal = meetingWallItem.getMeetingItem().getEndDate();
                        int year = selectedCal.get(Calendar.YEAR);
                        int month = selectedCal.get(Calendar.MONTH);
                        int day = selectedCal.get(Calendar.DAY_OF_MONTH);
                        new DatePickerDialog(activity, dateEndSetListener,
                                year, month, day).show();
                    }
                    break;
                    case MotionEvent.ACTION_UP:
                        break;
                }
                return true;
            }
        });

        // START HOUR PICKER DIALOG
        final TimePickerDialog.OnTimeSetListener startTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
            public void onTimeSet(TimePicker view, int selectedHour, int selectedMinute) {
                    Calendar selectedCal = meetingWallItem.getMeetingItem().getStartDate();

                    // The date is read back and passed unchanged so that the five-argument set
                    // changes only hour and minute; that overload leaves the seconds field as it
                    // was.
                    int year = selectedCal.get(Calendar.YEAR);
                    int month = selectedCal.get(Calendar.MONTH);
                    int day = selectedCal.get(Calendar.DAY_OF_MONTH);

                    selectedCal.set(year, month, day, selectedHour, selectedMinute);
                    meetingWallItem.getMeetingItem().setStartDate(selectedCal);

                    startHourEdit.setText(meetingWallItem.getMeetingItem().getStartHourString());

                    meetingWallItem.getMeetingItem().setStartDate(selectedCal);
            }};
        // Opens a time picker seeded from the start hour and minute, in 24-hour mode when the
        // device setting asks for it.
        startHourEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch(event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    {
                        Calendar selectedCal = meetingWallItem.getMeetingItem().getStartDate();
                        int hour = selectedCal.get(Calendar.HOUR_OF_DAY);
                        int minute = selectedCal.get(Calendar.MINUTE);
                        new TimePickerDialog(activity, startTimeSetListener, hour, minute, DateFormat.is24HourFormat(activity)).show();
                    }
                    break;
                    case MotionEvent.ACTION_UP:
                        break;
                }
                return true;
            }
        });



        // set edit / text changed listener
        setEditListener();


        // SET COMP CONTENT
        setContent(meetingWallItem);

        meetingNameEdit.clearFocus();
        return rootView;

    }
    @Override
    public void onResume() {
        // Only a newly created meeting gets the soft keyboard shown and the name field focused.
        if(meetingWallItem!=null && meetingWallItem.isNew()) {
            OLog.getLogger().debug(LOG_TAG, "yyyyyy onCreateView() meeting creation.  give focus to meeting name");
            InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            keyboard.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
            // Set before requestFocus so the whole name is already selected when focus arrives,
            // and typing replaces it.
            meetingNameEdit.setSelectAllOnFocus(true);
            meetingNameEdit.requestFocus();
        }
        else
            OLog.getLogger().debug(LOG_TAG, "yyyyyy onCreateView()  not a meeting creation. don't give focus to meeting name");

        super.onResume();

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // time zone spinner
        if(!OtcApplication.getInstance().getUser_2().getTimezones().isEmpty()) {
            ArrayAdapter<String> timezoneAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, OtcApplication.getInstance().getUser_2().getTimezones());
            timezoneSpinner.setAdapter(timezoneAdapter);
            // selectedTimezone is filled by an earlier setContent made while a view existed, so a
            // recreated view shows the same zone; otherwise the first zone in the list is
            // selected.
            if(selectedTimezone.isEmpty())
                timezoneSpinner.setSelection(0);
            else
                timezoneSpinner.setSelection(OtcApplication.getInstance().getUser_2().getTimezones().indexOf(selectedTimezone));
        } else
            OLog.getLogger().warn(LOG_TAG, "Empty time zone list");

        // set content if a meeting is already assigned
        if(meetingWallItem!= null && meetingWallItem.getMeetingItem() != null)
            setContent(meetingWallItem);
    }

    /**
     * INVISIBLE rather than GONE keeps the space of the hidden widgets, so the layout does not
     * shift when the meeting type changes.
     */
    private void showScheduledFields() {
        durationLabel.setVisibility(View.VISIBLE);
        durationHourSpinner.setVisibility(View.VISIBLE);
        durationMinSpinner.setVisibility(View.VISIBLE);
        durationHourLabel.setVisibility(View.VISIBLE);
        durationMinLabel.setVisibility(View.VISIBLE);

        hourLabel.setVisibility(View.VISIBLE);
        startHourEdit.setVisibility(View.VISIBLE);

        endLabel.setVisibility(View.INVISIBLE);
        endDateEdit.setVisibility(View.INVISIBLE);
    }

    /**
     * Mirror of showScheduledFields: the duration and start-hour widgets are hidden and only the
     * end-date row is shown.
     */
    private void showReservationlessFields() {
        durationLabel.setVisibility(View.INVISIBLE);
        durationHourSpinner.setVisibility(View.INVISIBLE);
        durationMinSpinner.setVisibility(View.INVISIBLE);
        durationHourLabel.setVisibility(View.INVISIBLE);
        durationMinLabel.setVisibility(View.INVISIBLE);

        hourLabel.setVisibility(View.INVISIBLE);
        startHourEdit.setVisibility(View.INVISIBLE);

        endLabel.setVisibility(View.VISIBLE);
        endDateEdit.setVisibility(View.VISIBLE);
    }

    /**
     * Always stores the item; with no view yet, the widgets are filled later by onCreateView and
     * onViewCreated. Passing null clears the stored item and leaves the widgets untouched.
     */
    public void setContent(MeetingWallItem MeetingItem) {
        this.meetingWallItem = MeetingItem;

        if(rootView != null && MeetingItem != null) {
            // if OUTLOOK meeting and not outlook synched,  don't allow to change the content!
            if(MeetingItem.getMeetingItem().isOutlookMeeting() && (! MeetingItem.getMeetingItem().isExchangeSynchroOn())) {
                // Only the text, date, hour, duration and end controls are locked; the type radios
                // and the profile and timezone spinners stay enabled in both branches.
                meetingNameEdit.setEnabled(false);
                startDateEdit.setEnabled(false);
                startHourEdit.setEnabled(false);
                durationHourSpinner.setEnabled(false);
                durationMinSpinner.setEnabled(false);
                endDateEdit.setEnabled(false);
            }
            else {
                meetingNameEdit.setEnabled(true);
                startDateEdit.setEnabled(true);
                startHourEdit.setEnabled(true);
                durationHourSpinner.setEnabled(true);
                durationMinSpinner.setEnabled(true);
                endDateEdit.setEnabled(true);
            }

            meetingNameEdit.setText(MeetingItem.getMeetingItem().getSubject());
            // A profile's position in profiles is also its spinner position, because the adapter
            // wraps that same list.
            profileSpinner.setSelection(profiles.indexOf(MeetingItem.getMeetingItem().getProfile()));

            startDateEdit.setText(MeetingItem.getMeetingItem().getStartDateString());
            startHourEdit.setText(MeetingItem.getMeetingItem().getStartHourString());

            // meeting type
            if(MeetingItem.getMeetingItem().isScheduled()) {
                scheduledRadio.setChecked(MeetingItem.getMeetingItem().isScheduled());
                showScheduledFields();

                // The duration is in seconds and is split into spinner positions, each capped at
                // the last entry: 5400 gives 1 hour with 1800 s left, so 30 minutes; 100000 gives
                // 27 hours, capped to 23, which leaves 17200 s, or 286 minutes, capped to 59.
                long duration = MeetingItem.getMeetingItem().getDuration();
                long hours = TimeUnit.SECONDS.toHours(duration);
                if(hours>=24) hours=23;
                long remainMinute = duration - TimeUnit.HOURS.toSeconds(hours);
                long minutes = TimeUnit.SECONDS.toMinutes(remainMinute);
                if(minutes>=60) minutes=59;

                durationHourSpinner.setSelection((int)hours);
                durationMinSpinner.setSelection((int)minutes);
            }
            else {
                // Every meeting that is not scheduled takes this branch, which shows the end date
                // instead of a duration.
                reservationlessRadio.setChecked(MeetingItem.getMeetingItem().isReservationLess());
                showReservationlessFields();
                endDateEdit.setText(MeetingItem.getMeetingItem().getEndDateString());
            }

            // The zone is selected by its index in the user's timezone list and is kept in
            // selectedTimezone for onViewCreated.
            timezoneSpinner.setSelection(OtcApplication.getInstance().getUser_2().getTimezones().indexOf(MeetingItem.getMeetingItem().getTimezone()));
            selectedTimezone = MeetingItem.getMeetingItem().getTimezone();
        }
    }

    /**
     * Each spinner writes the text of the chosen row into the meeting item, so profile, duration
     * hour, duration minutes and timezone are stored as display strings such as "2" or "45". A
     * callback with no row view, or a wall item with no meeting item, writes nothing.
     */
    public void setEditListener(){
        profileSpinner.setOnItemSelectedListener(new  AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(view!=null) {
                    TextView selectedView = (TextView) view;
                    if(meetingWallItem.getMeetingItem() != null) {
                        meetingWallItem.getMeetingItem().setProfile(selectedView.getText().toString());
                    }
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // duration
        durationHourSpinner.setOnItemSelectedListener(new  AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(view!=null) {
                    TextView selectedView = (TextView) view;
                    if(meetingWallItem.getMeetingItem() != null) {
                        meetingWallItem.getMeetingItem().setDurationHour(selectedView.getText().toString());
                    }
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        durationMinSpinner.setOnItemSelectedListener(new  AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(view!=null) {
                    TextView selectedView = (TextView) view;
                    if(meetingWallItem.getMeetingItem() != null) {
                        meetingWallItem.getMeetingItem().setDurationMinutes(selectedView.getText().toString());
                    }
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // timezone
        timezoneSpinner.setOnItemSelectedListener(new  AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(view!=null) {
                    TextView selectedView = (TextView) view;
                    if(meetingWallItem.getMeetingItem() != null) {
                        // selectedTimezone is not updated here; it changes only through
                        // setContent.
                        meetingWallItem.getMeetingItem().setTimezone(selectedView.getText().toString());
                    }
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }


    // copies the subject and the selected meeting type into the meeting item
    public void updateMeetingData() {
        // The name field has no change listener, so the user's edits reach the model only here;
        // this has to run before the meeting item is read for saving.
        meetingWallItem.getMeetingItem().setSubject(meetingNameEdit.getText().toString());
        if(scheduledRadio.isChecked())
            meetingWallItem.getMeetingItem().setType(MeetingItem.MeetingType.SCHEDULED);
        else
            meetingWallItem.getMeetingItem().setType(MeetingItem.MeetingType.RESERVATIONLESS);
    }


    /**
     * Builds the profile info message, each profile name in bold followed by its description.
     */
    private SpannableStringBuilder buildProfileInfoMessage() {
        // Each profile name line, with its trailing newline, is made bold from the length recorded
        // before it was appended up to the new length. EXCLUSIVE_EXCLUSIVE keeps the description
        // appended next from taking on the bold. The first span starts at 0 and so also covers the
        // leading newline.
        SpannableStringBuilder builder = new SpannableStringBuilder();

        builder.append("\n"+getString(R.string.meeting)+"\n");
        builder.setSpan(new StyleSpan(Typeface.BOLD), 0, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.append(getString(R.string.meeting_profile_info_meeting_desc)+"\n\n");

        // b marks where the next bold name begins, that is, the end of the previous description.
        int b = builder.length();
        builder.append(getString(R.string.webinar)+"\n");
        builder.setSpan(new StyleSpan(Typeface.BOLD), b, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.append(getString(R.string.meeting_profile_info_webinar_desc)+"\n\n");

        b = builder.length();
        builder.append(getString(R.string.training)+"\n");
        builder.setSpan(new StyleSpan(Typeface.BOLD), b, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.append(getString(R.string.meeting_profile_info_training_desc)+"\n\n");

        b = builder.length();
        builder.append(getString(R.string.conference_call)+"\n");
        builder.setSpan(new StyleSpan(Typeface.BOLD), b, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.append(getString(R.string.meeting_profile_info_conference_desc)+"\n\n");

        return builder;
    }
}
