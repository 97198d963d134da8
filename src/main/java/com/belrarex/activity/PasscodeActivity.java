/*
 * A four-field PIN screen that runs in one of three modes taken from the "passcode_mode" extra: 0
 * checks the entry against the code stored under "passcode" in the default shared preferences, 1
 * creates a code with a confirmation entry, and 2 checks the current code and then runs the same
 * create-and-confirm steps. Each of the first three fields' watchers moves focus on when text is
 * entered, and all the checking runs in the fourth field's watcher once every field holds text.
 * Fields are cleared with updatingFields raised so the watchers ignore those edits. The outcome is
 * passed back with setResult, 1 for success and -1 for a wrong code, before the activity finishes.
 */
package com.belrarex.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.belrarex.utils.AppUtils;
import com.belrarex.utils.ToastUtils;
import com.pandasecurity.clouddrive.R;

/**
 *
 * Basic PIN lock implementation
 *
 *
 */
public class PasscodeActivity extends SecureActivity {

    /**
     * One field per digit; the code is their texts joined in order from first to fourth.
     */
    private EditText firstDigit;
    private EditText secondDigit;
    private EditText thirdDigit;
    private EditText fourthDigit;

    /**
     * 0, 1 or 2 as described on getMode; any other value shows no prompt and matches no branch
     * when the fourth field is filled.
     */
    private int mode = 0;

    /**
     * True during the second, confirming entry while creating a code; decides whether an entry
     * fills passcode or confirmPasscode.
     */
    private boolean confirming = false;

    private String passcode = "";
    private String confirmPasscode = "";

    /**
     * Raised around programmatic clearing so the afterTextChanged watchers do not move focus or
     * run the check on the emptied fields.
     */
    private boolean updatingFields = false;

