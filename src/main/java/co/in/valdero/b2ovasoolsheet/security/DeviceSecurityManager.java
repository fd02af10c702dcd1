/*
 * Keeps an Android device's registration, login and cloud-backup credit state in one private
 * SharedPreferences file, and changes it through HTTP calls to an admin server. Registration,
 * login and status checks build a server URL, run the request on one shared background thread and
 * post the outcome to the main thread through a callback. The server's replies set the activation
 * flag, account status, device ID, mobile number and a salted SHA-256 hash of the password.
 * Without a network, login compares the input against those stored values, and a failure counter
 * locks further attempts for five minutes once it reaches five. Backup credits default to five and
 * are replaced by server-reported balances or decremented locally, and each logged change goes
 * into a JSON history capped at 50 entries. Status checks and backup calls send the stored mobile
 * number, which stays empty until a registration or an online login has saved one.
 */
package co.in.valdero.b2ovasoolsheet.security;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every member is static, so no instance is ever needed. All state lives in the preference file
 * and in the two static threading fields below, and every method reads or writes it directly.
 */
public class DeviceSecurityManager {

    /**
     * Every read and write in the class uses this one file, backup credits and history included.
     * As a result, revokeActivation's clear() wipes the credit balance and the history along with
     * the login state.
     */
    private static final String PREF_NAME = "vasool_device_security";
    /**
     * Written by setUserLoggedIn and by loginWithServer. isDeviceAuthorized does not read it, so a
     * device can be authorized while this flag is still false.
     */
    private static final String KEY_IS_LOGGED_IN = "is_user_logged_in";

    // SharedPreferences Keys
    private static final String KEY_IS_ACTIVATED = "is_device_activated";
    /**
     * Holds the server's status string as given, for example APPROVED, REJECTED or PENDING. Every
     * comparison against it in the class ignores case.
     */
    private static final String KEY_ACCOUNT_STATUS = "account_status";
    /**
     * Written by registration and by successful online login. isDeviceAuthorized compares it with
     * the current getDeviceId value and clears the whole file when the two differ.
     */
    private static final String KEY_REGISTERED_DEVICE_ID = "registered_device_id";
    private static final String KEY_REGISTERED_MOBILE_NO = "registered_mobile_no";
    /**
     * Read only by validateAgentPin, as a direct string comparison. Every successful registration
     * or online login removes this key, so from then on only the hash check applies.
     */
    private static final String KEY_REGISTERED_PASSWORD = "registered_password";
    /**
     * Written only by registerAccount; online login leaves it untouched.
     */
    private static final String KEY_REGISTERED_DEVICE_MODEL = "registered_device_model";
    /**
     * Always written with the same trimmed mobile number as KEY_REGISTERED_MOBILE_NO. It also
     * serves as the fallback identifier in getRegisteredMobileNo.
     */
    private static final String KEY_REGISTERED_AGENT_ID = "registered_agent_id";
    private static final String KEY_SERVER_URL = "registered_server_url";
    private static final String KEY_ACTIVATION_TIMESTAMP = "activation_timestamp";
    /**
     * Lowercase hex SHA-256 produced by hashWithSalt, over the salt's bytes followed by the
     * trimmed password's bytes. It is replaced, together with a fresh salt, on every successful
     * registration or online login.
     */
    private static final String KEY_PIN_HASH = "agent_pin_hash";
    private static final String KEY_PIN_SALT = "agent_pin_salt";
    /**
     * Counts failed logins and is never cleared when a lockout starts. Only resetFailedAttempts
     * sets it back to zero.
     */
    private static final String KEY_FAILED_ATTEMPTS = "failed_attempts_count";
    /**
     * Wall-clock epoch milliseconds until which logins are refused; 0, the default, means no
     * lockout. Changing the device clock moves the end of the lockout with it.
     */
    private static final String KEY_LOCKOUT_UNTIL = "lockout_until_timestamp";

    // Max failed login attempts before lockout
    private static final int MAX_FAILED_ATTEMPTS = 5;
    /**
     * 5 × 60 × 1000 = 300000 ms, so getRemainingLockoutSeconds reports at most 300.
     */
    private static final long LOCKOUT_DURATION_MS = 5 * 60 * 1000L; // 5 minutes lockout

    /**
     * One worker thread runs every network job in the order submitted. A slow backup upload, which
     * can take up to 15 s to connect and 20 s to read, therefore delays a login queued behind it.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Results from background jobs are posted here so callbacks run on the UI thread. The early
     * validation errors in each method are instead delivered directly on the caller's thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * A full registration endpoint ending in .php. If passed as urlToUse to registerAccount, it is
     * used unchanged.
     */
    public static final String DEFAULT_SERVER_URL = "https://collection-server.example/client/vasool_admin/api/account_register.php";
    // A run or test may point the app at another admin server with -Dvasool.server.url=...
    public static final String FIXED_SERVER_BASE_URL = System.getProperty("vasool.server.url", "https://collection-server.example/client/vasool_admin/");

    /**
     * 1. Get unique Device ID
     */
    public static String getDeviceId(Context context) {
        // ANDROID_ID is read from secure settings. It may come back null or empty, which the next
        // check handles.
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (TextUtils.isEmpty(androidId)) {
            // The fallback guarantees a non-empty value, so the null guard below always takes the
            // first branch.
            androidId = "UNKNOWN_" + Build.SERIAL;
        }
        // Upper-casing with Locale.ROOT keeps the ID the same on devices whose locale changes
        // letter casing. isDeviceAuthorized also compares IDs ignoring case.
        return androidId != null ? androidId.toUpperCase(Locale.ROOT) : "";
    }

