/*
 * Looks up the address of a coordinate in English and Traditional Chinese and reports both to one
 * DistrictListCallback. The constructor starts one geocode request per language at once. Every
 * reply, success or failure, raises a shared counter and then runs the same completion check. When
 * all replies are in and every language has a result, the addresses are returned in language
 * order. If any language is missing, the task switches to a single live geocoding lookup and
 * forwards that lookup's outcome unchanged. Each instance handles one coordinate and reports
 * exactly once, after the last reply.
 */
package com.velbevo.motopark.utils;

import com.google.android.gms.maps.model.LatLng;
import com.velbevo.motopark.AppConstants;
import com.velbevo.motopark.core.ApiClient;
import com.velbevo.motopark.model.ApiResponse;
import com.velbevo.motopark.model.GeoAddress;

import java.util.ArrayList;
import java.util.HashMap;

public class AddressLookupTask {

    /**
     * Filled only on the all-success path, in the order of the languages array.
     */
    ArrayList<GeoAddress> results = new ArrayList<GeoAddress>();
    /**
     * Keyed by language code; only replies whose result is KEY_SUCCESS are stored.
     */
    HashMap<String, GeoAddress> resultsByLanguage = new HashMap<String, GeoAddress>();
    ApiResponse response = new ApiResponse();
    String[] languages = { "en", "zh_TW" };
    /**
     * Counts replies of both kinds; reaching languages.length is the signal that every request has
     * answered.
     */
    int completedCount = 0;

    public AddressLookupTask(LatLng latlng, ApiClient.DistrictListCallback callback) {

        // init results
        response.result = AppConstants.ResultCode.KEY_ERROR;

        // run API to get address for each language
        for (int i = 0; i < languages.length; i++) {
            final String language = languages[i];

            // The loop variable is copied into the final local language so each callback files its
            // result under the language it asked for.
            ApiClient.getInstance().getGeocodeAddress(latlng, language, new ApiClient.GeocodeCallback() {
                @Override
                public void onGeocodeSuccess(ApiResponse resp, GeoAddress result) {
                    // The count goes up before the result is stored, and the completion check runs
                    // only after storing, so the last reply's data is visible to that check.
                    completedCount++;

                    // add result
                    if (resp.result == AppConstants.ResultCode.KEY_SUCCESS) {
                        resultsByLanguage.put(language, result);
                    }

                    checkCompleted();

                }

                @Override
                public void onGeocodeFailure(int errorID, String errorString) {

                    completedCount++;

                    checkCompleted();
                }

                public void checkCompleted() {
                    // Example: "en" succeeds and "zh_TW" fails, giving count 2 and map size 1,
                    // which is less than 2, so the live lookup runs. A reply that arrives through
                    // onGeocodeSuccess but with a non-success result code also counts as missing.
                    if (completedCount == languages.length && resultsByLanguage.size() < languages.length) {
                        // if any language lookup failed, fall back to the live geocoding lookup
                        ApiClient.getInstance().getLiveGeoCoding(latlng, new ApiClient.DistrictListCallback() {
                            @Override
                            public void onDistrictListSuccess(ApiResponse apiResponse, ArrayList<GeoAddress> districts) {
                                callback.onDistrictListSuccess(apiResponse, districts);
                            }

                            @Override
                            public void onDistrictListFailure(int errorID, String errorString) {
                                callback.onDistrictListFailure(errorID, errorString);
                            }
                        });
                    }
                    else if (completedCount == languages.length) {
                        response.result = AppConstants.ResultCode.KEY_SUCCESS;

                        // move results from map into Array
                        for (String language : languages) {
                            // results[0] is the English address and results[1] the zh_TW one,
                            // following the languages array.
                            results.add(resultsByLanguage.get(language));
                        }

                        //return to the callback method
                        callback.onDistrictListSuccess(response, results);
                    }
                }
            });
        }  // end for

    }
}
