/*
 * Wraps one form-POST endpoint at AppConfig.serverUrl behind typed calls for login, account data,
 * folder and file changes, sync metadata, thumbnails, shared links and uploads. Each public call
 * starts from buildParams (printLog uses buildBasicParams), which puts the stored credentials,
 * platform, trimmed version and product into a map. The call adds an "op" name and its own fields,
 * then passes the map to sendRequest or, for uploads, sendUpload. Replies go through parseResponse
 * and readJson, which turn any "error" object into an ApiException before the caller reads
 * "result". Every instance shares one static HttpClient built lazily by getHttpClient, while
 * setCredentials supplies the per-instance account fields that later calls send.
 */
package com.belrarex.api;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.belrarex.AppConfig;
import com.belrarex.api.ApiException.ErrorType;
import com.belrarex.model.CloudFile;
import com.belrarex.model.FileInfo;
import com.belrarex.model.FileItem;
import com.belrarex.model.FolderItem;
import com.belrarex.model.ItemDetails;
import com.belrarex.model.SyncRecord;
import com.belrarex.model.UploadTask;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances keep per-account state (credentials and version), while the connection pool lives in a
 * static field, so separate ApiClient objects reuse the same pooled client.
 */
public class ApiClient {

    /**
     * Immutable outcome of loginWithDevice. As a non-static inner class it can only be created
     * through an ApiClient instance; companyName is the empty string unless the server marked the
     * account as a company.
     */
    public final class LoginResult {

        private final boolean company;
        private final String companyName;
        private final String username;

        public LoginResult(final boolean company, final String username,
                final String companyName) {
            this.company = company;
            this.username = username;
            this.companyName = companyName;
        }

        public String getCompanyName() {
            return companyName;
        }

        public String getUsername() {
            return username;
        }

        public boolean isCompany() {
            return company;
        }

    }

    /**
     * Shared by every ApiClient and null until the first getHttpClient call builds it. Because it
     * is public and non-final, any code may replace it or set it back to null, and the next
     * getHttpClient call then returns that value or builds a new one.
     */
    public static HttpClient httpClient = null;
    
    /**
     * Changed only through setCredentials. While either is null, buildParams leaves the matching
     * key out of the form instead of sending an empty value.
     */
    private String username = null;
    private String password = null;
    
    /**
     * Starts empty and is replaced once in the constructor; for a versionName such as "2.4.117"
     * the value sent with every request becomes "117".
     */
    private String version = "";

