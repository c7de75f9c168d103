/*
 * Builds form-encoded requests to one HTTPS endpoint on the configured server and wraps each
 * response in an ApiResult. Every call method fills a HashMap with credentials, tool, subtool,
 * action and call-specific values. It then opens a fresh connection with fixed timeouts, writes
 * the encoded map into the request body through writeParams, connects, and passes the connection
 * to an ApiResult constructor that reads the status and body. setCredentials must run before any
 * call other than callLogin, since the others read the stored username and password. The
 * Single-returning calls do no network work until subscribed, and the km-admin call first fetches
 * a reqid from an HTML page before posting it.
 */
package com.talrovan.Intelsys;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.util.Pair;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import io.reactivex.Single;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class ApiClient {
    private static final String TAG = ApiClient.class.getName();
    /**
     * Milliseconds, as setConnectTimeout and setReadTimeout expect; 25000 is 25 seconds.
     */
    private static final int DEFAULT_CONNECT_TIMEOUT = 25000;
    private static final int DEFAULT_READ_TIMEOUT = 20000;
    /**
     * Appended to the server domain string resource, giving the single URL that every request goes
     * to.
     */
    private static final String BASE_URL = "/client_www/index.php";

    /**
     * Stays null if the built URL is malformed, and getConnection then throws a
     * NullPointerException on every call.
     */
    private URL url;
    private String username;
    private String password;
    /**
     * Set only in the constructor from the build flavor; with the shown BuildConfig flavor it
     * stays false.
     */
    boolean isSkybrake = false;

    public ApiClient(Context context) {
        try {
            // A MalformedURLException here, for example a domain resource without a scheme, is
            // only logged and leaves url null.
            url = new URL(context.getString(R.string.config_server_domain) + BASE_URL);
            if (BuildConfig.FLAVOR.equals("skybrake")) {
                isSkybrake = true;
            }
        } catch (MalformedURLException e) {
            Log.e(TAG, "invalid base url", e);
        }
    }

    /**
     * The prefix is applied here so the stored username is already in the form the server
     * receives; in that flavor "user1" is stored as "skybrake:user1".
     */
    public void setCredentials(String username, String password) {
        this.username = (isSkybrake ? "skybrake:" : "") + username;
        this.password = password;
    }

    /**
     * Each request gets its own connection; the cast throws ClassCastException if the configured
     * domain is not https.
     */
    private HttpsURLConnection getConnection() throws IOException {
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        connection.setReadTimeout(DEFAULT_READ_TIMEOUT);
        connection.setConnectTimeout(DEFAULT_CONNECT_TIMEOUT);
        return connection;
    }

    /**
     * Sends the given credentials rather than the stored ones, so they can be checked before
     * setCredentials; ApiLoginResult uses the one-argument constructor, so non-200 and 403
     * responses do not throw and isLoginSuccessful can classify them.
     */
    public ApiLoginResult callLogin(String username, String password) throws Exception {
        Log.i(TAG, "callLogin");

        HashMap<String, String> params = new HashMap<>();
        params.put("user", (isSkybrake ? "skybrake:" : "") + username);
        params.put("pass", password);
        params.put("authorising", "1");
        params.put("silent", "1");
        params.put("tool", "Public");
        params.put("subtool", "public_client");
        params.put("action", "authorize_user");

        HttpsURLConnection connection = getConnection();

        connection.setRequestMethod("GET");
        connection.setDoInput(true);
        // Output must be enabled because writeParams sends the parameters in the request body, not
        // in the URL.
        connection.setDoOutput(true);

        writeParams(connection, params);

        connection.connect();

        return new ApiLoginResult(connection);
    }

    public ApiResult callGetFuelGraphData(String carName, Date startDate, Date endDate) throws Exception {
        Log.i(TAG, "callGetFuelGraphData");

        // Unix seconds: a Date at 1700000000123 ms becomes 1700000000.
        long startInSeconds = startDate.getTime() / 1000;
        long endInSeconds = endDate.getTime() / 1000;
        HashMap<String, String> params = new HashMap<>();
        params.put("user", username);
        params.put("pass", password);
        params.put("authorising", "1");
        params.put("silent", "1");
        params.put("tool", "easyMap");
        params.put("subtool", "graphdata");
        params.put("graphid", "-180");
        params.put("format", "json");
        params.put("car", carName);
        params.put("time_start", String.valueOf(startInSeconds));
        params.put("time_end", String.valueOf(endInSeconds));
        // Current time in seconds under the "_" key; callGetFences and callGetFence send
        // milliseconds for the same key.
        params.put("_", String.valueOf(new Date().getTime() / 1000));
        HttpsURLConnection connection = getConnection();

        connection.setRequestMethod("GET");
        connection.setDoInput(true);
        connection.setDoOutput(true);

        writeParams(connection, params);

        connection.connect();

        // The two-argument constructor throws BadAuthException on 403 and ApiException on any
        // other non-200 code, so a returned result always has status 200.
        return new ApiResult(connection, ApiResult.FLAG_READ_STREAM);
    }

    @Deprecated
    public ApiResult callGetFuelTableData(String regNo, Date startDate, Date endDate) throws Exception {
        // Forwards with cleanData false, selecting the plain getCarDayData action.
        return callGetFuelTableData(regNo, startDate, endDate, false);
    }

    public ApiResult callGetFuelTableData(String regNo, Date startDate, Date endDate, boolean cleanData) throws Exception {
        Log.i(TAG, "callGetFuelTableData");

        // Widens the range to whole days in the device's default time zone: start is local
        // midnight of startDate and end is local midnight after endDate, both in seconds.
        long startInSeconds = getStartOfDay(startDate).getTime() / 1000;
        long endInSeconds = getEndOfDay(endDate).getTime() / 1000;
        HashMap<String, String> params = new HashMap<>();
        params.put("user", username);
        params.put("pass", password);
        params.put("authorising", "1");
        params.put("silent", "1");
        params.put("tool", "easyLogistics");
        params.put("subtool", "fuel_report");
        params.put("action", cleanData ? "getCarDayData_cleanData" : "getCarDayData");
        params.put("viewtype", "fuel_report_ordinary");
        params.put("reg_no", regNo);
        params.put("time_start", String.valueOf(startInSeconds));
        params.put("time_end", String.valueOf(endInSeconds));

        HttpsURLConnection connection = getConnection();

        connection.setRequestMethod("GET");
        connection.setDoInput(true);
        connection.setDoOutput(true);

        writeParams(connection, params);

        connection.connect();

        return new ApiResult(connection, ApiResult.FLAG_READ_STREAM);
    }

    /**
     * Unlike the other calls this sends neither silent nor action.
     */
    public ApiResult callGetFuelTableConfig() throws Exception {
        Log.i(TAG, "callGetFuelTableConfig");

        HashMap<String, String> params = new HashMap<>();
        params.put("user", username);
        params.put("pass", password);
        params.put("authorising", "1");
        params.put("tool", "easyLogistics");
        params.put("subtool", "fuel_report");

        HttpsURLConnection connection = getConnection();

        connection.setRequestMethod("GET");
        connection.setDoInput(true);
        connection.setDoOutput(true);

        writeParams(connection, params);
        connection.connect();

        return new ApiResult(connection, ApiResult.FLAG_READ_STREAM);
    }

    /**
     * Catches every exception, including ApiException and BadAuthException, logs it and returns
     * null, so callers must null-check rather than catch.
     */
    public ApiResult callGetHistory(String car, Date startDate, Date endDate) {
        Log.i(TAG, "callGetHistory");

        // Fields are unpadded and comma-separated; an hour 9 and minute 5 render as "9,5", and the
        // appended ",0" adds a final zero field.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy,M,d,H,m");
        HashMap<String, String> params = new HashMap<>();
        params.put("user", username);
        params.put("pass", password);
        params.put("authorising", "1");
        params.put("tool", "easyMap");
        params.put("silent", "1");
        params.put("action", "gethistory");
        params.put("carname", car);
        params.put("startdate", simpleDateFormat.format(startDate) + ",0");
        params.put("enddate", simpleDateFormat.format(endDate) + ",0");
        params.put("multicolour", "1");
        params.put("include_stoppoints", "1");

        try {
            HttpsURLConnection connection = getConnection();

            connection.setRequestMethod("GET");
            connection.setDoInput(true);
            connection.setDoOutput(true);

            writeParams(connection, params);

            connection.connect();

            return new ApiResult(connection, ApiResult.FLAG_READ_STREAM);
        } catch (Exception e) {
            Log.e(TAG, "Error requesting history", e);
        }
        return null;

    }

    public ApiResult callGetStopPoints(String car, Date startDate, Date endDate) {
        Log.i(TAG, "callGetStopPoints");

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy,M,d,H,m");
        HashMap<String, String> params = new HashMap<>();
        params.put("user", username);
        params.put("pass", password);
        params.put("authorising", "1");
        params.put("tool", "easyMap");
        params.put("silent", "1");
        params.put("action", "getStopPoints");
        params.put("carname", car);
        // getTime() passes epoch milliseconds; DateFormat.format(Object) formats a Number as that
        // instant, so the output matches callGetHistory.
        params.put("startdate", simpleDateFormat.format(startDate.getTime()) + ",0");
        params.put("enddate", simpleDateFormat.format(endDate.getTime()) + ",0");

        try {
            HttpsURLConnection connection = getConnection();

            connection.setRequestMethod("GET");
            connection.setDoInput(true);
            connection.setDoOutput(true);

            writeParams(connection, params);
            connection.connect();

            return new ApiResult(connection, ApiResult.FLAG_READ_STREAM);
        } catch (Exception e) {
            Log.e(TAG, "Error requesting stop points", e);
        }
        return null;

    }

    public ApiResult callGetPositions() throws Exception {
        Log.i(TAG, "API CALL: getPositions");

        HashMap<String, String> params = new HashMap<>();
        params.put("user", username);
        params.put("pass", password);
        params.put("authorising", "1");
        params.put("tool", "easyMap");
        params.put("subtool", "google");
        params.put("silent", "1");
        params.put("action", "getposition");
        // Requests every car in one call rather than one car by name.
        params.put("allcars", "true");
        params.put("format", "extended");

        HttpsURLConnection connection = getConnection();

        connection.setRequestMethod("GET");
        connection.setDoInput(true);
        connection.setDoOutput(true);

        writeParams(connection, params);
        connection.connect();

        return new ApiResult(connection, ApiResult.FLAG_READ_STREAM);
    }

    public ApiResult callGetFences() throws Exception {
        Log.i(TAG, "API CALL: getFences");

        HashMap<String, String> params = new HashMap<>();
        params.put("user", username);
        params.put("pass", password);
        params.put("authorising", "1");
        params.put("tool", "easyMap");
        params.put("silent", "1");
        params.put("action", "loadFenceList");
        // Milliseconds here, unlike the seconds used for "_" in callGetFuelGraphData.
        params.put("_", String.valueOf(new Date().getTime()));

        HttpsURLConnection connection = getConnection();

        connection.setRequestMethod("GET");
        connection.setDoInput(true);
        connection.setDoOutput(true);

        writeParams(connection, params);
        connection.connect();

        return new ApiResult(connection, ApiResult.FLAG_READ_STREAM);
    }

    public ApiResult callGetFence(int id) throws Exception {
        Log.i(TAG, "API CALL: getFence (id=" + id);

        HashMap<String, String> params = new HashMap<>();
        params.put("user", username);
        params.put("pass", password);
        params.put("authorising", "1");
        params.put("silent", "1");
        params.put("tool", "easyMap");
        params.put("subtool", "google");
        params.put("action", "loadFence");
        params.put("id", String.valueOf(id));
        params.put("_", String.valueOf(new Date().getTime()));

        HttpsURLConnection connection = getConnection();

        connection.setRequestMethod("GET");
        connection.setDoInput(true);
        connection.setDoOutput(true);

        writeParams(connection, params);
        connection.connect();

        return new ApiResult(connection, ApiResult.FLAG_READ_STREAM);
    }

    public ApiResult callGetAllPlaces() throws Exception {
        Log.i(TAG, "API CALL: getObjects");

        HashMap<String, String> params = new HashMap<>();
        params.put("user", username);
        params.put("pass", password);
        params.put("authorising", "1");
        params.put("silent", "1");
        params.put("tool", "easyMap");
        params.put("action", "getObjects");
        params.put("limit", "3000");

        HttpsURLConnection connection = getConnection();

        connection.setRequestMethod("GET");
        connection.setDoInput(true);
        connection.setDoOutput(true);

        writeParams(connection, params);
        connection.connect();

        return new ApiResult(connection, ApiResult.FLAG_READ_STREAM);
    }

    /**
     * Gets a request id by opening the page with the given tool/subtool params and reading the
     * value of its "reqid" input field. The request id is then used in following calls.
     * @param params call parameters in which tool and subtool params should be present
     */
    @Nullable
    private String getRequestId(HashMap<String, String> params) throws IOException {
        // Adds credentials to the caller's map, so the caller only supplies tool and subtool.
        params.put("user", username);
        params.put("pass", password);
        params.put("authorising", "1");
        HttpsURLConnection connection = getConnection();
        connection.setRequestMethod("GET");
        connection.setDoInput(true);
        connection.setDoOutput(true);

        writeParams(connection, params);

        connection.connect();

        // Throws on 403 or any non-200 status; a null return therefore only means the page held no
        // reqid input.
        ApiResult result = new ApiResult(connection, ApiResult.FLAG_READ_STREAM);
        String content = result.getContent();
        // getContent returns "" instead of null, so this check always passes and an empty page
        // just yields no element.
        if (content != null) {
            Document doc = Jsoup.parse(content);
            // Takes the value attribute of the first input element whose name attribute is reqid
            // in the parsed HTML.
            Element elem = doc.select("input[name=reqid]").first();
            if (elem != null) {
                return elem.attr("value");
            }
        }
        return null;
    }

    public Single<ApiResult> callGetKmAdmin(int carId, Date startDate, Date endDate) {
        Log.i(TAG, "API CALL: getKmAdmin");

        // Both requests run in sequence on the subscribing thread when subscribed; any exception,
        // including BadAuthException, reaches the subscriber through onError.
        return Single.fromCallable(() -> {
            // Add params necessary to get a request_id
            HashMap<String, String> paramsForRequestId = new HashMap<>();
            paramsForRequestId.put("tool", "easyLogistics");
            paramsForRequestId.put("subtool", "route_task_jobs");
            // Must come first because its result is sent with the second request.
            String reqid = getRequestId(paramsForRequestId);

            Log.d(TAG, "reqid is " + reqid);

            HashMap<String, String> params = new HashMap<>();
            params.put("user", username);
            params.put("pass", password);
            params.put("authorising", "1");
            params.put("silent", "1");
            params.put("tool", "easyLogistics");
            params.put("subtool", "route_task_jobs");
            params.put("json", "1");
            // If no reqid was found this value is null, and getQuery then sends "reqid=" with an
            // empty value.
            params.put("reqid", reqid);
            // Day-level only: two-digit day and month and four-digit year joined by dots, so the
            // time of day of both dates is dropped.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy");
            params.put("date_formatted", simpleDateFormat.format(startDate));
            params.put("date2_formatted", simpleDateFormat.format(endDate));
            params.put("selected_car_list", String.valueOf(carId));
            // Keys ending in [] name form arrays, but a HashMap holds one value per key, so
            // exactly one car id is sent.
            params.put("inputform_carpanel_1-car[]", String.valueOf(carId));
            params.put("time", "0");
            params.put("time2", "-1");
            params.put("weekdays_force_default", "0");
            params.put("trim_daily_begin", "0");
            params.put("trim_daily_end", "24");
            params.put("drop_incomplete_periods", "0");
            params.put("drop_incomplete_periods_force_default", "1");
            params.put("min_stoptime_web_selected", "3");
            params.put("prefer_period", "1");
            params.put("use_new_carpanel[]", "inputform_carpanel_1");
            params.put("variant_inputform_carpanel_1[]", "inGroups");

            HttpsURLConnection connection = getConnection();
            // Unlike the other calls, both write calls set POST explicitly.
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.setDoOutput(true);

            writeParams(connection, params);

            connection.connect();

            return new ApiResult(connection, ApiResult.FLAG_READ_STREAM);
        });
    }

    public Single<ApiResult> callSetPrivateKm(
            Integer carId,
            String deviceId,
            Date startDate,
            Date endDate,
            Double distanceInKm
    ) {
        Log.i(TAG, "API CALL: callSetPrivateKm");

        return Single.fromCallable(() -> {
            HashMap<String, String> params = new HashMap<>();
            params.put("user", username);
            params.put("pass", password);
            params.put("authorising", "1");
            params.put("tool", "easyLogistics");
            params.put("subtool", "route_task_jobs");
            params.put("action", "task_job_save");
            params.put("have_task_targets_a_cmb", "1");
            params.put("vcar_ids[]", String.valueOf(carId));
            // Unix seconds, same conversion as in callGetFuelGraphData.
            params.put("time_begin", String.valueOf(startDate.getTime() / 1000));
            params.put("time_end", String.valueOf(endDate.getTime() / 1000));
            // The device id is part of the key: device "A1" with 12.5 km sends
            // route_private_distance[A1]=12.5 with brackets URL-encoded; a null carId or
            // distanceInKm is sent as the text "null" by String.valueOf.
            params.put("route_private_distance[" + deviceId + "]", String.valueOf(distanceInKm));

            HttpsURLConnection connection = getConnection();
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.setDoOutput(true);

            writeParams(connection, params);

            connection.connect();

            return new ApiResult(connection, ApiResult.FLAG_READ_STREAM);
        });
    }

    /**
     * Truncates to 00:00:00.000 on the same calendar day in the default time zone.
     */
    private Date getStartOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar.getTime();
    }

    /**
     * Returns midnight that begins the next day rather than 23:59:59, so any time on a day maps to
     * 00:00:00.000 of the following day and the range includes all of endDate.
     */
    private Date getEndOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DATE, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar.getTime();
    }

    /**
     * Mutates the caller's map, encodes it as a form query in HashMap iteration order, and writes
     * it as UTF-8 to the request body; getOutputStream must be obtained before connect() because
     * the body is sent with the request.
     */
    private void writeParams(HttpsURLConnection connection, HashMap<String, String> params) throws IOException {
        OutputStream outputStream = new BufferedOutputStream(connection.getOutputStream());
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
        // Added here so every request carries this parameter regardless of which call built the
        // map.
        params.put("originator", "nl.regentmobile.demtech");

        String query = getQuery(params);
        // Log the query without the password
        HashMap<String, String> logParams = new HashMap<>(params);
        logParams.remove("pass");
        Log.i(TAG, "query:" + getQuery(logParams));

        writer.write(query);
        writer.flush();
        // Closing the writer flushes and closes the wrapped streams, which completes the request
        // body before connect() is called.
        writer.close();
        outputStream.close();
    }

    private String getQuery(HashMap<String, String> params) throws UnsupportedEncodingException {
        return ConnectionHelper.getQuery(params);
    }

    private static class ConnectionHelper {
        private static final String TAG = ApiClient.class.getName() + "$ConnectionHelper";

        /**
         * Joins pairs as key=value with & in list order, URL-encoding both sides; a null value
         * gives "key=", so [(a,"x y"),(b,null)] becomes "a=x+y&b=".
         */
        static String getQuery(List<Pair<String, String>> params) {
            StringBuilder result = new StringBuilder();
            boolean first = true;

            for (Pair<String, String> pair : params) {
                if (first) {
                    first = false;
                } else {
                    result.append("&");
                }
                try {
                    result.append(URLEncoder.encode(pair.first, "UTF-8"));
                    result.append("=");
                    if (pair.second != null) {
                        result.append(URLEncoder.encode(pair.second, "UTF-8"));
                    }
                } catch (UnsupportedEncodingException ex) {
                    // UTF-8 is a standard charset, so this branch is not expected; if reached, the
                    // pair may already be partially appended.
                    Log.e(TAG, "error creating query string", ex);
                    Crashlytics.logException(ex);
                }
            }
            return result.toString();
        }

        /**
         * HashMap iteration order is unspecified, so the query order need not match the order of
         * put calls.
         */
        static String getQuery(Map<String, String> params) {
            List<Pair<String, String>> paramList = new ArrayList<>();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                paramList.add(new Pair<>(entry.getKey(), entry.getValue()));
            }
            return getQuery(paramList);
        }

        /**
         * Lines are joined without their terminators, so a body "a\nb" becomes "ab"; bytes are
         * decoded with the platform default charset.
         */
        static String streamToString(InputStream is) throws IOException {
            StringBuilder sb = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));

            String line = null;

            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }

            return sb.toString();
        }

    }

    /**
     * Holds the status code and trimmed body of one response; all reading happens in the
     * constructors, so later code uses only these fields.
     */
    public static class ApiResult {

        /**
         * The only flag value checked; any other value, such as the 0 passed by ApiStreamResult,
         * skips reading the body.
         */
        private static final int FLAG_READ_STREAM = 1;

        public String content;
        public int code;

        /**
         * Does not throw an exception on non 2xx responses.
         */
        @Deprecated
        public ApiResult(HttpsURLConnection connection) throws IOException {
            readCode(connection);
            // The body of a non 2xx response is left unread: getInputStream would throw.
            if (code >= 200 && code < 300) {
                readContent(connection);
            }
            Log.d(TAG, "API result: code=" + code + ", content=" + content);
        }

        /**
         * The 403 check runs before the general non-200 check so authentication failures surface
         * as the more specific BadAuthException.
         */
        public ApiResult(HttpsURLConnection connection, int flags) throws IOException, ApiException {
            readCode(connection);

            if (!isAuthOk()) {
                throw new BadAuthException(code, "bad auth");
            }

            if (code != 200) {
                throw new ApiException(code, "non 200 response (" + code + ")");
            }

            if (flags == FLAG_READ_STREAM) {
                readContent(connection);
            }

            Log.d(TAG, "API result: code=" + code + ", content=" + content);
        }

        private void readCode(HttpsURLConnection connection) throws IOException {
            // getResponseCode sends the request if it has not been sent yet and blocks until the
            // status line arrives.
            code = connection.getResponseCode();
        }

        private void readContent(HttpsURLConnection connection) throws IOException {
            // Trimmed, so a body of only whitespace becomes "", which ApiLoginResult counts as a
            // successful login.
            content = ConnectionHelper.streamToString(connection.getInputStream()).trim();
        }

        /**
         * Checks if the request was authorized
         *
         * @return true if they are authorized
         */
        boolean isAuthOk() {
            // Only 403 counts as an auth failure; a 401 passes here and is rejected by the non-200
            // check instead.
            return code != 403;
        }
        /**
         * Returns "" instead of null when the body was never read, for example with flag 0.
         */
        public String getContent(){
            if (this.content!= null){
                return this.content;
            }else return "";

        }
    }

    /**
     * Passes flag 0 so the superclass checks the status but leaves the body unread, then keeps the
     * raw stream for the caller to consume and close.
     */
    public static class ApiStreamResult extends ApiResult {
        InputStream inputStream;

        ApiStreamResult(HttpsURLConnection connection) throws IOException, ApiException {
            super(connection, 0);
            inputStream = connection.getInputStream();
        }

        public InputStream getInputStream() {
            return inputStream;
        }
    }

    public static class ApiLoginResult extends ApiResult {

        public static final int LOGIN_OK = 1;
        public static final int LOGIN_ERROR_WRONG_CREDENTIALS = 2;
        public static final int LOGIN_ERROR_CONNECTIVITY = 3;

        /**
         * Uses the non-throwing constructor so status codes other than 200 still yield a result.
         */
        ApiLoginResult(HttpsURLConnection connection) throws IOException {
            super(connection);
        }

        /**
         * Returns one of the three constants: any non-200 code gives LOGIN_ERROR_CONNECTIVITY;
         * with 200, an empty or "global" body gives LOGIN_OK and any other body
         * LOGIN_ERROR_WRONG_CREDENTIALS, so 200 with "global" is OK and 500 is a connectivity
         * error.
         */
        public int isLoginSuccessful() {
            if (code != 200) {
                return LOGIN_ERROR_CONNECTIVITY;
            }
            if (content != null && (content.equals("") || content.equals("global"))) {
                return LOGIN_OK;
            } else {
                return LOGIN_ERROR_WRONG_CREDENTIALS;
            }
        }
    }

    /**
     * Unchecked, so it propagates from the call methods and Single lambdas without wrapping; code
     * holds the HTTP status.
     */
    public static class ApiException extends RuntimeException {
        public int code;

        public ApiException(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /**
     * ApiResult throws this subclass for status 403 so callers can tell authentication failures
     * from other errors.
     */
    public static class BadAuthException extends ApiException {
        public BadAuthException(int code, String message) {
            super(code, message);
            this.code = code;
        }
    }
}
