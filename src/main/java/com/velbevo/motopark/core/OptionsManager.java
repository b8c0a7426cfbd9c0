package com.velbevo.motopark.core;

import android.app.Activity;
import android.content.Context;

import com.velbevo.motopark.AppConstants;
import com.velbevo.motopark.model.ApiResponse;
import com.velbevo.motopark.model.LiveReportList;
import com.velbevo.motopark.model.ReplyItem;
import com.velbevo.motopark.model.ReportItem;
import com.velbevo.motopark.model.SectionGroups;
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
    public HashMap<String, LiveReportList> options = new HashMap<String, LiveReportList>();
    private Context context;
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
        final boolean isOptionsFileFound;
        File file = new File(context.getFilesDir(), "optionsData.json");
        if (file.exists()) {
            isOptionsFileFound = true;
            try {
                byte[] bytes = new byte[(int) file.length()];
                BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file));
                buf.read(bytes, 0, bytes.length);
                buf.close();
                optionsHash = AppUtils.md5(new String(bytes));
            } catch (Exception e) {
                AppLogger.getInstance().logPage(context, "read file error");
            }
        } else {
            isOptionsFileFound = false;
        }

        // Get Options Data
        final boolean fileFound = isOptionsFileFound;
        final LoadingHelper loading = new LoadingHelper(activityRef.get());
        if(!fileFound){
            loading.showLoading();
        } else {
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
            JSONObject jStuff = new JSONObject(decrypted);
            // PARSE DATA
            ApiResponse response = new ApiResponse();
            try{
                response.result = AppConstants.ResultCode.fromCode(jStuff.getInt("status"));
            } catch (Exception e){
                // no status key
                response.result = AppConstants.ResultCode.KEY_ERROR;
            }
            try{
                response.message = jStuff.getString("sessionID");
            } catch (Exception e){
                // no key
            }

            options.clear();
            String[] optionKeys = {"e", "c"};
            for(int i=0; i<optionKeys.length; i++){
                LiveReportList list = new LiveReportList();
                JSONArray jType;
                if(jStuff.has("live_type")){
                    try{
                        jType = jStuff.getJSONObject("live_type").getJSONArray(optionKeys[i]);
                    }catch (Exception e){
                        jType = null;
                    }
                    ArrayList<SectionGroups.SectionItem> sections = new ArrayList<SectionGroups.SectionItem>();
                    if(jType != null){
                        for(int sec=0; sec<jType.length(); sec++){
                            SectionGroups.SectionItem sec_item = new SectionGroups.SectionItem();
                            try{sec_item.type = jType.getJSONObject(sec).getInt("id");}catch (Exception e){}
                            try{sec_item.label = jType.getJSONObject(sec).getString("name");}catch (Exception e){}
                            sections.add(sec_item);
                        }
                    }
                    list.sections = sections;

                }
                if(jStuff.has("live_district")){
                    try{
                        jType = jStuff.getJSONObject("live_district").getJSONArray(optionKeys[i]);
                    }catch (Exception e){
                        jType = null;
                    }
                    ArrayList<ReportItem> items = new ArrayList<ReportItem>();
                    if(jType != null){
                        for(int item=0; item<jType.length(); item++){
                            ReportItem report_item = new ReportItem();
                            try{report_item.reportId = jType.getJSONObject(item).getInt("id");}catch (Exception e){}
                            try{report_item.location = jType.getJSONObject(item).getString("name");}catch (Exception e){}
                            try{report_item.detail = jType.getJSONObject(item).getString("code");}catch (Exception e){}
                            items.add(report_item);
                        }
                    }
                    list.items = items;
                }
                if(jStuff.has("live_alarm_type")){
                    try{
                        jType = jStuff.getJSONObject("live_alarm_type").getJSONArray(optionKeys[i]);
                    }catch (Exception e){
                        jType = null;
                    }
                    ArrayList<ReplyItem> replies = new ArrayList<ReplyItem>();
                    if(jType != null){
                        for(int reply=0; reply<jType.length(); reply++){
                            ReplyItem reply_item = new ReplyItem();
                            try{reply_item.replyId = jType.getJSONObject(reply).getInt("id");}catch (Exception e){}
                            try{reply_item.content = jType.getJSONObject(reply).getString("name");}catch (Exception e){}
                            try{reply_item.likes = Integer.parseInt(jType.getJSONObject(reply).getString("minute"));}catch (Exception e){}
                            replies.add(reply_item);
                        }
                    }
                    list.replies = replies;
                }
                options.put(optionKeys[i], list);
            }

        } catch (Exception e) {
            AppLogger.getInstance().logPage(context, "read file error");
            AppLogger.getInstance().logEvent("error", "optionsHandler", "read file error");
            if(!isCallback && activityRef != null && activityRef.get() != null){
                loadOptions(activityRef.get());
            }
        }
    }

}
