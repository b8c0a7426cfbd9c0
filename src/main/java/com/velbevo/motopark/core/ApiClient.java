/*
 * Wraps the app's calls to its parking backend, plus one reverse-geocoding lookup against the
 * Google Maps web service, behind a single shared instance that must receive a Context through
 * init before any request is made. Most public methods build RequestParams, cancel whatever the
 * previous call to the same endpoint left in its dedicated AsyncHttpClient field, open a fresh
 * client and hand the reply to an anonymous AsyncHttpResponseHandler. Backend replies are
 * decrypted with CryptoUtils, their status and sessionID copied into an ApiResponse, and their
 * JSON fields copied one by one into model objects that reach the caller through the callback
 * interfaces declared at the end. Methods that need an account consult SessionManager first and
 * answer KEY_LOGIN_FAIL through the success callback without any network traffic. The moto data
 * and options data paths also write raw replies to private files, and the ticket alert methods
 * keep LiveTicketStore in step with the server.
 */
package com.velbevo.motopark.core;

import android.content.Context;
import android.content.SharedPreferences;

import cz.msebera.android.httpclient.Header;

import com.google.android.gms.maps.model.LatLng;
import com.velbevo.motopark.AppConstants;
import com.velbevo.motopark.model.AdFreqCap;
import com.velbevo.motopark.model.LiveComment;
import com.velbevo.motopark.model.GeoAddress;
import com.velbevo.motopark.model.LiveData;
import com.velbevo.motopark.model.LiveNotificationSetting;
import com.velbevo.motopark.model.LiveReportTicket;
import com.velbevo.motopark.model.ModifyRecord;
import com.velbevo.motopark.model.ParkingEntry;
import com.velbevo.motopark.model.ParkingItem;
import com.velbevo.motopark.model.User;
import com.velbevo.motopark.model.HistoryEntry;
import com.velbevo.motopark.model.SelectOptions;
import com.velbevo.motopark.model.ApiResponse;
import com.velbevo.motopark.model.PkComment;
import com.velbevo.motopark.utils.CryptoUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiClient {

    /**
     * Created eagerly when the class loads, so getInstance never returns null, but the instance
     * cannot do useful work until init has stored context: every request hands context to its
     * client for cancellation tracking and to AppLogger for logging.
     */
    private static ApiClient instance = new ApiClient();

    public static ApiClient getInstance() {
        return instance;
    }

    /**
     * The private constructor leaves getInstance as the only entry point, so every caller shares
     * the same client fields and therefore the same cancel-on-repeat behaviour per endpoint.
     */
    private ApiClient() {
    }

    /**
     * Application context stored by init. Requests are registered under it, which is what
     * cancelRequests(context, true) later uses to find them, and it also supplies the files
     * directory and the MP_PREFERENCE SharedPreferences used by the caching paths.
     */
    private Context context;

    /**
     * Private file in getFilesDir holding the last full moto data reply exactly as received, still
     * encrypted. requestMotoData writes it and getMotoDataWithCache reads it back, so both must
     * agree on this single name.
     */
    private String fileName = "data.json";

    /**
     * One client per endpoint. Each method cancels the requests of its own field before replacing
     * it, so a repeat call to the same endpoint supersedes the one still in flight, while calls to
     * different endpoints run side by side. motoDataClient is shared by the search, by-id and
     * cached loads, so any one of them cancels another that is still running.
     */
    AsyncHttpClient motoDataClient = null;
    AsyncHttpClient lastUpdateClient = null;
    AsyncHttpClient registerClient = null;
    AsyncHttpClient loginClient = null;
    AsyncHttpClient fbLoginClient = null;
    AsyncHttpClient pkParkingListClient = null;
    AsyncHttpClient pkParkingCommentsClient = null;
    AsyncHttpClient dislikeClient = null;
    AsyncHttpClient postCommentClient = null;
    AsyncHttpClient postPkParkingClient = null;
    AsyncHttpClient selectObjectClient = null;
    AsyncHttpClient adsFreqCapClient = null;
    AsyncHttpClient forceUpdateClient = null;
    AsyncHttpClient updateProfileClient = null;
    AsyncHttpClient modifyHistoryClient = null;
    AsyncHttpClient modifyRestoreClient = null;
    AsyncHttpClient modifyComparisonClient = null;
    AsyncHttpClient newParkAddClient = null;
    AsyncHttpClient notificationClient = null;
    AsyncHttpClient deleteRequestClient = null;
    AsyncHttpClient optionsDataClient = null;
    AsyncHttpClient liveDataClient = null;
    AsyncHttpClient liveReportSeenClient = null;
    AsyncHttpClient liveReportCommentsClient = null;
    AsyncHttpClient postLiveCommentClient = null;
    AsyncHttpClient liveNotificationSettingClient = null;
    AsyncHttpClient postLiveNotificationSettingClient = null;
    AsyncHttpClient geoCodingClient = null;
    AsyncHttpClient postLiveDataClient = null;
    AsyncHttpClient ticketAlertClient = null;
    AsyncHttpClient postTicketAlertClient = null;
    AsyncHttpClient completeTicketAlertClient = null;
    AsyncHttpClient editTicketAlertClient = null;

    /**
     * Must run before any request, because the handlers dereference context. Storing
     * getApplicationContext rather than the passed Context keeps the long-lived singleton from
     * holding an Activity or other short-lived Context alive.
     */
    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Shared GET for the getMotoData action, used by getMotoDataBySearch, getMotoDataById and
     * getMotoDataWithCache. When needToSave is true and lastUpdateTime is non-empty, the reply
     * first replaces the on-disk cache and the saved timestamp; the bytes are then parsed by
     * parseMotoData, which calls the callback. Passing false and null, as search and by-id do,
     * leaves the cache untouched.
     */
    public void requestMotoData(RequestParams params, final MotoDataCallback callback, final boolean needToSave, final String lastUpdateTime) {
        // Cancelling with mayInterruptIfRunning set to true stops an earlier load on this shared
        // client, so for example a search started while a cached full load is still downloading
        // ends that download rather than running next to it.
        if (motoDataClient != null) {
            motoDataClient.cancelRequests(context, true);
            motoDataClient = null;
        }

        // A new client is created on every call rather than reused, so the field always refers to
        // the client of the latest request and the cancel above always targets the newest one.
        motoDataClient = new AsyncHttpClient();
        motoDataClient.get(context, "https://api.example/m_api/v4.php?action=getMotoData", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                AppLogger.getInstance().logPage(context, "onStart url:https://api.example/m_api/v4.php?action=getMotoData");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                AppLogger.getInstance().logPage(context, "onSuccess: statusCode, " + statusCode);
                AppLogger.getInstance().logPage(context, "onSuccess: response, " + new String(responseBody));
                // An empty body is treated as a failure with the local code 999, the same code
                // this class uses for decrypt and JSON errors, which lies outside the range of
                // HTTP status codes the library reports on onFailure.
                if (responseBody.length > 0) {

                    // The cache is written only when a timestamp accompanies the call; saving
                    // bytes without one would leave getMotoDataWithCache nothing to compare, since
                    // it refuses to use the file when the saved time is empty.
                    if (needToSave && null != lastUpdateTime && !lastUpdateTime.equals("")) {
                        AppLogger.getInstance().logPage(context, "path " + context.getFilesDir() + "/" + fileName);

                        // The old file is deleted first and a failure to delete is only logged;
                        // openFileOutput with MODE_PRIVATE replaces the file's contents anyway, so
                        // the write below does not depend on the deletion succeeding.
                        try {
                            context.deleteFile(fileName);
                        } catch (Exception e) {
                            AppLogger.getInstance().logPage(context, "Ooops! Something went wrong: " + e);
                        }

                        try {
                            // The raw reply is stored before decryption, so the cached copy later
                            // goes through exactly the same decrypt and parse steps in
                            // parseMotoData as a fresh network reply. The try-with-resources
                            // closes the stream even when write throws.
                            try (FileOutputStream fOut = context.openFileOutput(fileName,
                                    Context.MODE_PRIVATE)) {
                                fOut.write(responseBody);
                            }

                            // The timestamp is recorded only after the write above returned
                            // without an exception, so a failed write never records the new time.
                            // commit writes synchronously, so the new time is persisted before
                            // parsing starts.
                            SharedPreferences.Editor editor = context.getSharedPreferences("MP_PREFERENCE", Context.MODE_PRIVATE).edit();
                            editor.putString("dataLastUpdateTime", lastUpdateTime);
                            editor.commit();
                        } catch (Exception e) {
                            AppLogger.getInstance().logPage(context, "Ooops! can not create data: " + e);
                        }
                    }

                    // Parsing runs even when saving failed, so a storage problem only costs the
                    // cache; the callback still receives the freshly downloaded list.
                    parseMotoData(responseBody, callback);

                } else {
                    callback.onMotoDataFailure(999, "empty");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
                AppLogger.getInstance().logPage(context, "onFailure: statusCode, " + statusCode);
                AppLogger.getInstance().logPage(context, "onFailure: e, " + e.toString());
                // Network and HTTP errors pass the status code reported by the library and the
                // exception's text, so callers can distinguish them from the 999 failures raised
                // while decoding.
                callback.onMotoDataFailure(statusCode, e.toString());
            }

            @Override
            public void onRetry(int retryNo) {
                // called when request is retried
                AppLogger.getInstance().logPage(context, "onRetry, " + retryNo);
            }
        });
    }

    /**
     * Decrypts a moto data reply, whether downloaded or read from the cache file, and turns its
     * data array into ParkingItem objects. The whole body sits in one try, so a decrypt failure or
     * malformed top-level JSON ends in onMotoDataFailure with 999 and the exception text; inside,
     * every field has its own try, so a missing or malformed field leaves only that field at the
     * ParkingItem default while the item is still added to the list.
     */
    private void parseMotoData(byte[] responseBody, final MotoDataCallback callback) {
        try {
            // The body is decoded with the platform default charset before decryption;
            // CryptoUtils.decrypt works on that string and returns the JSON text.
            String output = new String(responseBody);
            output = CryptoUtils.decrypt(output);
            AppLogger.getInstance().logPage(context, "decrypt: " + output);

            JSONObject jsonObject = new JSONObject(output);
            ApiResponse response = new ApiResponse();
            // A missing or non-integer status, or any exception from fromCode, falls back to
            // KEY_ERROR instead of failing the parse, so callers still get onMotoDataSuccess and
            // must check response.result to know whether the server accepted the request.
            try {
                response.result = AppConstants.ResultCode.fromCode(jsonObject.getInt("status"));
            } catch (Exception e) {
                response.result = AppConstants.ResultCode.KEY_ERROR;
            }
            // sessionID is optional in the reply; when it is absent the ApiResponse keeps whatever
            // default the model gives it and nothing is logged.
            try {
                response.sessionID = jsonObject.getString("sessionID");
            } catch (Exception e) {
            }

            ArrayList<ParkingItem> dataList = new ArrayList<ParkingItem>();

            // A reply without a data array still ends in onMotoDataSuccess with an empty list, so
            // an empty result and a missing key look the same to callers.
            JSONArray data = null;
            try {
                data = jsonObject.getJSONArray("data");
            } catch (Exception e) {
            }

            if (data != null) {
                for (int i = 0; i < data.length(); i++) {
                    ParkingItem object = new ParkingItem();
                    try {
                        // Numeric fields arrive as strings and are parsed explicitly: an id of
                        // "12" becomes 12, while "" or "12.5" throws NumberFormatException, which
                        // is swallowed and leaves id at its default. data.getJSONObject(i) is
                        // looked up again for every field, so a non-object entry fails every field
                        // but still adds an empty item.
                        object.id = Integer.parseInt(data.getJSONObject(i).getString("id"));
                    } catch (Exception e) {
                    }
                    try {
                        // Title and address are read from keys built with LocaleManager's current
                        // language name, so the same record gives different text per language and
                        // a language without matching keys leaves both fields unset.
                        object.title = data.getJSONObject(i).getString("title_" + LocaleManager.getInstance().getLangName());
                    } catch (Exception e) {
                    }
                    try {
                        object.typeId = Integer.parseInt(data.getJSONObject(i).getString("type"));
                    } catch (Exception e) {
                    }
                    try {
                        object.district = data.getJSONObject(i).getString("districtName");
                    } catch (Exception e) {
                    }
                    try {
                        object.photo = data.getJSONObject(i).getString("photo");
                    } catch (Exception e) {
                    }
                    try {
                        // nops is the parking-space count; like the other integer fields it must
                        // be a plain integer string to be taken.
                        object.parkingSpaces = Integer.parseInt(data.getJSONObject(i).getString("nops"));
                    } catch (Exception e) {
                    }
                    try {
                        object.petrol = data.getJSONObject(i).getString("oilbrandName");
                    } catch (Exception e) {
                    }

                    try {
                        object.address = data.getJSONObject(i).getString("address_" + LocaleManager.getInstance().getLangName());
                    } catch (Exception e) {
                    }
                    try {
                        object.typeName = data.getJSONObject(i).getString("typeName");
                    } catch (Exception e) {
                    }
                    try {
                        object.priceHourly = data.getJSONObject(i).getString("price_hr");
                    } catch (Exception e) {
                    }
                    try {
                        object.priceDay = data.getJSONObject(i).getString("price_day");
                    } catch (Exception e) {
                    }
                    try {
                        object.priceNight = data.getJSONObject(i).getString("price_night");
                    } catch (Exception e) {
                    }
                    try {
                        object.priceFullDay = data.getJSONObject(i).getString("price_fullday");
                    } catch (Exception e) {
                    }
                    try {
                        object.priceMonthly = data.getJSONObject(i).getString("price_month");
                    } catch (Exception e) {
                    }
                    try {
                        object.tel = data.getJSONObject(i).getString("tel");
                    } catch (Exception e) {
                    }
                    try {
                        object.remarks = data.getJSONObject(i).getString("remark");
                    } catch (Exception e) {
                    }
                    try {
                        object.addAdmin = data.getJSONObject(i).getString("add_admin");
                    } catch (Exception e) {
                    }
                    try {
                        object.addDate = data.getJSONObject(i).getString("addDate");
                    } catch (Exception e) {
                    }
                    try {
                        // numberofupdate becomes editCount; together with edit_admin and editDate
                        // it describes the last edit of the record.
                        object.editCount = Integer.parseInt(data.getJSONObject(i).getString("numberofupdate"));
                    } catch (Exception e) {
                    }
                    try {
                        object.editAdmin = data.getJSONObject(i).getString("edit_admin");
                    } catch (Exception e) {
                    }
                    try {
                        object.editDate = data.getJSONObject(i).getString("editDate");
                    } catch (Exception e) {
                    }
                    try {
                        // map_x is stored as lat and map_y as lng. postLiveData, postTicketAlert
                        // and getLiveGeoCoding send and read coordinates with the same pairing, so
                        // the two keys must stay matched this way throughout the class.
                        object.lat = Double.valueOf(data.getJSONObject(i).getString("map_x"));
                    } catch (Exception e) {
                    }
                    try {
                        object.lng = Double.valueOf(data.getJSONObject(i).getString("map_y"));
                    } catch (Exception e) {
                    }
                    try {
                        // The camera fields heading, pitch and field of view use Double.valueOf
                        // like the coordinates, so each needs a plain decimal string; an empty
                        // value leaves that field at its default without affecting the others.
                        object.mapHeading = Double.valueOf(data.getJSONObject(i).getString("map_heading"));
                    } catch (Exception e) {
                    }
                    try {
                        object.mapPitch = Double.valueOf(data.getJSONObject(i).getString("map_pitch"));
                    } catch (Exception e) {
                    }
                    try {
                        object.mapFov = Double.valueOf(data.getJSONObject(i).getString("map_fov"));
                    } catch (Exception e) {
                    }

                    // Every array entry produces exactly one ParkingItem, even if all of its
                    // fields failed to parse, so the list length always equals data.length().
                    dataList.add(object);
                }
            }

            // The items reach the callback in the server's order together with the parsed status,
            // whether that status is success or not.
            callback.onMotoDataSuccess(response, dataList);
        } catch (Exception e) {
            // Decrypt errors, JSON syntax errors and anything else thrown outside the per-field
            // tries end here with 999 and the exception text.
            AppLogger.getInstance().logPage(context, "decrypt error: " + e);
            callback.onMotoDataFailure(999, e.toString());
        }
    }

    /**
     * Builds a filtered query and runs it through requestMotoData with needToSave false, so a
     * search page never replaces the full-list cache. _coordinate must be non-null because its
     * latitude and longitude are read without a check, and _searchKey is sent as given.
     */
    public void getMotoDataBySearch(int _page, String _searchKey, LatLng _coordinate, int _type, int _oilBrand, int _district, final MotoDataCallback callback) {
        RequestParams params = new RequestParams();
        // Parameters are sent as a GET query string; the action itself is already part of the URL
        // in requestMotoData.
        params.put("page", _page);
        params.put("search", _searchKey);
        params.put("lat", _coordinate.latitude);
        params.put("lng", _coordinate.longitude);
        params.put("Lang", LocaleManager.getInstance().getLangName());
        // A filter id of zero or below means no filter, and the key is then left out instead of
        // being sent as 0. For example type 3, oil brand 0 and district 0 add only type=3 to the
        // always-present page, search, lat, lng and Lang.
        if (_type > 0) {
            params.put("type", _type);
        }
        if (_oilBrand > 0) {
            params.put("oilbrand", _oilBrand);
        }
        if (_district > 0) {
            params.put("district", _district);
        }
        // needToSave false and a null timestamp keep the cache branch in requestMotoData from
        // running.
        requestMotoData(params, callback, false, null);
    }

    /**
     * Loads the full list with a cache check. It first asks the server for its last update time,
     * then either parses data.json when the saved timestamp equals it and the file exists, or
     * downloads with lite set to 1 and page 0 and saves that reply under the new timestamp. A
     * failed timestamp request goes straight to onMotoDataFailure with the same status and
     * message.
     */
    public void getMotoDataWithCache(final MotoDataCallback callback) {
        // The full list is never requested before the timestamp is known, because the timestamp
        // decides between the file and the network and is also what gets saved with a fresh
        // download.
        getLastUpdateTime(new LastUpdateCallback() {
            @Override
            public void onLastUpdateSuccess(ApiResponse response, String lastUpdateTime) {
                AppLogger.getInstance().logPage(context, "last update time: " + lastUpdateTime);

                // Same preferences file and key that requestMotoData writes to; an empty string
                // means no download has ever been saved.
                SharedPreferences appPref = context.getSharedPreferences("MP_PREFERENCE", Context.MODE_PRIVATE);
                String savedLastUpdateTime = appPref.getString("dataLastUpdateTime", "");
                AppLogger.getInstance().logPage(context, "default obj last update time: " + savedLastUpdateTime);

                File file = new File(context.getFilesDir(), fileName);
                // All conditions are needed: an empty saved time means nothing was cached, a
                // different time means the server has newer data, and a missing file means the
                // timestamp outlived its file. Example: saved "100", server "100" and the file
                // present reads the cache; server "101" downloads and saves under "101".
                if (null != savedLastUpdateTime && !savedLastUpdateTime.equals("") &&
                        savedLastUpdateTime.equals(lastUpdateTime) && file.exists()) {
                    AppLogger.getInstance().logPage(context, "no need update");
                    byte[] fileBody;
                    try {
                        // The buffer is sized from file.length() cast to int, and the file is read
                        // with a single read call into it; the stream is closed by
                        // try-with-resources before parsing.
                        fileBody = new byte[(int) file.length()];
                        try (BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file))) {
                            buf.read(fileBody, 0, fileBody.length);
                        }

                        // Only errors while reading the file reach the catch below; parseMotoData
                        // handles its own decrypt and JSON errors and reports them through
                        // onMotoDataFailure.
                        parseMotoData(fileBody, callback);
                    } catch (Exception e) {
                        AppLogger.getInstance().logPage(context, "read file error");
                        // When the cache cannot be read, the same full download as the update
                        // branch runs, and a successful reply rewrites the cache under
                        // lastUpdateTime.
                        RequestParams params = new RequestParams();
                        params.put("lite", 1);
                        params.put("page", 0);
                        params.put("Lang", LocaleManager.getInstance().getLangName());
                        requestMotoData(params, callback, true, lastUpdateTime);
                    }
                } else {
                    // The timestamps differ, nothing was saved, or the file is gone, so the full
                    // list is fetched in lite form starting at page 0.
                    AppLogger.getInstance().logPage(context, "need to update");
                    RequestParams params = new RequestParams();
                    params.put("lite", 1);
                    params.put("page", 0);
                    params.put("Lang", LocaleManager.getInstance().getLangName());
                    // needToSave true together with the server's time makes this download become
                    // the new cache.
                    requestMotoData(params, callback, true, lastUpdateTime);
                }
            }

            @Override
            public void onLastUpdateFailure(int statusCode, String message) {
                // The failure is logged and forwarded unchanged, so callers cannot tell a
                // timestamp failure from a list failure by its arguments.
                AppLogger.getInstance().logPage(context, "onFailure: error handling:getList statusCode: " + statusCode);
                AppLogger.getInstance().logPage(context, "onFailure: error handling:getList error: , " + message);
                callback.onMotoDataFailure(statusCode, message);
            }
        });
    }

    /**
     * Fetches a single record by id through the shared requestMotoData path; the reply is parsed
     * like a list, usually of one item, and never cached.
     */
    public void getMotoDataById(int _id, final MotoDataCallback callback) {
        RequestParams params = new RequestParams();
        params.put("id", _id);
        params.put("Lang", LocaleManager.getInstance().getLangName());
        // Shares motoDataClient with the other loaders, so opening one record cancels a list or
        // search still loading.
        requestMotoData(params, callback, false, null);
    }

    /**
     * Asks the server when the data set last changed. The value is the lastUpdate string of the
     * first element of the data array; if the array exists but that element or key is missing, "0"
     * is reported as success, which getMotoDataWithCache then compares and saves like any other
     * time. A missing array or empty body is reported as failure with 999.
     */
    public void getLastUpdateTime(final LastUpdateCallback callback) {
        if (lastUpdateClient != null) {
            lastUpdateClient.cancelRequests(context, true);
            lastUpdateClient = null;
        }

        lastUpdateClient = new AsyncHttpClient();
        // No parameters are sent; the request carries only the action in its URL.
        lastUpdateClient.get(context, "https://api.example/m_api/v4.php?action=getMotoDataLastUpdateTime", null, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                AppLogger.getInstance().logPage(context, "onStart url:https://api.example/m_api/v4.php?action=getMotoDataLastUpdateTime");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                AppLogger.getInstance().logPage(context, "onSuccess: statusCode, " + statusCode);
                AppLogger.getInstance().logPage(context, "onSuccess: response, " + new String(responseBody));
                // Empty replies are rejected before decryption, since an empty string cannot hold
                // the status or data the caller needs.
                if (responseBody.length > 0) {
                    try {
                        String output = new String(responseBody);
                        output = CryptoUtils.decrypt(output);
                        AppLogger.getInstance().logPage(context, "decrypt: " + output);

                        JSONObject jsonObject = new JSONObject(output);
                        ApiResponse response = new ApiResponse();
                        try {
                            response.result = AppConstants.ResultCode.fromCode(jsonObject.getInt("status"));
                        } catch (Exception e) {
                            response.result = AppConstants.ResultCode.KEY_ERROR;
                        }
                        try {
                            response.sessionID = jsonObject.getString("sessionID");
                        } catch (Exception e) {
                        }

                        // "0" is the fallback time used whenever the data array lacks a readable
                        // first element.
                        String lastUpdateTime = "0";
                        JSONArray data = null;
                        try {
                            data = jsonObject.getJSONArray("data");
                        } catch (Exception e) {
                        }

                        // The array's presence, not its content, decides between success and
                        // failure: an empty array still counts as success with "0".
                        if (data != null) {
                            try {
                                lastUpdateTime = data.getJSONObject(0).getString("lastUpdate");
                            } catch (Exception e) {
                            }
                            // The status is not checked here, so a non-success status that still
                            // comes with a data array reaches onLastUpdateSuccess.
                            callback.onLastUpdateSuccess(response, lastUpdateTime);
                        } else {
                            // Without a data array there is no time to compare, so this is
                            // reported as a failure with the message empty.
                            callback.onLastUpdateFailure(999, "empty");
                        }
                    } catch (Exception e) {
                        AppLogger.getInstance().logPage(context, "decrypt error: " + e);
                        callback.onLastUpdateFailure(999, e.toString());
                    }
                } else {
                    callback.onLastUpdateFailure(999, "empty");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
                AppLogger.getInstance().logPage(context, "onFailure: statusCode, " + statusCode);
                AppLogger.getInstance().logPage(context, "onFailure: e, " + e.toString());
                callback.onLastUpdateFailure(statusCode, e.toString());
            }

            @Override
            public void onRetry(int retryNo) {
                // called when request is retried
                AppLogger.getInstance().logPage(context, "onRetry, " + retryNo);
            }
        });
    }

    /**
     * Posts caller-built registration parameters and reports only status and sessionID; any other
     * fields in the reply are ignored.
     */
    public void register(RequestParams params, final ResultCallback callback) {
        if (registerClient != null) {
            registerClient.cancelRequests(context, true);
            registerClient = null;
        }

        registerClient = new AsyncHttpClient();
        // POST sends the caller's fields as a form body; the action is fixed in the URL.
        registerClient.post(context, "https://api.example/m_api/v4.php?action=register", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                AppLogger.getInstance().logPage(context, "onStart url:https://api.example/m_api/v4.php?action=register");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                AppLogger.getInstance().logPage(context, "onSuccess: statusCode, " + statusCode);
                AppLogger.getInstance().logPage(context, "onSuccess: response, " + new String(responseBody));
                if (responseBody.length > 0) {
                    try {
                        String output = new String(responseBody);
                        output = CryptoUtils.decrypt(output);
                        AppLogger.getInstance().logPage(context, "decrypt: " + output);

                        JSONObject jsonObject = new JSONObject(output);
                        ApiResponse response = new ApiResponse();
                        try {
                            response.result = AppConstants.ResultCode.fromCode(jsonObject.getInt("status"));
                        } catch (Exception e) {
                            response.result = AppConstants.ResultCode.KEY_ERROR;
                        }
                        try {
                            response.sessionID = jsonObject.getString("sessionID");
                        } catch (Exception e) {
                        }

                        // Success here only means the reply decoded; whether the registration was
                        // accepted is carried in response.result.
                        callback.onResultSuccess(response);
                    } catch (Exception e) {
                        AppLogger.getInstance().logPage(context, "decrypt error: " + e);
                        // Any decrypt or JSON error leaves the caller without a status, so it is
                        // reported as failure with 999.
                        callback.onResultFailure(999, e.toString());
                    }
                } else {
                    callback.onResultFailure(999, "empty");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
                AppLogger.getInstance().logPage(context, "onFailure: statusCode, " + statusCode);
                AppLogger.getInstance().logPage(context, "onFailure: e, " + e.toString());
                callback.onResultFailure(statusCode, e.toString());
            }

            @Override
            public void onRetry(int retryNo) {
                // called when request is retried
                AppLogger.getInstance().logPage(context, "onRetry, " + retryNo);
            }
        });
    }

    /**
     * Posts caller-supplied login parameters and turns the reply's data object into a User. Here
     * data is a single object, not an array, and when it is missing the callback still gets a User
     * with default fields, so response.result alone decides whether the login worked.
     */
    public void login(RequestParams params, final LoginCallback callback) {
        if (loginClient != null) {
            loginClient.cancelRequests(context, true);
            loginClient = null;
        }

        loginClient = new AsyncHttpClient();
        loginClient.post(context, "https://api.example/m_api/v4.php?action=login", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                AppLogger.getInstance().logPage(context, "onStart url:https://api.example/m_api/v4.php?action=login");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                AppLogger.getInstance().logPage(context, "onSuccess: statusCode, " + statusCode);
                // the body carries the account credentials, so only its size is logged
                AppLogger.getInstance().logPage(context, "onSuccess: response length, " + responseBody.length);
                // The whole reply is decrypted first; only its length is logged in place of the
                // text.
                if (responseBody.length > 0) {
                    try {
                        String output = new String(responseBody);
                        output = CryptoUtils.decrypt(output);
                        AppLogger.getInstance().logPage(context, "decrypt: length " + output.length());

                        // Status falls back to KEY_ERROR when unreadable, exactly as in the other
                        // handlers, so a garbled status still reaches onLoginSuccess.
                        JSONObject jsonObject = new JSONObject(output);
                        ApiResponse response = new ApiResponse();
                        try {
                            response.result = AppConstants.ResultCode.fromCode(jsonObject.getInt("status"));
                        } catch (Exception e) {
                            response.result = AppConstants.ResultCode.KEY_ERROR;
                        }
                        try {
                            response.sessionID = jsonObject.getString("sessionID");
                        } catch (Exception e) {
                        }

                        // The User is created before the data lookup so a reply without data still
                        // delivers a non-null object.
                        User user = new User();

                        JSONObject data = null;
                        try {
                            data = jsonObject.getJSONObject("data");
                        } catch (Exception e) {
                        }

                        // Each user field is read separately, so a reply missing email still fills
                        // id, name and password. id is read with getInt, which also accepts a
                        // numeric string, while the rest are read as strings.
                        if (data != null) {
                            try {
                                user.id = data.getInt("id");
                            } catch (Exception e) {
                            }
                            try {
                                user.nickname = data.getString("name");
                            } catch (Exception e) {
                            }
                            try {
                                user.email = data.getString("email");
                            } catch (Exception e) {
                            }
                            try {
                                // The password value from the reply is copied into the User as
                                // returned, with no further processing in this method.
                                user.password = data.getString("password");
                            } catch (Exception e) {
                            }
                        }

                        // Called for every decodable reply, including non-success statuses,
                        // together with whatever user fields were present.
                        callback.onLoginSuccess(response, user);
                    } catch (Exception e) {
                        AppLogger.getInstance().logPage(context, "decrypt error: " + e);
                        callback.onLoginFailure(999, e.toString());
                    }
                } else {
                    callback.onLoginFailure(999, "empty");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
                AppLogger.getInstance().logPage(context, "onFailure: statusCode, " + statusCode);
                AppLogger.getInstance().logPage(context, "onFailure: e, " + e.toString());
                callback.onLoginFailure(statusCode, e.toString());
            }

            @Override
            public void onRetry(int retryNo) {
                // called when request is retried
                AppLogger.getInstance().logPage(context, "onRetry, " + retryNo);
            }
        });
    }

    /**
     * Same flow as login against the fblogin action. It has its own client field and callback
     * type, so a social sign-in and a password sign-in do not cancel each other.
     */
    public void loginWithFacebook(RequestParams params, final FbLoginCallback callback) {
        if (fbLoginClient != null) {
            fbLoginClient.cancelRequests(context, true);
            fbLoginClient = null;
        }

        fbLoginClient = new AsyncHttpClient();
        // The caller supplies the parameters, so this method adds nothing to them.
        fbLoginClient.post(context, "https://api.example/m_api/v4.php?action=fblogin", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                AppLogger.getInstance().logPage(context, "onStart url:https://api.example/m_api/v4.php?action=fblogin");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                AppLogger.getInstance().logPage(context, "onSuccess: statusCode, " + statusCode);
                // the body carries the account credentials, so only its size is logged
                AppLogger.getInstance().logPage(context, "onSuccess: response length, " + responseBody.length);
                if (responseBody.length > 0) {
                    try {
                        String output = new String(responseBody);
                        output = CryptoUtils.decrypt(output);
                        AppLogger.getInstance().logPage(context, "decrypt: length " + output.length());

                        JSONObject jsonObject = new JSONObject(output);
                        ApiResponse response = new ApiResponse();
                        try {
                            response.result = AppConstants.ResultCode.fromCode(jsonObject.getInt("status"));
                        } catch (Exception e) {
                            response.result = AppConstants.ResultCode.KEY_ERROR;
                        }
                        try {
                            response.sessionID = jsonObject.getString("sessionID");
                        } catch (Exception e) {
                        }

                        // The same User parsing as login: a missing data object yields a default
                        // User and the status decides success.
                        User user = new User();

                        JSONObject data = null;
                        try {
                            data = jsonObject.getJSONObject("data");
                        } catch (Exception e) {
                        }

                        if (data != null) {
                            try {
                                user.id = data.getInt("id");
                            } catch (Exception e) {
                            }
                            try {
                                user.nickname = data.getString("name");
                            } catch (Exception e) {
                            }
                            try {
                                user.email = data.getString("email");
                            } catch (Exception e) {
                            }
                            try {
                                user.password = data.getString("password");
                            } catch (Exception e) {
                            }
                        }

                        // Reported through onFbLoginSuccess even when the server status is not
                        // success.
                        callback.onFbLoginSuccess(response, user);
                    } catch (Exception e) {
                        AppLogger.getInstance().logPage(context, "decrypt error: " + e);
                        callback.onFbLoginFailure(999, e.toString());
                    }
                } else {
                    callback.onFbLoginFailure(999, "empty");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
                AppLogger.getInstance().logPage(context, "onFailure: statusCode, " + statusCode);
                AppLogger.getInstance().logPage(context, "onFailure: e, " + e.toString());
                callback.onFbLoginFailure(statusCode, e.toString());
            }

            @Override
            public void onRetry(int retryNo) {
                // called when request is retried
                AppLogger.getInstance().logPage(context, "onRetry, " + retryNo);
            }
        });
    }

    /**
     * Loads one page of entries, optionally for a single parking id. Ids of zero or below are sent
     * as an empty pid value instead of being left out, so the key is always present.
     */
    public void getPkParkingList(int parkingId, int _page, final PkListCallback callback) {
        if (pkParkingListClient != null) {
            pkParkingListClient.cancelRequests(context, true);
            pkParkingListClient = null;
        }

        RequestParams params = new RequestParams();
        // The conditional yields an empty string when parkingId is zero or below and the integer
        // otherwise; -1 and 0 both send an empty pid, while 42 sends 42.
        params.put("pid", parkingId <= 0 ? "" : parkingId);
        params.put("page", _page);
        params.put("Lang", LocaleManager.getInstance().getLangName());
        pkParkingListClient = new AsyncHttpClient();
        pkParkingListClient.get(context, "https://api.example/m_api/v4.php?action=pkparkingList", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                AppLogger.getInstance().logPage(context, "onStart url:https://api.example/m_api/v4.php?action=pkparkingList");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                AppLogger.getInstance().logPage(context, "onSuccess: statusCode, " + statusCode);
                AppLogger.getInstance().logPage(context, "onSuccess: response, " + new String(responseBody));
                if (responseBody.length > 0) {
                    try {
                        String output = new String(responseBody);
                        output = CryptoUtils.decrypt(output);
                        AppLogger.getInstance().logPage(context, "decrypt: " + output);

                        JSONObject jsonObject = new JSONObject(output);
                        ApiResponse response = new ApiResponse();
                        try {
                            response.result = AppConstants.ResultCode.fromCode(jsonObject.getInt("status"));
                        } catch (Exception e) {
                            response.result = AppConstants.ResultCode.KEY_ERROR;
                        }
                        try {
                            response.sessionID = jsonObject.getString("sessionID");
                        } catch (Exception e) {
                        }

                        ArrayList<ParkingEntry> dataList = new ArrayList<ParkingEntry>();

                        JSONArray data = null;
                        try {
                            data = jsonObject.getJSONArray("data");
                        } catch (Exception e) {
                        }

                        // An empty or missing array gives success with an empty list, which lets a
                        // caller treat the end of paging the same as no data.
                        if (data != null) {
                            for (int i = 0; i < data.length(); i++) {
                                ParkingEntry object = new ParkingEntry();
                                try {
                                    // Each entry's id is parsed from a string; entries whose id
                                    // cannot be parsed keep the default id but are still listed.
                                    object.id = Integer.parseInt(data.getJSONObject(i).getString("id"));
                                } catch (Exception e) {
                                }
                                try {
                                    object.username = data.getJSONObject(i).getString("username");
                                } catch (Exception e) {
                                }
                                try {
                                    object.name = data.getJSONObject(i).getString("name");
                                } catch (Exception e) {
                                }
                                try {
                                    object.date = data.getJSONObject(i).getString("date");
                                } catch (Exception e) {
                                }
                                try {
                                    object.photo = data.getJSONObject(i).getString("photo");
                                } catch (Exception e) {
                                }
                                try {
                                    object.extraDescription = data.getJSONObject(i).getString("content");
                                } catch (Exception e) {
                                }
                                try {
                                    // dislike and comments are counts parsed from strings;
                                    // non-numeric text leaves the count at its default.
                                    object.dislikeCount = Integer.parseInt(data.getJSONObject(i).getString("dislike"));
                                } catch (Exception e) {
                                }
                                try {
                                    object.commentCount = Integer.parseInt(data.getJSONObject(i).getString("comments"));
                                } catch (Exception e) {
                                }

                                dataList.add(object);
                            }
                        }

                        // The list keeps the server's order and goes to the caller with the parsed
                        // status.
                        callback.onPkListSuccess(response, dataList);
                    } catch (Exception e) {
                        AppLogger.getInstance().logPage(context, "decrypt error: " + e);
                        callback.onPkListFailure(999, e.toString());
                    }
                } else {
                    callback.onPkListFailure(999, "empty");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
                AppLogger.getInstance().logPage(context, "onFailure: statusCode, " + statusCode);
                AppLogger.getInstance().logPage(context, "onFailure: e, " + e.toString());
                callback.onPkListFailure(statusCode, e.toString());
            }

            @Override
            public void onRetry(int retryNo) {
                // called when request is retried
                AppLogger.getInstance().logPage(context, "onRetry, " + retryNo);
            }
        });
    }

    /**
     * Loads one page of comments for the thread given by threadId, which is sent as tid with page
     * and Lang as GET parameters.
     */
    public void getPkParkingComments(final int threadId, int _page, final PkCommentsCallback callback) {
        if (pkParkingCommentsClient != null) {
            pkParkingCommentsClient.cancelRequests(context, true);
            pkParkingCommentsClient = null;
        }

        RequestParams params = new RequestParams();
        // tid is sent as given, with no check for zero or negative values, unlike the pid handling
        // in getPkParkingList.
        params.put("tid", threadId);
        params.put("page", _page);
        params.put("Lang", LocaleManager.getInstance().getLangName());
        pkParkingCommentsClient = new AsyncHttpClient();
        pkParkingCommentsClient.get(context, "https://api.example/m_api/v4.php?action=pkparkingComments", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                AppLogger.getInstance().logPage(context, "onStart url:https://api.example/m_api/v4.php?action=pkparkingComments");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                AppLogger.getInstance().logPage(context, "onSuccess: statusCode, " + statusCode);
                AppLogger.getInstance().logPage(context, "onSuccess: response, " + new String(responseBody));
                if (responseBody.length > 0) {
                    try {
                        String output = new String(responseBody);
                        output = CryptoUtils.decrypt(output);
                        AppLogger.getInstance().logPage(context, "decrypt: " + output);

                        JSONObject jsonObject = new JSONObject(output);
                        ApiResponse response = new ApiResponse();
                        try {
                            response.result = AppConstants.ResultCode.fromCode(jsonObject.getInt("status"));
                        } catch (Exception e) {
                            response.result = AppConstants.ResultCode.KEY_ERROR;
                        }
                        try {
                            response.sessionID = jsonObject.getString("sessionID");
                        } catch (Exception e) {
                        }

                        ArrayList<PkComment> dataList = new ArrayList<PkComment>();

                        JSONArray data = null;
                        try {
                            data = jsonObject.getJSONArray("data");
                        } catch (Exception e) {
                        }

                        // Comments carry username, name, date and text only, without an id, so
                        // their order in the list is the only key the caller has.
                        if (data != null) {
                            for (int i = 0; i < data.length(); i++) {
                                PkComment object = new PkComment();
                                try {
                                    object.username = data.getJSONObject(i).getString("username");
                                } catch (Exception e) {
                                }
                                try {
                                    object.name = data.getJSONObject(i).getString("name");
                                } catch (Exception e) {
                                }
                                try {
                                    object.date = data.getJSONObject(i).getString("date");
                                } catch (Exception e) {
                                }
                                try {
                                    object.comment = data.getJSONObject(i).getString("comment");
                                } catch (Exception e) {
                                }

                                dataList.add(object);
                            }
                        }

                        // An empty page reaches onPkCommentsSuccess with an empty list.
                        callback.onPkCommentsSuccess(response, dataList);
                    } catch (Exception e) {
                        AppLogger.getInstance().logPage(context, "decrypt error: " + e);
                        callback.onPkCommentsFailure(999, e.toString());
                    }
                } else {
                    callback.onPkCommentsFailure(999, "empty");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
                AppLogger.getInstance().logPage(context, "onFailure: statusCode, " + statusCode);
                AppLogger.getInstance().logPage(context, "onFailure: e, " + e.toString());
                callback.onPkCommentsFailure(statusCode, e.toString());
            }

            @Override
            public void onRetry(int retryNo) {
                // called when request is retried
                AppLogger.getInstance().logPage(context, "onRetry, " + retryNo);
            }
        });
    }

    /**
     * Posts a comment on a thread, sending anonymous as 1 or 0. Without a login it returns at
     * once, calling onResultSuccess synchronously with KEY_LOGIN_FAIL and an empty sessionID, so
     * callers must check response.result and be ready for the callback to run before this method
     * returns.
     */
    public void postComment(int threadId, String _comment, boolean _anonymous, final ResultCallback callback) {
        // The login check comes before the cancel, so a logged-out call leaves any earlier comment
        // post still running.
        if (!SessionManager.getInstance().isLoggedIn()) {
            ApiResponse response = new ApiResponse();
            response.result = AppConstants.ResultCode.KEY_LOGIN_FAIL;
            response.sessionID = "";
            callback.onResultSuccess(response);
            return;
        }

        // Only one comment post runs at a time; a second post cancels the first before sending its
        // own.
        if (postCommentClient != null) {
            postCommentClient.cancelRequests(context, true);
            postCommentClient = null;
        }

        RequestParams params = new RequestParams();
        params.put("tid", threadId);
        params.put("comment", _comment);
        // The boolean becomes 1 or 0 because the form body carries text values.
        params.put("anonymous", _anonymous ? 1 : 0);
        params.put("Lang", LocaleManager.getInstance().getLangName());
        // Reading sessionID relies on the login check above having passed; the session identifies
        // the author on the server.
        params.put("sessionID", SessionManager.getInstance().getCurrentUser().sessionID);
        postCommentClient = new AsyncHttpClient();
        postCommentClient.post(context, "https://api.example/m_api/v4.php?action=postComment", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                AppLogger.getInstance().logPage(context, "onStart url:https://api.example/m_api/v4.php?action=postComment");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                AppLogger.getInstance().logPage(context, "onSuccess: statusCode, " + statusCode);
                AppLogger.getInstance().logPage(context, "onSuccess: response, " + new String(responseBody));
                if (responseBody.length > 0) {
                    try {
                        String output = new String(responseBody);
                        output = CryptoUtils.decrypt(output);
                        AppLogger.getInstance().logPage(context, "decrypt: " + output);

                        JSONObject jsonObject = new JSONObject(output);
                        ApiResponse response = new ApiResponse();
                        try {
                            response.result = AppConstants.ResultCode.fromCode(jsonObject.getInt("status"));
                        } catch (Exception e) {
                            response.result = AppConstants.ResultCode.KEY_ERROR;
                        }
                        try {
                            response.sessionID = jsonObject.getString("sessionID");
                        } catch (Exception e) {
                        }

                        callback.onResultSuccess(response);
                    } catch (Exception e) {
                        AppLogger.getInstance().logPage(context, "decrypt error: " + e);
                        callback.onResultFailure(999, e.toString());
                    }
                } else {
                    callback.onResultFailure(999, "empty");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
                AppLogger.getInstance().logPage(context, "onFailure: statusCode, " + statusCode);
                AppLogger.getInstance().logPage(context, "onFailure: e, " + e.toString());
                callback.onResultFailure(statusCode, e.toString());
            }

            @Override
            public void onRetry(int retryNo) {
                // called when request is retried
                AppLogger.getInstance().logPage(context, "onRetry, " + retryNo);
            }
        });
    }

    /**
     * Sends a dislike for a thread. tid and Lang travel in the URL query, while sessionID goes in
     * the POST body. The logged-out shortcut passes an empty ParkingEntry with KEY_LOGIN_FAIL, so
     * the callback always receives a non-null entry.
     */
    public void dislikePkParking(final int threadId, final DislikeCallback callback) {
        if (!SessionManager.getInstance().isLoggedIn()) {
            ApiResponse response = new ApiResponse();
            response.result = AppConstants.ResultCode.KEY_LOGIN_FAIL;
            response.sessionID = "";
            // An empty entry keeps callers free of null checks; its counts are only defaults and
            // carry no meaning.
            callback.onDislikeSuccess(response, new ParkingEntry());
            return;
        }

        if (dislikeClient != null) {
            dislikeClient.cancelRequests(context, true);
            dislikeClient = null;
        }

        RequestParams params = new RequestParams();
        // Only the session goes into the body; everything else is in the URL built below.
        params.put("sessionID", SessionManager.getInstance().getCurrentUser().sessionID);
        dislikeClient = new AsyncHttpClient();
        // The URL is built by string concatenation, so threadId appears as its decimal text, for
        // example tid=57.
        dislikeClient.post(context, "https://api.example/m_api/v4.php?action=pkparkingDislike&tid=" + threadId + "&Lang=" + LocaleManager.getInstance().getLangName(), params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                AppLogger.getInstance().logPage(context, "onStart url:https://api.example/m_api/v4.php?action=pkparkingDislike&tid=" + threadId + "&Lang=" + LocaleManager.getInstance().getLangName());
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                AppLogger.getInstance().logPage(context, "onSuccess: statusCode, " + statusCode);
                AppLogger.getInstance().logPage(context, "onSuccess: response, " + new String(responseBody));
                if (responseBody.length > 0) {
                    try {
                        String output = new String(responseBody);
                        output = CryptoUtils.decrypt(output);
                        AppLogger.getInstance().logPage(context, "decrypt: " + output);

                        JSONObject jsonObject = new JSONObject(output);
                        ApiResponse response = new ApiResponse();
                        try {
                            response.result = AppConstants.ResultCode.fromCode(jsonObject.getInt("status"));
                        } catch (Exception e) {
                            response.result = AppConstants.ResultCode.KEY_ERROR;
                        }
                        try {
                            response.sessionID = jsonObject.getString("sessionID");
                        } catch (Exception e) {
                        }

                        // The entry returned here carries only the updated dislike and comment
                        // counts; its other fields stay at their defaults, so only those two
                        // counts reflect the server.
                        ParkingEntry entry = new ParkingEntry();

                        JSONObject data = null;
                        try {
                            data = jsonObject.getJSONObject("data");
                        } catch (Exception e) {
                        }

                        // A reply without a data object still calls onDislikeSuccess, leaving both
                        // counts at their defaults.
                        if (data != null) {
                            try {
                                entry.dislikeCount = Integer.parseInt(data.getString("dislike"));
                            } catch (Exception e) {
                            }
                            try {
                                entry.commentCount = Integer.parseInt(data.getString("comments"));
                            } catch (Exception e) {
                            }
                        }

                        // The parsed status travels with the entry, so a refused dislike can still
                        // be told apart from a counted one.
                        callback.onDislikeSuccess(response, entry);
                    } catch (Exception e) {
                        AppLogger.getInstance().logPage(context, "decrypt error: " + e);
                        callback.onDislikeFailure(999, e.toString());
                    }
                } else {
                    callback.onDislikeFailure(999, "empty");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
                AppLogger.getInstance().logPage(context, "onFailure: statusCode, " + statusCode);
                AppLogger.getInstance().logPage(context, "onFailure: e, " + e.toString());
                callback.onDislikeFailure(statusCode, e.toString());
            }

            @Override
            public void onRetry(int retryNo) {
                // called when request is retried
                AppLogger.getInstance().logPage(context, "onRetry, " + retryNo);
            }
        });
    }

    /**
     * Uploads a photo with text as a multipart POST, after the login shortcut and the usual
     * cancel. RequestParams.put with a File throws FileNotFoundException when the file does not
     * exist, and the outer catch turns that into onResultFailure with 999 before any request is
     * sent.
     */
    public void postPkParking(File _image, String _content, boolean _anonymous, final ResultCallback callback) {
        if (!SessionManager.getInstance().isLoggedIn()) {
            ApiResponse response = new ApiResponse();
            response.result = AppConstants.ResultCode.KEY_LOGIN_FAIL;
            response.sessionID = "";
            callback.onResultSuccess(response);
            return;
        }

        // The previous upload is cancelled even if the new one fails at the image step below, so
        // after a missing-file error no upload is running.
        if (postPkParkingClient != null) {
            postPkParkingClient.cancelRequests(context, true);
            postPkParkingClient = null;
        }

        // The try covers building the parameters and starting the request, not the asynchronous
        // reply, which the handler reports on its own.
        try {
            RequestParams params = new RequestParams();
            params.put("content", _content);
            params.put("anonymous", _anonymous ? 1 : 0);
            params.put("Lang", LocaleManager.getInstance().getLangName());
            params.put("sessionID", SessionManager.getInstance().getCurrentUser().sessionID);
            // A File value makes RequestParams send a multipart body, so the other fields travel
            // as separate parts.
            params.put("image", _image);

            postPkParkingClient = new AsyncHttpClient();
            postPkParkingClient.post(context, "https://api.example/m_api/v4.php?action=postPkparking", params, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    AppLogger.getInstance().logPage(context, "onStart url:https://api.example/m_api/v4.php?action=postPkparking");
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    AppLogger.getInstance().logPage(context, "onSuccess: statusCode, " + statusCode);
                    AppLogger.getInstance().logPage(context, "onSuccess: response, " + new String(responseBody));
                    if (responseBody.length > 0) {
                        try {
                            String output = new String(responseBody);
                            output = CryptoUtils.decrypt(output);
                            AppLogger.getInstance().logPage(context, "decrypt: " + output);

                            JSONObject jsonObject = new JSONObject(output);
                            ApiResponse response = new ApiResponse();
                            try {
                                response.result = AppConstants.ResultCode.fromCode(jsonObject.getInt("status"));
                            } catch (Exception e) {
                                response.result = AppConstants.ResultCode.KEY_ERROR;
                            }
                            try {
                                response.sessionID = jsonObject.getString("sessionID");
                            } catch (Exception e) {
                            }

                            // Only status and sessionID are read from the upload reply; the caller
                            // learns nothing else about the new post.
                            callback.onResultSuccess(response);
                        } catch (Exception e) {
                            AppLogger.getInstance().logPage(context, "decrypt error: " + e);
                            callback.onResultFailure(999, e.toString());
                        }
                    } else {
                        callback.onResultFailure(999, "empty");
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
                    AppLogger.getInstance().logPage(context, "onFailure: statusCode, " + statusCode);
                    AppLogger.getInstance().logPage(context, "onFailure: e, " + e.toString());
                    callback.onResultFailure(statusCode, e.toString());
                }

                @Override
                public void onRetry(int retryNo) {
                    // called when request is retried
                    AppLogger.getInstance().logPage(context, "onRetry, " + retryNo);
                }
            });
        } catch (Exception e) {
            // Reached only for errors raised while preparing the request, such as a missing image
            // file; the message is the exception text.
            AppLogger.getInstance().logPage(context, "upload pkparking error:" + e.toString());
            callback.onResultFailure(999, e.toString());
        }
    }

    /**
     * Fetches the three option lists, districts, oil brands and types, into one SelectOptions.
     * Each label comes from a name_ key suffixed with the current language, and all three arrays
     * must be present: a missing one ends in failure with the message empty and no partial options
     * are handed over.
     */
    public void getSelectObjects(final SelectObjectCallback callback) {
        if (selectObjectClient != null) {
            selectObjectClient.cancelRequests(context, true);
            selectObjectClient = null;
        }

        // Lang decides which name_ key the labels are read from when the reply arrives, so the
        // language must not change between request and reply for the labels to match.
        RequestParams params = new RequestParams();
        params.put("Lang", LocaleManager.getInstance().getLangName());
        selectObjectClient = new AsyncHttpClient();
        // Sent as POST although it only reads data; Lang travels in the form body.
        selectObjectClient.post(context, "https://api.example/m_api/v4.php?action=getSelectObject", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                AppLogger.getInstance().logPage(context, "onStart url:https://api.example/m_api/v4.php?action=getSelectObject");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                AppLogger.getInstance().logPage(context, "onSuccess: statusCode, " + statusCode);
                AppLogger.getInstance().logPage(context, "onSuccess: response, " + new String(responseBody));
                if (responseBody.length > 0) {
                    try {
                        String output = new String(responseBody);
                        output = CryptoUtils.decrypt(output);
                        AppLogger.getInstance().logPage(context, "decrypt: " + output);

                        JSONObject jsonObject = new JSONObject(output);
                        ApiResponse response = new ApiResponse();
                        try {
                            response.result = AppConstants.ResultCode.fromCode(jsonObject.getInt("status"));
                        } catch (Exception e) {
                            response.result = AppConstants.ResultCode.KEY_ERROR;
                        }
                        try {
                            response.sessionID = jsonObject.getString("sessionID");
                        } catch (Exception e) {
                        }

                        SelectOptions options = new SelectOptions();

                        JSONArray data = null;
                        try {
                            // The district array is checked first and, if missing, ends the
                            // handler early; the other two arrays are checked by nested else
                            // branches further down.
                            data = jsonObject.getJSONArray("district");
                        } catch (Exception e) {
                        }

                        if (data != null) {
                            for (int i = 0; i < data.length(); i++) {
                                SelectOptions.Option object = new SelectOptions.Option();
                                try {
                                    object.id = data.getJSONObject(i).getInt("id");
                                } catch (Exception e) {
                                }
                                try {
                                    // Option ids are read with getInt and labels with the
                                    // language-suffixed key; a missing label leaves the option in
                                    // the list with a default label.
                                    object.label = data.getJSONObject(i).getString("name_" + LocaleManager.getInstance().getLangName());
                                } catch (Exception e) {
                                }

                                options.districts.add(object);
                            }
                        } else {
                            // Returning here keeps the later array checks from running, so a
                            // missing district array produces exactly this one failure.
                            callback.onSelectObjectFailure(999, "empty");
                            return;
                        }

                        data = null;
                        try {
                            // data is reset to null before each lookup, so a failed getJSONArray
                            // never leaves the previous array in place to be read as the next one.
                            data = jsonObject.getJSONArray("oilbrand");
                        } catch (Exception e) {
                        }

                        if (data != null) {
                            for (int i = 0; i < data.length(); i++) {
                                SelectOptions.Option object = new SelectOptions.Option();
                                try {
                                    object.id = data.getJSONObject(i).getInt("id");
                                } catch (Exception e) {
                                }
                                try {
                                    object.label = data.getJSONObject(i).getString("name_" + LocaleManager.getInstance().getLangName());
                                } catch (Exception e) {
                                }

                                options.petrolBrands.add(object);
                            }

                            data = null;
                            try {
                                // The type list is read only after oil brands succeeded, which is
                                // why the success call sits inside this innermost branch.
                                data = jsonObject.getJSONArray("type");
                            } catch (Exception e) {
                            }

                            if (data != null) {
                                for (int i = 0; i < data.length(); i++) {
                                    SelectOptions.Option object = new SelectOptions.Option();
                                    try {
                                        object.id = data.getJSONObject(i).getInt("id");
                                    } catch (Exception e) {
                                    }
                                    try {
                                        object.label = data.getJSONObject(i).getString("name_" + LocaleManager.getInstance().getLangName());
                                    } catch (Exception e) {
                                    }

                                    options.types.add(object);
                                }

                                // Success is reached only with all three arrays present; any of
                                // them may still be empty.
                                callback.onSelectObjectSuccess(response, options);
                            } else {
                                callback.onSelectObjectFailure(999, "empty");
                            }
                        } else {
                            callback.onSelectObjectFailure(999, "empty");
                        }
                    } catch (Exception e) {
                        AppLogger.getInstance().logPage(context, "decrypt error: " + e);
                        callback.onSelectObjectFailure(999, e.toString());
                    }
                } else {
                    callback.onSelectObjectFailure(999, "empty");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
                AppLogger.getInstance().logPage(context, "onFailure: statusCode, " + statusCode);
                AppLogger.getInstance().logPage(context, "onFailure: e, " + e.toString());
                callback.onSelectObjectFailure(statusCode, e.toString());
            }

            @Override
            public void onRetry(int retryNo) {
                // called when request is retried
                AppLogger.getInstance().logPage(context, "onRetry, " + retryNo);
            }
        });
    }

    /**
     * Reads per-ad-unit frequency caps for the android platform. Unlike the list loaders above, a
     * missing data array is a failure here rather than an empty success, while an empty array
     * still succeeds with an empty list.
     */
    public void getAdsFreqCap(final AdsFreqCapCallback callback) {
        if (adsFreqCapClient != null) {
            adsFreqCapClient.cancelRequests(context, true);
            adsFreqCapClient = null;
        }

        RequestParams params = new RequestParams();
        // The platform is sent as the text android; postNotification identifies the platform with
        // the number 1 instead.
        params.put("os", "android");
        adsFreqCapClient = new AsyncHttpClient();
        adsFreqCapClient.post(context, "https://api.example/m_api/v4.php?action=getAdsFreqCap", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                AppLogger.getInstance().logPage(context, "onStart url:https://api.example/m_api/v4.php?action=getAdsFreqCap");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                AppLogger.getInstance().logPage(context, "onSuccess: statusCode, " + statusCode);
                AppLogger.getInstance().logPage(context, "onSuccess: response, " + new String(responseBody));
                if (responseBody.length > 0) {
                    try {
                        String output = new String(responseBody);
                        output = CryptoUtils.decrypt(output);
                        AppLogger.getInstance().logPage(context, "decrypt: " + output);

                        JSONObject jsonObject = new JSONObject(output);
                        ApiResponse response = new ApiResponse();
                        try {
                            response.result = AppConstants.ResultCode.fromCode(jsonObject.getInt("status"));
                        } catch (Exception e) {
                            response.result = AppConstants.ResultCode.KEY_ERROR;
                        }
                        try {
                            response.sessionID = jsonObject.getString("sessionID");
                        } catch (Exception e) {
                        }

                        ArrayList<AdFreqCap> dataList = new ArrayList<AdFreqCap>();

                        JSONArray data = null;
                        try {
                            data = jsonObject.getJSONArray("data");
                        } catch (Exception e) {
                        }

                        // Only the presence of data is checked; each entry is parsed even if the
                        // status is not success.
                        if (data != null) {
                            for (int i = 0; i < data.length(); i++) {
                                AdFreqCap object = new AdFreqCap();
                                try {
                                    object.adUnit = data.getJSONObject(i).getString("ad_unit");
                                } catch (Exception e) {
                                }
                                try {
                                    // ad_imp is parsed as an int and ad_interval as a long; a
                                    // missing or non-numeric value leaves that field at its
                                    // default but keeps the entry, so a cap may arrive with zero
                                    // impressions or interval.
                                    object.impressions = Integer.parseInt(data.getJSONObject(i).getString("ad_imp"));
                                } catch (Exception e) {
                                }
                                try {
                                    object.interval = Long.parseLong(data.getJSONObject(i).getString("ad_interval"));
                                } catch (Exception e) {
                                }

                                dataList.add(object);
                            }

                            // All entries, including partly parsed ones, go to the callback in
                            // server order.
                            callback.onAdsFreqCapSuccess(response, dataList);
                        } else {
                            // A missing array is a failure here, so callers never get a success
                            // without a caps list.
                            callback.onAdsFreqCapFailure(999, "empty");
                        }
                    } catch (Exception e) {
                        AppLogger.getInstance().logPage(context, "decrypt error: " + e);
                        callback.onAdsFreqCapFailure(999, e.toString());
                    }
                } else {
                    callback.onAdsFreqCapFailure(999, "empty");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
                AppLogger.getInstance().logPage(context, "onFailure: statusCode, " + statusCode);
                AppLogger.getInstance().logPage(context, "onFailure: e, " + e.toString());
                callback.onAdsFreqCapFailure(statusCode, e.toString());
            }

            @Override
            public void onRetry(int retryNo) {
                // called when request is retried
                AppLogger.getInstance().logPage(context, "onRetry, " + retryNo);
            }
        });
    }

    /**
     * Reads the latest version and a download link for android from the first element of data.
     * Defaults are "0" and an empty string, so an empty array or missing keys still give success
     * with those values; only a missing array or an empty body is a failure.
     */
    public void getForceUpdate(final ForceUpdateCallback callback) {
        if (forceUpdateClient != null) {
            forceUpdateClient.cancelRequests(context, true);
            forceUpdateClient = null;
        }

        RequestParams params = new RequestParams();
        params.put("os", "android");
        forceUpdateClient = new AsyncHttpClient();
        forceUpdateClient.post(context, "https://api.example/m_api/v4.php?action=getForceUpdate", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                AppLogger.getInstance().logPage(context, "onStart url:https://api.example/m_api/v4.php?action=getForceUpdate");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                AppLogger.getInstance().logPage(context, "onSuccess: statusCode, " + statusCode);
                AppLogger.getInstance().logPage(context, "onSuccess: response, " + new String(responseBody));
                if (responseBody.length > 0) {
                    try {
                        String output = new String(responseBody);
                        output = CryptoUtils.decrypt(output);
                        AppLogger.getInstance().logPage(context, "decrypt: " + output);

                        JSONObject jsonObject = new JSONObject(output);
                        ApiResponse response = new ApiResponse();
                        try {
                            response.result = AppConstants.ResultCode.fromCode(jsonObject.getInt("status"));
                        } catch (Exception e) {
                            response.result = AppConstants.ResultCode.KEY_ERROR;
                        }
                        try {
                            response.sessionID = jsonObject.getString("sessionID");
                        } catch (Exception e) {
                        }

                        // Defaults are set before parsing so the callback always receives non-null
                        // strings.
                        String latestVersion = "0";
                        String downloadUrl = "";
                        JSONArray data = null;
                        try {
                            data = jsonObject.getJSONArray("data");
                        } catch (Exception e) {
                        }

                        if (data != null) {
                            try {
                                // getJSONObject(0) throws on an empty array; the exception is
                                // swallowed and the default version stays.
                                latestVersion = data.getJSONObject(0).getString("latest_version");
                            } catch (Exception e) {
                            }
                            try {
                                downloadUrl = data.getJSONObject(0).getString("download_url");
                            } catch (Exception e) {
                            }
                            // Version and link are passed as text; comparing them with the
                            // installed version is left to the caller.
                            callback.onForceUpdateSuccess(response, latestVersion, downloadUrl);
                        } else {
                            callback.onForceUpdateFailure(999, "empty");
                        }
                    } catch (Exception e) {
                        AppLogger.getInstance().logPage(context, "decrypt error: " + e);
                        callback.onForceUpdateFailure(999, e.toString());
                    }
                } else {
                    callback.onForceUpdateFailure(999, "empty");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
                AppLogger.getInstance().logPage(context, "onFailure: statusCode, " + statusCode);
                AppLogger.getInstance().logPage(context, "onFailure: e, " + e.toString());
                callback.onForceUpdateFailure(statusCode, e.toString());
            }

            @Override
            public void onRetry(int retryNo) {
                // called when request is retried
                AppLogger.getInstance().logPage(context, "onRetry, " + retryNo);
            }
        });
    }

    /**
     * Posts caller-built profile parameters; the reply supplies only status and sessionID, which
     * is why the generic ResultCallback is used.
     */
    public void updateProfile(RequestParams params, final ResultCallback callback) {
        if (updateProfileClient != null) {
            updateProfileClient.cancelRequests(context, true);
            updateProfileClient = null;
        }

        // The caller's params object is sent as is, so it must already contain the session and
        // whatever fields the server expects.
        updateProfileClient = new AsyncHttpClient();
        updateProfileClient.post(context, "https://api.example/m_api/v4.php?action=updateProfile", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                AppLogger.getInstance().logPage(context, "onStart url:https://api.example/m_api/v4.php?action=updateProfile");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                AppLogger.getInstance().logPage(context, "onSuccess: statusCode, " + statusCode);
                AppLogger.getInstance().logPage(context, "onSuccess: response, " + new String(responseBody));
                if (responseBody.length > 0) {
                    try {
                        String output = new String(responseBody);
                        output = CryptoUtils.decrypt(output);
                        AppLogger.getInstance().logPage(context, "decrypt: " + output);

                        JSONObject jsonObject = new JSONObject(output);
                        ApiResponse response = new ApiResponse();
                        try {
                            response.result = AppConstants.ResultCode.fromCode(jsonObject.getInt("status"));
                        } catch (Exception e) {
                            response.result = AppConstants.ResultCode.KEY_ERROR;
                        }
                        try {
                            response.sessionID = jsonObject.getString("sessionID");
                        } catch (Exception e) {
                        }

                        // Success means the reply decoded; response.result tells whether the
                        // profile change was accepted.
                        callback.onResultSuccess(response);
                    } catch (Exception e) {
                        AppLogger.getInstance().logPage(context, "decrypt error: " + e);
                        callback.onResultFailure(999, e.toString());
                    }
                } else {
                    callback.onResultFailure(999, "empty");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
                AppLogger.getInstance().logPage(context, "onFailure: statusCode, " + statusCode);
                AppLogger.getInstance().logPage(context, "onFailure: e, " + e.toString());
                callback.onResultFailure(statusCode, e.toString());
            }

            @Override
            public void onRetry(int retryNo) {
                // called when request is retried
                AppLogger.getInstance().logPage(context, "onRetry, " + retryNo);
            }
        });
    }

    /**
     * Registers the push token and app version with the server. os is sent as the number 1,
     * whereas getAdsFreqCap and getForceUpdate send the text android. sessionID is empty when
     * nobody is logged in, so a token can be registered with or without an account.
     */
    public void postNotification(String _appVersion, String _pnToken, final ResultCallback callback) {
        if (notificationClient != null) {
            notificationClient.cancelRequests(context, true);
            notificationClient = null;
        }

        RequestParams params = new RequestParams();
        params.put("version", _appVersion);
        params.put("pn_token", _pnToken);
        // This endpoint identifies the platform by a number rather than by name.
        params.put("os", 1);
        // Ties the token to the current account when there is one; otherwise an empty value is
        // sent rather than leaving the key out.
        params.put("sessionID",
                SessionManager.getInstance().isLoggedIn() ? SessionManager.getInstance().getCurrentUser().sessionID : "");
        notificationClient = new AsyncHttpClient();
        notificationClient.post(context, "https://api.example/m_api/v4.php?action=postNotification", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                AppLogger.getInstance().logPage(context, "onStart url:https://api.example/m_api/v4.php?action=postNotification");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                AppLogger.getInstance().logPage(context, "onSuccess: statusCode, " + statusCode);
                AppLogger.getInstance().logPage(context, "onSuccess: response, " + new String(responseBody));
                if (responseBody.length > 0) {
                    try {
                        String output = new String(responseBody);
                        output = CryptoUtils.decrypt(output);
                        AppLogger.getInstance().logPage(context, "decrypt: " + output);

                        JSONObject jsonObject = new JSONObject(output);
                        ApiResponse response = new ApiResponse();
                        try {
                            response.result = AppConstants.ResultCode.fromCode(jsonObject.getInt("status"));
                        } catch (Exception e) {
                            response.result = AppConstants.ResultCode.KEY_ERROR;
                        }
                        try {
                            response.sessionID = jsonObject.getString("sessionID");
                        } catch (Exception e) {
                        }

                        callback.onResultSuccess(response);
                    } catch (Exception e) {
                        AppLogger.getInstance().logPage(context, "decrypt error: " + e);
                        callback.onResultFailure(999, e.toString());
                    }
                } else {
                    callback.onResultFailure(999, "empty");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
                AppLogger.getInstance().logPage(context, "onFailure: statusCode, " + statusCode);
                AppLogger.getInstance().logPage(context, "onFailure: e, " + e.toString());
                callback.onResultFailure(statusCode, e.toString());
            }

            @Override
            public void onRetry(int retryNo) {
                // called when request is retried
                AppLogger.getInstance().logPage(context, "onRetry, " + retryNo);
            }
        });
    }

    /**
     * Loads one page of change history for a record. tid, page and Lang are formatted into the URL
     * while sessionID goes in the POST body. Logged-out callers get KEY_LOGIN_FAIL with an empty
     * list through onHistorySuccess, so the list is never null.
     */
    public void getModifyHistory(int _tid, int _page, final HistoryCallback callback) {
        if (!SessionManager.getInstance().isLoggedIn()) {
            ApiResponse response = new ApiResponse();
            response.result = AppConstants.ResultCode.KEY_LOGIN_FAIL;
            response.sessionID = "";

            // The empty list keeps callers free of null checks on the shortcut path.
            callback.onHistorySuccess(response, new ArrayList<HistoryEntry>());
            return;
        }

        if (modifyHistoryClient != null) {
            modifyHistoryClient.cancelRequests(context, true);
            modifyHistoryClient = null;
        }
        // The login check above guarantees a current user, so the session can be read here.
        RequestParams params = new RequestParams();
        params.put("sessionID", SessionManager.getInstance().getCurrentUser().sessionID);
        // String.format fills %d with the ids and %s with the language name, for example tid 12
        // and page 2 produce tid=12&page=2; the url is kept final so onStart can log the exact
        // address.
        final String url = String.format("https://api.example/m_api/v4.php?action=dataModifyHistory&tid=%d&page=%d&Lang=%s",
                _tid, _page, LocaleManager.getInstance().getLangName());
        modifyHistoryClient = new AsyncHttpClient();
        modifyHistoryClient.post(context, url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                AppLogger.getInstance().logPage(context, "onStart url:" + url);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                AppLogger.getInstance().logPage(context, "onSuccess: statusCode, " + statusCode);
                AppLogger.getInstance().logPage(context, "onSuccess: response, " + new String(responseBody));
                if (responseBody.length > 0) {
                    try {
                        String output = new String(responseBody);
                        output = CryptoUtils.decrypt(output);
                        AppLogger.getInstance().logPage(context, "decrypt: " + output);

                        JSONObject jsonObject = new JSONObject(output);
                        ApiResponse response = new ApiResponse();
                        try {
                            response.result = AppConstants.ResultCode.fromCode(jsonObject.getInt("status"));
                        } catch (Exception e) {
                            response.result = AppConstants.ResultCode.KEY_ERROR;
                        }
                        try {
                            response.sessionID = jsonObject.getString("sessionID");
                        } catch (Exception e) {
                        }

                        ArrayList<HistoryEntry> list = new ArrayList<>();

                        JSONArray data = null;
                        try {
                            data = jsonObject.getJSONArray("data");
                        } catch (Exception e) {
                        }
                        // Each history entry needs hid, displayName, date and title; any missing
                        // one stays at its default without dropping the entry.
                        if (data != null) {
                            for (int i = 0; i < data.length(); i++) {
                                HistoryEntry entry = new HistoryEntry();
                                try {
                                    entry.historyId = Integer.parseInt(data.getJSONObject(i).getString("hid"));
                                } catch (Exception e) {
                                }
                                try {
                                    entry.displayName = data.getJSONObject(i).getString("displayName");
                                } catch (Exception e) {
                                }
                                try {
                                    entry.date = data.getJSONObject(i).getString("date");
                                } catch (Exception e) {
                                }
                                try {
                                    entry.title = data.getJSONObject(i).getString("title");
                                } catch (Exception e) {
                                }

                                list.add(entry);
                            }
                        }

                        // A page without data reaches onHistorySuccess with an empty list.
                        callback.onHistorySuccess(response, list);
                    } catch (Exception e) {
                        AppLogger.getInstance().logPage(context, "decrypt error: " + e);
                        callback.onHistoryFailure(999, e.toString());
                    }
                } else {
                    callback.onHistoryFailure(999, "empty");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
                AppLogger.getInstance().logPage(context, "onFailure: statusCode, " + statusCode);
                AppLogger.getInstance().logPage(context, "onFailure: e, " + e.toString());
                callback.onHistoryFailure(statusCode, e.toString());
            }

            @Override
            public void onRetry(int retryNo) {
                // called when request is retried
                AppLogger.getInstance().logPage(context, "onRetry, " + retryNo);
            }
        });
    }

    /**
     * Asks the server to restore record _tid to history entry _hid; the query names them id and
     * hid, and only status and sessionID come back.
     */
    public void restoreModifyRecord(int _tid, int _hid, final ResultCallback callback) {
        if (!SessionManager.getInstance().isLoggedIn()) {
            ApiResponse response = new ApiResponse();
            response.result = AppConstants.ResultCode.KEY_LOGIN_FAIL;
            response.sessionID = "";
            callback.onResultSuccess(response);
            return;
        }

        if (modifyRestoreClient != null) {
            modifyRestoreClient.cancelRequests(context, true);
            modifyRestoreClient = null;
        }

        RequestParams params = new RequestParams();
        params.put("sessionID", SessionManager.getInstance().getCurrentUser().sessionID);
        // Both ids are formatted as integers into the query string; the language is not sent for
        // this action.
        final String url = String.format("https://api.example/m_api/v4.php?action=dataModifyRestore&id=%d&hid=%d",
                _tid, _hid);
        modifyRestoreClient = new AsyncHttpClient();
        modifyRestoreClient.post(context, url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                AppLogger.getInstance().logPage(context, "onStart url:" + url);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                AppLogger.getInstance().logPage(context, "onSuccess: statusCode, " + statusCode);
                AppLogger.getInstance().logPage(context, "onSuccess: response, " + new String(responseBody));
                if (responseBody.length > 0) {
                    try {
                        String output = new String(responseBody);
                        output = CryptoUtils.decrypt(output);
                        AppLogger.getInstance().logPage(context, "decrypt: " + output);

                        JSONObject jsonObject = new JSONObject(output);
                        ApiResponse response = new ApiResponse();
                        try {
                            response.result = AppConstants.ResultCode.fromCode(jsonObject.getInt("status"));
                        } catch (Exception e) {
                            response.result = AppConstants.ResultCode.KEY_ERROR;
                        }
                        try {
                            response.sessionID = jsonObject.getString("sessionID");
                        } catch (Exception e) {
                        }

                        // The reply's status tells whether the restore happened; no local data is
                        // changed here.
                        callback.onResultSuccess(response);
                    } catch (Exception e) {
                        AppLogger.getInstance().logPage(context, "decrypt error: " + e);
                        callback.onResultFailure(999, e.toString());
                    }
                } else {
                    callback.onResultFailure(999, "empty");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
                AppLogger.getInstance().logPage(context, "onFailure: statusCode, " + statusCode);
                AppLogger.getInstance().logPage(context, "onFailure: e, " + e.toString());
                callback.onResultFailure(statusCode, e.toString());
            }

            @Override
            public void onRetry(int retryNo) {
                // called when request is retried
                AppLogger.getInstance().logPage(context, "onRetry, " + retryNo);
            }
        });
    }

    /**
     * Compares a record with one of its history entries, sent as id and comparewith, and returns
     * three ModifyRecords: new and old with full field sets, and diff with text fields only. When
     * logged out, three empty records are passed with KEY_LOGIN_FAIL, so the callback never sees
     * nulls.
     */
    public void compareModifyRecord(int _tid, int _hid, final ComparisonCallback callback) {
        if (!SessionManager.getInstance().isLoggedIn()) {
            ApiResponse response = new ApiResponse();
            response.result = AppConstants.ResultCode.KEY_LOGIN_FAIL;
            response.sessionID = "";
            // Three fresh records keep the callback signature complete on the shortcut path.
            callback.onComparisonSuccess(response, new ModifyRecord(), new ModifyRecord(), new ModifyRecord());
            return;
        }

        if (modifyComparisonClient != null) {
            modifyComparisonClient.cancelRequests(context, true);
            modifyComparisonClient = null;
        }
        RequestParams params = new RequestParams();
        // The shortcut above has already returned for logged-out users, so on this path the check
        // always passes and sessionID is always added.
        if (SessionManager.getInstance().isLoggedIn()) {
            params.put("sessionID", SessionManager.getInstance().getCurrentUser().sessionID);
        }
        // The record and history ids are formatted into the URL as integers, for example
        // id=12&comparewith=30.
        final String url = String.format("https://api.example/m_api/v4.php?action=dataModifyComparison&id=%d&comparewith=%d",
                _tid, _hid);
        modifyComparisonClient = new AsyncHttpClient();
        modifyComparisonClient.post(context, url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                AppLogger.getInstance().logPage(context, "onStart url:" + url);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                AppLogger.getInstance().logPage(context, "onSuccess: statusCode, " + statusCode);
                AppLogger.getInstance().logPage(context, "onSuccess: response, " + new String(responseBody));
                if (responseBody.length > 0) {
                    try {
                        String output = new String(responseBody);
                        output = CryptoUtils.decrypt(output);
                        AppLogger.getInstance().logPage(context, "decrypt: " + output);

                        JSONObject jsonObject = new JSONObject(output);
                        ApiResponse response = new ApiResponse();
                        try {
                            response.result = AppConstants.ResultCode.fromCode(jsonObject.getInt("status"));
                        } catch (Exception e) {
                            response.result = AppConstants.ResultCode.KEY_ERROR;
                        }
                        try {
                            response.sessionID = jsonObject.getString("sessionID");
                        } catch (Exception e) {
                        }

                        // Any of the three sections may be absent; its record then keeps its
                        // defaults and the callback still reports success.
                        ModifyRecord newObject = new ModifyRecord();
                        JSONObject data = null;
                        try {
                            data = jsonObject.getJSONObject("new");
                        } catch (Exception e) {
                        }
                        // The new section supplies ids, localized texts, contact, prices, remark,
                        // coordinates and photo, each read in its own try so one bad field does
                        // not hide the rest.
                        if (data != null) {
                            try {
                                newObject.id = Integer.parseInt(data.getString("id"));
                            } catch (Exception e) {
                            }
                            try {
                                // district, type and oilbrand arrive as numeric strings and are
                                // parsed into ids; text such as "" leaves the id at its default.
                                newObject.districtId = Integer.parseInt(data.getString("district"));
                            } catch (Exception e) {
                            }
                            try {
                                newObject.typeId = Integer.parseInt(data.getString("type"));
                            } catch (Exception e) {
                            }
                            try {
                                newObject.oilBrandId = Integer.parseInt(data.getString("oilbrand"));
                            } catch (Exception e) {
                            }
                            try {
                                newObject.titleEnglish = data.getString("title_e");
                            } catch (Exception e) {
                            }
                            try {
                                newObject.titleChinese = data.getString("title_c");
                            } catch (Exception e) {
                            }
                            try {
                                newObject.addressEnglish = data.getString("address_e");
                            } catch (Exception e) {
                            }
                            try {
                                newObject.addressChinese = data.getString("address_c");
                            } catch (Exception e) {
                            }
                            try {
                                newObject.tel = data.getString("tel");
                            } catch (Exception e) {
                            }
                            try {
                                newObject.nops = Integer.parseInt(data.getString("nops"));
                            } catch (Exception e) {
                            }
                            try {
                                newObject.priceHourly = data.getString("price_hr");
                            } catch (Exception e) {
                            }
                            try {
                                newObject.priceDay = data.getString("price_day");
                            } catch (Exception e) {
                            }
                            try {
                                newObject.priceNight = data.getString("price_night");
                            } catch (Exception e) {
                            }
                            try {
                                newObject.priceFullDay = data.getString("price_fullday");
                            } catch (Exception e) {
                            }
                            try {
                                newObject.priceMonthly = data.getString("price_month");
                            } catch (Exception e) {
                            }
                            try {
                                newObject.remark = data.getString("remark");
                            } catch (Exception e) {
                            }
                            try {
                                // Double.parseDouble here and Double.valueOf in parseMotoData give
                                // the same value for a plain decimal string; both throw on empty
                                // input, leaving the field at its default. map_x becomes latitude
                                // as elsewhere in this class.
                                newObject.latitude = Double.parseDouble(data.getString("map_x"));
                            } catch (Exception e) {
                            }
                            try {
                                newObject.longitude = Double.parseDouble(data.getString("map_y"));
                            } catch (Exception e) {
                            }
                            try {
                                newObject.photo = data.getString("photo");
                            } catch (Exception e) {
                            }
                        }

                        // data is reset before looking up old, so a missing old section cannot
                        // reuse the new section's object.
                        ModifyRecord oldObject = new ModifyRecord();
                        data = null;
                        try {
                            data = jsonObject.getJSONObject("old");
                        } catch (Exception e) {
                        }
                        if (data != null) {
                            try {
                                oldObject.id = Integer.parseInt(data.getString("id"));
                            } catch (Exception e) {
                            }
                            try {
                                oldObject.districtId = Integer.parseInt(data.getString("district"));
                            } catch (Exception e) {
                            }
                            try {
                                oldObject.typeId = Integer.parseInt(data.getString("type"));
                            } catch (Exception e) {
                            }
                            try {
                                oldObject.oilBrandId = Integer.parseInt(data.getString("oilbrand"));
                            } catch (Exception e) {
                            }
                            try {
                                oldObject.titleEnglish = data.getString("title_e");
                            } catch (Exception e) {
                            }
                            try {
                                oldObject.titleChinese = data.getString("title_c");
                            } catch (Exception e) {
                            }
                            try {
                                oldObject.addressEnglish = data.getString("address_e");
                            } catch (Exception e) {
                            }
                            try {
                                oldObject.addressChinese = data.getString("address_c");
                            } catch (Exception e) {
                            }
                            try {
                                oldObject.tel = data.getString("tel");
                            } catch (Exception e) {
                            }
                            try {
                                oldObject.nops = Integer.parseInt(data.getString("nops"));
                            } catch (Exception e) {
                            }
                            try {
                                oldObject.priceHourly = data.getString("price_hr");
                            } catch (Exception e) {
                            }
                            try {
                                oldObject.priceDay = data.getString("price_day");
                            } catch (Exception e) {
                            }
                            try {
                                oldObject.priceNight = data.getString("price_night");
                            } catch (Exception e) {
                            }
                            try {
                                oldObject.priceFullDay = data.getString("price_fullday");
                            } catch (Exception e) {
                            }
                            try {
                                oldObject.priceMonthly = data.getString("price_month");
                            } catch (Exception e) {
                            }
                            try {
                                oldObject.remark = data.getString("remark");
                            } catch (Exception e) {
                            }
                            try {
                                oldObject.latitude = Double.parseDouble(data.getString("map_x"));
                            } catch (Exception e) {
                            }
                            try {
                                oldObject.longitude = Double.parseDouble(data.getString("map_y"));
                            } catch (Exception e) {
                            }
                            try {
                                oldObject.photo = data.getString("photo");
                            } catch (Exception e) {
                            }
                        }

                        // diff is read only for titles, addresses, tel, prices and remark; ids,
                        // nops, coordinates and photo are never taken from it, so those stay at
                        // their defaults in diffObject.
                        ModifyRecord diffObject = new ModifyRecord();
                        data = null;
                        try {
                            data = jsonObject.getJSONObject("diff");
                        } catch (Exception e) {
                        }
                        if (data != null) {
                            try {
                                diffObject.titleEnglish = data.getString("title_e");
                            } catch (Exception e) {
                            }
                            try {
                                diffObject.titleChinese = data.getString("title_c");
                            } catch (Exception e) {
                            }
                            try {
                                diffObject.addressEnglish = data.getString("address_e");
                            } catch (Exception e) {
                            }
                            try {
                                diffObject.addressChinese = data.getString("address_c");
                            } catch (Exception e) {
                            }
                            try {
                                diffObject.tel = data.getString("tel");
                            } catch (Exception e) {
                            }
                            try {
                                diffObject.priceHourly = data.getString("price_hr");
                            } catch (Exception e) {
                            }
                            try {
                                diffObject.priceDay = data.getString("price_day");
                            } catch (Exception e) {
                            }
                            try {
                                diffObject.priceNight = data.getString("price_night");
                            } catch (Exception e) {
                            }
                            try {
                                diffObject.priceFullDay = data.getString("price_fullday");
                            } catch (Exception e) {
                            }
                            try {
                                diffObject.priceMonthly = data.getString("price_month");
                            } catch (Exception e) {
                            }
                            try {
                                diffObject.remark = data.getString("remark");
                            } catch (Exception e) {
                            }
                        }

                        // All three records are passed together, whichever sections were present
                        // in the reply.
                        callback.onComparisonSuccess(response, newObject, oldObject, diffObject);
                    } catch (Exception e) {
                        AppLogger.getInstance().logPage(context, "decrypt error: " + e);
                        callback.onComparisonFailure(999, e.toString());
                    }
                } else {
                    callback.onComparisonFailure(999, "empty");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
                AppLogger.getInstance().logPage(context, "onFailure: statusCode, " + statusCode);
                AppLogger.getInstance().logPage(context, "onFailure: e, " + e.toString());
                callback.onComparisonFailure(statusCode, e.toString());
            }

            @Override
            public void onRetry(int retryNo) {
                // called when request is retried
                AppLogger.getInstance().logPage(context, "onRetry, " + retryNo);
            }
        });
    }

    /**
     * Submits a new parking place with caller-built params. The image is optional and, when given,
     * is added to the caller's own params object, so that object then carries the image if the
     * caller reuses it. This method has no login shortcut; the caller's params decide what the
     * server sees.
     */
    public void addNewPark(File _image, RequestParams params, final ResultCallback callback) {
        if (newParkAddClient != null) {
            newParkAddClient.cancelRequests(context, true);
            newParkAddClient = null;
        }

        try {
            // Without an image the request stays a plain form post; with one, RequestParams
            // switches to multipart.
            if (_image != null) {
                params.put("image", _image);
            }

            // The client is created inside the try, so a missing image file fails before
            // newParkAddClient is assigned and the field stays null.
            newParkAddClient = new AsyncHttpClient();
            newParkAddClient.post(context, "https://api.example/m_api/v4.php?action=newParkAdd", params, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    AppLogger.getInstance().logPage(context, "onStart url:https://api.example/m_api/v4.php?action=newParkAdd");
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    AppLogger.getInstance().logPage(context, "onSuccess: statusCode, " + statusCode);
                    AppLogger.getInstance().logPage(context, "onSuccess: response, " + new String(responseBody));
                    if (responseBody.length > 0) {
                        try {
                            String output = new String(responseBody);
                            output = CryptoUtils.decrypt(output);
                            AppLogger.getInstance().logPage(context, "decrypt: " + output);

                            JSONObject jsonObject = new JSONObject(output);
                            ApiResponse response = new ApiResponse();
                            try {
                                response.result = AppConstants.ResultCode.fromCode(jsonObject.getInt("status"));
                            } catch (Exception e) {
                                response.result = AppConstants.ResultCode.KEY_ERROR;
                            }
                            try {
                                response.sessionID = jsonObject.getString("sessionID");
                            } catch (Exception e) {
                            }

                            // Only status and sessionID come back; the new record's data is not
                            // returned to the caller.
                            callback.onResultSuccess(response);
                        } catch (Exception e) {
                            AppLogger.getInstance().logPage(context, "decrypt error: " + e);
                            callback.onResultFailure(999, e.toString());
                        }
                    } else {
                        callback.onResultFailure(999, "empty");
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
                    AppLogger.getInstance().logPage(context, "onFailure: statusCode, " + statusCode);
                    AppLogger.getInstance().logPage(context, "onFailure: e, " + e.toString());
                    callback.onResultFailure(statusCode, e.toString());
                }

                @Override
                public void onRetry(int retryNo) {
                    // called when request is retried
                    AppLogger.getInstance().logPage(context, "onRetry, " + retryNo);
                }
            });
        } catch (Exception e) {
            // Reached for errors while preparing the request, such as an image file that does not
            // exist; the message is the exception text.
            AppLogger.getInstance().logPage(context, "upload pkparking error:" + e.toString());
            callback.onResultFailure(999, e.toString());
        }
    }

    /**
     * Asks the server to delete record tid, giving reason, the language and the session in the
     * POST body. Logged-out calls are answered synchronously with KEY_LOGIN_FAIL through
     * onResultSuccess.
     */
    public void deleteParkingRequest(int tid, String reason, final ResultCallback callback) {
        if (!SessionManager.getInstance().isLoggedIn()) {
            ApiResponse response = new ApiResponse();
            response.result = AppConstants.ResultCode.KEY_LOGIN_FAIL;
            response.sessionID = "";
            // The shortcut returns before the cancel below, so a pending delete request from an
            // earlier call keeps running.
            callback.onResultSuccess(response);
            return;
        }

        if (deleteRequestClient != null) {
            deleteRequestClient.cancelRequests(context, true);
            deleteRequestClient = null;
        }

        // id here is the record id passed as tid; reason is sent as given.
        RequestParams params = new RequestParams();
        params.put("id", tid);
        params.put("reason", reason);
        params.put("Lang", LocaleManager.getInstance().getLangName());
        params.put("sessionID", SessionManager.getInstance().getCurrentUser().sessionID);
        deleteRequestClient = new AsyncHttpClient();
        deleteRequestClient.post(context, "https://api.example/m_api/v4.php?action=deleteParkingRequest", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                AppLogger.getInstance().logPage(context, "onStart url:https://api.example/m_api/v4.php?action=deleteParkingRequest");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                AppLogger.getInstance().logPage(context, "onSuccess: statusCode, " + statusCode);
                AppLogger.getInstance().logPage(context, "onSuccess: response, " + new String(responseBody));
                if (responseBody.length > 0) {
                    try {
                        String output = new String(responseBody);
                        output = CryptoUtils.decrypt(output);
                        AppLogger.getInstance().logPage(context, "decrypt: " + output);

                        JSONObject jsonObject = new JSONObject(output);
                        ApiResponse response = new ApiResponse();
                        try {
                            response.result = AppConstants.ResultCode.fromCode(jsonObject.getInt("status"));
                        } catch (Exception e) {
                            response.result = AppConstants.ResultCode.KEY_ERROR;
                        }
                        try {
                            response.sessionID = jsonObject.getString("sessionID");
                        } catch (Exception e) {
                        }

                        // The status decides whether the request was accepted; nothing local
                        // changes.
                        callback.onResultSuccess(response);
                    } catch (Exception e) {
                        AppLogger.getInstance().logPage(context, "decrypt error: " + e);
                        callback.onResultFailure(999, e.toString());
                    }
                } else {
                    callback.onResultFailure(999, "empty");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
                AppLogger.getInstance().logPage(context, "onFailure: statusCode, " + statusCode);
                AppLogger.getInstance().logPage(context, "onFailure: e, " + e.toString());
                callback.onResultFailure(statusCode, e.toString());
            }

            @Override
            public void onRetry(int retryNo) {
                // called when request is retried
                AppLogger.getInstance().logPage(context, "onRetry, " + retryNo);
            }
        });
    }

    /**
     * Downloads options data for the checksum placed in the URL. On KEY_SUCCESS the raw, still
     * encrypted reply replaces optionsData.json in private storage; apart from status and
     * sessionID nothing is parsed here, and the callback is told about the status either way.
     */
    public void getOptionsData(String _checksum, final ResultCallback callback) {
        if (optionsDataClient != null) {
            optionsDataClient.cancelRequests(context, true);
            optionsDataClient = null;
        }

        RequestParams params = new RequestParams();
        // No form fields are sent; the checksum travels in the URL only.
        optionsDataClient = new AsyncHttpClient();
        // String.format inserts the checksum as given, so it is placed into the query as is,
        // without URL encoding.
        optionsDataClient.post(context, String.format("https://api.example/m_api/v4optionsData.php?checksum=%s", _checksum),
                params, new AsyncHttpResponseHandler() {
                    @Override
                    public void onStart() {
                        AppLogger.getInstance().logPage(context, "onStart url:https://api.example/m_api/v4optionsData.php?checksum=%s");
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        AppLogger.getInstance().logPage(context, "onSuccess: statusCode, " + statusCode);
                        AppLogger.getInstance().logPage(context, "onSuccess: response, " + new String(responseBody));
                        if (responseBody.length > 0) {
                            try {
                                String output = new String(responseBody);
                                output = CryptoUtils.decrypt(output);
                                AppLogger.getInstance().logPage(context, "decrypt: " + output);

                                JSONObject jsonObject = new JSONObject(output);
                                ApiResponse response = new ApiResponse();
                                try {
                                    response.result = AppConstants.ResultCode.fromCode(jsonObject.getInt("status"));
                                } catch (Exception e) {
                                    response.result = AppConstants.ResultCode.KEY_ERROR;
                                }
                                try {
                                    response.sessionID = jsonObject.getString("sessionID");
                                } catch (Exception e) {
                                }

                                // Only a success status overwrites the file, so an error reply
                                // never replaces previously saved options.
                                if (response.result == AppConstants.ResultCode.KEY_SUCCESS) {
                                    try {
                                        // Deleting first and swallowing any error keeps a leftover
                                        // file from blocking the write; openFileOutput in private
                                        // mode replaces the contents anyway.
                                        context.deleteFile("optionsData.json");
                                    } catch (Exception e) {
                                        AppLogger.getInstance().logPage(context, "Ooops! Something went wrong: " + e);
                                    }
                                    try {
                                        // The encrypted bytes are saved rather than the decrypted
                                        // text, matching how data.json is kept.
                                        try (FileOutputStream fOut = context.openFileOutput("optionsData.json", Context.MODE_PRIVATE)) {
                                            fOut.write(responseBody);
                                        }
                                    } catch (Exception e) {
                                        AppLogger.getInstance().logPage(context, "Ooops! can not create data: " + e);
                                    }

                                }
                                // Called whether or not the file write succeeded; a write error is
                                // only logged.
                                callback.onResultSuccess(response);
                            } catch (Exception e) {
                                AppLogger.getInstance().logPage(context, "decrypt error: " + e);
                                callback.onResultFailure(999, e.toString());
                            }
                        } else {
                            callback.onResultFailure(999, "empty");
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
                        AppLogger.getInstance().logPage(context, "onFailure: statusCode, " + statusCode);
                        AppLogger.getInstance().logPage(context, "onFailure: e, " + e.toString());
                        callback.onResultFailure(statusCode, e.toString());
                    }

                    @Override
                    public void onRetry(int retryNo) {
                        // called when request is retried
                        AppLogger.getInstance().logPage(context, "onRetry, " + retryNo);
                    }
                });
    }

    /**
     * Loads one page of live reports, optionally for one id, one live type and around a position.
     * id and liveType of zero or below are sent as empty strings; lat and lng are sent only when
     * latLng is non-null. This method replaces liveDataClient without cancelling the request it
     * held, so overlapping calls each run to completion and each call their callback.
     */
    public void getLiveData(int id, int liveType, LatLng latLng, int page, final LiveListCallback callback) {
        RequestParams params = new RequestParams();
        // An empty id asks for no particular report; the key is still present in the query.
        params.put("id", id <= 0 ? "" : id);
        // liveType follows the same rule with the comparison reversed: 3 is sent as 3, while 0 or
        // -1 become an empty value.
        params.put("liveType", liveType > 0 ? liveType : "");
        params.put("page", page);
        params.put("Lang", LocaleManager.getInstance().getLangName());
        // Without a position the server receives no coordinates at all rather than zeros.
        if (null != latLng) {
            params.put("lat", latLng.latitude);
            params.put("lng", latLng.longitude);
        }
        // The field is overwritten here without a prior cancel, unlike the other request methods
        // in this class.
        liveDataClient = new AsyncHttpClient();
        liveDataClient.get(context, "https://api.example/m_api/v4.php?action=getLiveData", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                AppLogger.getInstance().logPage(context, "onStart url:https://api.example/m_api/v4.php?action=getLiveData");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                AppLogger.getInstance().logPage(context, "onSuccess: statusCode, " + statusCode);
                AppLogger.getInstance().logPage(context, "onSuccess: response, " + new String(responseBody));
                if (responseBody.length > 0) {
                    try {
                        String output = new String(responseBody);
                        output = CryptoUtils.decrypt(output);
                        AppLogger.getInstance().logPage(context, "decrypt: " + output);

                        JSONObject jsonObject = new JSONObject(output);
                        ApiResponse response = new ApiResponse();
                        try {
                            response.result = AppConstants.ResultCode.fromCode(jsonObject.getInt("status"));
                        } catch (Exception e) {
                            response.result = AppConstants.ResultCode.KEY_ERROR;
                        }
                        try {
                            response.sessionID = jsonObject.getString("sessionID");
                        } catch (Exception e) {
                        }

                        ArrayList<LiveData> dataList = new ArrayList<LiveData>();

                        JSONArray data = null;
                        try {
                            data = jsonObject.getJSONArray("data");
                        } catch (Exception e) {
                        }

                        if (data != null) {
                            for (int i = 0; i < data.length(); i++) {
                                LiveData object = new LiveData();
                                try {
                                    object.id = Integer.parseInt(data.getJSONObject(i).getString("id"));
                                } catch (Exception e) {
                                }
                                try {
                                    object.name = data.getJSONObject(i).getString("name");
                                } catch (Exception e) {
                                }
                                try {
                                    // live_type and live_district are numeric strings parsed into
                                    // ints; a non-numeric value leaves the field default.
                                    object.liveType = Integer.parseInt(data.getJSONObject(i).getString("live_type"));
                                } catch (Exception e) {
                                }
                                try {
                                    object.liveDistrict = Integer.parseInt(data.getJSONObject(i).getString("live_district"));
                                } catch (Exception e) {
                                }

                                try {
                                    object.address = data.getJSONObject(i).getString("address");
                                } catch (Exception e) {
                                }
                                try {
                                    // map_x becomes mapX and map_y becomes mapY, the same pair
                                    // that postLiveData fills from latitude and longitude.
                                    object.mapX = Double.parseDouble(data.getJSONObject(i).getString("map_x"));
                                } catch (Exception e) {
                                }
                                try {
                                    object.mapY = Double.parseDouble(data.getJSONObject(i).getString("map_y"));
                                } catch (Exception e) {
                                }
                                try {
                                    object.photo = data.getJSONObject(i).getString("photo");
                                } catch (Exception e) {
                                }
                                try {
                                    object.caption = data.getJSONObject(i).getString("remark");
                                } catch (Exception e) {
                                }
                                try {
                                    object.seenCount = Integer.parseInt(data.getJSONObject(i).getString("seen"));
                                } catch (Exception e) {
                                }
                                try {
                                    object.commentCount = Integer.parseInt(data.getJSONObject(i).getString("comments"));
                                } catch (Exception e) {
                                }
                                try {
                                    // The date is parsed as a long number rather than kept as text
                                    // as in the parking entries, so a non-numeric date leaves the
                                    // default.
                                    object.date = Long.parseLong(data.getJSONObject(i).getString("date"));
                                } catch (Exception e) {
                                }

                                dataList.add(object);
                            }
                        }

                        // An empty or missing data array reaches the callback as success with an
                        // empty list.
                        callback.onLiveListSuccess(response, dataList);
                    } catch (Exception e) {
                        AppLogger.getInstance().logPage(context, "decrypt error: " + e);
                        callback.onLiveListFailure(999, e.toString());
                    }
                } else {
                    callback.onLiveListFailure(999, "empty");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
                AppLogger.getInstance().logPage(context, "onFailure: statusCode, " + statusCode);
                AppLogger.getInstance().logPage(context, "onFailure: e, " + e.toString());
                callback.onLiveListFailure(statusCode, e.toString());
            }

            @Override
            public void onRetry(int retryNo) {
                // called when request is retried
                AppLogger.getInstance().logPage(context, "onRetry, " + retryNo);
            }
        });
    }

    /**
     * Marks a live report as seen and reads back the new seen and comment counts. The counts are
     * read only when the status is KEY_SUCCESS, so on any other status the LiveData handed to the
     * callback carries default counts.
     */
    public void reportLiveSeen(int liveId, final LiveSeenCallback callback) {
        if (!SessionManager.getInstance().isLoggedIn()) {
            ApiResponse response = new ApiResponse();
            response.result = AppConstants.ResultCode.KEY_LOGIN_FAIL;
            response.sessionID = "";
            // An empty LiveData on the shortcut path gives the callback a non-null report with
            // default counts.
            callback.onLiveSeenSuccess(response, new LiveData());
            return;
        }

        if (liveReportSeenClient != null) {
            liveReportSeenClient.cancelRequests(context, true);
            liveReportSeenClient = null;
        }

        RequestParams params = new RequestParams();
        // The session is the only form field; the report id and language are part of the URL.
        params.put("sessionID", SessionManager.getInstance().getCurrentUser().sessionID);
        liveReportSeenClient = new AsyncHttpClient();
        // live_id is formatted with %d and Lang with %s into the query string.
        liveReportSeenClient.post(context, String.format("https://api.example/m_api/v4.php?action=liveReportSeen&live_id=%d&Lang=%s",
                liveId, LocaleManager.getInstance().getLangName()), params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                AppLogger.getInstance().logPage(context, "onStart url:https://api.example/m_api/v4.php?action=liveReportSeen");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                AppLogger.getInstance().logPage(context, "onSuccess: statusCode, " + statusCode);
                AppLogger.getInstance().logPage(context, "onSuccess: response, " + new String(responseBody));
                if (responseBody.length > 0) {
                    try {
                        String output = new String(responseBody);
                        output = CryptoUtils.decrypt(output);
                        AppLogger.getInstance().logPage(context, "decrypt: " + output);

                        JSONObject jsonObject = new JSONObject(output);
                        ApiResponse response = new ApiResponse();
                        try {
                            response.result = AppConstants.ResultCode.fromCode(jsonObject.getInt("status"));
                        } catch (Exception e) {
                            response.result = AppConstants.ResultCode.KEY_ERROR;
                        }
                        try {
                            response.sessionID = jsonObject.getString("sessionID");
                        } catch (Exception e) {
                        }

                        LiveData report = new LiveData();

                        // Counts are taken only from successful replies, so a refused request
                        // never overwrites the caller's counts with stale data.
                        if (response.result == AppConstants.ResultCode.KEY_SUCCESS) {

                            JSONObject data = null;
                            try {
                                data = jsonObject.getJSONObject("data");
                            } catch (Exception e) {
                            }

                            // A success without a data object still calls onLiveSeenSuccess with
                            // default counts.
                            if (data != null) {
                                try {
                                    report.seenCount = Integer.parseInt(data.getString("seen"));
                                } catch (Exception e) {
                                }
                                try {
                                    report.commentCount = Integer.parseInt(data.getString("comments"));
                                } catch (Exception e) {
                                }
                            }
                        }

                        // The report carries only seenCount and commentCount; all other LiveData
                        // fields stay at their defaults.
                        callback.onLiveSeenSuccess(response, report);
                    } catch (Exception e) {
                        AppLogger.getInstance().logPage(context, "decrypt error: " + e);
                        callback.onLiveSeenFailure(999, e.toString());
                    }
                } else {
                    callback.onLiveSeenFailure(999, "empty");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
                AppLogger.getInstance().logPage(context, "onFailure: statusCode, " + statusCode);
                AppLogger.getInstance().logPage(context, "onFailure: e, " + e.toString());
                callback.onLiveSeenFailure(statusCode, e.toString());
            }

            @Override
            public void onRetry(int retryNo) {
                // called when request is retried
                AppLogger.getInstance().logPage(context, "onRetry, " + retryNo);
            }
        });
    }

    /**
     * Loads one page of comments for a live report, with live_id, page and Lang as GET parameters;
     * comment dates are parsed as longs.
     */
    public void getLiveComments(int _liveId, int _page, final LiveCommentsCallback callback) {
        if (liveReportCommentsClient != null) {
            liveReportCommentsClient.cancelRequests(context, true);
            liveReportCommentsClient = null;
        }

        RequestParams params = new RequestParams();
        // live_id is sent as given, without the zero check used by getLiveData.
        params.put("live_id", _liveId);
        params.put("page", _page);
        params.put("Lang", LocaleManager.getInstance().getLangName());
        liveReportCommentsClient = new AsyncHttpClient();
        liveReportCommentsClient.get(context, "https://api.example/m_api/v4.php?action=liveReportComments", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                AppLogger.getInstance().logPage(context, "onStart url:https://api.example/m_api/v4.php?action=liveReportComments");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                AppLogger.getInstance().logPage(context, "onSuccess: statusCode, " + statusCode);
                AppLogger.getInstance().logPage(context, "onSuccess: response, " + new String(responseBody));
                if (responseBody.length > 0) {
                    try {
                        String output = new String(responseBody);
                        output = CryptoUtils.decrypt(output);
                        AppLogger.getInstance().logPage(context, "decrypt: " + output);

                        JSONObject jsonObject = new JSONObject(output);
                        ApiResponse response = new ApiResponse();
                        try {
                            response.result = AppConstants.ResultCode.fromCode(jsonObject.getInt("status"));
                        } catch (Exception e) {
                            response.result = AppConstants.ResultCode.KEY_ERROR;
                        }
                        try {
                            response.sessionID = jsonObject.getString("sessionID");
                        } catch (Exception e) {
                        }

                        ArrayList<LiveComment> dataList = new ArrayList<LiveComment>();

                        JSONArray data = null;
                        try {
                            data = jsonObject.getJSONArray("data");
                        } catch (Exception e) {
                        }

                        if (data != null) {
                            for (int i = 0; i < data.length(); i++) {
                                LiveComment object = new LiveComment();
                                try {
                                    object.username = data.getJSONObject(i).getString("username");
                                } catch (Exception e) {
                                }
                                try {
                                    object.name = data.getJSONObject(i).getString("name");
                                } catch (Exception e) {
                                }
                                try {
                                    // A date that is not a whole number leaves the field at its
                                    // default while the comment is still listed.
                                    object.date = Long.parseLong(data.getJSONObject(i).getString("date"));
                                } catch (Exception e) {
                                }
                                try {
                                    object.comment = data.getJSONObject(i).getString("comment");
                                } catch (Exception e) {
                                }

                                dataList.add(object);
                            }
                        }

                        // An empty page reaches the callback as success with an empty list.
                        callback.onLiveCommentsSuccess(response, dataList);
                    } catch (Exception e) {
                        AppLogger.getInstance().logPage(context, "decrypt error: " + e);
                        callback.onLiveCommentsFailure(999, e.toString());
                    }
                } else {
                    callback.onLiveCommentsFailure(999, "empty");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
                AppLogger.getInstance().logPage(context, "onFailure: statusCode, " + statusCode);
                AppLogger.getInstance().logPage(context, "onFailure: e, " + e.toString());
                callback.onLiveCommentsFailure(statusCode, e.toString());
            }

            @Override
            public void onRetry(int retryNo) {
                // called when request is retried
                AppLogger.getInstance().logPage(context, "onRetry, " + retryNo);
            }
        });
    }

    /**
     * Posts a comment on a live report. Logged-out calls are answered synchronously with
     * KEY_LOGIN_FAIL through onResultSuccess before any request is made.
     */
    public void postLiveComment(int _liveId, String _comment, final ResultCallback callback) {
        if (!SessionManager.getInstance().isLoggedIn()) {
            ApiResponse response = new ApiResponse();
            response.result = AppConstants.ResultCode.KEY_LOGIN_FAIL;
            response.sessionID = "";
            callback.onResultSuccess(response);
            return;
        }

        // One comment post per endpoint at a time; a new post cancels one still pending.
        if (postLiveCommentClient != null) {
            postLiveCommentClient.cancelRequests(context, true);
            postLiveCommentClient = null;
        }

        // live_id, comment, Lang and sessionID all travel in the POST body here, unlike
        // liveReportSeen, which puts the id in the URL.
        RequestParams params = new RequestParams();
        params.put("live_id", _liveId);
        params.put("comment", _comment);
        params.put("Lang", LocaleManager.getInstance().getLangName());
        params.put("sessionID", SessionManager.getInstance().getCurrentUser().sessionID);
        postLiveCommentClient = new AsyncHttpClient();
        postLiveCommentClient.post(context, "https://api.example/m_api/v4.php?action=postLiveReportComment", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                AppLogger.getInstance().logPage(context, "onStart url:https://api.example/m_api/v4.php?action=postLiveReportComment");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                AppLogger.getInstance().logPage(context, "onSuccess: statusCode, " + statusCode);
                AppLogger.getInstance().logPage(context, "onSuccess: response, " + new String(responseBody));
                if (responseBody.length > 0) {
                    try {
                        String output = new String(responseBody);
                        output = CryptoUtils.decrypt(output);
                        AppLogger.getInstance().logPage(context, "decrypt: " + output);

                        JSONObject jsonObject = new JSONObject(output);
                        ApiResponse response = new ApiResponse();
                        try {
                            response.result = AppConstants.ResultCode.fromCode(jsonObject.getInt("status"));
                        } catch (Exception e) {
                            response.result = AppConstants.ResultCode.KEY_ERROR;
                        }
                        try {
                            response.sessionID = jsonObject.getString("sessionID");
                        } catch (Exception e) {
                        }

                        // The status tells whether the comment was stored; the comment itself is
                        // not returned.
                        callback.onResultSuccess(response);
                    } catch (Exception e) {
                        AppLogger.getInstance().logPage(context, "decrypt error: " + e);
                        callback.onResultFailure(999, e.toString());
                    }
                } else {
                    callback.onResultFailure(999, "empty");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
                AppLogger.getInstance().logPage(context, "onFailure: statusCode, " + statusCode);
                AppLogger.getInstance().logPage(context, "onFailure: e, " + e.toString());
                callback.onResultFailure(statusCode, e.toString());
            }

            @Override
            public void onRetry(int retryNo) {
                // called when request is retried
                AppLogger.getInstance().logPage(context, "onRetry, " + retryNo);
            }
        });
    }

    /**
     * Reads the live-report notification settings tied to the push token from DeepLinkHandler
     * rather than to a session, so it needs no login. Flags arrive as strings and become true only
     * for exactly "1"; "0", "true" or any other text gives false, and a missing key leaves the
     * field at its default.
     */
    public void getLiveNotificationSetting(final NotificationSettingCallback callback) {
        if (liveNotificationSettingClient != null) {
            liveNotificationSettingClient.cancelRequests(context, true);
            liveNotificationSettingClient = null;
        }

        RequestParams params = new RequestParams();
        // The token is the only request field, so a device without a token sends whatever
        // getPnToken returns.
        params.put("token", DeepLinkHandler.getInstance().getPnToken());
        liveNotificationSettingClient = new AsyncHttpClient();
        liveNotificationSettingClient.post(context, "https://api.example/m_api/v4.php?action=getLiveReportNotificationSetting", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                AppLogger.getInstance().logPage(context, "onStart url:https://api.example/m_api/v4.php?action=getLiveReportNotificationSetting");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                AppLogger.getInstance().logPage(context, "onSuccess: statusCode, " + statusCode);
                AppLogger.getInstance().logPage(context, "onSuccess: response, " + new String(responseBody));
                if (responseBody.length > 0) {
                    try {
                        String output = new String(responseBody);
                        output = CryptoUtils.decrypt(output);
                        AppLogger.getInstance().logPage(context, "decrypt: " + output);

                        JSONObject jsonObject = new JSONObject(output);
                        ApiResponse response = new ApiResponse();
                        try {
                            response.result = AppConstants.ResultCode.fromCode(jsonObject.getInt("status"));
                        } catch (Exception e) {
                            response.result = AppConstants.ResultCode.KEY_ERROR;
                        }
                        try {
                            response.sessionID = jsonObject.getString("sessionID");
                        } catch (Exception e) {
                        }

                        LiveNotificationSetting object = new LiveNotificationSetting();
                        JSONObject data = null;
                        try {
                            data = jsonObject.getJSONObject("data");
                        } catch (Exception e) {
                        }

                        // A reply without a data object still calls onNotificationSettingSuccess
                        // with a default settings object.
                        if (data != null) {
                            try {
                                object.id = Integer.parseInt(data.getString("id"));
                            } catch (Exception e) {
                            }
                            try {
                                object.notificationId = Integer.parseInt(data.getString("notification_id"));
                            } catch (Exception e) {
                            }
                            try {
                                // equals("1") makes "1" true and every other value false, for
                                // example "0" and "yes" both false.
                                object.comment = data.getString("comment").equals("1");
                            } catch (Exception e) {
                            }
                            try {
                                // toggle types 1, 2, 3, 5 and 6 are read, each under its own
                                // toggle_type_ key, and mapped the same way.
                                object.toggleType1 = data.getString("toggle_type_1").equals("1");
                            } catch (Exception e) {
                            }
                            try {
                                object.toggleType2 = data.getString("toggle_type_2").equals("1");
                            } catch (Exception e) {
                            }
                            try {
                                object.toggleType3 = data.getString("toggle_type_3").equals("1");
                            } catch (Exception e) {
                            }
                            try {
                                object.toggleType5 = data.getString("toggle_type_5").equals("1");
                            } catch (Exception e) {
                            }
                            try {
                                object.toggleType6 = data.getString("toggle_type_6").equals("1");
                            } catch (Exception e) {
                            }
                            try {
                                // Start, end and last-update times are parsed as longs; a
                                // non-numeric value leaves the field at its default.
                                object.notificationStartTime = Long.parseLong(data.getString("notification_start_time"));
                            } catch (Exception e) {
                            }
                            try {
                                object.notificationEndTime = Long.parseLong(data.getString("notification_end_time"));
                            } catch (Exception e) {
                            }
                            try {
                                object.lastUpdate = Long.parseLong(data.getString("last_update"));
                            } catch (Exception e) {
                            }
                        }

                        // The settings object is passed whatever the status, so callers must check
                        // response.result before trusting it.
                        callback.onNotificationSettingSuccess(response, object);
                    } catch (Exception e) {
                        AppLogger.getInstance().logPage(context, "decrypt error: " + e);
                        callback.onNotificationSettingFailure(999, e.toString());
                    }
                } else {
                    callback.onNotificationSettingFailure(999, "empty");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
                AppLogger.getInstance().logPage(context, "onFailure: statusCode, " + statusCode);
                AppLogger.getInstance().logPage(context, "onFailure: e, " + e.toString());
                callback.onNotificationSettingFailure(statusCode, e.toString());
            }

            @Override
            public void onRetry(int retryNo) {
                // called when request is retried
                AppLogger.getInstance().logPage(context, "onRetry, " + retryNo);
            }
        });
    }

    /**
     * Saves the settings that getLiveNotificationSetting reads, using the same push token and the
     * same keys. Flags are sent as 1 or 0, and the two times as longs. No login is required and no
     * local state changes.
     */
    public void postLiveNotificationSetting(boolean _comment, boolean _toggleType1, boolean _toggleType2,
                                            boolean _toggleType3, boolean _toggleType5, boolean _toggleType6,
                                            long _startTimestamp, long _endTimestamp, final ResultCallback callback) {
        // A new save cancels one still in flight, so the server receives the most recent call's
        // flags.
        if (postLiveNotificationSettingClient != null) {
            postLiveNotificationSettingClient.cancelRequests(context, true);
            postLiveNotificationSettingClient = null;
        }

        RequestParams params = new RequestParams();
        // Same token source as the read method, so both operate on the same stored settings.
        params.put("token", DeepLinkHandler.getInstance().getPnToken());
        // Sending 1 and 0 matches the read path, which treats only the text "1" as true.
        params.put("comment", _comment ? 1 : 0);
        params.put("toggle_type_1", _toggleType1 ? 1 : 0);
        params.put("toggle_type_2", _toggleType2 ? 1 : 0);
        params.put("toggle_type_3", _toggleType3 ? 1 : 0);
        params.put("toggle_type_5", _toggleType5 ? 1 : 0);
        params.put("toggle_type_6", _toggleType6 ? 1 : 0);
        // The times are passed as given; this method does not check that the end comes after the
        // start.
        params.put("notification_start_time", _startTimestamp);
        params.put("notification_end_time", _endTimestamp);
        postLiveNotificationSettingClient = new AsyncHttpClient();
        postLiveNotificationSettingClient.post(context, "https://api.example/m_api/v4.php?action=postLiveReportNotificationSetting", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                AppLogger.getInstance().logPage(context, "onStart url:https://api.example/m_api/v4.php?action=postLiveReportNotificationSetting");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                AppLogger.getInstance().logPage(context, "onSuccess: statusCode, " + statusCode);
                AppLogger.getInstance().logPage(context, "onSuccess: response, " + new String(responseBody));
                if (responseBody.length > 0) {
                    try {
                        String output = new String(responseBody);
                        output = CryptoUtils.decrypt(output);
                        AppLogger.getInstance().logPage(context, "decrypt: " + output);

                        JSONObject jsonObject = new JSONObject(output);
                        ApiResponse response = new ApiResponse();
                        try {
                            response.result = AppConstants.ResultCode.fromCode(jsonObject.getInt("status"));
                        } catch (Exception e) {
                            response.result = AppConstants.ResultCode.KEY_ERROR;
                        }
                        try {
                            response.sessionID = jsonObject.getString("sessionID");
                        } catch (Exception e) {
                        }

                        // Only status and sessionID are read; the saved settings are not echoed
                        // back.
                        callback.onResultSuccess(response);
                    } catch (Exception e) {
                        AppLogger.getInstance().logPage(context, "decrypt error: " + e);
                        callback.onResultFailure(999, e.toString());
                    }
                } else {
                    callback.onResultFailure(999, "empty");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
                AppLogger.getInstance().logPage(context, "onFailure: statusCode, " + statusCode);
                AppLogger.getInstance().logPage(context, "onFailure: e, " + e.toString());
                callback.onResultFailure(statusCode, e.toString());
            }

            @Override
            public void onRetry(int retryNo) {
                // called when request is retried
                AppLogger.getInstance().logPage(context, "onRetry, " + retryNo);
            }
        });
    }

    /**
     * Reverse geocodes a position with the Google Maps geocoding web service. The reply is plain
     * JSON, so it is not decrypted, and the client is a local variable that no later call can
     * cancel. Success requires status OK, at least one address component in the first result, and
     * a route among those components.
     */
    public void getGeocodeAddress(LatLng latLng, String language, final GeocodeCallback callback) {
        // A local client means concurrent lookups run independently and each one reports its own
        // result.
        AsyncHttpClient client = new AsyncHttpClient();
        // Locale.US fixes the decimal point in %f; in a locale such as German the coordinates
        // would otherwise be written with commas. %f also gives six decimals, so a latitude of
        // 22.3193 is sent as 22.319300.
        final String url = String.format(Locale.US, "https://maps.googleapis.com/maps/api/geocode/json?latlng=%f,%f&sensor=false&language=%s", latLng.latitude, latLng.longitude, language);
        // No parameters are added; everything the service needs is already in the query string.
        client.post(context, url, null, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                AppLogger.getInstance().logPage(context, "onStart url:" + url);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                AppLogger.getInstance().logPage(context, "onSuccess: statusCode, " + statusCode);
                AppLogger.getInstance().logPage(context, "onSuccess: response, " + new String(responseBody));
                if (responseBody.length > 0) {
                    try {
                        // The body is parsed directly, without the CryptoUtils step the backend
                        // replies need.
                        JSONObject jsonObject = new JSONObject(new String(responseBody));
                        ApiResponse response = new ApiResponse();
                        // The service's own status is checked separately below, so the ApiResponse
                        // is marked KEY_SUCCESS from the start and every failure goes through
                        // onGeocodeFailure instead.
                        response.result = AppConstants.ResultCode.KEY_SUCCESS;

                        String status = null;
                        try {
                            status = jsonObject.getString("status");
                        } catch (Exception e) {
                        }
                        // Any status other than OK, or none at all, is reported as failure with
                        // the message empty.
                        if (null == status || !status.equals("OK")) {
                            callback.onGeocodeFailure(999, "empty");
                            return;
                        }

                        GeoAddress item = new GeoAddress();
                        // The language is reduced to one letter: "en" becomes "e" and every other
                        // code "c", matching the _e and _c address keys that postLiveData sends.
                        if (language.equals("en")) {
                            item.language = "e";
                        } else {
                            item.language = "c";
                        }
                        JSONArray addressArr = null;
                        try {
                            // Only the first result's components are used; a missing results array
                            // or an empty one leaves addressArr null and ends in failure below.
                            addressArr = jsonObject.getJSONArray("results").getJSONObject(0).getJSONArray("address_components");
                        } catch (Exception e) {
                        }

                        // An empty component array is treated like a missing one.
                        if (null != addressArr && addressArr.length() != 0) {
                            for (int i = 0; i < addressArr.length(); i++) {
                                try {
                                    // Only the first entry of each component's types array is
                                    // checked, so a component whose matching type is listed second
                                    // is not picked up.
                                    String type = addressArr.getJSONObject(i).getJSONArray("types").getString(0);
                                    String longStr = addressArr.getJSONObject(i).getString("long_name");
                                    if (type.equals("administrative_area_level_1")) {
                                        item.district = longStr;
                                    }
                                    if (type.equals("country")) {
                                        item.country = longStr;
                                    }
                                    if (type.equals("neighborhood")) {
                                        item.neighborhood = longStr;
                                        // A neighborhood is wrapped in square brackets and put in
                                        // front of the address text built so far, while a route is
                                        // appended to it; with one of each, the resulting text is
                                        // the same whichever comes first in the array.
                                        item.address = "[" + longStr + "]" + item.address;
                                    }
                                    if (type.equals("route")) {
                                        item.route = longStr;
                                        // Several route components would each be appended in array
                                        // order.
                                        item.address += longStr;
                                    }
                                } catch (Exception e) {
                                }
                            }

                            // When no route text was gathered, the lookup is reported as a failure
                            // even if district, country or neighborhood were found.
                            if (item.route.equals("")) {
                                callback.onGeocodeFailure(999, "empty");
                            } else {
                                callback.onGeocodeSuccess(response, item);
                            }
                        } else {
                            callback.onGeocodeFailure(999, "empty");
                        }
                    } catch (Exception e) {
                        AppLogger.getInstance().logPage(context, "decrypt error: " + e);
                        callback.onGeocodeFailure(999, e.toString());
                    }
                } else {
                    callback.onGeocodeFailure(999, "empty");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
                AppLogger.getInstance().logPage(context, "onFailure: statusCode, " + statusCode);
                AppLogger.getInstance().logPage(context, "onFailure: e, " + e.toString());
                callback.onGeocodeFailure(statusCode, e.toString());
            }

            @Override
            public void onRetry(int retryNo) {
                // called when request is retried
                AppLogger.getInstance().logPage(context, "onRetry, " + retryNo);
            }
        });
    }

    /**
     * Asks the backend, rather than Google, to geocode a position into one GeoAddress per returned
     * entry. Each entry receives the request's own latitude and longitude, and a langCode of en
     * becomes e while any other code becomes c.
     */
    public void getLiveGeoCoding(LatLng latLng, final DistrictListCallback callback) {
        if (geoCodingClient != null) {
            geoCodingClient.cancelRequests(context, true);
            geoCodingClient = null;
        }
        RequestParams params = new RequestParams();
        // The session is attached when available but is not required; logged-out users still get a
        // request.
        if (SessionManager.getInstance().isLoggedIn()) {
            params.put("sessionID", SessionManager.getInstance().getCurrentUser().sessionID);
        }
        geoCodingClient = new AsyncHttpClient();
        // map_x carries latitude and map_y longitude, the same pairing as postLiveData, and
        // Locale.US keeps dots as decimal separators.
        final String url = String.format(Locale.US, "https://api.example/m_api/v4.php?action=getLiveDataGeoCoding&map_x=%f&map_y=%f", latLng.latitude, latLng.longitude);
        geoCodingClient.post(context, url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                AppLogger.getInstance().logPage(context, "onStart url:" + url);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                AppLogger.getInstance().logPage(context, "onSuccess: statusCode, " + statusCode);
                AppLogger.getInstance().logPage(context, "onSuccess: response, " + new String(responseBody));
                if (responseBody.length > 0) {
                    try {
                        String output = new String(responseBody);
                        output = CryptoUtils.decrypt(output);
                        AppLogger.getInstance().logPage(context, "decrypt: " + output);

                        JSONObject jsonObject = new JSONObject(output);
                        ApiResponse response = new ApiResponse();
                        try {
                            response.result = AppConstants.ResultCode.fromCode(jsonObject.getInt("status"));
                        } catch (Exception e) {
                            response.result = AppConstants.ResultCode.KEY_ERROR;
                        }
                        try {
                            response.sessionID = jsonObject.getString("sessionID");
                        } catch (Exception e) {
                        }

                        ArrayList<GeoAddress> dataList = new ArrayList<GeoAddress>();
                        JSONArray data = null;
                        try {
                            data = jsonObject.getJSONArray("data");
                        } catch (Exception e) {
                        }

                        if (data != null) {
                            for (int i = 0; i < data.length(); i++) {
                                GeoAddress object = new GeoAddress();
                                try {
                                    // When langCode is missing, the exception skips the mapping
                                    // and language keeps its default value.
                                    object.language = data.getJSONObject(i).getString("langCode");
                                    if (object.language.equals("en")) {
                                        object.language = "e";
                                    } else {
                                        object.language = "c";
                                    }
                                } catch (Exception e) {
                                }
                                try {
                                    object.district = data.getJSONObject(i).getString("district");
                                } catch (Exception e) {
                                }
                                try {
                                    object.address = data.getJSONObject(i).getString("address");
                                } catch (Exception e) {
                                }
                                try {
                                    object.country = data.getJSONObject(i).getString("country");
                                } catch (Exception e) {
                                }
                                try {
                                    object.route = data.getJSONObject(i).getString("route");
                                } catch (Exception e) {
                                }
                                try {
                                    object.neighborhood = data.getJSONObject(i).getString("neighborhood");
                                } catch (Exception e) {
                                }
                                try {
                                    // Coordinates come from the request, not the reply, so every
                                    // entry points at the queried position.
                                    object.latitude = latLng.latitude;
                                } catch (Exception e) {
                                }
                                try {
                                    object.longitude = latLng.longitude;
                                } catch (Exception e) {
                                }

                                dataList.add(object);
                            }
                        }

                        // All entries go to the callback; an empty or missing array gives success
                        // with an empty list.
                        callback.onDistrictListSuccess(response, dataList);
                    } catch (Exception e) {
                        AppLogger.getInstance().logPage(context, "decrypt error: " + e);
                        callback.onDistrictListFailure(999, e.toString());
                    }
                } else {
                    callback.onDistrictListFailure(999, "empty");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
                AppLogger.getInstance().logPage(context, "onFailure: statusCode, " + statusCode);
                AppLogger.getInstance().logPage(context, "onFailure: e, " + e.toString());
                callback.onDistrictListFailure(statusCode, e.toString());
            }

            @Override
            public void onRetry(int retryNo) {
                // called when request is retried
                AppLogger.getInstance().logPage(context, "onRetry, " + retryNo);
            }
        });
    }

    /**
     * Posts a new live report with an optional photo, live type, district, both address variants,
     * position and remark. Logged-out calls get KEY_LOGIN_FAIL first; a missing image file is then
     * reported through onResultFailure with 999 and the method returns before any request is
     * built.
     */
    public void postLiveData(File _image, LatLng latLng, int _liveType, int _liveDistrict, String _addressE,
                             String _addressC, String _remark, final ResultCallback callback) {
        if (!SessionManager.getInstance().isLoggedIn()) {
            ApiResponse response = new ApiResponse();
            response.result = AppConstants.ResultCode.KEY_LOGIN_FAIL;
            response.sessionID = "";
            callback.onResultSuccess(response);
            return;
        }

        // The earlier post is cancelled before the image check, so an image error still leaves no
        // post running.
        if (postLiveDataClient != null) {
            postLiveDataClient.cancelRequests(context, true);
            postLiveDataClient = null;
        }

        RequestParams params = new RequestParams();
        // A null image sends a plain form post; a File switches RequestParams to multipart.
        if (null != _image) {
            try {
                params.put("image", _image);
            } catch (Exception e) {
                // FileNotFoundException from RequestParams.put ends the call here, with its text
                // as the message.
                callback.onResultFailure(999, e.toString());
                return;
            }
        }

        params.put("live_type", _liveType);
        params.put("live_district", _liveDistrict);
        params.put("address_e", _addressE);
        params.put("address_c", _addressC);
        // latLng must be non-null; its latitude goes under map_x and longitude under map_y.
        params.put("map_x", latLng.latitude);
        params.put("map_y", latLng.longitude);
        params.put("remark", _remark);
        params.put("sessionID", SessionManager.getInstance().getCurrentUser().sessionID);
        postLiveDataClient = new AsyncHttpClient();
        postLiveDataClient.post(context, "https://api.example/m_api/v4.php?action=postLiveData", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                AppLogger.getInstance().logPage(context, "onStart url:https://api.example/m_api/v4.php?action=postLiveData");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                AppLogger.getInstance().logPage(context, "onSuccess: statusCode, " + statusCode);
                AppLogger.getInstance().logPage(context, "onSuccess: response, " + new String(responseBody));
                if (responseBody.length > 0) {
                    try {
                        String output = new String(responseBody);
                        output = CryptoUtils.decrypt(output);
                        AppLogger.getInstance().logPage(context, "decrypt: " + output);

                        JSONObject jsonObject = new JSONObject(output);
                        ApiResponse response = new ApiResponse();
                        try {
                            response.result = AppConstants.ResultCode.fromCode(jsonObject.getInt("status"));
                        } catch (Exception e) {
                            response.result = AppConstants.ResultCode.KEY_ERROR;
                        }
                        try {
                            response.sessionID = jsonObject.getString("sessionID");
                        } catch (Exception e) {
                        }

                        callback.onResultSuccess(response);
                    } catch (Exception e) {
                        AppLogger.getInstance().logPage(context, "decrypt error: " + e);
                        callback.onResultFailure(999, e.toString());
                    }
                } else {
                    callback.onResultFailure(999, "empty");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
                AppLogger.getInstance().logPage(context, "onFailure: statusCode, " + statusCode);
                AppLogger.getInstance().logPage(context, "onFailure: e, " + e.toString());
                callback.onResultFailure(statusCode, e.toString());
            }

            @Override
            public void onRetry(int retryNo) {
                // called when request is retried
                AppLogger.getInstance().logPage(context, "onRetry, " + retryNo);
            }
        });
    }

    /**
     * Fetches the current ticket alert and, when the reply has an id above zero and KEY_SUCCESS,
     * saves it through LiveTicketStore. The callback receives only the ApiResponse, so this method
     * hands the ticket on solely through the store.
     */
    public void getTicketAlert(final ResultCallback callback) {
        if (!SessionManager.getInstance().isLoggedIn()) {
            ApiResponse response = new ApiResponse();
            response.result = AppConstants.ResultCode.KEY_LOGIN_FAIL;
            response.sessionID = "";
            callback.onResultSuccess(response);
            return;
        }

        if (ticketAlertClient != null) {
            ticketAlertClient.cancelRequests(context, true);
            ticketAlertClient = null;
        }

        RequestParams params = new RequestParams();
        // The session identifies whose alert is fetched; no other fields are sent.
        params.put("sessionID", SessionManager.getInstance().getCurrentUser().sessionID);
        ticketAlertClient = new AsyncHttpClient();
        ticketAlertClient.post(context, "https://api.example/m_api/v4.php?action=getLiveReportTicketAlert", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                AppLogger.getInstance().logPage(context, "onStart url:https://api.example/m_api/v4.php?action=getLiveReportTicketAlert");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                AppLogger.getInstance().logPage(context, "onSuccess: statusCode, " + statusCode);
                AppLogger.getInstance().logPage(context, "onSuccess: response, " + new String(responseBody));
                if (responseBody.length > 0) {
                    try {
                        String output = new String(responseBody);
                        output = CryptoUtils.decrypt(output);
                        AppLogger.getInstance().logPage(context, "decrypt: " + output);

                        JSONObject jsonObject = new JSONObject(output);
                        ApiResponse response = new ApiResponse();
                        try {
                            response.result = AppConstants.ResultCode.fromCode(jsonObject.getInt("status"));
                        } catch (Exception e) {
                            response.result = AppConstants.ResultCode.KEY_ERROR;
                        }
                        try {
                            response.sessionID = jsonObject.getString("sessionID");
                        } catch (Exception e) {
                        }

                        JSONObject data = null;
                        try {
                            data = jsonObject.getJSONObject("data");
                        } catch (Exception e) {
                        }

                        // Every field is read into a local with a default first, so the ticket is
                        // assembled only once all values are known.
                        if (data != null) {
                            int id = 0;
                            try {
                                id = Integer.parseInt(data.getString("id"));
                            } catch (Exception e) {
                            }
                            boolean receive = false;
                            try {
                                receive = data.getString("receive").equals("1");
                            } catch (Exception e) {
                            }
                            long startTime = 0;
                            try {
                                startTime = Long.parseLong(data.getString("start_time"));
                            } catch (Exception e) {
                            }
                            long endTime = 0;
                            try {
                                endTime = Long.parseLong(data.getString("end_time"));
                            } catch (Exception e) {
                            }
                            long alarmTime = 0;
                            try {
                                alarmTime = Long.parseLong(data.getString("alarm_time"));
                            } catch (Exception e) {
                            }
                            String addressE = "";
                            try {
                                addressE = data.getString("address_e");
                            } catch (Exception e) {
                            }
                            String addressC = "";
                            try {
                                addressC = data.getString("address_c");
                            } catch (Exception e) {
                            }
                            double mapX = 0;
                            try {
                                mapX = Double.valueOf(data.getString("map_x"));
                            } catch (Exception e) {
                            }
                            double mapY = 0;
                            try {
                                mapY = Double.valueOf(data.getString("map_y"));
                            } catch (Exception e) {
                            }
                            String remark = "";
                            try {
                                remark = data.getString("remark");
                            } catch (Exception e) {
                            }
                            long date = 0;
                            try {
                                date = Long.parseLong(data.getString("date"));
                            } catch (Exception e) {
                            }

                            // id > 0 filters out replies where id was missing or unparsable and so
                            // stayed 0, so an empty alert never overwrites the stored ticket.
                            if (id > 0 && response.result == AppConstants.ResultCode.KEY_SUCCESS) {
                                LiveReportTicket newTicket = new LiveReportTicket();
                                newTicket.id = id;
                                newTicket.receive = receive;
                                newTicket.startTime = startTime;
                                newTicket.endTime = endTime;
                                newTicket.alarmTime = alarmTime;
                                // duration is derived as endTime minus alarmTime; for endTime 5000
                                // and alarmTime 3200 it is 1800, in whatever unit the server uses
                                // for both times.
                                newTicket.duration = endTime - alarmTime;
                                newTicket.addressE = addressE;
                                newTicket.addressC = addressC;
                                newTicket.mapX = mapX;
                                newTicket.mapY = mapY;
                                newTicket.remark = remark;
                                newTicket.date = date;
                                // The store receives a new object, replacing whatever saveTicket
                                // kept before.
                                LiveTicketStore.getInstance().saveTicket(newTicket);
                            }
                        }

                        // The callback runs after the store update, so code in it already sees the
                        // fetched ticket in LiveTicketStore.
                        callback.onResultSuccess(response);
                    } catch (Exception e) {
                        AppLogger.getInstance().logPage(context, "decrypt error: " + e);
                        callback.onResultFailure(999, e.toString());
                    }
                } else {
                    callback.onResultFailure(999, "empty");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
                AppLogger.getInstance().logPage(context, "onFailure: statusCode, " + statusCode);
                AppLogger.getInstance().logPage(context, "onFailure: e, " + e.toString());
                callback.onResultFailure(statusCode, e.toString());
            }

            @Override
            public void onRetry(int retryNo) {
                // called when request is retried
                AppLogger.getInstance().logPage(context, "onRetry, " + retryNo);
            }
        });
    }

    /**
     * Creates a ticket alert. The saved ticket is built from the caller's arguments, with only id
     * and date taken from the reply's data object. On a non-success status newTicket stays null
     * and is passed to onTicketAlertSuccess as null, while the logged-out shortcut passes an empty
     * LiveReportTicket.
     */
    public void postTicketAlert(boolean _receive, long _startTime, long _endTime, long _alarmTime,
                                String _addressE, String _addressC, LatLng latLng, String _remark,
                                final TicketAlertCallback callback) {
        if (!SessionManager.getInstance().isLoggedIn()) {
            ApiResponse response = new ApiResponse();
            response.result = AppConstants.ResultCode.KEY_LOGIN_FAIL;
            response.sessionID = "";
            callback.onTicketAlertSuccess(response, new LiveReportTicket());
            return;
        }

        if (postTicketAlertClient != null) {
            postTicketAlertClient.cancelRequests(context, true);
            postTicketAlertClient = null;
        }

        // All alert fields travel in the POST body; latLng must be non-null because its latitude
        // and longitude are read.
        RequestParams params = new RequestParams();

        params.put("receive", _receive ? 1 : 0);
        params.put("start_time", _startTime);
        params.put("end_time", _endTime);
        params.put("alarm_time", _alarmTime);
        params.put("address_e", _addressE);
        params.put("address_c", _addressC);
        params.put("map_x", latLng.latitude);
        params.put("map_y", latLng.longitude);
        params.put("remark", _remark);
        params.put("sessionID", SessionManager.getInstance().getCurrentUser().sessionID);
        postTicketAlertClient = new AsyncHttpClient();
        postTicketAlertClient.post(context, "https://api.example/m_api/v4.php?action=postLiveReportTicketAlert", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                AppLogger.getInstance().logPage(context, "onStart url:https://api.example/m_api/v4.php?action=postLiveReportTicketAlert");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                AppLogger.getInstance().logPage(context, "onSuccess: statusCode, " + statusCode);
                AppLogger.getInstance().logPage(context, "onSuccess: response, " + new String(responseBody));
                if (responseBody.length > 0) {
                    try {
                        String output = new String(responseBody);
                        output = CryptoUtils.decrypt(output);
                        AppLogger.getInstance().logPage(context, "decrypt: " + output);

                        JSONObject jsonObject = new JSONObject(output);
                        ApiResponse response = new ApiResponse();
                        try {
                            response.result = AppConstants.ResultCode.fromCode(jsonObject.getInt("status"));
                        } catch (Exception e) {
                            response.result = AppConstants.ResultCode.KEY_ERROR;
                        }
                        try {
                            response.sessionID = jsonObject.getString("sessionID");
                        } catch (Exception e) {
                        }

                        // null stands for a server refusal, so callers must check for it when
                        // response.result is not KEY_SUCCESS.
                        LiveReportTicket newTicket = null;
                        if (response.result == AppConstants.ResultCode.KEY_SUCCESS) {
                            newTicket = new LiveReportTicket();
                            // The arguments are captured by the handler, so the ticket reflects
                            // exactly what was sent.
                            newTicket.receive = _receive;
                            newTicket.startTime = _startTime;
                            newTicket.endTime = _endTime;
                            newTicket.alarmTime = _alarmTime;
                            // Same derivation as in getTicketAlert: for an end time of 900 and an
                            // alarm time of 600, duration is 300.
                            newTicket.duration = _endTime - _alarmTime;
                            newTicket.addressE = _addressE;
                            newTicket.addressC = _addressC;
                            newTicket.mapX = latLng.latitude;
                            newTicket.mapY = latLng.longitude;
                            newTicket.remark = _remark;

                            JSONObject data = null;
                            try {
                                data = jsonObject.getJSONObject("data");
                            } catch (Exception e) {
                            }

                            // Without a data object the ticket is saved with default id and date.
                            if (data != null) {
                                try {
                                    newTicket.id = Integer.parseInt(data.getString("id"));
                                } catch (Exception e) {
                                }
                                try {
                                    newTicket.date = Long.parseLong(data.getString("date"));
                                } catch (Exception e) {
                                }
                            }

                            // The store is updated before the callback, so code in the callback
                            // already sees the new ticket in LiveTicketStore.
                            LiveTicketStore.getInstance().saveTicket(newTicket);
                        }
                        // On success the callback gets the saved ticket; on other statuses it gets
                        // null.
                        callback.onTicketAlertSuccess(response, newTicket);
                    } catch (Exception e) {
                        AppLogger.getInstance().logPage(context, "decrypt error: " + e);
                        callback.onTicketAlertFailure(999, e.toString());
                    }
                } else {
                    callback.onTicketAlertFailure(999, "empty");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
                AppLogger.getInstance().logPage(context, "onFailure: statusCode, " + statusCode);
                AppLogger.getInstance().logPage(context, "onFailure: e, " + e.toString());
                callback.onTicketAlertFailure(statusCode, e.toString());
            }

            @Override
            public void onRetry(int retryNo) {
                // called when request is retried
                AppLogger.getInstance().logPage(context, "onRetry, " + retryNo);
            }
        });
    }

    /**
     * Tells the server the current alert is finished. Only status and sessionID come back and
     * LiveTicketStore is not changed by this method.
     */
    public void completeTicketAlert(final ResultCallback callback) {
        if (!SessionManager.getInstance().isLoggedIn()) {
            ApiResponse response = new ApiResponse();
            response.result = AppConstants.ResultCode.KEY_LOGIN_FAIL;
            response.sessionID = "";
            callback.onResultSuccess(response);
            return;
        }

        if (completeTicketAlertClient != null) {
            completeTicketAlertClient.cancelRequests(context, true);
            completeTicketAlertClient = null;
        }

        RequestParams params = new RequestParams();
        // The session alone identifies the alert; no ticket id is sent.
        params.put("sessionID", SessionManager.getInstance().getCurrentUser().sessionID);
        completeTicketAlertClient = new AsyncHttpClient();
        completeTicketAlertClient.post(context, "https://api.example/m_api/v4.php?action=postLiveReportTicketAlertComplete", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                AppLogger.getInstance().logPage(context, "onStart url:https://api.example/m_api/v4.php?action=postLiveReportTicketAlertComplete");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                AppLogger.getInstance().logPage(context, "onSuccess: statusCode, " + statusCode);
                AppLogger.getInstance().logPage(context, "onSuccess: response, " + new String(responseBody));
                if (responseBody.length > 0) {
                    try {
                        String output = new String(responseBody);
                        output = CryptoUtils.decrypt(output);
                        AppLogger.getInstance().logPage(context, "decrypt: " + output);

                        JSONObject jsonObject = new JSONObject(output);
                        ApiResponse response = new ApiResponse();
                        try {
                            response.result = AppConstants.ResultCode.fromCode(jsonObject.getInt("status"));
                        } catch (Exception e) {
                            response.result = AppConstants.ResultCode.KEY_ERROR;
                        }
                        try {
                            response.sessionID = jsonObject.getString("sessionID");
                        } catch (Exception e) {
                        }

                        // The status tells whether the alert was closed on the server.
                        callback.onResultSuccess(response);
                    } catch (Exception e) {
                        AppLogger.getInstance().logPage(context, "decrypt error: " + e);
                        callback.onResultFailure(999, e.toString());
                    }
                } else {
                    callback.onResultFailure(999, "empty");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
                AppLogger.getInstance().logPage(context, "onFailure: statusCode, " + statusCode);
                AppLogger.getInstance().logPage(context, "onFailure: e, " + e.toString());
                callback.onResultFailure(statusCode, e.toString());
            }

            @Override
            public void onRetry(int retryNo) {
                // called when request is retried
                AppLogger.getInstance().logPage(context, "onRetry, " + retryNo);
            }
        });
    }

    /**
     * Changes the end and alarm time of ticket ticketId. On KEY_SUCCESS the ticket held in
     * LiveTicketStore, if there is one, gets the same two values in place and is saved again;
     * logged-out calls get KEY_LOGIN_FAIL synchronously.
     */
    public void editTicketAlert(int ticketId, long _endTime, long _alarmTime, final ResultCallback callback) {
        if (!SessionManager.getInstance().isLoggedIn()) {
            ApiResponse response = new ApiResponse();
            response.result = AppConstants.ResultCode.KEY_LOGIN_FAIL;
            response.sessionID = "";
            callback.onResultSuccess(response);
            return;
        }

        if (editTicketAlertClient != null) {
            editTicketAlertClient.cancelRequests(context, true);
            editTicketAlertClient = null;
        }

        RequestParams params = new RequestParams();
        // id, both times and the session all travel in the POST body.
        params.put("id", ticketId);
        params.put("end_time", _endTime);
        params.put("alarm_time", _alarmTime);
        params.put("sessionID", SessionManager.getInstance().getCurrentUser().sessionID);
        editTicketAlertClient = new AsyncHttpClient();
        editTicketAlertClient.post(context, "https://api.example/m_api/v4.php?action=editLiveReportTicketAlert", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                AppLogger.getInstance().logPage(context, "onStart url:https://api.example/m_api/v4.php?action=editLiveReportTicketAlert");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                AppLogger.getInstance().logPage(context, "onSuccess: statusCode, " + statusCode);
                AppLogger.getInstance().logPage(context, "onSuccess: response, " + new String(responseBody));
                if (responseBody.length > 0) {
                    try {
                        String output = new String(responseBody);
                        output = CryptoUtils.decrypt(output);
                        AppLogger.getInstance().logPage(context, "decrypt: " + output);

                        JSONObject jsonObject = new JSONObject(output);
                        ApiResponse response = new ApiResponse();
                        try {
                            response.result = AppConstants.ResultCode.fromCode(jsonObject.getInt("status"));
                        } catch (Exception e) {
                            response.result = AppConstants.ResultCode.KEY_ERROR;
                        }
                        try {
                            response.sessionID = jsonObject.getString("sessionID");
                        } catch (Exception e) {
                        }

                        // A null stored ticket or any status other than success leaves the store
                        // untouched.
                        if (LiveTicketStore.getInstance().ticket != null && response.result == AppConstants.ResultCode.KEY_SUCCESS) {
                            LiveReportTicket ticket = LiveTicketStore.getInstance().ticket;
                            // The values written are the request's own arguments captured by the
                            // handler, not anything echoed by the server.
                            ticket.endTime = _endTime;
                            ticket.alarmTime = _alarmTime;
                            LiveTicketStore.getInstance().saveTicket(ticket);
                        }

                        callback.onResultSuccess(response);
                    } catch (Exception e) {
                        AppLogger.getInstance().logPage(context, "decrypt error: " + e);
                        callback.onResultFailure(999, e.toString());
                    }
                } else {
                    callback.onResultFailure(999, "empty");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
                AppLogger.getInstance().logPage(context, "onFailure: statusCode, " + statusCode);
                AppLogger.getInstance().logPage(context, "onFailure: e, " + e.toString());
                callback.onResultFailure(statusCode, e.toString());
            }

            @Override
            public void onRetry(int retryNo) {
                // called when request is retried
                AppLogger.getInstance().logPage(context, "onRetry, " + retryNo);
            }
        });
    }

    /**
     * Result of getLastUpdateTime. The time is a string that getMotoDataWithCache compares
     * verbatim with the saved one; failures carry either an HTTP status or 999 with a message.
     */
    public interface LastUpdateCallback {
        void onLastUpdateSuccess(ApiResponse response, String lastUpdateTime);

        void onLastUpdateFailure(int statusCode, String message);
    }


    /**
     * Result of every moto data load, cached or not. Success may come with an empty list and with
     * a non-success response.result, so callers check both.
     */
    public interface MotoDataCallback {
        void onMotoDataSuccess(ApiResponse response, ArrayList<ParkingItem> dataList);

        void onMotoDataFailure(int statusCode, String message);
    }

    /**
     * Shared by actions whose reply is only status and sessionID. onResultSuccess also carries
     * KEY_LOGIN_FAIL from the logged-out shortcuts, which fire before the method returns.
     */
    public interface ResultCallback {
        void onResultSuccess(ApiResponse response);

        void onResultFailure(int statusCode, String message);
    }

    /**
     * Result of login; the User is never null on success but may hold only default fields when the
     * reply had no data.
     */
    public interface LoginCallback {
        void onLoginSuccess(ApiResponse response, User user);

        void onLoginFailure(int statusCode, String message);
    }

    /**
     * Result of the fblogin action, with the same User rules as LoginCallback.
     */
    public interface FbLoginCallback {
        void onFbLoginSuccess(ApiResponse response, User user);

        void onFbLoginFailure(int statusCode, String message);
    }

    /**
     * Result of getPkParkingList; the list is never null on success.
     */
    public interface PkListCallback {
        void onPkListSuccess(ApiResponse response, ArrayList<ParkingEntry> dataList);

        void onPkListFailure(int statusCode, String message);
    }

    /**
     * Result of getPkParkingComments; comments carry no id, only their position in the list.
     */
    public interface PkCommentsCallback {
        void onPkCommentsSuccess(ApiResponse response, ArrayList<PkComment> dataList);

        void onPkCommentsFailure(int statusCode, String message);
    }

    /**
     * Result of dislikePkParking; only the entry's dislike and comment counts come from the
     * server.
     */
    public interface DislikeCallback {
        void onDislikeSuccess(ApiResponse response, ParkingEntry entry);

        void onDislikeFailure(int statusCode, String message);
    }

    /**
     * Result of getSelectObjects; success is reported only when district, oil brand and type lists
     * were all present.
     */
    public interface SelectObjectCallback {
        void onSelectObjectSuccess(ApiResponse response, SelectOptions options);

        void onSelectObjectFailure(int statusCode, String message);
    }

    /**
     * Result of getAdsFreqCap; a missing data array is a failure, not an empty success.
     */
    public interface AdsFreqCapCallback {
        void onAdsFreqCapSuccess(ApiResponse response, ArrayList<AdFreqCap> dataList);

        void onAdsFreqCapFailure(int statusCode, String message);
    }

    /**
     * Result of getForceUpdate; version defaults to "0" and the link to empty text when the reply
     * lacks them.
     */
    public interface ForceUpdateCallback {
        void onForceUpdateSuccess(ApiResponse response, String latestVersion, String downloadUrl);

        void onForceUpdateFailure(int statusCode, String message);
    }

    /**
     * Result of getModifyHistory; logged-out callers get KEY_LOGIN_FAIL with an empty list.
     */
    public interface HistoryCallback {
        void onHistorySuccess(ApiResponse response, ArrayList<HistoryEntry> list);

        void onHistoryFailure(int statusCode, String message);
    }

    /**
     * Result of compareModifyRecord; all three records are always non-null, and diff holds only
     * text fields.
     */
    public interface ComparisonCallback {
        void onComparisonSuccess(ApiResponse response, ModifyRecord newObject, ModifyRecord oldObject, ModifyRecord diffObject);

        void onComparisonFailure(int statusCode, String message);
    }

    /**
     * Result of getLiveData; each call reports separately, since earlier calls are not cancelled.
     */
    public interface LiveListCallback {
        void onLiveListSuccess(ApiResponse response, ArrayList<LiveData> dataList);

        void onLiveListFailure(int statusCode, String message);
    }

    /**
     * Result of reportLiveSeen; counts are meaningful only when response.result is KEY_SUCCESS.
     */
    public interface LiveSeenCallback {
        void onLiveSeenSuccess(ApiResponse response, LiveData report);

        void onLiveSeenFailure(int statusCode, String message);
    }

    /**
     * Result of getLiveComments; dates arrive as longs.
     */
    public interface LiveCommentsCallback {
        void onLiveCommentsSuccess(ApiResponse response, ArrayList<LiveComment> dataList);

        void onLiveCommentsFailure(int statusCode, String message);
    }

    /**
     * Result of getLiveNotificationSetting; a missing data object yields a settings object with
     * default values.
     */
    public interface NotificationSettingCallback {
        void onNotificationSettingSuccess(ApiResponse response, LiveNotificationSetting object);

        void onNotificationSettingFailure(int statusCode, String message);
    }

    /**
     * Result of getGeocodeAddress; success always has a route, and its language is e or c.
     */
    public interface GeocodeCallback {
        void onGeocodeSuccess(ApiResponse response, GeoAddress item);

        void onGeocodeFailure(int statusCode, String message);
    }

    /**
     * Result of getLiveGeoCoding; each entry carries the queried coordinates.
     */
    public interface DistrictListCallback {
        void onDistrictListSuccess(ApiResponse response, ArrayList<GeoAddress> dataList);

        void onDistrictListFailure(int statusCode, String message);
    }

    /**
     * Result of postTicketAlert; the ticket is null when the server refused the alert.
     */
    public interface TicketAlertCallback {
        void onTicketAlertSuccess(ApiResponse response, LiveReportTicket ticket);

        void onTicketAlertFailure(int statusCode, String message);
    }
}