    /**
     * 2. Get Device Model Name
     */
    public static String getDeviceModel() {
        // Missing Build fields become empty strings, so the prefix test below cannot fail on null.
        String manufacturer = Build.MANUFACTURER != null ? Build.MANUFACTURER : "";
        String model = Build.MODEL != null ? Build.MODEL : "";
        // When the model already names the maker, the maker is not repeated. For "Xiaomi Redmi"
        // from "xiaomi" the result is "Xiaomi Redmi"; for "SM-A515F" from "samsung" it is "Samsung
        // SM-A515F". An empty manufacturer is a prefix of every model, so only the model is
        // returned.
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Only the first character changes, so "pixel 7" becomes "Pixel 7", and an input already
     * starting with a capital is returned as is. Null or empty input yields "".
     */
    private static String capitalize(String s) {
        if (TextUtils.isEmpty(s)) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * 3. Check if device is fully authorized and registered (Offline ready)
     */
    public static boolean isDeviceAuthorized(Context context) {
        // Authorization needs three stored facts together: the activated flag, an APPROVED status,
        // and a saved device ID equal to the current one.
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        boolean activated = prefs.getBoolean(KEY_IS_ACTIVATED, false);
        String status = prefs.getString(KEY_ACCOUNT_STATUS, "");

        // When the device is not activated or not approved, the method returns false and leaves
        // stored state unchanged.
        if (activated && "APPROVED".equalsIgnoreCase(status)) {
            String savedId = prefs.getString(KEY_REGISTERED_DEVICE_ID, "");
            String currentId = getDeviceId(context);
            // An empty saved ID counts as a mismatch. For example, a status check that stored
            // APPROVED before any registration saved an ID ends up clearing the file on the next
            // call here.
            if (!TextUtils.isEmpty(savedId) && savedId.equalsIgnoreCase(currentId)) {
                return true;
            } else {
                // This has a side effect inside a query: it clears the entire preference file,
                // credits and history included, so callers lose all stored state on a device ID
                // change.
                revokeActivation(context);
                return false;
            }
        }
        return false;
    }

    /**
     * Reports only the stored login flag. It does not recheck authorization or lockout.
     */
    public static boolean isUserLoggedIn(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return prefs.getBoolean(KEY_IS_LOGGED_IN, false);
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so a
     * read right afterwards sees the new value.
     */
    public static void setUserLoggedIn(Context context, boolean loggedIn) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_IS_LOGGED_IN, loggedIn)
                .apply();
    }

    public static String getAccountStatus(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return prefs.getString(KEY_ACCOUNT_STATUS, "");
    }

    /**
     * Returns the saved mobile number, falling back to the agent ID when the number is empty. Both
     * are saved with the same value, so the fallback only matters when just the agent ID is
     * present. It returns "" when neither is stored.
     */
    public static String getRegisteredMobileNo(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String mobile = prefs.getString(KEY_REGISTERED_MOBILE_NO, "");
        if (TextUtils.isEmpty(mobile)) {
            mobile = prefs.getString(KEY_REGISTERED_AGENT_ID, "");
        }
        return mobile;
    }

    /**
     * Ignores the context and any URL stored at registration. Every backup and credit call
     * therefore targets FIXED_SERVER_BASE_URL.
     */
    public static String getSavedServerUrl(Context context) {
        return FIXED_SERVER_BASE_URL;
    }

    /**
     * Agent ID and mobile number are the same value in this class, so this returns the same result
     * as getRegisteredMobileNo.
     */
    public static String getRegisteredAgentId(Context context) {
        return getRegisteredMobileNo(context);
    }

    /**
     * 3.5 Brute force protection (Lockout Logic)
     */
    public static boolean isLockedOut(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        long lockoutUntil = prefs.getLong(KEY_LOCKOUT_UNTIL, 0);
        // Strictly less than: at the exact end timestamp, the lock counts as over.
        return System.currentTimeMillis() < lockoutUntil;
    }

    public static long getRemainingLockoutSeconds(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        long lockoutUntil = prefs.getLong(KEY_LOCKOUT_UNTIL, 0);
        // Integer division truncates. With 125400 ms left this returns 125, and with 999 ms left
        // it returns 0 even though isLockedOut is still true.
        long remaining = lockoutUntil - System.currentTimeMillis();
        return remaining > 0 ? remaining / 1000 : 0;
    }

    /**
     * 3.6 Validate Agent for offline opening
     */
    public static boolean validateAgentPin(Context context, String inputMobileOrAgentId, String inputPin) {
        // A call made during a lockout is rejected without adding to the failure counter.
        if (isLockedOut(context)) return false;

        // Both inputs are trimmed before comparison, so callers must pass non-null strings.
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String savedMobile = prefs.getString(KEY_REGISTERED_MOBILE_NO, "");
        String savedAgentId = prefs.getString(KEY_REGISTERED_AGENT_ID, "");

        // The identity check runs only when a mobile number is saved. It accepts a match against
        // either the mobile number or the agent ID, ignoring case. With no saved number, any
        // identifier passes through to the password checks.
        if (!TextUtils.isEmpty(savedMobile) &&
                !savedMobile.equalsIgnoreCase(inputMobileOrAgentId.trim()) &&
                !savedAgentId.equalsIgnoreCase(inputMobileOrAgentId.trim())) {
            // A wrong identifier counts as a failed attempt, just like a wrong password.
            recordFailedAttempt(context);
            return false;
        }

        // Tried first as a direct comparison with the trimmed input. After any successful
        // registration or online login this key is gone, and the hash branch decides.
        String savedPassword = prefs.getString(KEY_REGISTERED_PASSWORD, "");
        if (!TextUtils.isEmpty(savedPassword) && savedPassword.equals(inputPin.trim())) {
            resetFailedAttempts(context);
            return true;
        }

        // Hash and salt are both needed. If either is missing, the input cannot match and the code
        // falls through to a recorded failure.
        String hash = prefs.getString(KEY_PIN_HASH, "");
        String salt = prefs.getString(KEY_PIN_SALT, "");

        if (!TextUtils.isEmpty(hash) && !TextUtils.isEmpty(salt)) {
            // The input is re-hashed with the stored salt, so it matches only if it equals the
            // trimmed password given when that salt was made.
            String newHash = hashWithSalt(inputPin.trim(), salt);
            if (hash.equals(newHash)) {
                resetFailedAttempts(context);
                return true;
            }
        }


        // Every path that reaches this line counts one failure, which may start a lockout.
        recordFailedAttempt(context);
        return false;
    }

    /**
     * Reads the counter, adds one and, on reaching the limit, sets the lockout end in the same
     * edit. For example, a counter at 4 becomes 5 and the lockout is set to now + 300000 ms.
     * Because apply() updates memory immediately, an isLockedOut call right afterwards already
     * sees the lock.
     */
    private static void recordFailedAttempt(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        int attempts = prefs.getInt(KEY_FAILED_ATTEMPTS, 0) + 1;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(KEY_FAILED_ATTEMPTS, attempts);
        if (attempts >= MAX_FAILED_ATTEMPTS) {
            editor.putLong(KEY_LOCKOUT_UNTIL, System.currentTimeMillis() + LOCKOUT_DURATION_MS);
        }
        editor.apply();
    }

    /**
     * Clears both the counter and the lockout end. Callers use it after any successful offline or
     * online login.
     */
    public static void resetFailedAttempts(Context context) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .edit()
                .putInt(KEY_FAILED_ATTEMPTS, 0)
                .putLong(KEY_LOCKOUT_UNTIL, 0)
                .apply();
    }

