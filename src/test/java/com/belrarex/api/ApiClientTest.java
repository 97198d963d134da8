/*
 * Checks ApiClient.readJson and ApiException without a server. readJson is fed JSON bodies from
 * memory and either returns the parsed object or throws ApiException. getErrorMessage is checked
 * to choose its text by the error type first, then a known code, then the wording of the message.
 */
package com.belrarex.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;

import com.belrarex.api.ApiException.ErrorType;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {

    /**
     * Returns the exception readJson throws for the body. fail throws an AssertionError, so the
     * trailing return null only satisfies the compiler.
     */
    private static ApiException readError(String body) throws Exception {
        try {
            ApiClient.readJson(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
        } catch (ApiException e) {
            return e;
        }
        fail("no error raised for " + body);
        return null;
    }

    @Test
    public void readJsonMapsServerErrors() throws Exception {
        // A body with only a result comes back as the parsed object.
        JSONObject ok = ApiClient.readJson(new ByteArrayInputStream("{\"result\":{\"a\":1}}".getBytes()));
        assertEquals(1, ok.getJSONObject("result").getInt("a"));

        // A numeric code with a message keeps both, and the error is typed INVALID_REQUEST.
        ApiException plain = readError("{\"error\":{\"code\":101,\"message\":\"bad login\"}}");
        assertEquals(101, plain.getErrorCode());
        assertEquals(ErrorType.INVALID_REQUEST, plain.getType());
        assertEquals("bad login", plain.getMessage());

        // Without a code, the everilioninfo name is turned into one: these four names give 201,
        // 200, 202 and 203, including the all-lower-case activationcodeerr.
        assertEquals(201, readError("{\"error\":{\"everilioninfo\":\"UserNotExistERR\"}}").getErrorCode());
        assertEquals(200, readError("{\"error\":{\"everilioninfo\":\"activationcodeerr\"}}").getErrorCode());
        assertEquals(202, readError("{\"error\":{\"everilioninfo\":\"CurrentPasswordERR\"}}").getErrorCode());
        assertEquals(203, readError("{\"error\":{\"everilioninfo\":\"RecoveryCodeERR\"}}").getErrorCode());
        // Any other name gives code -1 and type UNDEFINED.
        ApiException other = readError("{\"error\":{\"everilioninfo\":\"SomethingERR\"}}");
        assertEquals(-1, other.getErrorCode());
        assertEquals(ErrorType.UNDEFINED, other.getType());
    }

    @Test
    public void errorMessagesComeFromTypeThenCodeThenText() {
        Context context = RuntimeEnvironment.getApplication();
        // The UNREACHABLE type alone picks a string resource, with no code given.
        assertEquals(context.getString(com.pandasecurity.clouddrive.R.string.error_unreachable),
                new ApiException(ErrorType.UNREACHABLE).getErrorMessage(context));
        // Code 201 has its own fixed English message.
        assertEquals("The user does not exist.", new ApiException(201).getErrorMessage(context));
        // An unknown code 999 whose text mentions no permissions maps to the permissions resource.
        // The same code with other text, as below, falls back to the default message.
        assertEquals(context.getString(com.pandasecurity.clouddrive.R.string.error_nopermissions),
                new ApiException(999, "no permissions here", ErrorType.INVALID_REQUEST).getErrorMessage(context));
        assertEquals(context.getString(com.pandasecurity.clouddrive.R.string.error_default),
                new ApiException(999, "other", ErrorType.INVALID_REQUEST).getErrorMessage(context));
    }
}