    /**
     * Reads the installed package's versionName through the PackageManager. The name must contain
     * at least three dot-separated parts, because parts[2] is indexed directly and a shorter name
     * throws ArrayIndexOutOfBoundsException.
     */
    public ApiClient(final Context ctx) {

        PackageInfo pkgInfo = null;
        try {
            pkgInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
        } catch (final PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        version = pkgInfo.versionName;
        // split takes a regular expression, so the dot is escaped; an unescaped "." would match
        // every character and leave no parts.
        final String[] parts = version.split("\\.");

        // Only the third component of the version name is sent.
        version = parts[2];

    }

    /**
     * Builds the shared client on first use and returns the same object afterwards. Plain HTTP is
     * registered on port 80 and HTTPS on 443 with the default SSL socket factory, and
     * ThreadSafeClientConnManager pools connections so one client can serve requests from several
     * threads.
     */
    public HttpClient getHttpClient() {

        if (ApiClient.httpClient == null) {

            final BasicHttpParams params = new BasicHttpParams();
            // Values are milliseconds: 10000 allows 10 seconds to open a connection, and 60000
            // lets a read wait 60 seconds for data before it fails.
            HttpConnectionParams.setConnectionTimeout(params, 10000);
            HttpConnectionParams.setSoTimeout(params, 60000);

            final SchemeRegistry schemeRegistry = new SchemeRegistry();
            schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

            final SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();

            schemeRegistry.register(new Scheme("https", sslSocketFactory,
                    443));

            final ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(
                    params, schemeRegistry);
            ApiClient.httpClient = new DefaultHttpClient(cm, params);
        }

        return ApiClient.httpClient;
    }

    /**
     * Sends "ping" with the full parameter set and returns true only when "outofsync" is exactly
     * the string "true"; contentEquals is case-sensitive, so "TRUE" or any other text gives false.
     * A missing field raises JSONException, which is reported as UNAVAILABLE.
     */
    public boolean isOutOfSync() throws ApiException {

        final HashMap params = buildParams("ping");
        final HttpResponse resp = sendRequest(params);

        try {
            final JSONObject json = parseResponse(resp);
            return json.getString("outofsync").contentEquals("true");
        } catch (final JSONException e) {
            throw new ApiException(e, ErrorType.UNAVAILABLE);
        }

    }

    /**
     * Uses buildBasicParams, so the form carries no password and no product key, only username
     * when set, platform, version, op and info. The reply is not read at all, so a server-side
     * error here raises nothing.
     */
    public void printLog(final String info) throws ApiException {

        final HashMap params = buildBasicParams("printlog");
        params.put("info", info);

        sendRequest(params);
    }

    /**
     * Creates a folder under parentId and builds the returned FolderItem locally instead of
     * reading it all back. The name and the client's GMT time string come from this call, while
     * id, timestamp and ownerId come from the server's "result"; syncFolder is sent as the literal
     * "true" or "false".
     */
    public FolderItem addDirectory(final long parentId, final String name, final boolean syncFolder)
            throws ApiException {
        final HashMap params = buildParams("adddirectory");
        params.put("parentId", String.valueOf(parentId));
        params.put("directoryName", name);

        // Captured once so the same string is both sent as "time" and stored as the item's
        // lastModificationTime.
        final String time = currentTimeString();

        params.put("time", time);

        params.put("syncFolder", syncFolder ? "true" : "false");

        final HttpResponse resp = sendRequest(params);
        try {
            final JSONObject json = parseResponse(resp);
            final JSONObject result = json.getJSONObject("result");

            final FolderItem item = new FolderItem();
            item.setId(result.getLong("id"));
            item.setItemName(name);
            item.setLastModificationTime(time);
            item.setInternalLastModificationTime(result.getString("timestamp"));
            item.setOwnerId(result.getLong("ownerId"));
            // Every folder created through this method gets this fixed item version string,
            // whatever the server returns.
            item.setItemVersion("1.1.0.0");
            return item;
        } catch (final JSONException e) {
            throw new ApiException(e, ErrorType.UNAVAILABLE);
        }
    }

	/**
	 * Returns the server's new "timestamp" for the renamed folder. renameFile below has the same
	 * shape, with "fileId" in place of "folderId".
	 */
	public String renameFolder(final long id, final String name) throws ApiException {
        final HashMap params = buildParams("renamefolder");
        params.put("folderId", String.valueOf(id));
        params.put("name", name);

        final HttpResponse resp = sendRequest(params);
        try {
            final JSONObject json = parseResponse(resp);
            final JSONObject result = json.getJSONObject("result");

            return result.getString("timestamp");

        } catch (final JSONException e) {
            throw new ApiException(e, ErrorType.UNAVAILABLE);
        }
	}

	public String renameFile(final long id, final String name) throws ApiException {
        final HashMap params = buildParams("renamefile");
        params.put("fileId", String.valueOf(id));
        params.put("name", name);

        final HttpResponse resp = sendRequest(params);
        try {
            final JSONObject json = parseResponse(resp);
            final JSONObject result = json.getJSONObject("result");

            return result.getString("timestamp");

        } catch (final JSONException e) {
            throw new ApiException(e, ErrorType.UNAVAILABLE);
        }
	}

    /**
     * Sends the given email and password explicitly on top of what buildParams added. The put for
     * "password" overwrites any stored password, while a stored "username" key stays in the form.
     * The device name also serves as its alias, and the device always registers with syncAllowed
     * "true" and backupMaster "false".
     */
    public LoginResult loginWithDevice(final String user, final String pass,
            final String company, final String deviceName, final String deviceId, final String os)
            throws ApiException {

        final HashMap params = buildParams("loginwithdevice");
        params.put("email", user);
        params.put("password", pass);

        // An empty company string leaves the key out. company must not be null, because
        // equalsIgnoreCase is called on it.
        if (!company.equalsIgnoreCase("")) {
            params.put("company", company);
        }

        params.put("deviceName", deviceName);

        params.put("deviceId", deviceId);

        params.put("os", os);

        params.put("alias", deviceName);


        params.put("syncAllowed", String.valueOf(true));
        params.put("backupMaster", String.valueOf(false));

        final HttpResponse resp = sendRequest(params);

        try {
            final JSONObject json = parseResponse(resp);
            final JSONObject result = json.getJSONObject("result");
            final String username = result.getString("username");
            final boolean isCompany = result.getBoolean("isCompany");

            String companyName = "";

            // companyName is read only for company accounts, so "companyName" may be absent from
            // the reply for others without causing an error.
            if (isCompany) {
                companyName = result.getString("companyName");
            }
            final LoginResult res = new LoginResult(isCompany, username,
                    companyName);

            // In a company-edition build a non-company account is rejected as INVALID_REQUEST with
            // code 100, even though the server has already accepted the login.
            if (AppConfig.companyEdition && !isCompany) {
                throw new ApiException(100, "", ErrorType.INVALID_REQUEST);
            }
            return res;

        } catch (final JSONException e) {
            throw new ApiException(e, ErrorType.UNAVAILABLE);
        }

    }

    /**
     * Returns a fresh map on each call, so callers may add or overwrite keys freely. It always
     * holds platform "Android", the trimmed version and a product, plus username and password only
     * when set and op only when non-null. It is protected so subclasses can build the same base
     * form.
     */
    protected HashMap buildParams(final String op) {
        final HashMap params = new HashMap();
        if (username != null) {
            params.put("username", username);
        }

        if (password != null) {
            params.put("password", password);
        }

        params.put("platform", "Android");
        params.put("version", version);

        // The first edition flag that is set wins, checked in this order; with none set, the
        // product is "belrarex".
        if (AppConfig.companyEdition) {
            params.put("product", "ono");
        } else if (AppConfig.brandedEdition) {
            params.put("product", "orange");
        } else if (AppConfig.encryptedLoginBuild) {
            params.put("product", "panda");
        } else {
            params.put("product", "belrarex");
        }

        if (op != null) {
            params.put("op", op);
        }

        return params;
    }

    /**
     * Same as buildParams but without the password and product keys. Within this class only
     * printLog uses it.
     */
    private HashMap buildBasicParams(final String op) {
        final HashMap params = new HashMap();
        if (username != null) {
            params.put("username", username);
        }

        params.put("platform", "Android");
        params.put("version", version);

        if (op != null) {
            params.put("op", op);
        }
        return params;
    }

    /**
     * Registers an account and returns true whenever parseResponse completes. A server "error"
     * object surfaces as an ApiException from readJson rather than as a false result. The given
     * password overwrites any stored one, and acceptMailing is sent as "true" or "false".
     */
    public boolean createUser(final String email, final String password,
            final boolean acceptMailing, final String promotionCode, final String country,final String firstName, final String lastName, final String language) throws ApiException {

        final HashMap params = buildParams("createuser");
        params.put("email", email);
        params.put("password", password);
        params.put("acceptmailing", String.valueOf(acceptMailing));

        params.put("promotioncode", promotionCode);

        params.put("firstname", firstName);
        params.put("lastname", lastName);
        params.put("language", language);

        final HttpResponse resp = sendRequest(params);

        try {
            // The parsed object is not used; the call is made only so that readJson raises any
            // server error.
            @SuppressWarnings("unused")
            final JSONObject json = parseResponse(resp);
            return true;
        } catch (final JSONException e) {
            throw new ApiException(e, ErrorType.UNAVAILABLE);
        }

    }

    /**
     * Marks a file deleted by sending "delete" as "true" and returns the server's new timestamp;
     * the id is passed as a string. markFolderDeleted follows the same pattern with the "folder"
     * key.
     */
    public String markFileDeleted(final String fileId) throws ApiException {

        final HashMap params = buildParams("filemarkasdeleted");
        params.put("file", fileId);
        params.put("delete", "true");

        final HttpResponse resp = sendRequest(params);
        try {
            final JSONObject json = parseResponse(resp);
            final JSONObject result = json.getJSONObject("result");

            return result.getString("timestamp");

        } catch (final JSONException e) {
            throw new ApiException(e, ErrorType.UNAVAILABLE);
        }
    }

    public String markFolderDeleted(final String folderId) throws ApiException {

        final HashMap params = buildParams("foldermarkasdeleted");
        params.put("folder", folderId);
        params.put("delete", "true");

        final HttpResponse resp = sendRequest(params);
        try {
            final JSONObject json = parseResponse(resp);
            final JSONObject result = json.getJSONObject("result");

            return result.getString("timestamp");

        } catch (final JSONException e) {
            throw new ApiException(e, ErrorType.UNAVAILABLE);
        }
    }

    /**
     * Returns the raw response body stream without JSON parsing, so the caller owns it and must
     * close it. An IllegalStateException while opening the content is logged and null is returned,
     * and an IOException becomes UNREACHABLE.
     */
    public InputStream getThumbnail(final String id, final String size) throws ApiException {
        final HashMap params = buildParams("getthumbnailbin");
        params.put("fileId", id);
        params.put("thumbSize", size);

        final HttpResponse resp = sendRequest(params);

        InputStream response = null;
        try {
            response = resp.getEntity().getContent();
        } catch (final IllegalStateException e) {
            Log.e("CloudSync", "Invalid client protocol", e);
        } catch (final IOException e) {
            throw new ApiException(e, ErrorType.UNREACHABLE);
        }

        return response;
    }

    /**
     * The username, password and token arguments are not sent. The request uses the stored
     * credentials from buildParams, and the arguments are only copied into the returned
     * ItemDetails. The server keys "accountQuote" and "remainingQuote" feed the quota setters.
     */
    public ItemDetails getAccountInfo(final String username,
            final String password, final String token) throws ApiException {

        final HashMap params = buildParams("getaccountinfo");
        final HttpResponse resp = sendRequest(params);

        try {
            final JSONObject json = parseResponse(resp);
            final JSONObject result = json.getJSONObject("result");

            final ItemDetails details = new ItemDetails();

            details.setUsername(username);
            details.setPassword(password);
            details.setToken(token);
            details.setRemainingDays(result.getLong("remainingDays"));
            details.setAccountQuota(result.getLong("accountQuote"));
            details.setRemainingQuota(result.getLong("remainingQuote"));
            details.setFreemium(result.getBoolean("isFreemium"));

            // "email" is optional. name, surname and language must be present inside "userInfo",
            // or JSONException ends the call as UNAVAILABLE.
            if (result.has("email")) {
                details.setEmail(result.getString("email"));
            }

            details.setName(result.getJSONObject("userInfo").getString("name"));
            details.setSurname(result.getJSONObject("userInfo").getString("surname"));
            details.setLanguage(result.getJSONObject("userInfo").getString("language"));

            // Builds a bitmask by OR-ing one CacheFlag value for each recognised entry in
            // permissionsDenied, compared without regard to case. Unknown entries are ignored, and
            // repeated entries change nothing because OR is idempotent. For example,
            // ["print","WRITE"] gives PRINT.getValue() | WRITE.getValue(), and a missing array
            // gives 0.
            int cacheFlag = 0;

            final JSONArray array = optArray(result, "permissionsDenied");
            for (int i = 0; i < array.length(); i++) {

                final String value = array.getString(i);

                if (value.equalsIgnoreCase("INSTALL_ANDROID")) {
                    cacheFlag = cacheFlag
                            | ItemDetails.CacheFlag.INSTALL_ANDROID.getValue();
                }

                if (value.equalsIgnoreCase("OFFLINE")) {
                    cacheFlag = cacheFlag
                            | ItemDetails.CacheFlag.OFFLINE_CACHE.getValue();
                }

                if (value.equalsIgnoreCase("WRITE")) {
                    cacheFlag = cacheFlag
                            | ItemDetails.CacheFlag.WRITE.getValue();
                }

                if (value.equalsIgnoreCase("PRINT")) {
                    cacheFlag = cacheFlag
                            | ItemDetails.CacheFlag.PRINT.getValue();
                }

                if (value.equalsIgnoreCase("SHARE_FILE")) {
                    cacheFlag = cacheFlag
                            | ItemDetails.CacheFlag.SHARE_FILE.getValue();
                }
            }
            details.setCacheFlags(cacheFlag);
            return details;
        } catch (final JSONException e) {
            throw new ApiException(e, ErrorType.UNAVAILABLE);
        }

    }

    /**
     * Appends to the caller's list and returns whether the server reports syncState 1. Nothing is
     * cleared first, and items are added in a fixed order: folders, devices, directory rollups,
     * files, then shared folders. The list therefore mixes FolderItem, CloudFile, SyncRecord,
     * FileInfo and UploadTask objects. Here the "password" key carries deviceId and overwrites the
     * stored password that buildParams put in.
     */
    public boolean getAllSyncMetadata(final String deviceId, final String deviceTs,
            final String dirTs, final String shareTs, final String fileTs, final String versionTs,
            final List items) throws ApiException {

        final HashMap params = buildParams("getallsyncmetadata");
        params.put("username", username);
        params.put("password", deviceId);
        params.put("metadatatype", "15");
        params.put("devicetime", deviceTs);
        params.put("foldertime", dirTs);
        params.put("filetime", fileTs);
        params.put("fileversiontime", versionTs);
        params.put("sharedfoldertime", shareTs);

        final HttpResponse resp = sendRequest(params);

        try {
            final JSONObject json = parseResponse(resp);
            final JSONObject result = json.getJSONObject("result");
            // Only the integer 1 counts as in sync; every other value returns false.
            final boolean inSync = result.getInt("syncState") == 1;

            final JSONObject data = result.getJSONObject("syncData");

            // Missing sections count as empty through optArray, but "syncData" itself must be
            // present.
            final JSONArray files = optArray(data, "files");
            final JSONArray folders = optArray(data, "directories");
            final JSONArray devices = optArray(data, "devices");
            final JSONArray rollUps = optArray(data, "directoryRollups");
            final JSONArray share = optArray(data, "sharedFolders");

            // If a JSONException is thrown part-way through, the items already appended stay in
            // the caller's list when UNAVAILABLE is thrown.
            for (int i = 0; i < folders.length(); i++) {
                items.add(parseFolder(folders.getJSONObject(i)));
            }

            for (int i = 0; i < devices.length(); i++) {
                items.add(parseDevice(devices.getJSONObject(i)));
            }

            for (int i = 0; i < rollUps.length(); i++) {
                items.add(parseDirectoryRollup(rollUps.getJSONObject(i)));
            }

            for (int i = 0; i < files.length(); i++) {
                items.add(parseFile(files.getJSONObject(i)));
            }

            for (int i = 0; i < share.length(); i++) {
                items.add(parseSharedFolder(share.getJSONObject(i)));
            }

            return inSync;

        } catch (final JSONException e) {
            throw new ApiException(e, ErrorType.UNAVAILABLE);
        }

    }

    /**
     * type is sent as its decimal string, and the call returns the "link" string from the result.
     */
    public String getSharedLink(final String id, final int type) throws ApiException {
        final HashMap params = buildParams("getsharedlink");
        params.put("fileId", id);
        params.put("linkType", String.valueOf(type));

        final HttpResponse resp = sendRequest(params);

        try {
            final JSONObject json = parseResponse(resp);
            final JSONObject result = json.getJSONObject("result");
            return result.getString("link");
        } catch (final JSONException e) {
            throw new ApiException(e, ErrorType.UNAVAILABLE);
        }
    }

    /**
     * Formats the current instant as "yyyy-MM-dd HH:mm:ss" in GMT, with no zone suffix. A new
     * SimpleDateFormat is made on each call because instances of that class must not be shared
     * between threads.
     */
    private String currentTimeString() {
        final Date now = new Date();
        final SimpleDateFormat df = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss");
        df.setTimeZone(TimeZone.getTimeZone("GMT 00"));
        return df.format(now);
    }

    /**
     * Returns an empty array when the key is missing or its value is not an array, so callers loop
     * zero times instead of checking for null.
     */
    private JSONArray optArray(final JSONObject object, final String key) {
        final JSONArray array = object.optJSONArray(key);

        if (array == null) {
            return new JSONArray();
        }

        return array;
    }

    /**
     * Each server field arrives wrapped in an object with "value" and, for nullable ones,
     * "isNull". A null os becomes "". backupMaster and syncAllowed start false and stay false when
     * the wrapper is missing or its value is null. alias is set only when its isNull flag is
     * false, but the alias wrapper itself must exist.
     */
    private CloudFile parseDevice(final JSONObject items) throws JSONException {
        final CloudFile device = new CloudFile();
        readCommonFields(items, device);
        // deviceIdentifier goes into the name, which getDeviceIdentifier and getIdentifier read.
        device.setOwnerUserId(items.getJSONObject("ownerUserId").getLong("value"));


        device.setName(items.getJSONObject("deviceIdentifier").getString("value"));


        // This checks for a JSON null in "value" rather than reading an "isNull" flag, so the os
        // wrapper needs no such flag.
        if (!items.getJSONObject("os").isNull("value")) {
            device.setOs(items.getJSONObject("os").getString("value"));
        } else {
            device.setOs("");
        }

        device.setPlatform(items.getJSONObject("platform").getString("value"));
        device.setBackupMaster(false);
        try {
            if (!items.getJSONObject("backupMaster").isNull("value")) {
                device.setBackupMaster(items.getJSONObject("backupMaster").getBoolean(
                        "value"));
            }
        } catch (final JSONException e) {
            // A missing key is tolerated; other JSON errors are rethrown.
            final String message = e.toString();
            if (message.contains("not found") || message.contains("No value for")) {
            } else {
                throw e;
            }
        }

        // Follows the same pattern as backupMaster: defaults to false, and a missing wrapper is
        // tolerated.
        device.setSyncAllowed(false);
        try {
            if (!items.getJSONObject("syncAllowed").isNull("value")) {
                device.setSyncAllowed(items.getJSONObject("syncAllowed").getBoolean(
                        "value"));
            }
        } catch (final JSONException e) {
            final String message = e.toString();
            if (message.contains("not found") || message.contains("No value for")) {
            } else {
                throw e;
            }
        }

        if (!items.getJSONObject("alias").getBoolean("isNull")) {
            device.setAlias(items.getJSONObject("alias").getString("value"));
        }
        return device;

    }

    /**
     * readCommonFields fills id, name, version, deletion time and internal timestamp first.
     * ownerId and lastModificationTime are then required, and the irreversible deletion time is
     * copied only when its isNull flag is false.
     */
    private FolderItem parseFolder(final JSONObject items) throws JSONException {

        final FolderItem folder = new FolderItem();

        readCommonFields(items, folder);

        folder.setOwnerId(items.getJSONObject("ownerId").getLong("value"));

        folder.setLastModificationTime(items.getJSONObject("lastModificationTime").getString("value"));

        if (!items.getJSONObject("deletionTimeIrreversible").getBoolean("isNull")) {
            folder.setDeletionTimeIrreversible(items.getJSONObject("deletionTimeIrreversible").getString(
                    "value"));

        }
        return folder;
    }

    /**
     * Shared by parseDevice, parseFolder and parseFile, so CloudFile, FolderItem and FileInfo all
     * must be assignable to FileItem. id, name and internalLastModificationTime are required.
     * belrarexVersion and deletionTime are optional through their isNull flags, but their wrapper
     * objects and flags must be present, or getJSONObject or getBoolean throws.
     */
    private void readCommonFields(final JSONObject items, final FileItem file)
            throws JSONException {
        file.setId(items.getJSONObject("id").getLong("value"));
        file.setItemName(items.getJSONObject("name").getString("value"));

        if (!items.getJSONObject("belrarexVersion").getBoolean("isNull")) {
            file.setItemVersion(items.getJSONObject("belrarexVersion").getString("value"));
        }

        if (!items.getJSONObject("deletionTime").getBoolean("isNull")) {
            file.setDeletionTime(items.getJSONObject("deletionTime").getString("value"));
        }

        file.setInternalLastModificationTime(items.getJSONObject("internalLastModificationTime").getString(
                "value"));

    }

    /**
     * After the common fields, lastFileVersionId, its modification date, its size and parentId are
     * all required; only the irreversible deletion time is optional.
     */
    private FileInfo parseFile(final JSONObject items) throws JSONException {
        final FileInfo file = new FileInfo();
        readCommonFields(items, file);
        file.setLastFileVersionId(items.getJSONObject("lastFileVersionId").getLong("value"));
        file.setLastFileVersionModificationDate(items.getJSONObject("lastFileVersionModificationDate").getString(
                "value"));
        file.setLastFileVersionSize(items.getJSONObject("lastFileVersionSize").getLong("value"));
        file.setParentId(items.getJSONObject("parentId").getLong("value"));

        if (!items.getJSONObject("deletionTimeIrreversible").getBoolean("isNull")) {
            file.setDeletionTimeIrreversible(items.getJSONObject("deletionTimeIrreversible")
                    .getString("value"));
        }
        return file;

    }

    /**
     * Reads one directory rollup. thruDate becomes the empty string when its isNull flag is true,
     * whereas parseSharedFolder uses null for the same case. fromDate, directoryId and parentId
     * are required.
     */
    private SyncRecord parseDirectoryRollup(final JSONObject items) throws JSONException {


        final String fromDate = items.getJSONObject("fromDate").getString("value");
        final long directoryId = items.getJSONObject("directoryId").getLong("value");
        final long parentId = items.getJSONObject("parentId").getLong("value");
        String thruDate = "";

        if (!items.getJSONObject("thruDate").getBoolean("isNull")) {
            thruDate = items.getJSONObject("thruDate").getString("value");
        }

        return new SyncRecord(directoryId, parentId, fromDate, thruDate);
    }

    /**
     * Unlike the other parsers, every field here is optional through its isNull flag, falling back
     * to 0 for numbers and null for strings. Only the deviceId wrapper may be missing entirely;
     * every other wrapper object must exist, or getJSONObject throws.
     */
    private UploadTask parseSharedFolder(final JSONObject json) throws JSONException {

        long id = 0;
        if (!json.getJSONObject("id").getBoolean("isNull")) {
            id = json.getJSONObject("id").getLong("value");
        }

        long ownerUserId = 0;
        if (!json.getJSONObject("ownerUserId").getBoolean("isNull")) {
            ownerUserId = json.getJSONObject("ownerUserId").getLong("value");
        }

        long directoryId = 0;
        if (!json.getJSONObject("directoryId").getBoolean("isNull")) {
            directoryId = json.getJSONObject("directoryId").getLong("value");
        }

        String alias = null;
        if (!json.getJSONObject("alias").getBoolean("isNull")) {
            alias = json.getJSONObject("alias").getString("value");
        }

        long sharedToUserId = 0;
        if (!json.getJSONObject("sharedToUserId").getBoolean("isNull")) {
            sharedToUserId = json.getJSONObject("sharedToUserId").getLong("value");
        }

        String sharedToPerms = null;
        if (!json.getJSONObject("sharedToPermissions").getBoolean("isNull")) {
            sharedToPerms = json.getJSONObject("sharedToPermissions").getString("value");
        }

        // A missing deviceId wrapper is tolerated in the same way as backupMaster in parseDevice,
        // and deviceId keeps 0.
        long deviceId = 0;
        try {
            if (!json.getJSONObject("deviceId").getBoolean("isNull")) {
                deviceId = json.getJSONObject("deviceId").getLong("value");
            }
        } catch (final JSONException e) {
            final String message = e.toString();
            if (message.contains("not found") || message.contains("No value for")) {

            } else {
                throw e;
            }
        }

        String itemVersion = null;

        if (!json.getJSONObject("belrarexVersion").getBoolean("isNull")) {
            itemVersion = json.getJSONObject("belrarexVersion").getString("value");
        }

        String deletionTime = null;

        if (!json.getJSONObject("deletionTime").getBoolean("isNull")) {
            deletionTime = json.getJSONObject("deletionTime").getString("value");
        }

        String internalLastModificationTime = null;

        if (!json.getJSONObject("internalLastModificationTime").getBoolean("isNull")) {
            internalLastModificationTime = json.getJSONObject("internalLastModificationTime").getString("value");
        }

        String thruDate = null;
        if (!json.getJSONObject("thruDate").getBoolean("isNull")) {
            thruDate = json.getJSONObject("thruDate").getString("value");
        }

        // Arguments are positional; the four trailing strings are version, deletionTime,
        // internalLastModificationTime and thruDate, so swapping two of them would still compile.
        return new UploadTask(id, ownerUserId,
                directoryId, alias,
                sharedToUserId, sharedToPerms,
                deviceId,
                itemVersion, deletionTime, internalLastModificationTime, thruDate);
    }

    /**
     * Posts the map as a UTF-8 application/x-www-form-urlencoded body to AppConfig.serverUrl and
     * returns the response without checking the HTTP status, leaving the body to parseResponse or
     * the caller. Entries are treated as String pairs, so a non-String value would fail with
     * ClassCastException. A null map sends an empty form.
     */
    public HttpResponse sendRequest(final HashMap params) throws ApiException {
        final HttpPost req = new HttpPost(AppConfig.serverUrl);
        HttpResponse resp = null;
        final ArrayList<BasicNameValuePair> formParams = new ArrayList<BasicNameValuePair>();
        if (params != null) {
            final Set<Map.Entry<String, String>> set = params.entrySet();
            for (final Map.Entry<String, String> entry : set) {
                formParams.add(new BasicNameValuePair(entry.getKey(),
                        entry.getValue()));
            }
        }

        try {
            req.setEntity(new UrlEncodedFormEntity(formParams, "UTF-8"));
        } catch (final UnsupportedEncodingException e1) {
            Log.e("CloudSync", "Unsupported encoding", e1);
        }

        // A protocol error becomes UNAVAILABLE and an IOException UNREACHABLE.
        try {
            resp = getHttpClient().execute(req);
        } catch (final ClientProtocolException e) {
            Log.e("CloudSync", "Invalid client protocol", e);
            throw new ApiException(e, ErrorType.UNAVAILABLE);
        } catch (final IOException e) {
            throw new ApiException(e, ErrorType.UNREACHABLE);
        }

        return resp;
    }

    /**
     * Builds a multipart body in which each parameter becomes a text part whose value is
     * URL-encoded first, so values reach the server encoded; for example, "a b.txt" is sent as
     * "a+b.txt". The file comes last under the part name "file", with its file name URL-encoded as
     * well. Failures map to ApiException in the same way as in sendRequest.
     */
    private HttpResponse sendUpload(final HashMap params, final File f) throws ApiException {
        final HttpPost req = new HttpPost(AppConfig.serverUrl);
        HttpResponse resp = null;
        final MultipartEntity entity = new MultipartEntity();
        if (params != null) {
            final Set<Map.Entry<String, String>> set = params.entrySet();
            for (final Map.Entry<String, String> entry : set) {
                try {
                    entity.addPart(entry.getKey(),
                            new StringBody(URLEncoder.encode(
                                    entry.getValue(), "UTF-8"), Charset
                                    .forName("UTF-8")));
                } catch (final UnsupportedEncodingException e1) {
                    Log.e("CloudSync", "Unsupported encoding", e1);
                }
            }
        }

        try {
            entity.addPart("file", new FileBody(f, URLEncoder
                    .encode(f.getName(), "UTF-8"), "UTF-8", "UTF-8"));
        } catch (final UnsupportedEncodingException e1) {
            Log.e("CloudSync", "Unsupported encoding", e1);
        }

        req.setEntity(entity);

        try {
            resp = getHttpClient().execute(req);
        } catch (final ClientProtocolException e) {
            Log.e("CloudSync", "Invalid client protocol", e);
            throw new ApiException(e, ErrorType.UNAVAILABLE);
        } catch (final IOException e) {
            throw new ApiException(e, ErrorType.UNREACHABLE);
        }

        return resp;
    }

    /**
     * Hands the entity stream to readJson, which closes it. An IllegalStateException while opening
     * the content is logged and null is returned. Server error objects surface as ApiException,
     * and malformed JSON propagates as JSONException, which the callers in this class convert to
     * UNAVAILABLE.
     */
    protected JSONObject parseResponse(final HttpResponse resp) throws ApiException, JSONException {
        JSONObject json = null;

        try {

            final InputStream in = resp.getEntity().getContent();

            json = readJson(in);

        } catch (final IllegalStateException e) {
            Log.e("CloudSync", "Invalid client protocol", e);
        } catch (final IOException e) {
            throw new ApiException(e, ErrorType.UNREACHABLE);
        }
        return json;

    }

    /**
     * Reads the whole stream as UTF-8 and closes it in every case, including a failed read. If the
     * parsed object has an "error" member, the method never returns. An absent or empty
     * "everilioninfo" gives INVALID_REQUEST with the server's code and message. Four known strings
     * map to codes 200 to 203, and anything else gives UNDEFINED. For example,
     * {"error":{"everilioninfo":"currentpassworderr"}} throws ApiException(202), because matching
     * ignores case.
     */
    public static JSONObject readJson(final InputStream in) throws ApiException, JSONException {
        String contents = "";

        try {
            contents = IOUtils.toString(in, "UTF-8");
        } catch (final IOException e) {
            throw new ApiException(e, ErrorType.UNREACHABLE);
		} finally {
            IOUtils.closeQuietly(in);
        }
        JSONObject json;
        try {
            // A body that is not a JSON object fails here with JSONException before any error
            // check runs.
            json = new JSONObject(contents);

            final JSONObject error = json.optJSONObject("error");

            if (error != null) {

                final String errorInfo = error.optString("everilioninfo");
                if (errorInfo.equalsIgnoreCase("")) {

                    final int code = error.optInt("code");
                    final String message = error.optString("message");
                        throw new ApiException(code, message,
                            ErrorType.INVALID_REQUEST);
                }

                if (errorInfo.equalsIgnoreCase("UserNotExistERR")) {
                    throw new ApiException(201);
                }

                if (errorInfo.equalsIgnoreCase("ActivationCodeERR")) {
                    throw new ApiException(200);
                }

                if (errorInfo.equalsIgnoreCase("CurrentPasswordERR")) {
                    throw new ApiException(202);
                }

                if (errorInfo.equalsIgnoreCase("RecoveryCodeERR")) {
                    throw new ApiException(203);
                }
                throw new ApiException(ErrorType.UNDEFINED);
            }

            return json;
        } catch (final JSONException e) {
            throw e;
        }
    }

    /**
     * Stored for every later buildParams call; passing null removes the matching key from later
     * requests.
     */
    public void setCredentials(final String username, final String password) {
        this.username = username;
        this.password = password;
    }

    /**
     * The deviceName argument is sent under the "deviceId" key. The reply is parsed only so that
     * server errors are raised.
     */
    public void setDeviceSynched(final String deviceName) throws ApiException {
        final HashMap params = buildParams("setdevicesynched");
        params.put("deviceId", deviceName);

        final HttpResponse resp = sendRequest(params);
        try {
            parseResponse(resp);
        } catch (final JSONException e) {
            throw new ApiException(e, ErrorType.UNAVAILABLE);
        }
    }

    /**
     * Before any network use, rejects files of 262144000 bytes (250 × 1024 × 1024) or more, and
     * any parentId of zero or below. pass replaces the stored password in the form, and the file's
     * modification time is sent as a UTC "yyyy-MM-dd HH:mm:ss" string. Returns the new file id,
     * which the server sends as a string.
     */
    public long uploadFile(final String pass, final String name,
            final File file, final long parentId)
            throws ApiException {
        if (file.length() >= 262144000) {
            throw new ApiException(ErrorType.FILE_GREATERTHAN250MB);
        }

        if (parentId <= 0) {
            throw new ApiException(ErrorType.FILE_CANNOTBEUPLOADED);
        }

        final HashMap params = buildParams("uploadfilebin");
        final SimpleDateFormat df = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss");
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        params.put("fileName", name);
        params.put("password", pass);
        params.put("parentId", String.valueOf(parentId));
        params.put("fileSize", String.valueOf(file.length()));
        // lastModified() is a long, boxed to a Number, which DateFormat.format treats as
        // milliseconds since the epoch.
        params.put("lastModificationTime", df.format(file.lastModified()));

        final HttpResponse resp = sendUpload(params, file);

        try {
            final JSONObject json = parseResponse(resp);
            final JSONObject result = json.getJSONObject("result");
            try {
                // A non-numeric fileId throws NumberFormatException out of this method unwrapped,
                // not as an ApiException.
                return Long.parseLong(result.getString("fileId"));

            } catch (final NumberFormatException e) {
                throw e;
            }
        } catch (final JSONException e) {
            throw new ApiException(e, ErrorType.UNAVAILABLE);
        }

    }

}