    /**
     * 4. Check Internet availability status
     */
    public static boolean isNetworkAvailable(Context context) {
        // Without a connectivity service or an active network, the device counts as offline.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        Network activeNetwork = cm.getActiveNetwork();
        if (activeNetwork == null) return false;
        NetworkCapabilities nc = cm.getNetworkCapabilities(activeNetwork);
        // Only the transport type is checked, not whether the network actually reaches the
        // internet. A captive or dead Wi-Fi therefore counts as available, and the request later
        // fails into the exception paths.
        return nc != null && (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET));
    }

    // --- Server Callback Interfaces ---
    public interface StatusCallback {
        /**
         * isApproved is true only when status equals APPROVED, ignoring case. message may be empty
         * or may be an exception's text.
         */
        void onResult(boolean isApproved, String status, String message);
    }

    public interface LoginCallback {
        /**
         * Called on the main thread for online results, or synchronously on the caller's thread
         * for offline and validation outcomes.
         */
        void onSuccess(String message);
        void onError(String message);
    }

    public interface ActivationCallback {
        /**
         * Same shape as LoginCallback, used by registerAccount and registerDeviceWithServer.
         */
        void onSuccess(String message);
        void onError(String message);
    }

    public static void checkStatusWithServer(Context context, StatusCallback callback) {
        // A null URL makes the worker use FIXED_SERVER_BASE_URL.
        checkStatusWithServer(context, null, callback);
    }

    /**
     * 5. Query status from Server & sync state
     */
    public static void checkStatusWithServer(Context context, String urlToUse, StatusCallback callback) {
        // The application context is captured so the queued job does not hold a reference to an
        // Activity.
        Context appContext = context.getApplicationContext();
        String deviceId = getDeviceId(appContext);
        String mobileNo = getRegisteredMobileNo(appContext);

        // Offline, the result comes straight from the stored status, on the caller's thread, with
        // no network call and no change to state.
        if (!isNetworkAvailable(appContext)) {
            String status = getAccountStatus(appContext);
            boolean approved = "APPROVED".equalsIgnoreCase(status);
            callback.onResult(approved, status, "இணைய இணைப்பு இல்லை");
            return;
        }

        executor.execute(() -> {
            boolean approved = false;
            // Any failure before a parsed reply leaves the default result: PENDING, not approved.
            String status = "PENDING";
            String message = "";

            try {
                // A blank or null urlToUse falls back to the fixed base URL; any other value is
                // trimmed.
                String baseUrl = TextUtils.isEmpty(urlToUse) ? FIXED_SERVER_BASE_URL : urlToUse.trim();
                // The mobile number is URL-encoded. The device ID is inserted into the query
                // unencoded.
                String encodedMobileNo = URLEncoder.encode(mobileNo, "UTF-8");
                String reqUrl;
                if (baseUrl.endsWith(".php")) {
                    String safeUrl = baseUrl;
                    if (safeUrl.contains("?")) {
                        safeUrl += "&";
                    } else {
                        safeUrl += "?";
                    }
                    reqUrl = safeUrl + "deviceId=" + deviceId + "&mobileNo=" + encodedMobileNo;
                } else {
                    String cleanBaseUrl = baseUrl;
                    if (cleanBaseUrl.contains("/api/v1/")) {
                        int splitIndex = cleanBaseUrl.indexOf("/api/v1/");
                        cleanBaseUrl = cleanBaseUrl.substring(0, splitIndex);
                    } else {
                        cleanBaseUrl = cleanBaseUrl.replaceAll("/+$", ""); // strip trailing slashes
                    }
                    reqUrl = cleanBaseUrl + "/api/account_status.php?deviceId=" + deviceId + "&mobileNo=" + encodedMobileNo;
                }
                URL url = new java.net.URL(reqUrl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Accept", "application/json");
                // Each of the connect and read phases may take up to 6 seconds before an exception
                // is raised.
                conn.setConnectTimeout(6000);
                conn.setReadTimeout(6000);

                int code = conn.getResponseCode();
                // For 2xx and 3xx codes the body comes from the normal stream; otherwise from the
                // error stream. The error stream can be null, which leaves the response empty.
                InputStream in = (code >= 200 && code < 400) ? conn.getInputStream() : conn.getErrorStream();

                StringBuilder response = new StringBuilder();
                if (in != null) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                    String line;
                    // Lines are joined with no separator, which keeps JSON intact but drops the
                    // newlines inside multi-line text values.
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                    reader.close();
                }
                conn.disconnect();

                // An empty body leaves the result PENDING and does not touch stored state.
                if (response.length() > 0) {
                    JSONObject json = new JSONObject(response.toString());
                    // A reply with no "status" field counts as PENDING.
                    status = json.optString("status", "PENDING");
                    message = json.optString("message", "");

                    // Only APPROVED and REJECTED write to the preferences. PENDING or any other
                    // value leaves the stored flag and status as they were.
                    if ("APPROVED".equalsIgnoreCase(status)) {
                        approved = true;
                        SharedPreferences prefs = appContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
                        // Only the flag and the status are written here; the device ID is not.
                        // isDeviceAuthorized therefore keeps this approval only if a registration
                        // or a login saved the ID earlier.
                        prefs.edit()
                                .putBoolean(KEY_IS_ACTIVATED, true)
                                .putString(KEY_ACCOUNT_STATUS, "APPROVED")
                                .apply();
                    } else if ("REJECTED".equalsIgnoreCase(status)) {
                        approved = false;
                        appContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                                .edit()
                                .putBoolean(KEY_IS_ACTIVATED, false)
                                .putString(KEY_ACCOUNT_STATUS, "REJECTED")
                                .apply();
                    }
                }
            } catch (Exception e) {
                // Malformed URLs, I/O errors and non-JSON bodies all end here. Status is still
                // PENDING unless the JSON was already parsed.
                message = e.getMessage() != null ? e.getMessage() : "Connection error";
            }

            boolean finalApproved = approved;
            String finalStatus = status;
            String finalMessage = message;
            // The callback is always posted, success or failure, and is invoked without a null
            // check, so callers must supply one.
            mainHandler.post(() -> callback.onResult(finalApproved, finalStatus, finalMessage));
        });
    }

    public static void registerAccount(Context context, String mobileNo, String password, ActivationCallback callback) {
        // The four-argument form uses the fixed base URL, because a null URL selects it in the
        // worker.
        registerAccount(context, mobileNo, password, null, callback);
    }

    /**
     * 6. Online Account Registration
     */
    public static void registerAccount(Context context, String mobileNo, String password, String urlToUse, ActivationCallback callback) {
        Context appContext = context.getApplicationContext();
        String deviceId = getDeviceId(appContext);
        String model = getDeviceModel();

        // These checks run in order, mobile number first, then password, then network. Each
        // failure is reported synchronously on the caller's thread, before anything is queued.
        if (TextUtils.isEmpty(mobileNo)) {
            callback.onError("கைபேசி எண்ணை (Mobile Number) உள்ளிடவும்.");
            return;
        }
        // The length is measured before trimming. For example, "  ab" passes with length 4, but
        // "ab" is what gets sent and hashed.
        if (TextUtils.isEmpty(password) || password.length() < 4) {
            callback.onError("கடவுச்சொல் குறைந்தபட்சம் 4 எழுத்துக்கள் இருக்க வேண்டும்.");
            return;
        }

        if (!isNetworkAvailable(appContext)) {
            callback.onError("இணைய இணைப்பு (Internet) கிடைக்கவில்லை. கணக்கு பதிவு செய்ய இணைய இணைப்பு அவசியம்.");
            return;
        }

        executor.execute(() -> {
            boolean success = false;
            String message = "";

            try {
                String baseUrl = TextUtils.isEmpty(urlToUse) ? FIXED_SERVER_BASE_URL : urlToUse.trim();
                String reqUrl;
                // A .php base is posted to as is. Any other base is cut at "/api/v1/" or stripped
                // of trailing slashes, then "/api/account_register.php" is added, as in the status
                // check.
                if (baseUrl.endsWith(".php")) {
                    reqUrl = baseUrl;
                } else {
                    String cleanBaseUrl = baseUrl;
                    if (cleanBaseUrl.contains("/api/v1/")) {
                        int splitIndex = cleanBaseUrl.indexOf("/api/v1/");
                        cleanBaseUrl = cleanBaseUrl.substring(0, splitIndex);
                    } else {
                        cleanBaseUrl = cleanBaseUrl.replaceAll("/+$", ""); // strip trailing slashes
                    }
                    reqUrl = cleanBaseUrl + "/api/account_register.php";
                }
                URL url = new java.net.URL(reqUrl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json; utf-8");
                conn.setRequestProperty("Accept", "application/json");
                // Registration and login allow 8 seconds each for connecting and for reading.
                conn.setConnectTimeout(8000);
                conn.setReadTimeout(8000);
                conn.setDoOutput(true);

                JSONObject payload = new JSONObject();
                // The JSON body carries the device ID, the trimmed credentials and the model
                // string. agentId is sent with the same value as mobileNo.
                payload.put("deviceId", deviceId);
                payload.put("mobileNo", mobileNo.trim());
                payload.put("password", password.trim());
                payload.put("deviceModel", model);
                payload.put("agentId", mobileNo.trim());

                byte[] out = payload.toString().getBytes(StandardCharsets.UTF_8);
                // try-with-resources closes the output stream before the response code is
                // requested, which ends the request body.
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(out, 0, out.length);
                }

                int code = conn.getResponseCode();
                InputStream in = (code >= 200 && code < 400) ? conn.getInputStream() : conn.getErrorStream();

                StringBuilder response = new StringBuilder();
                if (in != null) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                    reader.close();
                }
                conn.disconnect();

                if (response.length() > 0) {
                    JSONObject json = new JSONObject(response.toString());
                    // Without a "status" field, the status defaults to ERROR for any code other
                    // than 200 and to PENDING for 200. A 201 with no status therefore stores
                    // ERROR, while still counting as success.
                    String status = json.optString("status", (code != 200) ? "ERROR" : "PENDING");
                    message = json.optString("message", "Request submitted");

                    // Success depends only on a 2xx code, not on the status value. A non-2xx code
                    // with a JSON body sends the server's message to onError and leaves stored
                    // state unchanged.
                    if (code >= 200 && code < 300) {
                        success = true;

                        SharedPreferences prefs = appContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
                        String newSalt = generateSalt();
                        String pinHash = hashWithSalt(password.trim(), newSalt);
                        // Every success overwrites the whole registration record. The flag is set
                        // only when the status is APPROVED, a fresh salt replaces the earlier
                        // hash, and the plain password key is removed. The failure counter is not
                        // touched here.
                        prefs.edit()
                                .putBoolean(KEY_IS_ACTIVATED, "APPROVED".equalsIgnoreCase(status))
                                .putString(KEY_ACCOUNT_STATUS, status)
                                .putString(KEY_REGISTERED_DEVICE_ID, deviceId)
                                .putString(KEY_REGISTERED_MOBILE_NO, mobileNo.trim())
                                .putString(KEY_REGISTERED_AGENT_ID, mobileNo.trim())
                                .remove(KEY_REGISTERED_PASSWORD)
                                .putString(KEY_REGISTERED_DEVICE_MODEL, model)
                                .putString(KEY_SERVER_URL, baseUrl)
                                .putLong(KEY_ACTIVATION_TIMESTAMP, System.currentTimeMillis())
                                .putString(KEY_PIN_HASH, pinHash)
                                .putString(KEY_PIN_SALT, newSalt)
                                .apply();
                    }
                } else {
                    // Used when a response carries no body. Success then rests on the code alone,
                    // and message becomes fixed localized text.
                    message = "கணக்கு பதிவு கோரிக்கை அனுப்பப்பட்டது!";
                    success = (code >= 200 && code < 300);

                    if (success) {
                        String newSalt = generateSalt();
                        String pinHash = hashWithSalt(password.trim(), newSalt);
                        // message has just been set to the fixed text, so both APPROVED
                        // comparisons are false. This branch therefore always stores activated
                        // false and status PENDING.
                        appContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                                .edit()
                                .putBoolean(KEY_IS_ACTIVATED, "APPROVED".equalsIgnoreCase(message))
                                .putString(KEY_ACCOUNT_STATUS, "APPROVED".equalsIgnoreCase(message) ? "APPROVED" : "PENDING")
                                .putString(KEY_REGISTERED_DEVICE_ID, deviceId)
                                .putString(KEY_REGISTERED_MOBILE_NO, mobileNo.trim())
                                .putString(KEY_REGISTERED_AGENT_ID, mobileNo.trim())
                                .remove(KEY_REGISTERED_PASSWORD)
                                .putString(KEY_REGISTERED_DEVICE_MODEL, model)
                                .putString(KEY_SERVER_URL, baseUrl)
                                .putLong(KEY_ACTIVATION_TIMESTAMP, System.currentTimeMillis())
                                .putString(KEY_PIN_HASH, pinHash)
                                .putString(KEY_PIN_SALT, newSalt)
                                .apply();
                    }
                }

            } catch (Exception e) {
                // A non-JSON body on a 2xx reply also lands here, so the caller gets onError even
                // though the server accepted the request.
                message = "சேவையக தொடர்பு தோல்வி: " + (e.getMessage() != null ? e.getMessage() : "Error");
            }

            boolean finalSuccess = success;
            String finalMessage = message;

            // Exactly one of onSuccess or onError runs, on the main thread.
            mainHandler.post(() -> {
                if (finalSuccess) {
                    callback.onSuccess(finalMessage);
                } else {
                    callback.onError(finalMessage);
                }
            });
        });
    }

    public static void registerDeviceWithServer(Context context, String agentId, String adminSecret, String pin, String urlToUse, ActivationCallback callback) {
        // agentId is forwarded as the mobile number and pin as the password. The same 4-character
        // minimum, URL rules and stored fields as registerAccount therefore apply.
        registerAccount(context, agentId, pin, urlToUse, callback);
    }

    public static void loginWithServer(Context context, String mobileNo, String password, LoginCallback callback) {
        Context appContext = context.getApplicationContext();
        // The device ID is read before validation, and every request sends it so the server can
        // tie the login to this device.
        String deviceId = getDeviceId(appContext);

        // A missing field is reported synchronously, before the lockout or network checks run.
        if (TextUtils.isEmpty(mobileNo) || TextUtils.isEmpty(password)) {
            callback.onError("கைபேசி எண் மற்றும் கடவுச்சொல் தேவை.");
            return;
        }

        // An active lockout blocks both the offline and the online paths, so no request is sent
        // while it lasts.
        if (isLockedOut(appContext)) {
            callback.onError("தவறான முயற்சிகள்! " + getRemainingLockoutSeconds(appContext) + " விநாடிகள் கழித்து மீண்டும் முயற்சிக்கவும்.");
            return;
        }

        // Offline Fallback Check
        if (!isNetworkAvailable(appContext)) {
            // The && short-circuits. If isDeviceAuthorized fails, possibly clearing the file on a
            // device ID mismatch, the PIN is not checked and no failure is counted.
            if (isDeviceAuthorized(appContext) && validateAgentPin(appContext, mobileNo, password)) {
                setUserLoggedIn(appContext, true);
                callback.onSuccess("ஆஃப்லைன் உள்நுழைவு வெற்றிகரமானது");
            } else {
                // Checked again because the validateAgentPin call just above may have recorded the
                // fifth failure and started a lockout.
                if (isLockedOut(appContext)) {
                    callback.onError("தவறான முயற்சிகள்! " + getRemainingLockoutSeconds(appContext) + " விநாடிகள் கழித்து மீண்டும் முயற்சிக்கவும்.");
                } else {
                    callback.onError("தவறான கைபேசி எண் அல்லது கடவுச்சொல்.");
                }
            }
            return;
        }

        executor.execute(() -> {
            boolean success = false;
            String message = "";
            boolean lockedOut = false;
            long lockoutRemaining = 0;

            try {
                String baseUrl = FIXED_SERVER_BASE_URL;
                String cleanBaseUrl = baseUrl.replaceAll("/+$", "");
                String reqUrl = cleanBaseUrl + "/api/account_login.php";

                URL url = new java.net.URL(reqUrl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json; utf-8");
                conn.setRequestProperty("Accept", "application/json");
                conn.setConnectTimeout(8000);
                conn.setReadTimeout(8000);
                conn.setDoOutput(true);

                JSONObject payload = new JSONObject();
                payload.put("mobileNo", mobileNo.trim());
                payload.put("password", password.trim());
                // Unlike registration, the login body carries no device model or agent ID.
                payload.put("deviceId", deviceId);

                byte[] out = payload.toString().getBytes(StandardCharsets.UTF_8);
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(out, 0, out.length);
                }

                int code = conn.getResponseCode();
                InputStream in = (code >= 200 && code < 400) ? conn.getInputStream() : conn.getErrorStream();

                StringBuilder response = new StringBuilder();
                if (in != null) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                    reader.close();
                }
                conn.disconnect();

                if (response.length() > 0) {
                    JSONObject json = new JSONObject(response.toString());
                    message = json.optString("message", "");
                    String status = json.optString("status", "");

                    // Both an exact 200 and "success": true are required. A 201 with success true
                    // falls through to the branches below.
                    if (code == 200 && json.optBoolean("success", false)) {
                        success = true;
                        // The failure counter is cleared first, then one edit marks the device
                        // activated, approved and logged in, and replaces the hash and salt. The
                        // device model, server URL and activation time are left as they were.
                        resetFailedAttempts(appContext);
                        SharedPreferences prefs = appContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
                        String newSalt = generateSalt();
                        String pinHash = hashWithSalt(password.trim(), newSalt);
                        prefs.edit()
                                .putBoolean(KEY_IS_ACTIVATED, true)
                                .putBoolean(KEY_IS_LOGGED_IN, true)
                                .putString(KEY_ACCOUNT_STATUS, "APPROVED")
                                .putString(KEY_REGISTERED_DEVICE_ID, deviceId)
                                .putString(KEY_REGISTERED_MOBILE_NO, mobileNo.trim())
                                .putString(KEY_REGISTERED_AGENT_ID, mobileNo.trim())
                                .remove(KEY_REGISTERED_PASSWORD)
                                .putString(KEY_PIN_HASH, pinHash)
                                .putString(KEY_PIN_SALT, newSalt)
                                .apply();
                    } else if (code == 403 || "PENDING".equalsIgnoreCase(status) || "REJECTED".equalsIgnoreCase(status)) {
                        // A 403, or a PENDING or REJECTED status, deactivates the device and logs
                        // it out. The stored status is the server's value, or PENDING when empty.
                        // For example, a 403 with status "" stores PENDING yet gets the blocked
                        // message below, since only PENDING picks the awaiting-approval text.
                        success = false;
                        SharedPreferences prefs = appContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
                        prefs.edit()
                                .putBoolean(KEY_IS_ACTIVATED, false)
                                .putBoolean(KEY_IS_LOGGED_IN, false)
                                .putString(KEY_ACCOUNT_STATUS, TextUtils.isEmpty(status) ? "PENDING" : status)
                                .apply();
                        message = "PENDING".equalsIgnoreCase(status) ? "கணக்கு நிர்வாகி ஒப்புதலுக்காக காத்திருக்கிறது (Awaiting Admin Approval)." : "இந்த கணக்கு நிர்வாகியால் தடுக்கப்பட்டது (Account Blocked).";
                    } else {
                        success = false;
                        // Only a 401 counts as a failed attempt, and only it can set lockedOut for
                        // the final message. A 404 gets fixed not-found text, and any other code
                        // passes on the server's message, which may be empty.
                        if (code == 401) {
                            // Wrong password
                            recordFailedAttempt(appContext);
                            // This read sees the lockout just written, because
                            // recordFailedAttempt's apply() has already updated memory.
                            if (isLockedOut(appContext)) {
                                lockedOut = true;
                                lockoutRemaining = getRemainingLockoutSeconds(appContext);
                            }
                            message = "தவறான கடவுச்சொல் (Invalid Password).";
                        } else if (code == 404) {
                            message = "கணக்கு சேவையகத்தில் காணப்படவில்லை. முதலில் கணக்கை பதிவு செய்யவும்.";
                        }
                    }
                } else {
                    // An empty body counts no failure and changes no stored state. The message
                    // only reports the HTTP code.
                    message = "சேவையகத்திலிருந்து பதில் இல்லை (HTTP " + code + ")";
                    success = false;
                }
            } catch (Exception e) {
                // Fallback Offline status
                if (isDeviceAuthorized(appContext) && validateAgentPin(appContext, mobileNo, password)) {
                    success = true;
                    setUserLoggedIn(appContext, true);
                    message = "உள்நுழைவு வெற்றிகரமானது (ஆஃப்லைன்)";
                } else {
                    success = false;
                    message = "சேவையக தொடர்பு தோல்வி: " + (e.getMessage() != null ? e.getMessage() : "Error");
                }
            }

            boolean finalSuccess = success;
            boolean finalLockedOut = lockedOut;
            long finalLockoutRemaining = lockoutRemaining;
            String finalMessage = message;

            // Precedence is success first, then lockout text with the remaining seconds, then the
            // plain message.
            mainHandler.post(() -> {
                if (finalSuccess) {
                    callback.onSuccess(finalMessage);
                } else if (finalLockedOut) {
                    callback.onError("தவறான முயற்சிகள்! " + finalLockoutRemaining + " விநாடிகள் கழித்து மீண்டும் முயற்சிக்கவும்.");
                } else {
                    callback.onError(finalMessage);
                }
            });
        });
    }

    /**
     * Clears every key in the file, not just activation. For example, a balance of 2 reads back
     * afterwards as the default 5, and the backup history becomes empty.
     */
    public static void revokeActivation(Context context) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .edit()
                .clear()
                .apply();
    }

    // --- SHA256 Salted PIN Security Helpers ---
    private static String generateSalt() {
        // 16 random bytes are formatted two hex digits per byte. The formatter treats a negative
        // byte as unsigned (-1 becomes "ff"), so the salt is always 32 lowercase characters.
        SecureRandom random = new SecureRandom();
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            sb.append(String.format("%02x", bytes[i]));
        }
        return sb.toString();
    }

    private static String hashWithSalt(String password, String salt) {
        try {
            // The salt's bytes are fed first, then the password's, and the 32-byte digest becomes
            // 64 hex characters.
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(salt.getBytes(StandardCharsets.UTF_8));
            byte[] hash = md.digest(password.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // The fallback is the decimal hashCode of password+salt. It can never equal a
            // 64-character hex digest, so hashes made by the two methods never match each other.
            return String.valueOf((password + salt).hashCode());
        }
    }

    /**
     * The balance is stored as an int in the same file as the login state.
     */
    private static final String KEY_BACKUP_CREDITS = "backup_credits_balance";
    /**
     * Holds a JSON array string, newest entry first, written only through saveBackupHistory.
     */
    public static final String KEY_BACKUP_HISTORY = "backup_credit_history_json";

    /**
     * A mutable record for one history entry. creditChange is -1 for a successful upload, download
     * or consumption, and the positive difference for a recharge.
     */
    public static class BackupHistoryItem {
        public String action;
        public String title;
        public int creditChange;
        public int balanceAfter;
        public String timestamp;
        public String status;

        public BackupHistoryItem(String action, String title, int creditChange, int balanceAfter, String timestamp, String status) {
            this.action = action;
            this.title = title;
            this.creditChange = creditChange;
            this.balanceAfter = balanceAfter;
            this.timestamp = timestamp;
            this.status = status;
        }

        /**
         * If put fails, an empty object is returned, and fromJson later reads it back with all
         * default values.
         */
        public JSONObject toJson() {
            try {
                JSONObject obj = new JSONObject();
                obj.put("action", action);
                obj.put("title", title);
                obj.put("creditChange", creditChange);
                obj.put("balanceAfter", balanceAfter);
                obj.put("timestamp", timestamp);
                obj.put("status", status);
                return obj;
            } catch (Exception e) {
                return new JSONObject();
            }
        }

        /**
         * Missing fields take defaults: UPLOAD, a localized title, -1, balance 0, an empty
         * timestamp and a localized success status. Null input gives null, which getBackupHistory
         * skips.
         */
        public static BackupHistoryItem fromJson(JSONObject obj) {
            if (obj == null) return null;
            return new BackupHistoryItem(
                    obj.optString("action", "UPLOAD"),
                    obj.optString("title", "காப்புநகல்"),
                    obj.optInt("creditChange", -1),
                    obj.optInt("balanceAfter", 0),
                    obj.optString("timestamp", ""),
                    obj.optString("status", "வெற்றி")
            );
        }
    }

    /**
     * Returned whenever no balance is stored, as on a fresh install or after revokeActivation.
     */
    private static final int DEFAULT_FREE_BACKUP_CREDITS = 5;

    /**
     * Get current saved backup credit balance.
     */
    public static int getBackupCredits(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // Reads only the local stored value; fetchBackupCredits is the method that contacts the
        // server.
        return prefs.getInt(KEY_BACKUP_CREDITS, DEFAULT_FREE_BACKUP_CREDITS);
    }

    /**
     * Save backup credit balance.
     */
    public static void setBackupCredits(Context context, int credits) {
        // Negative values are clamped to 0. Only a rise is logged, as RECHARGE with the
        // difference: old 2, new 7 gives an entry of +5 with balance 7. Decreases are logged by
        // the callers, so a server reply that raises the balance during a deduction produces a
        // RECHARGE entry as well.
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        int oldCredits = prefs.getInt(KEY_BACKUP_CREDITS, DEFAULT_FREE_BACKUP_CREDITS);
        int newCredits = Math.max(0, credits);
        prefs.edit().putInt(KEY_BACKUP_CREDITS, newCredits).apply();
        if (newCredits > oldCredits) {
            addBackupHistory(context, "RECHARGE", "நிர்வாகி கிரெடிட் ரீசார்ஜ் (Recharge)", newCredits - oldCredits, newCredits, "வெற்றி");
        }
    }

    public interface CreditsCallback {
        void onResult(int credits, String message);
    }

    /**
     * Fetch active credit balance from online server.
     */
    public static void fetchBackupCredits(Context context, CreditsCallback callback) {
        // There is no pre-check here. The local balance is read on the worker thread and returned
        // unchanged whenever there is no network or the request fails.
        Context appContext = context.getApplicationContext();
        String deviceId = getDeviceId(appContext);
        String mobileNo = getRegisteredMobileNo(appContext);

        executor.execute(() -> {
            int currentCredits = getBackupCredits(appContext);
            String message = "உள்ளூர் இருப்பு பெறப்பட்டது";

            if (isNetworkAvailable(appContext)) {
                try {
                    String baseUrl = getSavedServerUrl(appContext);
                    String queryUrl = baseUrl;
                    if (!queryUrl.endsWith("/")) queryUrl += "/";
                    String apiUrl = queryUrl + "api/backup_sync.php?action=get_credits&deviceId=" + deviceId + "&mobileNo=" + URLEncoder.encode(mobileNo, "UTF-8");

                    URL url = new URL(apiUrl);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("GET");
                    conn.setConnectTimeout(6000);
                    conn.setReadTimeout(6000);

                    int code = conn.getResponseCode();
                    // Only a 200 response is read. Any other code keeps the local balance and the
                    // local-balance message.
                    if (code == 200) {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
                        StringBuilder response = new StringBuilder();
                        String line;
                        while ((line = reader.readLine()) != null) {
                            response.append(line);
                        }
                        reader.close();

                        JSONObject res = new JSONObject(response.toString());
                        if (res.optBoolean("success", false)) {
                            // A reply without backupCredits keeps the current value, and
                            // setBackupCredits then logs nothing because the balance has not
                            // risen.
                            currentCredits = res.optInt("backupCredits", currentCredits);
                            setBackupCredits(appContext, currentCredits);
                            message = "சேவையகத்திலிருந்து கிரெடிட் புதுப்பிக்கப்பட்டது";
                        }
                    }
                    conn.disconnect();
                } catch (Exception ignored) {}
            }

            int finalCredits = currentCredits;
            String finalMessage = message;
            mainHandler.post(() -> {
                // Unlike the status and login methods, a null callback is allowed here and simply
                // skipped.
                if (callback != null) callback.onResult(finalCredits, finalMessage);
            });
        });
    }

    public interface DeductCallback {
        void onSuccess(int remainingCredits, String message);
        void onError(String message);
    }

    /**
     * Consume backup credit point (optional sync to server).
     */
    public static void consumeBackupCredit(Context context, DeductCallback callback) {
        // Defaults the action to "upload", which also sets the history action and title.
        consumeBackupCredit(context, "upload", callback);
    }

    /**
     * Consume backup credit point for specified operation (upload/download).
     */
    public static void consumeBackupCredit(Context context, String actionType, DeductCallback callback) {
        Context appContext = context.getApplicationContext();
        String deviceId = getDeviceId(appContext);
        String mobileNo = getRegisteredMobileNo(appContext);
        // The balance is read on the caller's thread before queueing. With a balance of 3, two
        // calls queued offline both compute 2 and store 2, not 1.
        int currentCredits = getBackupCredits(appContext);

        // A zero or negative balance is rejected synchronously and never reaches the server.
        if (currentCredits <= 0) {
            if (callback != null) {
                callback.onError("உங்களிடம் கிளவுட் பேக்கப் கிரெடிட் இல்லை. கூடுதல் கிரெடிட் பெற நிர்வாகியைத் தொடர்பு கொள்ளவும்.");
            }
            return;
        }

        executor.execute(() -> {
            boolean success = true;
            String message = "1 கிரெடிட் வெற்றிகரமாக கழிக்கப்பட்டது.";
            // The default result is a local decrement clamped at 0, for example 3 to 2. The paths
            // below overwrite it when the server answers.
            int remainingCredits = Math.max(0, currentCredits - 1);

            if (isNetworkAvailable(appContext)) {
                try {
                    String baseUrl = getSavedServerUrl(appContext);
                    String queryUrl = baseUrl;
                    if (!queryUrl.endsWith("/")) queryUrl += "/";
                    String apiUrl = queryUrl + "api/backup_sync.php";

                    URL url = new URL(apiUrl);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/json");
                    conn.setDoOutput(true);
                    conn.setConnectTimeout(8000);
                    conn.setReadTimeout(8000);

                    JSONObject payload = new JSONObject();
                    // A null action is sent as "upload"; any other value, such as "download", is
                    // sent unchanged.
                    payload.put("action", actionType != null ? actionType : "upload");
                    payload.put("deviceId", deviceId);
                    payload.put("mobileNo", mobileNo);

                    OutputStream os = conn.getOutputStream();
                    os.write(payload.toString().getBytes(StandardCharsets.UTF_8));
                    os.flush();
                    os.close();

                    int code = conn.getResponseCode();
                    // Here only 2xx codes read the normal stream; 3xx and error codes read the
                    // error stream, which may carry a JSON refusal.
                    InputStream in = (code >= 200 && code < 300) ? conn.getInputStream() : conn.getErrorStream();
                    if (in != null) {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                        StringBuilder response = new StringBuilder();
                        String line;
                        while ((line = reader.readLine()) != null) {
                            response.append(line);
                        }
                        reader.close();

                        JSONObject res = new JSONObject(response.toString());
                        if (res.optBoolean("success", false)) {
                            success = true;
                            // The server's balance wins over the local decrement. A reply without
                            // backupCredits falls back to currentCredits - 1.
                            remainingCredits = res.optInt("backupCredits", remainingCredits);
                            message = res.optString("message", "1 கிரெடிட் வெற்றிகரமாக கழிக்கப்பட்டது.");
                            setBackupCredits(appContext, remainingCredits);
                        } else {
                            // A refusal leaves the stored balance unchanged and skips the history
                            // entry.
                            success = false;
                            message = res.optString("message", "கிரெடிட் சரிபார்ப்பு தோல்வி.");
                        }
                    } else {
                        // With no readable stream the call fails with an empty message and reports
                        // the untouched balance.
                        success = false;
                        message = "";
                        remainingCredits = currentCredits;
                    }
                    conn.disconnect();
                } catch (Exception e) {
                    // Any exception online, including a non-JSON body or a connection failure, is
                    // treated like offline: a local decrement reported as success.
                    success = true;
                    remainingCredits = Math.max(0, currentCredits - 1);
                    setBackupCredits(appContext, remainingCredits);
                    message = "1 கிரெடிட் உள்ளூரில் கழிக்கப்பட்டது (ஆஃப்லைன்).";
                }
            } else {
                // Offline mode
                success = true;
                // Offline, the deduction is stored locally and never sent to the server later.
                remainingCredits = Math.max(0, currentCredits - 1);
                setBackupCredits(appContext, remainingCredits);
                message = "1 கிரெடிட் உள்ளூரில் கழிக்கப்பட்டது.";
            }

            if (success) {
                // The action is upper-cased, so "download" becomes DOWNLOAD. The download title is
                // chosen only for "download", ignoring case; any other action, such as "restore",
                // gets the upload title.
                String historyAction = actionType != null ? actionType.toUpperCase(Locale.ROOT) : "UPLOAD";
                String historyTitle = "download".equalsIgnoreCase(actionType) ? "கிளவுட் பதிவிறக்கம் (Download)" : "கிளவுட் பதிவேற்றம் (Upload)";
                // Always logged as -1, even when the server's balance differs from the previous
                // one by more than one.
                addBackupHistory(appContext, historyAction, historyTitle, -1, remainingCredits, "வெற்றி");
            }

            boolean finalSuccess = success;
            int finalRemainingCredits = remainingCredits;
            String finalMessage = message;
            mainHandler.post(() -> {
                if (callback != null) {
                    if (finalSuccess) callback.onSuccess(finalRemainingCredits, finalMessage);
                    else callback.onError(finalMessage);
                }
            });
        });
    }

    public interface UploadDataCallback {
        void onSuccess(int remainingCredits, int backupId, String message);
        void onError(String message);
    }

    public interface DownloadDataCallback {
        void onSuccess(int remainingCredits, JSONObject backupData, String updatedAt, String message);
        void onError(String message);
    }

    /**
     * Upload cloud backup JSON data to server.
     */
    public static void uploadCloudBackupData(Context context, JSONObject backupDataJson, int totalParties, int totalAccounts, int totalCollections, UploadDataCallback callback) {
        Context appContext = context.getApplicationContext();
        String deviceId = getDeviceId(appContext);
        String mobileNo = getRegisteredMobileNo(appContext);
        // Both checks run synchronously before queueing. Upload needs a positive balance and a
        // network, and has no offline fallback.
        int currentCredits = getBackupCredits(appContext);

        if (currentCredits <= 0) {
            if (callback != null) {
                callback.onError("உங்களிடம் கிளவுட் பேக்கப் கிரெடிட் இல்லை. கூடுதல் கிரெடிட் பெற நிர்வாகியைத் தொடர்பு கொள்ளவும்.");
            }
            return;
        }

        if (!isNetworkAvailable(appContext)) {
            if (callback != null) {
                callback.onError("இணைய இணைப்பு இல்லை. கிளவுட் பதிவேற்றம் செய்ய இணையம் தேவை.");
            }
            return;
        }

        executor.execute(() -> {
            int nextCredits = currentCredits;
            boolean success = false;
            String message = "";
            int backupId = 0;

            try {
                String baseUrl = getSavedServerUrl(appContext);
                String queryUrl = baseUrl;
                if (!queryUrl.endsWith("/")) queryUrl += "/";
                String apiUrl = queryUrl + "api/backup_sync.php";

                URL url = new URL(apiUrl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                conn.setDoOutput(true);
                // Longer limits than login allow for a large backup body: 15 seconds to connect,
                // 20 to read.
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(20000);

                JSONObject payload = new JSONObject();
                payload.put("action", "upload");
                payload.put("deviceId", deviceId);
                payload.put("mobileNo", mobileNo);
                // The caller's JSON object is nested as a value, and the three counts travel
                // alongside it.
                payload.put("backupData", backupDataJson);
                payload.put("partiesCount", totalParties);
                payload.put("accountsCount", totalAccounts);
                payload.put("collectionsCount", totalCollections);

                byte[] outputInBytes = payload.toString().getBytes(StandardCharsets.UTF_8);
                // Declaring the exact byte length in advance lets the body be streamed without
                // buffering. It must equal the bytes written below, or the request fails.
                conn.setFixedLengthStreamingMode(outputInBytes.length);

                OutputStream os = conn.getOutputStream();
                os.write(outputInBytes);
                os.flush();
                os.close();

                int code = conn.getResponseCode();
                InputStream in = (code >= 200 && code < 300) ? conn.getInputStream() : conn.getErrorStream();
                if (in != null) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                    StringBuilder response = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                    reader.close();

                    JSONObject res = new JSONObject(response.toString());
                    if (res.optBoolean("success", false)) {
                        success = true;
                        // Credits drop only when the server reports success. Without backupCredits
                        // the result is currentCredits - 1 clamped at 0, for example 3 to 2. This
                        // path logs its own history entry and does not call consumeBackupCredit.
                        nextCredits = res.optInt("backupCredits", Math.max(0, currentCredits - 1));
                        backupId = res.optInt("backupId", 0);
                        setBackupCredits(appContext, nextCredits);
                        message = res.optString("message", "கிளவுட் பதிவேற்றம் வெற்றிகரமாக முடிந்தது!");
                        addBackupHistory(appContext, "UPLOAD", "கிளவுட் பதிவேற்றம் (Upload)", -1, nextCredits, "வெற்றி");
                    } else {
                        success = false;
                        message = res.optString("message", "கிளவுட் பதிவேற்றம் தோல்வி அடைந்தது.");
                    }
                } else {
                    success = false;
                    message = "";
                }
                conn.disconnect();
            } catch (Exception e) {
                // A failure here never changes the balance, so the caller gets onError with the
                // unchanged local state.
                message = "சேவையக இணைப்பு தோல்வி: " + e.getMessage();
            }

            boolean finalSuccess = success;
            int finalNextCredits = nextCredits;
            int finalBackupId = backupId;
            String finalMessage = message;
            mainHandler.post(() -> {
                if (callback != null) {
                    // onSuccess also receives the server's backupId, which is 0 when the reply
                    // omits it.
                    if (finalSuccess) callback.onSuccess(finalNextCredits, finalBackupId, finalMessage);
                    else callback.onError(finalMessage);
                }
            });
        });
    }

    /**
     * Download cloud backup JSON data from server.
     */
    public static void downloadCloudBackupData(Context context, DownloadDataCallback callback) {
        Context appContext = context.getApplicationContext();
        String deviceId = getDeviceId(appContext);
        String mobileNo = getRegisteredMobileNo(appContext);
        // Download applies the same two synchronous gates as upload: a positive balance and a
        // network.
        int currentCredits = getBackupCredits(appContext);

        if (currentCredits <= 0) {
            if (callback != null) {
                callback.onError("உங்களிடம் கிளவுட் பேக்கப் கிரெடிட் இல்லை. பதிவிறக்கம் செய்ய நிர்வாகியைத் தொடர்பு கொள்ளவும்.");
            }
            return;
        }

        if (!isNetworkAvailable(appContext)) {
            if (callback != null) {
                callback.onError("இணைய இணைப்பு இல்லை. கிளவுட் தரவை பதிவிறக்க இணையம் தேவை.");
            }
            return;
        }

        executor.execute(() -> {
            boolean success = false;
            String message = "";
            int nextCredits = currentCredits;
            JSONObject resultData = null;
            String updatedAt = "";

            try {
                String baseUrl = getSavedServerUrl(appContext);
                String queryUrl = baseUrl;
                if (!queryUrl.endsWith("/")) queryUrl += "/";
                String apiUrl = queryUrl + "api/backup_sync.php";

                URL url = new URL(apiUrl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                conn.setDoOutput(true);
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(20000);

                JSONObject payload = new JSONObject();
                payload.put("action", "download");
                payload.put("deviceId", deviceId);
                payload.put("mobileNo", mobileNo);

                OutputStream os = conn.getOutputStream();
                os.write(payload.toString().getBytes(StandardCharsets.UTF_8));
                os.flush();
                os.close();

                int code = conn.getResponseCode();
                InputStream in = (code >= 200 && code < 300) ? conn.getInputStream() : conn.getErrorStream();
                if (in != null) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                    StringBuilder response = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                    reader.close();

                    JSONObject res = new JSONObject(response.toString());
                    if (res.optBoolean("success", false)) {
                        success = true;
                        // Credits are updated before backupData is parsed. If that parse throws,
                        // the new balance is kept but no history entry is added and the caller
                        // gets onError.
                        nextCredits = res.optInt("backupCredits", Math.max(0, currentCredits - 1));
                        // The server's "createdAt" value is passed to the caller as updatedAt, or
                        // "" if absent.
                        updatedAt = res.optString("createdAt", "");
                        setBackupCredits(appContext, nextCredits);

                        // Parse backupData
                        Object bData = res.opt("backupData");
                        if (bData instanceof JSONObject) {
                            resultData = (JSONObject) bData;
                        } else if (bData instanceof String) {
                            resultData = new JSONObject((String) bData);
                        }

                        message = res.optString("message", "கிளவுட் தரவு பதிவிறக்கம் முடிந்தது!");
                        // This is logged whenever the server reports success, even if resultData
                        // is null.
                        addBackupHistory(appContext, "DOWNLOAD", "கிளவுட் பதிவிறக்கம் (Download)", -1, nextCredits, "வெற்றி");
                    } else {
                        success = false;
                        message = res.optString("message", "பதிவிறக்கம் தோல்வி அடைந்தது.");
                    }
                } else {
                    success = false;
                    message = "";
                }
                conn.disconnect();
            } catch (Exception e) {
                message = "சேவையக இணைப்பு தோல்வி: " + e.getMessage();
            }

            boolean finalSuccess = success;
            JSONObject finalResultData = resultData;
            int finalNextCredits = nextCredits;
            String finalUpdatedAt = updatedAt;
            String finalMessage = message;
            mainHandler.post(() -> {
                if (callback != null) {
                    // A null resultData sends the success message to onError, although the credit
                    // and history changes above have already been stored.
                    if (finalSuccess && finalResultData != null) callback.onSuccess(finalNextCredits, finalResultData, finalUpdatedAt, finalMessage);
                    else callback.onError(finalMessage);
                }
            });
        });
    }

    /**
     * Synchronized on the class, as are addBackupHistory and saveBackupHistory, so their
     * read-modify-write cycles cannot interleave across threads.
     */
    public static synchronized List<BackupHistoryItem> getBackupHistory(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String jsonHistory = prefs.getString(KEY_BACKUP_HISTORY, null);
        List<BackupHistoryItem> items = new ArrayList<>();
        // With no stored history the result is an empty list. If the stored JSON breaks partway,
        // entries parsed before the error are still returned.
        if (!TextUtils.isEmpty(jsonHistory)) {
            try {
                JSONArray arr = new JSONArray(jsonHistory);
                for (int i = 0; i < arr.length(); i++) {
                    BackupHistoryItem item = BackupHistoryItem.fromJson(arr.getJSONObject(i));
                    if (item != null) items.add(item);
                }
            } catch (Exception ignored) {}
        }
        return items;
    }

    public static synchronized void addBackupHistory(Context context, String action, String title, int creditChange, int balanceAfter, String status) {
        List<BackupHistoryItem> items = getBackupHistory(context);
        // A new formatter is made on each call, giving day/month/year with 12-hour time and an
        // AM/PM marker in the device locale.
        String timestamp = new SimpleDateFormat("dd/MM/yyyy, hh:mm a", Locale.getDefault()).format(new Date());
        BackupHistoryItem newItem = new BackupHistoryItem(action, title, creditChange, balanceAfter, timestamp, status);
        // Inserted at index 0, so the list stays newest first.
        items.add(0, newItem);
        // Keep history size limited to max 50 entries
        if (items.size() > 50) {
            // Copying the sublist gives a standalone list, so the saved list no longer shares
            // storage with the longer one.
            items = new ArrayList<>(items.subList(0, 50));
        }
        saveBackupHistory(context, items);
    }

    /**
     * The whole array is rebuilt and rewritten on every call, so saving costs grow with the list,
     * which the cap holds to 50 entries.
     */
    private static synchronized void saveBackupHistory(Context context, List<BackupHistoryItem> items) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        JSONArray arr = new JSONArray();
        for (BackupHistoryItem item : items) {
            arr.put(item.toJson());
        }
        prefs.edit().putString(KEY_BACKUP_HISTORY, arr.toString()).apply();
    }
}
