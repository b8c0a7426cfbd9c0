/*
 * Keeps the signed-in user in memory and the email, password, session id and login time in the
 * "MP_PREFERENCE" SharedPreferences. Email and Facebook logins send a request, show a loading
 * dialog, and on a success result call saveSession, which writes both the preferences and
 * currentUser; logout clears both and signs out of Facebook. autoLogin reads the stored data and
 * logs in again silently when there is no user in memory or the last login is at least 30 minutes
 * old. isLoggedIn looks only at currentUser, so a new process counts as logged out until a login
 * succeeds.
 */
package com.velbevo.motopark.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.velbevo.motopark.AppConstants;
import com.velbevo.motopark.R;
import com.velbevo.motopark.activity.LoginActivity;
import com.velbevo.motopark.model.ApiResponse;
import com.velbevo.motopark.model.User;
import com.velbevo.motopark.utils.AppUtils;
import com.loopj.android.http.RequestParams;

public class SessionManager {


    /**
     * Created when the class loads, so every caller shares the same user and loggingIn flag.
     */
    private static SessionManager INSTANCE = new SessionManager();
    /**
     * Null means logged out; set by saveSession and setCurrentUser, cleared by logout.
     */
    private User currentUser = null;
    /**
     * True from the start of a login request until one of its callbacks runs; only autoLogin reads
     * it, so direct login calls can still overlap.
     */
    private boolean loggingIn = false;

    /**
     * single ton
     */
    public static SessionManager getInstance() {
        return INSTANCE;
    }

    private SessionManager() {}

    /**
     * get current user
     */
    public User getCurrentUser() {
        return currentUser;
    }

    /**
     * set current user
     */
    public void setCurrentUser(User user) {
        currentUser = user;
    }

    /**
     * test the current user is login???
     */
    public boolean isLoggedIn(){
        // Does not look at the stored preferences or at how old the session is.
        if(currentUser != null){
            return true;
        } else {
            return false;
        }
    }

    /**
     * log out and go login page
     */
    public void requireLogin(final Activity activity){
        // clear the stored session
        logout(activity);
        // do check session
        if(!isLoggedIn()){
            // logout has just set currentUser to null, so this branch is taken and the login
            // screen opens.
            final Intent intent = new Intent();
            intent.setClass(activity, LoginActivity.class);

            activity.startActivity(intent);
        }
    }

    /**
     * go login page when not login
     */
    public void ensureLoggedIn(final Activity activity){
        // Unlike requireLogin, the stored credentials are left in place.
        if(!isLoggedIn()){
            final Intent intent = new Intent();
            intent.setClass(activity, LoginActivity.class);
            activity.startActivity(intent);
        }
    }

    /**
     * clear session
     */
    public void clearSession(final Activity activity){
        // Same effect as logout, with no move to the login screen.
        logout(activity);
    }

