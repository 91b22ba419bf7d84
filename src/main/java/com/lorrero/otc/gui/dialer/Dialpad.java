/*
 * Builds a compound view from R.layout.dialpad: an EditText showing the entered text and twelve
 * buttons for 0–9, * and #, where a long press on 0 inserts "+". Each insertion or deletion
 * rebuilds the text and acts at the cursor (the selection end), then moves the cursor. After each
 * insertion an optional IDigitClickedListener is told which string was added. The field starts
 * with input type TYPE_NULL, and setDigits and addDigit switch it to TYPE_CLASS_TEXT.
 * allowDigitEdition adds touch handling that only moves the cursor.
 */
package com.lorrero.otc.gui.dialer;

import android.content.Context;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TableLayout;

import com.lorrero.otc.R;

/**
 * Custom dialpad made of digit buttons and a field showing the entered digits.
 */
public class Dialpad extends TableLayout {
    /**
     * When null, button presses only edit the field.
     */
    private IDigitClickedListener digitClickedListener;
    private EditText digitsField;
    private boolean digitEditable = false;

    public Dialpad(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context, attrs);

    }

    public void allowDigitEdition() {
        // The touch listener returns true for every event, so the EditText's own touch handling
        // never runs; a touch only moves the cursor.
        digitsField.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    Layout layout = ((EditText) v).getLayout();
                    // The scroll offset is added so x is measured in text coordinates when the
                    // field has scrolled horizontally.
                    float x = event.getX() + digitsField.getScrollX();
                    int offset = layout.getOffsetForHorizontal(0, x);
                    // For text "1234", a touch past the last digit gives offset 4 and x beyond
                    // lineMax, so the cursor goes to 4. A touch near the boundary between "2" and
                    // "3" gives offset 2, so the cursor goes to 1.
                    if (offset > 0) {
                        if (x > layout.getLineMax(0)) {
                            digitsField.setSelection(offset); // touch was at the end of
                            // the text
                        } else {
                            digitsField.setSelection(offset - 1);
                        }
                    } else {
                        digitsField.setSelection(0);
                    }

                    break;
                default:
                    break;
                }
                return true;
            }
        });
    }

    /**
     * digits must not be null, because new StringBuilder(null) throws NullPointerException; the
     * cursor is placed at the end of the text.
     */
    public void setDigits(String digits) {
        StringBuilder builder = new StringBuilder(digits);
        if (digitsField != null) {
            digitsField.setText(builder);
            digitsField.setSelection(digits.length());
            digitsField.setInputType(android.text.InputType.TYPE_CLASS_TEXT);
        }
    }

    public void addDigit(String digit) {
        if (digitsField != null) {
            // Example: with text "123" and the cursor at 1, adding "9" gives "1923" with the
            // cursor at 2. The +1 step assumes a one-character string, which is what every caller
            // in this class passes.
            int cursor = digitsField.getSelectionEnd(); // get cursor position
            EditText editText = (EditText) digitsField;
            StringBuilder builder = new StringBuilder(editText.getText().toString());
            builder.insert(cursor, digit);
            editText.setText(builder);
            digitsField.setSelection(cursor + 1);
            digitsField.setInputType(android.text.InputType.TYPE_CLASS_TEXT);
        }
    }

    private void initViews(Context context, AttributeSet attrs) {
        inflate(getContext(), R.layout.dialpad, this);
        digitsField = ((EditText) findViewById(R.id.textViewDigits));
        digitsField.setInputType(android.text.InputType.TYPE_NULL);

        // buttons and digitValues are parallel arrays: the button at index i inserts the value at
        // index i.
        int[] buttons = { R.id.dialbutton0, R.id.dialbutton1, R.id.dialbutton2, R.id.dialbutton3, R.id.dialbutton4, R.id.dialbutton5,
                R.id.dialbutton6, R.id.dialbutton7, R.id.dialbutton8, R.id.dialbutton9, R.id.dialbuttonstar, R.id.dialbuttonpound, };

        // 10 stands for '*' and 11 for '#'
        int[] digitValues = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11 };

        for (int i = 0; i < buttons.length; i++) {
            final int digitValue = digitValues[i];
            View dialpadButton = findViewById(buttons[i]);
            dialpadButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    String digitStr = String.valueOf(digitValue);
                    if (digitValue == 10) {
                        digitStr = "*";
                    } else if (digitValue == 11) {
                        digitStr = "#";
                    }
                    addDigit(digitStr);

                    // Play tone if in conversation
                    if (digitClickedListener != null) {
                        digitClickedListener.onDigitClicked(digitStr);
                    }
                }
            });
        }

        View dialpadButton = findViewById(R.id.dialbutton0);

        // Returning true consumes the long press, so the normal click handler of button 0 does not
        // also insert "0".
        dialpadButton.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                String digitStr = "+";
                addDigit(digitStr);

                // Play tone if in conversation
                if (digitClickedListener != null) {
                    digitClickedListener.onDigitClicked(digitStr);
                }
                return true;
            }
        });

    }

    /**
     * Leaves the input type as it is.
     */
    public void clearAllDigits() {
        if (digitsField != null) {
            digitsField.setText("");
            digitsField.setSelection(0);
        }
    }

    public void setOnDigitClickedListener(IDigitClickedListener listener) {
        this.digitClickedListener = listener;
    }

    /**
     * Deletes the character just before the cursor. Example: "1923" with the cursor at 2 becomes
     * "123" with the cursor at 1. At cursor 0 nothing changes.
     */
    public void clearLastDigit() {
        if (digitsField != null) {
            int cursor = digitsField.getSelectionEnd();

            if (cursor > 0 && cursor <= digitsField.getText().toString().length()) {
                EditText editText = (EditText) digitsField;
                StringBuilder builder = new StringBuilder(editText.getText().toString());
                builder.replace(cursor - 1, cursor, "");
                editText.setText(builder);
                cursor = cursor - 1;
                editText.setSelection(cursor);
            }
        }
    }

    public String getDataEntry() {
        return digitsField == null ? "" : digitsField.getText().toString();
    }

    /**
     * Called after the string has been inserted into the field.
     */
    public interface IDigitClickedListener {
        public void onDigitClicked(String digit);
    }
}
