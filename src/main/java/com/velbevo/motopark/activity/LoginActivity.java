/*
 * Signs the user in either with email and password or through the Facebook login button. The email
 * button first checks that both fields are non-empty, then passes the email and an md5 of the
 * password to SessionManager. The Facebook button's callback is registered on callbackManager and
 * gets its result only because onActivityResult forwards every activity result to that manager.
 * Empty fields, cancellations and Facebook errors are all shown as error alerts and keep the user
 * on this screen.
 */
package com.velbevo.motopark.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.velbevo.motopark.R;
import com.velbevo.motopark.core.AppLogger;
import com.velbevo.motopark.core.LoadingHelper;
import com.velbevo.motopark.core.LocaleManager;
import com.velbevo.motopark.core.SessionManager;
import com.velbevo.motopark.utils.AppUtils;

/**
 * Email/password and Facebook sign-in. Both paths hand off to SessionManager with this activity as
 * context.
 */
public class LoginActivity extends AppCompatActivity {
    /**
     * Created in onCreate before registerCallback. onActivityResult uses it, so it must exist
     * before any activity result arrives.
     */
    CallbackManager callbackManager;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleManager.getInstance().applyLocale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        AppLogger.getInstance().logMessage("LoginActivity");

        final EditText emailField = (EditText)findViewById(R.id.txtEmail);
        final EditText passwordField = (EditText)findViewById(R.id.txtPassword);

        Button btnLogin = (Button)findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only an exactly empty field is rejected, so a string of spaces passes. Email is
                // checked first, so when both fields are empty only the email error appears.
                if(emailField.getText().toString().equals("")) {
                    LoadingHelper loadingHelper = new LoadingHelper(LoginActivity.this);
                    loadingHelper.showAlert(getString(R.string.error), getString(R.string.errorEmail), null,
                            SweetAlertDialog.ERROR_TYPE, null);
                } else if (passwordField.getText().toString().equals("")) {
                    LoadingHelper loadingHelper = new LoadingHelper(LoginActivity.this);
                    loadingHelper.showAlert(getString(R.string.error), getString(R.string.errorPassword), null,
                            SweetAlertDialog.ERROR_TYPE, null);
                } else {
                    // loginWithEmail receives the output of AppUtils.md5, not the raw
                    // field text.
                    SessionManager.getInstance().loginWithEmail(LoginActivity.this, emailField.getText().toString(),
                            AppUtils.md5(passwordField.getText().toString()), false);
                }
            }
        });
        // RegisterActivity opens on top without finishing this screen, so back returns to the
        // login form.
        Button btnRegister = (Button)findViewById(R.id.btnRegister);
        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(LoginActivity.this, RegisterActivity.class);
                startActivity(intent);
            }
        });

        LoginButton loginButton = (LoginButton) findViewById(R.id.fb_login_button);
        // The "email" read permission is the only one requested from Facebook.
        loginButton.setReadPermissions("email");
        callbackManager = CallbackManager.Factory.create();

        loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                handleLoginResult(loginResult);
            }

            @Override
            public void onCancel() {
                AppLogger.getInstance().logPage(LoginActivity.this, "login onCancel");
                // A cancelled Facebook login is shown to the user as an error, not silently
                // ignored.
                LoadingHelper loadingHelper = new LoadingHelper(LoginActivity.this);
                loadingHelper.showAlert(getString(R.string.error), getString(R.string.loginCancelled), null,
                        SweetAlertDialog.ERROR_TYPE, null);

            }

            @Override
            public void onError(FacebookException exception) {
                // The exception text goes only to the log. The user sees the generic
                // unexpected-error message.
                AppLogger.getInstance().logPage(LoginActivity.this, "login onError:" + exception.toString());
                LoadingHelper loadingHelper = new LoadingHelper(LoginActivity.this);
                loadingHelper.showAlert(getString(R.string.error), getString(R.string.errorUnexpected), null,
                        SweetAlertDialog.ERROR_TYPE, null);

            }

            // This is reached only from onSuccess. The access token is passed to SessionManager to
            // complete sign-in.
            public void handleLoginResult(LoginResult loginResult) {
                AppLogger.getInstance().logPage(LoginActivity.this, "login success");
                SessionManager.getInstance().loginWithFacebook(LoginActivity.this, loginResult.getAccessToken(), false);
            }
        });
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        AppLogger.getInstance().logPage(this, "finalized");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forwarding, the Facebook login result never reaches the callback registered
        // in onCreate, so none of onSuccess, onCancel or onError would run.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }
}