    /**
     * login with email and password
     */
    public void loginWithEmail(final Activity activity, final String email, final String password, final boolean isSilent){
        AppLogger.getInstance().logEvent("Member", "User normal login", "manual");
        RequestParams params = new RequestParams();
        params.put("password", password);
        params.put("email", email);
        // The push token is sent with the login; os is sent as 1 on both login paths.
        params.put("pn_token", DeepLinkHandler.getInstance().getPnToken());
        params.put("os", 1);

        // set flag
        loggingIn = true;

        // activate loading
        final LoadingHelper loading = new LoadingHelper(activity);
        loading.showLoading();

        // The callbacks run after this method returns; the loading dialog stays open until one of
        // them dismisses it.
        ApiClient.getInstance().login(params, new ApiClient.LoginCallback() {
            @Override
            public void onLoginSuccess(final ApiResponse response, final User user) {
                // The session is saved whatever isSilent is; isSilent only decides whether an
                // alert is shown, and its OK button finishes the calling activity.
                if(response.result == AppConstants.ResultCode.KEY_SUCCESS){
                    if(!isSilent){
                        LoadingHelper loading = new LoadingHelper(activity);
                        loading.showAlert(activity.getString(R.string.login), activity.getString(R.string.success), null, SweetAlertDialog.SUCCESS_TYPE, new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                sweetAlertDialog.dismiss();
                                activity.finish();
                            }
                        });
                    }

                    // Stores the fields of the user the server returned, including user.password,
                    // rather than the password argument.
                    saveSession(
                            activity,
                            user.id,
                            user.nickname,
                            user.email,
                            user.password,
                            response.sessionID
                    );
                } else {
                    if(!isSilent){
                        LoadingHelper loading = new LoadingHelper(activity);
                        loading.showAlert(activity.getString(R.string.login), activity.getString(R.string.error), null, SweetAlertDialog.ERROR_TYPE, null);
                    }
                }

                // release the login flag
                loggingIn = false;

                // Reached on both result branches, after loggingIn is released.
                loading.dismissLoading();
            }

            @Override
            public void onLoginFailure(int statusCode, String message) {
                // Covers a failed request rather than a non-success result, so only a generic
                // unexpected-error alert is possible here.
                if(!isSilent){
                    LoadingHelper loading = new LoadingHelper(activity);
                    loading.showAlert(activity.getString(R.string.login), activity.getString(R.string.errorUnexpected), null, SweetAlertDialog.ERROR_TYPE, null);
                }

                // release the login flag
                loggingIn = false;
                loading.dismissLoading();
            }
        });


    }

    /**
     * login with facebook token
     */
    public void loginWithFacebook(final Activity activity, AccessToken accessToken, final boolean isSilent){
        AppLogger.getInstance().logEvent("Member", "User facebook login", "manual");
        RequestParams params = new RequestParams();
        params.put("accessToken", accessToken.getToken());
        params.put("pn_token", DeepLinkHandler.getInstance().getPnToken());
        params.put("os", 1);

        // set flag
        loggingIn = true;

        // activate loading
        final LoadingHelper loading = new LoadingHelper(activity);
        loading.showLoading();

        ApiClient.getInstance().loginWithFacebook(params, new ApiClient.FbLoginCallback() {
            @Override
            public void onFbLoginSuccess(final ApiResponse response, final User user) {
                if(response.result == AppConstants.ResultCode.KEY_SUCCESS){
                    if(!isSilent){
                        LoadingHelper loading = new LoadingHelper(activity);
                        loading.showAlert(activity.getString(R.string.login), activity.getString(R.string.success), null, SweetAlertDialog.SUCCESS_TYPE, new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                sweetAlertDialog.dismiss();
                                activity.finish();
                            }
                        });
                    }

                    saveSession(
                            activity,
                            user.id,
                            user.nickname,
                            user.email,
                            user.password,
                            response.sessionID
                    );
                } else {
                    if(!isSilent){
                        LoadingHelper loading = new LoadingHelper(activity);
                        // A rejected Facebook login shows the loginFail text, while a rejected
                        // email login shows the plain error text.
                        loading.showAlert(activity.getString(R.string.login), activity.getString(R.string.loginFail), null, SweetAlertDialog.ERROR_TYPE, null);
                    }
                }

                // release the login flag
                loggingIn = false;
                loading.dismissLoading();
            }

            @Override
            public void onFbLoginFailure(int statusCode, String message) {
                if(!isSilent) {
                    LoadingHelper loading = new LoadingHelper(activity);
                    loading.showAlert(activity.getString(R.string.error), activity.getString(R.string.errorUnexpected), null, SweetAlertDialog.ERROR_TYPE, null);
                }

                // release the login flag
                loggingIn = false;
                loading.dismissLoading();
            }
        });
    }

    /**
     * login from local data
     */
    public void autoLogin(final Activity activity){
        // Stops autoLogin from starting a second silent login while one is still waiting for its
        // response.
        if(loggingIn){
            // already login in progress, do nothing
            return;
        }
        final long currentTime = AppUtils.currentTimeSeconds();

        // get login detail
        final SharedPreferences pref = activity.getSharedPreferences("MP_PREFERENCE", Context.MODE_PRIVATE);
        // 0 when nothing is stored, so the age check below always passes and a login is sent.
        final long lastLogin = pref.getLong("loginTime", 0);
        String email = pref.getString("email", "");
        String password = pref.getString("password", "");

        // check fb earlier
        if(AccessToken.getCurrentAccessToken() != null && !AccessToken.getCurrentAccessToken().getToken().equals("")){
            // facebook session exists
            if((currentTime - lastLogin >= 30 * 60) || !isLoggedIn()){
                // A Facebook token takes precedence over a stored email. Example: lastLogin 1000
                // with a user in memory skips the login at 2700 (1700 seconds old) and sends it at
                // 2800 (1800 seconds, which is not under 30 * 60).
                loginWithFacebook(activity, AccessToken.getCurrentAccessToken(), true);
            }
        } else if(!email.equals("") && !email.equals("") && !password.equals("")){
            // email account exists
            if((currentTime - lastLogin >= 30 * 60) || !isLoggedIn()){
                // Reached only when there is no Facebook token and both the stored email and
                // password are non-empty.
                loginWithEmail(activity, email, password, true);
            }
        }
    }

    /**
     * save session to prefer and current user
     */
    private void saveSession(final Activity activity, int id, String nickname, String email, String password, String sessionID){

        // One timestamp is used for the preferences and for the user, so loginTime agrees in both.
        final long currentTime = AppUtils.currentTimeSeconds();
        SharedPreferences pref = activity.getSharedPreferences("MP_PREFERENCE", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = pref.edit();
        editor.putString("email", email);
        editor.putString("password", password);
        editor.putString("sessionID", sessionID);
        editor.putLong("loginTime", currentTime);
        // commit writes the preferences synchronously, before currentUser is replaced.
        editor.commit();

        // update current user
        currentUser = new User();

        // id and nickname are kept only in memory; they are not written to the preferences.
        currentUser.id = id;
        currentUser.email = email;
        currentUser.password = password;
        currentUser.nickname = nickname;
        currentUser.loginTime = currentTime;
        currentUser.sessionID = sessionID;

        AppLogger.getInstance().logLogin(id, email, nickname);

    }

    /**
     * log out
     */
    private void logout(final Activity activity){

        // Removes the same four keys that saveSession writes, so autoLogin finds no email
        // afterwards.
        final SharedPreferences pref = activity.getSharedPreferences("MP_PREFERENCE", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = pref.edit();
        editor.remove("email");
        editor.remove("password");
        editor.remove("sessionID");
        editor.remove("loginTime");
        editor.commit();

        // Clears the Facebook SDK's current access token as well, so autoLogin does not take the
        // Facebook path afterwards.
        LoginManager.getInstance().logOut();

        currentUser = null;
        AppLogger.getInstance().logEvent("Member", "User logout", null);
    }

}
