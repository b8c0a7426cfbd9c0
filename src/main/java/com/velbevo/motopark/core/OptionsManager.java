/*
 * Loads live-report option lists (types, districts and alarm types) from the encrypted local file
 * "optionsData.json" into the public options map, under the keys "e" and "c". loadOptions hashes
 * the stored text with md5 and sends the hash to getOptionsData. When the file exists it parses it
 * right away; otherwise it shows a loading dialog until the reply arrives. A success reply parses
 * the file again. init must run before loadOptions, and a failed parse after a reply runs
 * loadOptions again through the saved activity.
 */
package com.velbevo.motopark.core;

import android.app.Activity;
import android.content.Context;

import com.velbevo.motopark.AppConstants;
import com.velbevo.motopark.model.ApiResponse;
import com.velbevo.motopark.model.LiveOptions;
import com.velbevo.motopark.model.AlarmType;
import com.velbevo.motopark.model.LiveDistrict;
import com.velbevo.motopark.model.SelectOptions;
import com.velbevo.motopark.utils.AppUtils;
import com.velbevo.motopark.utils.CryptoUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class OptionsManager {

    private static final OptionsManager INSTANCE = new OptionsManager();
    /**
     * Cleared and refilled only after the file has been decrypted and parsed as JSON, so if
     * reading, decrypting or parsing fails the previous entries stay.
     */
    public HashMap<String, LiveOptions> options = new HashMap<String, LiveOptions>();
    private Context context;
    /**
     * Held weakly so the manager does not keep a finished activity alive; it supplies the dialog
     * context and the activity for the retry in parseOptionsFile.
     */
    private WeakReference<Activity> activityRef;

    /**
     * singleton
     */
    public static OptionsManager getInstance() {
        return INSTANCE;
    }

    private OptionsManager() {}

    /**
     * init optionsManager
     */
    public void init(Context cont) {
        context = cont.getApplicationContext();
    }


    /**
     * load live report options
     */
    public void loadOptions(Activity activity) {

        // save calling activity
        activityRef = new WeakReference<Activity>(activity);

        // load options data form local files
        String optionsHash = "";
        // Captured as final because the callback below reads it to decide whether a dialog needs
        // dismissing.
        final boolean isOptionsFileFound;
        File file = new File(context.getFilesDir(), "optionsData.json");
        if (file.exists()) {
            isOptionsFileFound = true;
            try {
                // The whole file is read with one read call into a buffer sized by its length.
                byte[] bytes = new byte[(int) file.length()];
                BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file));
                buf.read(bytes, 0, bytes.length);
                buf.close();
                // Hashes the stored, still encrypted text. The hash stays "" when there is no file
                // or reading fails, and that empty value is what gets sent.
                optionsHash = AppUtils.md5(new String(bytes));
            } catch (Exception e) {
                AppLogger.getInstance().logPage(context, "read file error");
            }
        } else {
            isOptionsFileFound = false;
        }

        // Get Options Data
        final boolean fileFound = isOptionsFileFound;
        // The loading dialog is shown only when there is no file; with a file, the cached options
        // are parsed at once and the request runs in the background.
        final LoadingHelper loading = new LoadingHelper(activityRef.get());
        if(!fileFound){
            loading.showLoading();
        } else {
            // Passes true so a corrupt file here does not call loadOptions again from inside
            // loadOptions.
            parseOptionsFile(true);
        }
        ApiClient.getInstance().getOptionsData(optionsHash, new ApiClient.ResultCallback() {
            @Override
            public void onResultSuccess(ApiResponse response) {
                if(!fileFound){
                    loading.dismissLoading();
                }
                // if got the new data then parse
                if (response.result == AppConstants.ResultCode.KEY_SUCCESS) {
                    parseOptionsFile(false);
                } else {
                    // options data is same, do nothing
                    AppLogger.getInstance().logPage(context,"[ignore] no need update");
                }
            }

            @Override
            public void onResultFailure(int statusCode, String message) {
                AppLogger.getInstance().logPage(context, "get options error: " + message);
                if(!fileFound){
                    loading.dismissLoading();
                }
            }
        });

    }

    /**
     * parse options file
     */
    private void parseOptionsFile(boolean isCallback){

        // parse it
        File file = new File(context.getFilesDir(), "optionsData.json");
        try {
            byte[] bytes = new byte[(int) file.length()];
            BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file));
            buf.read(bytes, 0, bytes.length);
            buf.close();
            String result = new String(bytes);
            String decrypted = CryptoUtils.decrypt(result);
            AppLogger.getInstance().logPage(context,"decrypt: " + decrypted);
            JSONObject json = new JSONObject(decrypted);
            // PARSE DATA
            ApiResponse response = new ApiResponse();
            try{
                // A missing or non-integer "status" becomes KEY_ERROR; parsing goes on either way.
                response.result = AppConstants.ResultCode.fromCode(json.getInt("status"));
            } catch (Exception e){
                // no status key
                response.result = AppConstants.ResultCode.KEY_ERROR;
            }
            try{
                response.sessionID = json.getString("sessionID");
            } catch (Exception e){
                // no key
            }

            options.clear();
            // Each key gets its own LiveOptions built from the same-named array in each section.
            // For example {"live_type":{"e":[{"id":1,"name":"X"}]}} gives options "e" one type
            // with id 1 and label X, while "c" gets an empty type list because its array lookup
            // throws and becomes null.
            String[] optionKeys = {"e", "c"};
            for(int i=0; i<optionKeys.length; i++){
                LiveOptions list = new LiveOptions();
                JSONArray jType;
                // When a section key is absent, that LiveOptions field is not assigned at all,
                // whereas a present section with a bad array yields an empty list.
                if(json.has("live_type")){
                    try{
                        jType = json.getJSONObject("live_type").getJSONArray(optionKeys[i]);
                    }catch (Exception e){
                        jType = null;
                    }
                    ArrayList<SelectOptions.Option> types = new ArrayList<SelectOptions.Option>();
                    if(jType != null){
                        for(int j=0; j<jType.length(); j++){
                            SelectOptions.Option type = new SelectOptions.Option();
                            // Each field is read on its own, so a bad or missing field leaves only
                            // that field unset and the item is still added.
                            try{type.id = jType.getJSONObject(j).getInt("id");}catch (Exception e){}
                            try{type.label = jType.getJSONObject(j).getString("name");}catch (Exception e){}
                            types.add(type);
                        }
                    }
                    list.types = types;

                }
                if(json.has("live_district")){
                    try{
                        jType = json.getJSONObject("live_district").getJSONArray(optionKeys[i]);
                    }catch (Exception e){
                        jType = null;
                    }
                    ArrayList<LiveDistrict> districts = new ArrayList<LiveDistrict>();
                    if(jType != null){
                        for(int j=0; j<jType.length(); j++){
                            LiveDistrict district = new LiveDistrict();
                            try{district.id = jType.getJSONObject(j).getInt("id");}catch (Exception e){}
                            try{district.name = jType.getJSONObject(j).getString("name");}catch (Exception e){}
                            try{district.code = jType.getJSONObject(j).getString("code");}catch (Exception e){}
                            districts.add(district);
                        }
                    }
                    list.districts = districts;
                }
                if(json.has("live_alarm_type")){
                    try{
                        jType = json.getJSONObject("live_alarm_type").getJSONArray(optionKeys[i]);
                    }catch (Exception e){
                        jType = null;
                    }
                    ArrayList<AlarmType> alarmTypes = new ArrayList<AlarmType>();
                    if(jType != null){
                        for(int j=0; j<jType.length(); j++){
                            AlarmType alarmType = new AlarmType();
                            try{alarmType.id = jType.getJSONObject(j).getInt("id");}catch (Exception e){}
                            try{alarmType.name = jType.getJSONObject(j).getString("name");}catch (Exception e){}
                            // The minute value is read as a string and parsed, so "15" gives 15,
                            // and text that is not a number leaves minutes unset.
                            try{alarmType.minutes = Integer.parseInt(jType.getJSONObject(j).getString("minute"));}catch (Exception e){}
                            alarmTypes.add(alarmType);
                        }
                    }
                    list.alarmTypes = alarmTypes;
                }
                options.put(optionKeys[i], list);
            }

        } catch (Exception e) {
            AppLogger.getInstance().logPage(context, "read file error");
            AppLogger.getInstance().logEvent("error", "optionsHandler", "read file error");
            // Retries only for the parse that follows a server reply, and only while the activity
            // is still reachable; the parse of the existing file at startup just logs.
            if(!isCallback && activityRef != null && activityRef.get() != null){
                loadOptions(activityRef.get());
            }
        }
    }

}
