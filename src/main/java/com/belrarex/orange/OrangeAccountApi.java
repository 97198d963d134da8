/*
 * Wraps the account operations of a remote API as blocking calls. Each public method fills a
 * string map with an "op" name and its fields, sends it with the inherited sendRequest, and lets
 * parseResponse check the reply. No method returns data: success means no exception was thrown. A
 * JSONException while parsing is rethrown as an ApiException of type UNAVAILABLE, so callers only
 * need to catch ApiException. RestorePasswordActivity calls requestPasswordRecovery from an
 * AsyncTask background method, off the UI thread.
 */
package com.belrarex.orange;

import org.apache.http.HttpResponse;

import android.content.Context;

import com.belrarex.api.ApiClient;
import com.belrarex.api.ApiException;

import java.util.HashMap;

import org.json.JSONException;

public class OrangeAccountApi extends ApiClient {
    public OrangeAccountApi(Context context) {
        super(context);
    }

    /**
     * Sends only the user id. Nothing from the reply is read here, so the method ends once
     * parseResponse accepts the reply.
     */
    public void requestPasswordRecovery(String user) throws ApiException {

        HashMap<String, String> params = new HashMap<>();
        params.put("op", "recoverypasswordrequest");
        params.put("userid", user);

        HttpResponse response = sendRequest(params);

        try {
            parseResponse(response);
        } catch (JSONException e) {
            throw new ApiException(e, ApiException.ErrorType.UNAVAILABLE);
        }
    }

    /**
     * Sends the activation code together with the password to set. It differs from
     * confirmPasswordRecovery only in the op name and in using the key "activationcode" instead of
     * "recoverycode".
     */
    public void activateUser(String user, String activationCode, String password) throws ApiException {

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("op", "activateuser");
        params.put("userid", user);
        params.put("activationcode", activationCode);
        params.put("newpassword", password);

        HttpResponse response = sendRequest(params);
        try {
            parseResponse(response);
        } catch (JSONException e) {
            throw new ApiException(e, ApiException.ErrorType.UNAVAILABLE);
        }
    }

    /**
     * Completes a recovery started by requestPasswordRecovery: the recovery code and the new
     * password go out together in one request.
     */
    public void confirmPasswordRecovery(String user, String recoveryCode, String password) throws ApiException {

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("op", "recoverypasswordconfirm");
        params.put("userid", user);
        params.put("recoverycode", recoveryCode);
        params.put("newpassword", password);

        HttpResponse response = sendRequest(params);
        try {
            parseResponse(response);
        } catch (JSONException e) {
            throw new ApiException(e, ApiException.ErrorType.UNAVAILABLE);
        }
    }

    /**
     * Sends the current and new passwords together, so the server checks the old password and sets
     * the new one in a single request.
     */
    public void changePassword(String user, String currentPassword, String newPassword) throws ApiException {

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("op", "changepassword");
        params.put("userid", user);
        params.put("currentpassword", currentPassword);
        params.put("newpassword", newPassword);

        HttpResponse response = sendRequest(params);
        try {
            // The inner catch swaps an error code of 201 for a new ApiException(202), which
            // carries only the code and not the original cause; any other code is rethrown
            // unchanged. Such rethrows pass the outer catch, which only takes JSONException.
            try {
                parseResponse(response);
            } catch (ApiException e) {
                // Error 201 from this call is reported as error 202
                if (e.getErrorCode() == 201) {
                    throw new ApiException(202);
                }
                else {
                    throw e;
                }
            }

        } catch (JSONException e) {
            throw new ApiException(e, ApiException.ErrorType.UNAVAILABLE);
        }
    }
}