    /**
     * True only in mode 2 until the first full entry has been compared with the stored code.
     */
    private boolean checkingOldPasscode = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this call comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.passcode);
        // Orientation is locked to portrait while the screen is open and set back to follow the
        // sensor in finishWithResult.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        Intent passcodeIntent = getIntent();

        // A missing extra defaults to 0, the plain check.
        mode = passcodeIntent.getIntExtra("passcode_mode", 0);

        TextView tv = findViewById(R.id.passcodeText);
        if (tv != null) {
            if (mode == 0) {
                tv.setText(R.string.passcodeCheck);
            } else if (mode == 1) {
                tv.setText(R.string.passcodeCreate);
            } else if (mode == 2) {
                tv.setText(R.string.passcodeCheck);
                // Mode 2 starts with the same check prompt as mode 0 but marks that the old code
                // must be verified first.
                checkingOldPasscode = true;
            }
        }

        AppUtils.showSoftKeyboard(PasscodeActivity.this);

        firstDigit = findViewById(R.id.passcodeInput1);

        secondDigit = findViewById(R.id.passcodeInput2);

        thirdDigit = findViewById(R.id.passcodeInput3);

        fourthDigit = findViewById(R.id.passcodeInput4);

        firstDigit.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {

                // Only text typed by the user moves focus; an empty field, such as after deleting
                // a digit, leaves focus where it is.
                if (!updatingFields && !s.toString().equalsIgnoreCase("")) {
                    secondDigit.requestFocus();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }
        });

        secondDigit.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {

                if (!updatingFields && !s.toString().equalsIgnoreCase("")) {
                    thirdDigit.requestFocus();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }
        });

        thirdDigit.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {

                if (!updatingFields && !s.toString().equalsIgnoreCase("")) {
                    fourthDigit.requestFocus();
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }
        });

        fourthDigit.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {

                // The check starts only when the fourth field receives text from the user.
                if (!updatingFields && !s.toString().equalsIgnoreCase("")) {

                    // If any earlier field is empty, for example the user jumped straight to the
                    // last field, all fields are cleared and entry starts again at the first.
                    if (!firstDigit.getText().toString().equalsIgnoreCase("")
                            && !secondDigit.getText().toString()
                            .equalsIgnoreCase("")
                            && !thirdDigit.getText().toString()
                            .equalsIgnoreCase("")) {

                        if (!confirming) {
                            passcode = firstDigit.getText().toString()
                                    + secondDigit.getText().toString()
                                    + thirdDigit.getText().toString()
                                    + fourthDigit.getText().toString();
                        } else {
                            confirmPasscode = firstDigit.getText().toString()
                                    + secondDigit.getText().toString()
                                    + thirdDigit.getText().toString()
                                    + fourthDigit.getText().toString();
                        }
                        // Mode 0: a match finishes with 1 and a mismatch with -1. The comparison
                        // uses equalsIgnoreCase.
                        if (getMode() == 0) {

                            SharedPreferences preferences = PreferenceManager
                                    .getDefaultSharedPreferences(PasscodeActivity.this);

                            String password = preferences.getString("passcode",
                                    null);

                            if (password != null) {
                                if (!password.equalsIgnoreCase(passcode)) {
                                    //passcode incorrect
                                    finishWithResult(-1);
                                } else {
                                    //passcode correct
                                    finishWithResult(1);
                                }
                            } else {
                                // With no stored code the check succeeds, so mode 0 lets the user
                                // through.
                                finishWithResult(1);
                            }

                        } else if (getMode() == 1) {

                            // First entry while creating: keep it in passcode, switch to the
                            // confirm prompt and clear the fields for the second entry.
                            if (!confirming) {
                                TextView tv = findViewById(R.id.passcodeText);
                                if (tv != null) {
                                    tv.setText(R.string.passcodeConfirm);
                                }

                                confirming = true;
                                updatingFields = true;
                                firstDigit.setText("");
                                secondDigit.setText("");
                                thirdDigit.setText("");
                                fourthDigit.setText("");
                                updatingFields = false;
                                firstDigit.requestFocus();

                            } else {
                                // Example: 1234 then 1243 do not match, so the prompt returns to
                                // create, confirming is reset and the next entry starts over as a
                                // new first entry.
                                if (!passcode.equalsIgnoreCase(confirmPasscode)) {
                                    TextView tv = findViewById(R.id.passcodeText);
                                    if (tv != null) {
                                        tv.setText(R.string.passcodeCreate);
                                    }

                                    confirming = false;
                                    ToastUtils.showToast(PasscodeActivity.this,
                                            R.string.passcodeConfirmationIncorrect);
                                    updatingFields = true;
                                    firstDigit.setText("");
                                    secondDigit.setText("");
                                    thirdDigit.setText("");
                                    fourthDigit.setText("");
                                    updatingFields = false;
                                    firstDigit.requestFocus();

                                } else {

                                    SharedPreferences preferences = PreferenceManager
                                            .getDefaultSharedPreferences(PasscodeActivity.this);

                                    SharedPreferences.Editor editor = preferences
                                            .edit();
                                    // commit writes the new code synchronously, so it is stored
                                    // before the activity finishes with success.
                                    editor.putString("passcode", passcode);
                                    editor.commit();

                                    finishWithResult(1);
                                }

                            }
                        } else if (getMode() == 2) {

                            // In mode 2 a missing stored code counts as wrong and finishes with
                            // -1, unlike mode 0, which lets the user through.
                            if(checkingOldPasscode) {
                                SharedPreferences preferences = PreferenceManager
                                        .getDefaultSharedPreferences(PasscodeActivity.this);
                                String password = preferences.getString("passcode",
                                        null);
                                // When the old code matches, confirming is still false, so the
                                // next entry overwrites passcode as the first entry of the new
                                // code.
                                if(password != null && password.equalsIgnoreCase(passcode)) {
                                    TextView tv = findViewById(R.id.passcodeText);
                                    if (tv != null) {
                                        tv.setText(R.string.passcodeCreate);
                                    }
                                    updatingFields = true;
                                    firstDigit.setText("");
                                    secondDigit.setText("");
                                    thirdDigit.setText("");
                                    fourthDigit.setText("");
                                    updatingFields = false;
                                    firstDigit.requestFocus();

                                }
                                else {
                                    //passcode incorrect
                                    finishWithResult(-1);
                                }

                                // Reset after either outcome, so later entries follow the same
                                // create-and-confirm steps as mode 1.
                                checkingOldPasscode = false;
                            } else {
                                // From here mode 2 repeats the mode 1 steps: first entry,
                                // confirmation, then either a mismatch restart or saving the code
                                // and finishing with 1.
                                if (!confirming) {
                                    TextView tv = findViewById(R.id.passcodeText);
                                    if (tv != null) {
                                        tv.setText(R.string.passcodeConfirm);
                                    }

                                    confirming = true;
                                    updatingFields = true;
                                    firstDigit.setText("");
                                    secondDigit.setText("");
                                    thirdDigit.setText("");
                                    fourthDigit.setText("");
                                    updatingFields = false;
                                    firstDigit.requestFocus();

                                } else {
                                    if (!passcode.equalsIgnoreCase(confirmPasscode)) {
                                        TextView tv = findViewById(R.id.passcodeText);
                                        if (tv != null) {
                                            tv.setText(R.string.passcodeCreate);
                                        }

                                        confirming = false;
                                        ToastUtils.showToast(PasscodeActivity.this,
                                                R.string.passcodeConfirmationIncorrect);
                                        updatingFields = true;
                                        firstDigit.setText("");
                                        secondDigit.setText("");
                                        thirdDigit.setText("");
                                        fourthDigit.setText("");
                                        updatingFields = false;
                                        firstDigit.requestFocus();

                                    } else {

                                        SharedPreferences preferences = PreferenceManager
                                                .getDefaultSharedPreferences(PasscodeActivity.this);

                                        SharedPreferences.Editor editor = preferences
                                                .edit();
                                        editor.putString("passcode", passcode);
                                        editor.commit();

                                        finishWithResult(1);
                                    }

                                }
                            }
                        }


                    } else {
                        // Clearing with updatingFields raised keeps these edits from starting
                        // another check.
                        updatingFields = true;
                        firstDigit.setText("");
                        secondDigit.setText("");
                        thirdDigit.setText("");
                        fourthDigit.setText("");
                        updatingFields = false;
                        firstDigit.requestFocus();
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }
        });

    }

    /**
     * 0 = check pin
     * 1 = create pin
     * 2 = check current pin, then create a new one
     */
    public int getMode() {
        return mode;
    }

    /**
     * Hides the keyboard and lets the screen rotate again before handing the result code, 1 or -1,
     * back to the calling activity.
     */
    private void finishWithResult(int result) {
        //Hide keyboard
        AppUtils.hideSoftKeyboard(PasscodeActivity.this);

        //Restore orientation
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

        setResult(result);
        finish();
    }

}
