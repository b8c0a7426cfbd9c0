/*
 * Collects email, password, its confirmation and a nickname, checks them locally in a fixed order
 * and sends them to ApiClient.register. The checks run email, then password length, then password
 * match, then nickname; the first one that fails shows its own error alert, and nothing is sent. A
 * server reply maps to a success alert that finishes the activity, an all-fields-required error, a
 * duplicate-email error or a generic error, and a transport failure also gets the generic error.
 */
package com.velbevo.motopark.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.velbevo.motopark.AppConstants;
import com.velbevo.motopark.R;
import com.velbevo.motopark.core.ApiClient;
import com.velbevo.motopark.core.AppLogger;
import com.velbevo.motopark.core.LocaleManager;
import com.velbevo.motopark.core.LoadingHelper;
import com.velbevo.motopark.model.ApiResponse;
import com.velbevo.motopark.utils.AppUtils;
import com.loopj.android.http.RequestParams;

public class RegisterActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        // Applies the chosen locale to the base context before inflation, so the alert strings
        // come out in that language.
        super.attachBaseContext(LocaleManager.getInstance().applyLocale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        AppLogger.getInstance().logMessage("RegisterActivity");

        // The fields are final so the click listener can capture them, and their text is read
        // fresh on every click.
        final TextView emailField = (TextView) this.findViewById(R.id.txtEmail);
        final TextView passwordField = (TextView) this.findViewById(R.id.txtPassword);
        final TextView confirmPasswordField = (TextView)this.findViewById(R.id.txtConfirmPassword);
        final TextView nicknameField = (TextView)this.findViewById(R.id.txtNickname);

        Button registerButton = (Button) this.findViewById(R.id.btnRegister);
        registerButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // An empty email is rejected before isValidEmail is called; the text is not
                // trimmed, so any surrounding spaces reach isValidEmail as typed.
                if (!emailField.getText().toString().equals("") && AppUtils.isValidEmail(emailField.getText().toString())) {
                    // Needs at least 5 characters: "abcd" shows errorPassword and "abcde" passes;
                    // no upper limit or character rules are applied here.
                    if (!passwordField.getText().toString().equals("") && passwordField.getText().toString().length() >= 5) {
                        // Exact, case-sensitive comparison of the untrimmed texts.
                        if (passwordField.getText().toString().equals(confirmPasswordField.getText().toString())) {
                            // The nickname only has to be non-empty; it is not trimmed, so a
                            // single space passes.
                            if (!nicknameField.getText().toString().equals("")) {
                                // Only password, name (the nickname) and email are sent; the
                                // confirmation stays on the device.
                                RequestParams params = new RequestParams();
                                params.put("password", passwordField.getText().toString());
                                params.put("name", nicknameField.getText().toString());
                                params.put("email", emailField.getText().toString());

                                final LoadingHelper loading = new LoadingHelper(RegisterActivity.this);
                                // The spinner stays up until one of the callbacks below dismisses
                                // it.
                                loading.showLoading();
                                ApiClient.getInstance().register(params, new ApiClient.ResultCallback() {
                                    @Override
                                    public void onResultSuccess(final ApiResponse response) {
                                        loading.dismissLoading();
                                        // The server result code decides which alert is shown.
                                        if (response.result == AppConstants.ResultCode.KEY_SUCCESS) {
                                            LoadingHelper loading = new LoadingHelper(RegisterActivity.this);
                                            loading.showAlert(getString(R.string.register), getString(R.string.done), null, SweetAlertDialog.SUCCESS_TYPE, new SweetAlertDialog.OnSweetClickListener() {
                                                @Override
                                                public void onClick(SweetAlertDialog sDialog) {
                                                    sDialog.dismiss();
                                                    // The activity closes only after the user confirms
                                                    // the success alert.
                                                    finish();
                                                }
                                            });
                                        } else if (response.result == AppConstants.ResultCode.KEY_ALL_FIELD_REQUIRED) {
                                            // The server reported a missing field, even though the
                                            // local checks passed.
                                            LoadingHelper loading = new LoadingHelper(RegisterActivity.this);
                                            loading.showAlert(getString(R.string.error), getString(R.string.errorAllFieldRequired), null, SweetAlertDialog.ERROR_TYPE, null);
                                        } else if (response.result == AppConstants.ResultCode.KEY_EMAIL_DUPLICATE) {
                                            // The server reports that the email is already
                                            // registered.
                                            LoadingHelper loading = new LoadingHelper(RegisterActivity.this);
                                            loading.showAlert(getString(R.string.error), getString(R.string.errorDuplicateEmail), null, SweetAlertDialog.ERROR_TYPE, null);
                                        } else {
                                            // Any other result code gets the generic
                                            // unexpected-error alert.
                                            LoadingHelper loading = new LoadingHelper(RegisterActivity.this);
                                            loading.showAlert(getString(R.string.error), getString(R.string.errorUnexpected), null, SweetAlertDialog.ERROR_TYPE, null);
                                        }
                                    }

                                    @Override
                                    public void onResultFailure(final int statusCode, final String error) {
                                        // A transport failure shows the same message as an unknown
                                        // server code; the status code and error text are not
                                        // shown.
                                        loading.dismissLoading();
                                        LoadingHelper errorAlert = new LoadingHelper(RegisterActivity.this);
                                        errorAlert.showAlert(getString(R.string.error), getString(R.string.errorUnexpected), null, SweetAlertDialog.ERROR_TYPE, null);
                                    }
                                });
                            } else {
                                LoadingHelper loading = new LoadingHelper(RegisterActivity.this);
                                loading.showAlert(getString(R.string.error), getString(R.string.errorNickname), null, SweetAlertDialog.ERROR_TYPE, null);
                            }
                        } else {
                            LoadingHelper loading = new LoadingHelper(RegisterActivity.this);
                            loading.showAlert(getString(R.string.error), getString(R.string.errorPasswordNotMatch), null, SweetAlertDialog.ERROR_TYPE, null);
                        }
                    } else {
                        LoadingHelper loading = new LoadingHelper(RegisterActivity.this);
                        loading.showAlert(getString(R.string.error), getString(R.string.errorPassword), null, SweetAlertDialog.ERROR_TYPE, null);
                    }
                } else {
                    LoadingHelper loading = new LoadingHelper(RegisterActivity.this);
                    loading.showAlert(getString(R.string.error), getString(R.string.errorEmail), null, SweetAlertDialog.ERROR_TYPE, null);
                }
            }
        });
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // Logs when the garbage collector finalizes this instance.
        AppLogger.getInstance().logPage(this, "finalized");
    }
}
