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
import com.belrarex.activity.WelcomeActivity;
import com.belrarex.api.ApiException;
import com.belrarex.cache.SessionStore;
import com.belrarex.utils.AppUtils;
import com.belrarex.utils.FontApplier;
import com.belrarex.utils.FontLoader;
import com.belrarex.utils.MyTextView;
import com.belrarex.utils.OrientationUtils;
import com.belrarex.utils.TaskExecutor;
import com.belrarex.utils.ToastUtils;
import com.pandasecurity.clouddrive.R;

/**
 * Login screen that checks the typed user name and password and runs the login on a background
 * task. The task locks the screen orientation, shows a progress dialog and disables the login
 * button until it finishes; on success it may fetch company logos before telling the host through
 * OnLoginSuccessListener. Failures re-enable the button and show the API error message when there
 * is one. Login starts from the button or from the keyboard's done or enter action on the password
 * field, and the host must be a WelcomeActivity that tracks the task.
 */
public class LoginFragment extends Fragment {

    public static final String TAG = LoginFragment.class.getName();
    EditText usernameEdit;
    EditText passwordEdit;
    MyTextView loginButton;
    protected LoginTask loginTask;
    private OnLoginSuccessListener listener;
    private ProgressDialog progressDialog;

    public class LoginTask extends AsyncTask<String, Void, Boolean> {

        /**
         * Set on the background thread when login throws, and read in onPostExecute to show the
         * error on the main thread.
         */
        private ApiException apiException;

        @Override
        protected void onPreExecute() {
            OrientationUtils.adjustOrientation(getActivity());
            progressDialog = OrientationUtils
                    .showProgressDialog(getContext(), R.string.loading);
            // Disabling the button also stops the editor action from starting a second login while
            // this one runs.
            loginButton.setEnabled(false);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            FragmentActivity activity = getActivity();
            // Arguments come from attemptLogin in fixed order: the user name first, then the
            // password.
            String userName = params[0];
            String password = params[1];
            boolean result = false;
            try {
                result = SessionStore.login(activity, userName, password);
            } catch (ApiException e) {
                apiException = e;
            }
            // Logos are fetched only after a successful login and only when skipLogos is false,
            // still on the background thread.
            if (result) {
                if (!AppConfig.skipLogos) {
                    SessionStore.downloadCompanyLogos(activity);
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A cancelled task leaves the dialog, orientation and button untouched.
            if (!isCancelled()) {
                progressDialog.dismiss();
                OrientationUtils.unlockOrientation(getActivity());
                if (result) {
                    listener.onLoginSuccess();
                } else {
                    loginButton.setEnabled(true);
                    usernameEdit.requestFocus();
                    // A failed login that threw no ApiException shows no message, only the
                    // refocused user name field.
                    if (apiException != null) {
                        String message = apiException
                                .getErrorMessage(getActivity());
                        ToastUtils.showToast(getActivity(), message);
                    }
                }
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            try {
                listener = (OnLoginSuccessListener) activity;
                // In login-only mode the soft keyboard opens as soon as the fragment attaches.
                if (AppConfig.loginOnly) {
                    AppUtils.showSoftKeyboard(activity);
                }
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString()
                        + " must implement onLoginSuccessListener");
            }
        }
    }

    @Override
    public void onDetach() {
        // Dismisses the dialog if a login is still running when the fragment detaches, so it is
        // not left on screen.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDetach();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (AppConfig.loginOnly) {
            getActivity().setTitle(R.string.avt_login);
        } else {
            getActivity().setTitle(R.string.txt_welcome);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View result = inflater
                .inflate(R.layout.login_fragment, container, false);
        usernameEdit = result
                .findViewById(R.id.login_username_edit_text);
        passwordEdit = result
                .findViewById(R.id.login_pass_edit_text);
        passwordEdit
                .setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId,
                            KeyEvent event) {
                        // Either a key event or an editor action triggers the login, while the
                        // button is enabled as it is when no login runs. Returning false leaves
                        // the default handling in place.
                        if (((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                                || actionId == EditorInfo.IME_ACTION_DONE) && loginButton.isEnabled()) {
                            attemptLogin();
                        }
                        return false;
                    }
                });
        FontLoader.applyDefaultFont(usernameEdit, getContext());
        FontApplier.applyTypeface(passwordEdit, "fonts/gotham-book.ttf", getContext());
        MyTextView forgotPasswordView = result.findViewById(R.id.login_fragment_forgot_password);
        // Following the forgot-password link can throw ActivityNotFoundException when no app
        // handles it; that case shows a toast and reports the touch as handled.
        forgotPasswordView.setMovementMethod(new LinkMovementMethod() {
            @Override
            public boolean onTouchEvent(TextView widget, Spannable buffer,
                    MotionEvent event) {
                boolean result = true;
                try {
                    result = super.onTouchEvent(widget, buffer, event);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getContext(),
                            getString(R.string.could_not_load_link), Toast.LENGTH_LONG)
                            .show();
                }
                return result;
            }
        });
        if (!AppConfig.forgotPasswordEnabled) {
            forgotPasswordView.setVisibility(View.GONE);
        }
        loginButton = result.findViewById(R.id.login_button);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptLogin();
            }
        });
        return result;
    }

    /**
     * Both fields are trimmed before the empty check, so a user name of only spaces counts as
     * empty and the password is sent without surrounding spaces.
     */
    private void attemptLogin() {
        String userName = usernameEdit.getText().toString().trim();
        if (userName.length() == 0) {
            usernameEdit.requestFocus();
            ToastUtils.showToast(getActivity(), R.string.tst_user_required);
            return;
        }
        String password = passwordEdit.getText().toString().trim();
        if (password.length() == 0) {
            passwordEdit.requestFocus();
            ToastUtils.showToast(getActivity(), R.string.tst_password_required);
            return;
        }
        loginTask = new LoginTask();
        ((WelcomeActivity) getActivity()).trackTask(loginTask);
        TaskExecutor.executeTask(loginTask, new String[]{userName, password});
    }

    public interface OnLoginSuccessListener {
        void onLoginSuccess();
    }

    /**
     * Hides the soft keyboard whenever the fragment pauses, including when a login hands off to
     * the next screen.
     */
    @Override
    public void onPause() {
        super.onPause();
        AppUtils.hideSoftKeyboard(getActivity());
    }
}
