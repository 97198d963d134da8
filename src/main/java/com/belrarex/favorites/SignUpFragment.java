/*
 * Collects first name, last name, email and password for a new account, checks them, and runs the
 * sign-up request in the background. Both the register button and the keyboard Enter/Done action
 * go through isInputValid, then buildAccountInfo, then register. register starts a SignUpTask
 * through TaskExecutor and hands the task to the host when the host is a SecureActivity. The task
 * locks orientation, shows a progress dialog and disables the button before calling
 * SessionStore.createAccount off the UI thread. Afterwards it undoes those steps and either
 * notifies the host's SignUpListener or re-enables the button and toasts the error.
 */
package com.belrarex.favorites;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.belrarex.AppConfig;
import com.belrarex.activity.SecureActivity;
import com.belrarex.api.ApiException;
import com.belrarex.cache.SessionStore;
import com.belrarex.model.ItemDetails;
import com.belrarex.utils.AppUtils;
import com.belrarex.utils.FontLoader;
import com.belrarex.utils.MyTextView;
import com.belrarex.utils.OrientationUtils;
import com.belrarex.utils.TaskExecutor;
import com.belrarex.utils.ToastUtils;
import com.pandasecurity.clouddrive.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SignUpFragment extends Fragment {
    public static final String TAG = SignUpFragment.class.getName();

    private EditText emailEdit;
    private EditText passwordEdit;
    private EditText firstNameEdit;
    private EditText lastNameEdit;
    private MyTextView registerButton;
    /**
     * Assigned in onAttach from the host activity; called only after a successful registration.
     */
    private SignUpListener listener;
    /**
     * Created by SignUpTask.onPreExecute and dismissed either when the result arrives or in
     * onDetach if still showing.
     */
    private ProgressDialog progressDialog;

    public SignUpFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.signup_fragment, container, false);

        passwordEdit = view.findViewById(R.id.signup_fragment_edt_password);
        passwordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Accepts a hardware Enter key or the IME Done action; the button is disabled
                // while a request runs, so this check blocks a second submission from the
                // keyboard.
                if (((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE))
                        && registerButton.isEnabled()) {
                    if (isInputValid()) {
                        ItemDetails accountInfo = buildAccountInfo();
                        register(accountInfo);
                    }
                }
                // Always false, so the editor action is not consumed and the default handling
                // still runs.
                return handled;
            }
        });

        emailEdit = view.findViewById(R.id.signup_fragment_edt_mail);

        firstNameEdit = view.findViewById(R.id.signup_fragment_edt_first_name);

        lastNameEdit = view.findViewById(R.id.signup_fragment_edt_last_name);

        registerButton = view.findViewById(R.id.signup_fragment_btn_register);

        FontLoader.applyDefaultFont(passwordEdit, getContext());
        FontLoader.applyDefaultFont(emailEdit, getContext());
        FontLoader.applyDefaultFont(lastNameEdit, getContext());
        FontLoader.applyDefaultFont(firstNameEdit, getContext());

        MyTextView linkTextView = view.findViewById(R.id.signup_fragment_privacy_policy);
        linkTextView.setMovementMethod(new LinkMovementMethod() {
            @Override
            public boolean onTouchEvent(TextView widget, Spannable src, MotionEvent event) {
                // Stays true when the link target cannot be opened, so the touch is consumed and a
                // toast replaces the ActivityNotFoundException.
                boolean out = true;
                try {
                    out = super.onTouchEvent(widget, src, event);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getContext(), getString(R.string.could_not_load_link), Toast.LENGTH_LONG).show();
                }
                return out;
            }
        });

        registerButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(SignUpFragment.this.isInputValid()) {
                    ItemDetails accountInfo = SignUpFragment.this.buildAccountInfo();
                    register(accountInfo);
                }
            }
        });
        return view;
    }

    private void register(ItemDetails accountInfo) {
        SignUpTask registerTask = new SignUpTask();
        FragmentActivity activity = getActivity();
        // Only a SecureActivity host is given the task through trackTask; the request runs either
        // way.
        if (activity instanceof SecureActivity) {
            ((SecureActivity) activity).trackTask(registerTask);
        }
        // The array becomes the task's varargs parameters; performRegistration reads only element
        // 0.
        TaskExecutor.executeTask(registerTask, new ItemDetails[]{accountInfo});
    }

    /**
     * Checks run in a fixed order and only the first failing field is reported, e.g. an empty
     * first name is toasted even when the email is also invalid.
     */
    private boolean isInputValid() {
        boolean out = false;
        Pattern pattern = Pattern.compile("[_A-Za-z0-9+-]+(\\.[_A-Za-z0-9+-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*(\\.[A-Za-z]{2,})", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(emailEdit.getText().toString());

        Context context = getContext();
        if(firstNameEdit.getText().toString().equals("")) {
            ToastUtils.showToast(context, R.string.tst_name_error);
        } else if(lastNameEdit.getText().toString().equals("")) {
            ToastUtils.showToast(context, R.string.tst_surname_error);
        } else if(passwordEdit.getText().toString().trim().length()<8) {
            ToastUtils.showToast(context, R.string.tst_password_error);
        } else if(!matcher.matches()) {
            ToastUtils.showToast(context, R.string.tst_email_error);
        } else {
            out = true;
        }
        return out;
    }

    private void disableRegisterButton() {
        registerButton.setEnabled(false);
    }

    private void onSignUpSuccess() {
        listener.onSignUpFinished();
    }

    private void onSignUpFailed(ApiException e) {
        Context context = getContext();
        registerButton.requestFocus();
        registerButton.setEnabled(true);
        emailEdit.requestFocus();

        // e is null when createAccount returned false without throwing; the button is re-enabled
        // but no message is shown.
        if (e != null) {
            String errorMessage = e.getErrorMessage(context);
            ToastUtils.showToast(context, errorMessage);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The context is cast to Activity for the keyboard call and again for the listener below.
        AppUtils.showSoftKeyboard((Activity) context);

        if (context != null) {
            Activity activity = (Activity) context;
            try {
                // A host that does not implement SignUpListener fails here with a
                // ClassCastException naming the activity.
                listener = (SignUpListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString()
                        + " must implement onSignUpListener");
            }
        }
    }

    @Override
    public void onDetach() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
        AppUtils.hideSoftKeyboard(getActivity());
    }

    private ItemDetails buildAccountInfo() {
        ItemDetails accountInfo = new ItemDetails();
        accountInfo.setEmail(emailEdit.getText().toString());
        accountInfo.setFirstName(firstNameEdit.getText().toString());
        accountInfo.setLastName(lastNameEdit.getText().toString());
        // The language is always sent as "en", whatever the device locale.
        accountInfo.setLanguage("en");
        accountInfo.setPassword(passwordEdit.getText().toString());
        return accountInfo;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Sets the title only when AppConfig.showTitles is set.
        if (AppConfig.showTitles) {
            getActivity().setTitle(R.string.avt_sign_up);
        }
    }

    public class SignUpTask extends AsyncTask<ItemDetails, Void, Boolean> {

        /**
         * Set on the background thread when createAccount throws, then read on the UI thread in
         * onRegistrationResult.
         */
        private ApiException error;

        @Override
        protected void onPreExecute() {
            // Paired with unlockOrientation in onRegistrationResult.
            OrientationUtils.adjustOrientation(getActivity());
            progressDialog = OrientationUtils.showProgressDialog(getContext(), R.string.loading);
            disableRegisterButton();
        }

        @Override
        protected Boolean doInBackground(ItemDetails... params) {
            return performRegistration(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onRegistrationResult(result);
        }

        protected Boolean performRegistration(ItemDetails... params) {
            boolean result = false;
            FragmentActivity activity = getActivity();
            ItemDetails accountInfo = params[0];
            try {
                // If this returns false without throwing, error stays null.
                result = SessionStore.createAccount(activity, accountInfo);
            } catch (ApiException e) {
                error = e;
            }
            return result;
        }

        protected void onRegistrationResult(Boolean result) {
            // A cancelled task updates nothing here: the dialog, orientation and button are not
            // touched.
            if (!isCancelled()) {
                progressDialog.dismiss();
                OrientationUtils.unlockOrientation(getActivity());
                if (result) {
                    onSignUpSuccess();
                } else {
                    onSignUpFailed(error);
                }
            }
        }
    }

    /**
     * Must be implemented by the host activity; onAttach enforces this.
     */
    public interface SignUpListener {
        void onSignUpFinished();
    }
}
