/*
 * A non-cancelable dialog collects a typed reason and asks the server, through ApiClient, to
 * delete the parking request whose id was passed in with setRequestId. The Delete button sends the
 * text to submitDelete. That method rejects an empty reason with an alert, or shows a loading
 * spinner and starts the request. A login failure hands off to SessionManager. Any other server or
 * network failure offers a retry that calls submitDelete again with the same reason. On success, a
 * confirmation alert appears, and acknowledging it closes this dialog too.
 */
package com.velbevo.motopark.fragment.delete;

import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.velbevo.motopark.AppConstants;
import com.velbevo.motopark.R;
import com.velbevo.motopark.core.ApiClient;
import com.velbevo.motopark.core.AppLogger;
import com.velbevo.motopark.core.LoadingHelper;
import com.velbevo.motopark.core.LocaleManager;
import com.velbevo.motopark.core.SessionManager;
import com.velbevo.motopark.model.ApiResponse;

public class DeleteReasonDialog extends DialogFragment {
    /**
     * Read back from the arguments in onCreate, so it is still 0 when setRequestId was never
     * called before showing.
     */
    int requestId = 0;

    @Override
    public void onAttach(Context context) {
        // The base class is handed the context returned by LocaleManager's applyLocale, not the
        // raw one it was given.
        context = LocaleManager.getInstance().applyLocale(context);
        super.onAttach(context);
    }

    /**
     * Set this before showing. It defaults to 0 and is kept in arguments, so a re-created dialog
     * sends the same id.
     */
    public void setRequestId(int requestId) {
        this.requestId = requestId;
        Bundle args = new Bundle();
        args.putInt("requestId", requestId);
        setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Without arguments this line is skipped and requestId keeps its field value.
            requestId = getArguments().getInt("requestId");
        }
        // Theme 0 keeps the default theme for the no-title style.
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.request_delete_dialog, container);
        // Back presses and outside touches do not close the dialog. Only Cancel, or acknowledging
        // a successful delete, dismisses it.
        setCancelable(false);
        Button button = view.findViewById(R.id.btnCancel);
        button.setOnClickListener(new View.OnClickListener() {
                                      @Override
                                      public void onClick(View view) {
                                          dismiss();
                                      }
                                  }
        );
        final EditText reasonInput = view.findViewById(R.id.txtReason);
        // The same local variable is reused for the second button. The listener already set on
        // Cancel stays on Cancel.
        button = view.findViewById(R.id.btnDelete);
        button.setOnClickListener(new View.OnClickListener() {
                                      @Override
                                      public void onClick(View view) {
                                          // The text is read when the button is tapped and is not
                                          // trimmed, so a reason of only spaces passes the empty
                                          // check.
                                          submitDelete(reasonInput.getText().toString());
                                      }
                                  }
        );
        return view;
    }

    private void submitDelete(final String reason) {
        // An empty reason only shows an error alert. No request is sent and the dialog stays open
        // for another try.
        if (reason.equals("")) {
            LoadingHelper loadingHelper = new LoadingHelper(getActivity());
            loadingHelper.showAlert(getString(R.string.requestDeleteTitle), getString(R.string.reasonEmpty), null, SweetAlertDialog.ERROR_TYPE, null);
            return;
        }
        final LoadingHelper loadingHelper = new LoadingHelper(getActivity());
        // The spinner is dismissed first in both callbacks, so it never stays up over the alerts
        // that follow.
        loadingHelper.showLoading();
        ApiClient.getInstance().deleteParkingRequest(requestId, reason, new ApiClient.ResultCallback() {
            @Override
            public void onResultSuccess(ApiResponse response) {
                loadingHelper.dismissLoading();
                // On a login failure no alert is shown here, and the dialog stays open behind
                // whatever requireLogin does.
                if (response.result == AppConstants.ResultCode.KEY_LOGIN_FAIL) {
                    SessionManager.getInstance().requireLogin(getActivity());
                }
                else if (response.result != AppConstants.ResultCode.KEY_SUCCESS) {
                    AppLogger.getInstance().logPage(getActivity(), "request delete failed");
                    LoadingHelper alertHelper = new LoadingHelper(getActivity());
                    alertHelper.showConfirm(getString(R.string.error), getString(R.string.errorRetry), null,
                            new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    sweetAlertDialog.dismiss();
                                }
                            },
                            null,
                            new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sDialog) {
                                    sDialog.dismissWithAnimation();
                                    // A retry sends the reason captured at the first tap, even if
                                    // the text box was edited since.
                                    submitDelete(reason);
                                }
                            }
                    );
                } else
                {
                    AppLogger.getInstance().logPage(getActivity(), "request delete successfully");
                    LoadingHelper alertHelper = new LoadingHelper(getActivity());
                    alertHelper.showAlert(getString(R.string.requestDeleteTitle), getString(R.string.done), null,  SweetAlertDialog.SUCCESS_TYPE, new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.dismiss();
                            // The reason dialog closes only after the success alert's button is
                            // pressed.
                            dismiss();
                        }
                    });
                }
            }

            @Override
            public void onResultFailure(int code, String error) {
                // A transport failure gets the same retry prompt as a non-success result, but
                // nothing is logged for it.
                loadingHelper.dismissLoading();
                LoadingHelper alertHelper = new LoadingHelper(getActivity());
                alertHelper.showConfirm(getString(R.string.error), getString(R.string.errorRetry), null,
                        new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                sweetAlertDialog.dismiss();
                            }
                        },
                        null,
                        new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {
                                sDialog.dismissWithAnimation();
                                submitDelete(reason);
                            }
                        }
                );
            }
        });
    }
}
