/*
 * Navigation bar fragment that inflates a layout with a settings button and a logo button, and
 * wires their clicks once the host activity is created. The settings button is blocked while
 * ExitHandler reports a pending exit, showing an error alert instead. Otherwise it opens
 * SettingActivity unless the host already is that screen. The logo button hands the host activity
 * to ExitHandler and then logs the click. On attach, the context goes through LocaleManager before
 * reaching the base class, so the fragment's strings follow the chosen locale.
 */
package com.velbevo.motopark.fragment.indexActivity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.velbevo.motopark.R;
import com.velbevo.motopark.activity.SettingActivity;
import com.velbevo.motopark.core.AppLogger;
import com.velbevo.motopark.core.ExitHandler;
import com.velbevo.motopark.core.LoadingHelper;
import com.velbevo.motopark.core.LocaleManager;

public class NavBar extends Fragment {

    @Override
    public void onAttach(Context context) {
        super.onAttach(LocaleManager.getInstance().applyLocale(context));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_nav_bar, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // getView() is not null here because onCreateView has already returned the inflated layout
        // by the time onActivityCreated runs.
        ImageButton btnSetting = getView().findViewById(R.id.btnSetting);

        btnSetting.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // While an exit is pending, settings cannot be opened; the user sees an error-type
                // alert built from the exit and completedFirst strings, and no activity is
                // started.
                if (ExitHandler.getInstance().isExitPending()) {
                    LoadingHelper loadingHelper = new LoadingHelper(getActivity());
                    loadingHelper.showAlert(getString(R.string.exit), getString(R.string.completedFirst), null , SweetAlertDialog.ERROR_TYPE, null);
                }
                else {
                    String className = getActivity().getClass().getSimpleName();

                    // The host's simple class name is compared so that tapping settings on the
                    // settings screen itself does not stack a second copy of it.
                    if (!className.equals("SettingActivity")) {
                        Intent intent = new Intent();
                        intent.setClass(getContext(), SettingActivity.class);
                        startActivity(intent);
                    }
                }

            }
        });

        ImageButton btnHome = getView().findViewById(R.id.btnLogo);
        btnHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The click is logged only after handleExit returns, so the log entry follows
                // whatever the exit handling did.
                ExitHandler.getInstance().handleExit(getActivity());

                AppLogger.getInstance().logButtonClick("Home Button");
            }
        });
    }
}
