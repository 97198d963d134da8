/*
 * Carries an ErrorType and an optional numeric server code, and turns them into a localized
 * message. getErrorMessage maps most types directly to a string. UNDEFINED and INVALID_REQUEST
 * fall back to a code table shared by all instances and built on first use from two parallel
 * resource arrays, then to a check of the exception message, then to a default string.
 */
package com.belrarex.api;

import android.content.Context;
import android.content.res.Resources;

import com.pandasecurity.clouddrive.R;

import java.util.HashMap;

public class ApiException extends Exception {
    /**
     * Represents the type of a {@link ApiException}.
     * @see ApiException
     */
    public enum ErrorType {
        /** Server not found  {@link ApiException} */
        UNREACHABLE,
        /** Service unavailable  {@link ApiException} */
        UNAVAILABLE,
        /** Bad request  {@link ApiException} */
        INVALID_REQUEST,
        /** Unable to store files {@link ApiException} */
        MEMORY,
        /** Unable to download  {@link ApiException} */
        DOWNLOAD,
        /** Cannot be uploaded  {@link ApiException} */
        FILE_CANNOTBEUPLOADED,
        /** Can not upload files greater than 250MB  {@link ApiException} */
        FILE_GREATERTHAN250MB,
        /** Cannot Upload, quota was exceeded  {@link ApiException} */
        QUOTA_EXCEEDED,
        /** No write permissions {@link ApiException} */
        READ_PERMISSION_ONLY,
        /** Unknown type {@link ApiException} */
        UNDEFINED
    }

    private ErrorType type;
    /**
     * -1 means no code, which makes getErrorMessage skip the code table.
     */
    private int errorCode = -1;
    /**
     * Static cache, shared by every instance, filled once by loadErrorMessages.
     */
    private static HashMap errorMessages = null;

    /**
     * With no message, a code missing from the table falls through to error_default.
     */
    public ApiException(int errorCode) {
        this.errorCode = errorCode;
        this.type = ErrorType.UNDEFINED;
    }

    public ApiException(int errorCode, String message, ErrorType type) {
        super(message);
        this.errorCode = errorCode;
        this.type = type;
    }

    /**
     * Leaves errorCode at -1.
     */
    public ApiException(ErrorType type) {
        this.type = type;
    }

    /**
     * Prints the cause's stack trace as soon as the exception is built.
     */
    public ApiException(Throwable cause, ErrorType type) {
        super(cause);
        cause.printStackTrace();
        this.type = type;
    }

    public ErrorType getType() {
        return type;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage(Context context) {
        String errorMessage = null;
        Resources res = context.getResources();
        switch (type) {
            case UNAVAILABLE:
                errorMessage = res.getString(R.string.error_unavailable);
                break;
            case UNREACHABLE:
                errorMessage = res.getString(R.string.error_unreachable);
                break;
            case MEMORY:
                errorMessage = res.getString(R.string.error_memory);
                break;
            case DOWNLOAD:
                errorMessage = res.getString(R.string.error_download);
                break;
            case FILE_CANNOTBEUPLOADED:
                errorMessage = res.getString(R.string.error_cannotbeuploaded);
                break;
            case QUOTA_EXCEEDED:
                errorMessage = res.getString(R.string.error_quotaexceeded);
                break;
            case READ_PERMISSION_ONLY:
                errorMessage = res.getString(R.string.error_nopermissions);
                break;
            case FILE_GREATERTHAN250MB:
                errorMessage = res.getString(R.string.error_cannotuploadfilegreaterthan30mb);
                break;
            // Reached by UNDEFINED and INVALID_REQUEST. A table hit breaks out of the switch;
            // otherwise the message text decides.
            default:
                if(errorCode != -1) {
                    loadErrorMessages(res);
                    // The int is boxed to Integer, matching the Integer keys stored by
                    // loadErrorMessages.
                    errorMessage = (String) errorMessages.get(errorCode);
                    if(errorMessage != null)
                        break;
                }
                // A message containing "permissions" maps to the no-permissions text, for example
                // an ApiException(500, "no permissions", UNDEFINED) whose code has no table entry.
                if(getMessage() != null && getMessage().contains("permissions")) {
                    errorMessage = res.getString(R.string.error_nopermissions);
                } else {
                    errorMessage = res.getString(R.string.error_default);
                }
                break;
        }
        return errorMessage;
    }

    private void loadErrorMessages(Resources res) {

        // Builds the table only once, with the first Resources passed in, so later locale changes
        // are not picked up.
        if(errorMessages == null) {
            String[] codes = res.getStringArray(R.array.error_code);
            String[] messages = res.getStringArray(R.array.error_message);
            errorMessages = new HashMap();

            // Pairs codes and messages by index and ignores extra entries in the longer array;
            // with 5 codes and 4 messages, only 4 pairs are stored.
            int max = Math.min(codes.length, messages.length);
            for(int index = 0; index < max; index++) {
                // A code string that is not a number throws NumberFormatException.
                int errorCode = Integer.parseInt(codes[index]);
                String message = messages[index];
                errorMessages.put(errorCode, message);
            }
        }
    }
}
