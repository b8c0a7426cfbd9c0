/*
 * Lets the logged-in user change their nickname and email. The fields are prefilled from
 * SessionManager's current user. On a tap, the input is checked locally and then sent with the
 * session id through ApiClient.updateProfile, and the server's result code decides which alert is
 * shown. The stored user is updated, the email written to the MP_PREFERENCE preferences and the
 * screen closed only after the success alert is confirmed. onResume closes the screen whenever no
 * one is logged in.
 */
package com.velbevo.motopark.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.velbevo.motopark.AppConstants;
import com.velbevo.motopark.R;
import com.velbevo.motopark.core.ApiClient;
import com.velbevo.motopark.core.AppLogger;
import com.velbevo.motopark.core.LoadingHelper;
import com.velbevo.motopark.core.LocaleManager;
import com.velbevo.motopark.core.SessionManager;
import com.velbevo.motopark.model.ApiResponse;
import com.velbevo.motopark.model.User;
import com.velbevo.motopark.utils.AppUtils;
import com.loopj.android.http.RequestParams;

public class EditInfoActivity extends AppCompatActivity {
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleManager.getInstance().applyLocale(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_edit_info);
        AppLogger.getInstance().logMessage("EditInfoActivity");


        final EditText emailField = findViewById(R.id.txtEmail);
        // The current user's email prefills the email field and nickname prefills the nickname.
        // The same mapping is written back after a successful update.
        emailField.setText(SessionManager.getInstance().getCurrentUser().email);

        final EditText nicknameField = findViewById(R.id.txtNickname);
        nicknameField.setText(SessionManager.getInstance().getCurrentUser().nickname);

        Button btnEdit = findViewById(R.id.btnEdit);
        btnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Email is checked first, and an empty value or one failing AppUtils.isValidEmail
                // shows errorEmail. Only then is the nickname checked. Neither value is trimmed,
                // so only a truly empty string counts as empty.
                if (emailField.getText().toString().equals("") || !AppUtils.isValidEmail(emailField.getText().toString())) {
                    new LoadingHelper(EditInfoActivity.this).showAlert(getString(R.string.error), getString(R.string.errorEmail), null, SweetAlertDialog.ERROR_TYPE, null);
                } else {
                    if (nicknameField.getText().toString().equals("")) {
                        new LoadingHelper(EditInfoActivity.this).showAlert(getString(R.string.error), getString(R.string.errorNickname), null, SweetAlertDialog.ERROR_TYPE, null);
                        return;
                    }

                    RequestParams params = new RequestParams();
                    // The server reads the nickname under the key "name". The email and session id
                    // are sent alongside it in the same parameters.
                    params.put("name", nicknameField.getText().toString());
                    params.put("email", emailField.getText().toString());
                    // The current user's sessionID is sent as sessionID.
                    params.put("sessionID", SessionManager.getInstance().getCurrentUser().sessionID);

                    final LoadingHelper loader = new LoadingHelper(EditInfoActivity.this);
                    // Both callbacks dismiss this overlay before showing any alert.
                    loader.showLoading();
                    ApiClient.getInstance().updateProfile(params, new ApiClient.ResultCallback() {
                        @Override
                        public void onResultSuccess(ApiResponse response) {
                            loader.dismissLoading();
                            // Each known result code has its own alert. Unknown codes and network
                            // failures share the unexpected-error text, and in every error case
                            // the fields keep their input for a retry.
                            if (response.result == AppConstants.ResultCode.KEY_SUCCESS) {
                                new LoadingHelper(EditInfoActivity.this).showAlert(getString(R.string.editMyAccount), getString(R.string.done), null, SweetAlertDialog.SUCCESS_TYPE, new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sweetAlertDialog) {

                                        // The session user gets the field values as they read when
                                        // the alert is confirmed, which is after the request was
                                        // sent.
                                        User user = SessionManager.getInstance().getCurrentUser();
                                        user.nickname = nicknameField.getText().toString();
                                        user.email = emailField.getText().toString();
                                        SessionManager.getInstance().setCurrentUser(user);
                                        // autoLogin replays the kept email
                                        getSharedPreferences("MP_PREFERENCE", Context.MODE_PRIVATE).edit().putString("email", user.email).commit();
                                        sweetAlertDialog.dismiss();
                                        EditInfoActivity.this.finish();
                                    }
                                });
                            } else if (response.result == AppConstants.ResultCode.KEY_LOGIN_FAIL) {
                                // On a login failure the form stays open behind the login request.
                                // onResume closes it later if the user is still logged out.
                                SessionManager.getInstance().requireLogin(EditInfoActivity.this);
                            } else if (response.result == AppConstants.ResultCode.KEY_ALL_FIELD_REQUIRED) {
                                new LoadingHelper(EditInfoActivity.this).showAlert(getString(R.string.error), getString(R.string.errorAllFieldRequired), null, SweetAlertDialog.ERROR_TYPE, null);
                            } else if (response.result == AppConstants.ResultCode.KEY_EMAIL_DUPLICATE) {
                                new LoadingHelper(EditInfoActivity.this).showAlert(getString(R.string.error), getString(R.string.errorDuplicateEmail), null, SweetAlertDialog.ERROR_TYPE, null);
                            } else {
                                new LoadingHelper(EditInfoActivity.this).showAlert(getString(R.string.error), getString(R.string.errorUnexpected), null, SweetAlertDialog.ERROR_TYPE, null);
                            }
                        }

                        @Override
                        public void onResultFailure(int statusCode, String responseString) {
                            loader.dismissLoading();
                            new LoadingHelper(EditInfoActivity.this).showAlert(getString(R.string.error), getString(R.string.errorUnexpected), null, SweetAlertDialog.ERROR_TYPE, null);
                        }
                    });
                }
            }
        });
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        AppLogger.getInstance().logPage(this, "finalized");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to this screen, not only the first, so the form closes as soon as
        // the session is gone.
        if (!SessionManager.getInstance().isLoggedIn())
            finish();
    }
}
