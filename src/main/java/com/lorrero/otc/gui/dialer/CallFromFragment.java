/*
 * Shows a dialog where the user picks which device a 3PCC call to the callee should start from,
 * then places that call. onCreateView fills a spinner from the current user's in-service dial-from
 * device list and opens its dropdown after 100 ms, and onResume opens it again the same way. The
 * spinner listener turns the chosen label into a RoutingDestination.DestinationType and stores it
 * in a field. That type decides whether the dialpad or the main call button is shown, and the main
 * call button reads it again. setCallee and setParentDialog must be called before the view is
 * created, because onCreateView builds the header text from calleeName.
 */
package com.lorrero.otc.gui.dialer;

import android.app.DialogFragment;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorrero.otc.R;
import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.gui.wall.ListHeaderElement;
import com.lorrero.otc.infra.data_model.Contact;
import com.lorrero.otc.infra.data_model.RoutingDestination;
import com.lorrero.otc.infra.data_model.WallItem;

import java.util.List;

public class CallFromFragment extends DialogFragment {
    private static final String TAG = CallFromFragment.class.getSimpleName();
    
    private View rootView;
    /**
     * Handed unchanged to make3pccCall; any type other than String or WallItem leaves calleeName
     * empty.
     */
    private Object    callee;                   // could be a String or a WallItem
    /**
     * Header text; stays "" when the callee is a WallItem with a null or empty contact list.
     */
    private String    calleeName = "";
    private DialogFragment parentDialog;
    
    private View dialerContainer = null;
    private Spinner dialFromSpinner = null;
    private ImageButton backspaceButton = null;
    private ImageButton mainCallButton;
    ArrayAdapter<String> dialFromAdapter; 
    private ImageButton dialerCallButton;
    private Dialpad dialpad;
    
    /**
     * UNKNOWN until the spinner reports a selection; the main call button's click handler reads
     * it.
     */
    RoutingDestination.DestinationType destinationType = 
    		RoutingDestination.DestinationType.UNKNOWN;

	
    /**
     * A String callee is its own name, while a WallItem takes the display name of its first
     * contact; the name is only read when onCreateView runs, so later calls don't change the
     * header.
     */
    public void setCallee(Object callee) {
        this.callee = callee;
        if (this.callee instanceof String) {
            calleeName = (String) callee; 
        } else if (this.callee instanceof WallItem) {
            List<Contact> contacts = ((WallItem)callee).getContacts();
            if ((contacts != null) && !contacts.isEmpty()) {
                calleeName = contacts.get(0).getDisplayName();
            }
        }
    }
    
    /**
     * Dismissed together with this dialog after a call is placed from the main call button.
     */
    public void setParentDialog(DialogFragment dialog) {
        this.parentDialog = dialog;
    }
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		OLog.getLogger().verbose(TAG, "<lc> onCreateView()");
		
		rootView = inflater.inflate(R.layout.callfrom_fragment, container,
				false);
		
		((ListHeaderElement)rootView.findViewById(R.id.callfrom_header)).update(calleeName + " - " + getResources().getString(R.string.call_device));

		// store the handle of the layout 'dialer' that groups the dialpad and associated items
		dialerContainer = rootView.findViewById(R.id.dialer);

		// initially set it as hidden
		dialerContainer.setVisibility(View.INVISIBLE);

		dialFromSpinner = (Spinner) rootView.findViewById(R.id.dial_from_spinner);
		
		// The spinner rows are the device labels, and the selection listener parses a label back
		// with DestinationType.fromString, so every label must be text that fromString maps.
		dialFromAdapter = new ArrayAdapter<String>(getActivity(),
		        android.R.layout.simple_spinner_item,
		        OtcApplication.getInstance().getUser_2().getInServiceDialFromDeviceList());
		dialFromAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		dialFromSpinner.setAdapter(dialFromAdapter);
		
        // Opens the dropdown on its own so the user is asked to choose a device at once; the 100
        // ms delay lets the dialog be shown first.
        new Handler().postDelayed(new Runnable(){
          @Override
          public void run() {
        	  dialFromSpinner.performClick();
          }
        }, 100);

        dialFromSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View v, int position, long arg3) {
            	// The type is derived from the text of the selected row, so nothing happens when
            	// no row view is passed in.
            	if (v != null) {
            		// get the selected item as a String
	            	String destinationTypeStr = ((TextView)v).getText().toString();
	            	destinationType = RoutingDestination.DestinationType.fromString(destinationTypeStr);
	            		            				    
	            	// initDialpad does its work only once, so choosing "other number" again reuses
	            	// the same dialpad and its current text.
	            	if (destinationType == RoutingDestination.DestinationType.OTHER_NUMBER) {
	            		
	        			// ensure to initialize the dialpad if not done before
	        			initDialpad();
	        			
	                	// since "Other number" is selected the dialpad is enabled:
	        			// set the visibility ON for the container and OFF for the mainCallButton
	                	dialerContainer.setVisibility(View.VISIBLE);
	                	// mainCallButton is assigned further down in onCreateView; this relies on
	                	// the selection being reported only after onCreateView has returned.
	                	mainCallButton.setVisibility(View.INVISIBLE);
	                	
	            	} else if (destinationType.canDialFrom()) {
	            	
	                	// case another RoutingDestination is selected => show the button and enable the correct dial from
	                	dialerContainer.setVisibility(View.INVISIBLE);
	                	mainCallButton.setVisibility(View.VISIBLE);		            		
	            	} else {
	                	// no RoutingDestination + not "Other number" => set everything invisible!!!
	                	dialerContainer.setVisibility(View.INVISIBLE);
	                	mainCallButton.setVisibility(View.INVISIBLE);		            		
	            	}
            	}
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
		
		// This button can only be reached while the dialer container is visible, which happens
		// after OTHER_NUMBER is chosen, so dialpad is set by then. The handler saves the number
		// synchronously with commit so initDialpad can prefill it next time, and unlike the main
		// button it dismisses only this dialog.
		dialerCallButton = (ImageButton) rootView.findViewById(R.id.dialerCallButton);
        dialerCallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String dialedNumber = dialpad.getDataEntry();
                OLog.getLogger().info(TAG, "<From GUI> make 3PCC call from  number: " + dialedNumber);
                PreferenceManager.getDefaultSharedPreferences(OtcApplication.getInstance()).edit()
                .putString("pref_last_dial_from_number", dialedNumber).commit();
                OtcApplication.getCommunicationMgr().make3pccCall(dialedNumber, callee);
                
                // dismiss the dialFrom fragment
                dismiss();
            }
        });
        
        // main call button: used to call with the selected destination (mobile, desktop)
        mainCallButton = (ImageButton) rootView.findViewById(R.id.mainCallButton);
        // Stays hidden until a selected type reports canDialFrom.
        mainCallButton.setVisibility(View.INVISIBLE);
        mainCallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// this button is shown only if an RoutingDestination is selected
            	if (destinationType.canDialFrom()) {
            		// call 3pcc with this routing destination
            		OtcApplication.getCommunicationMgr().make3pccCall(destinationType, callee);
            	}
            	
            	// dismiss the dialFrom fragment
                dismiss();

                // dismiss its parent
    			if (parentDialog != null) {
    				parentDialog.dismiss();
    			}
            }
        });
        
        return rootView;
		
	}


	@Override
	public void onResume() {
	    super.onResume();
	    
	    // Reopens the device dropdown each time the fragment resumes, after the same 100 ms delay.
	    new Handler().postDelayed(new Runnable(){
	          @Override
	          public void run() {
	              dialFromSpinner.performClick();  
	          }
	        }, 100);
	    }
	

	/**
	 * Looks up the dialpad on first use, prefills it with the last saved dial-from number ("" if
	 * none), and enables cursor placement by touch. It also wires backspace to delete the
	 * character before the cursor.
	 */
	private void initDialpad() {
		
	    if (dialpad == null) {
	    	// initialize the dialpad
            dialpad = (Dialpad)rootView.findViewById(R.id.dialpad);
            
            // set the last used dialed number in the dialFrom edit text field
            String lastDialedNumber = PreferenceManager.getDefaultSharedPreferences(OtcApplication.getInstance())
                    .getString("pref_last_dial_from_number", "");
            dialpad.setDigits(lastDialedNumber);
            dialpad.allowDigitEdition();
            
            backspaceButton = (ImageButton)rootView.findViewById(R.id.backspaceButton);
            backspaceButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialpad.clearLastDigit();
                }
            });							        	  
	    	
	    }         
    }
}
