/*
 * Dialog with four buttons, each opening MapActivity with one pin category chosen in advance.
 * Every button repeats the same steps. It logs a page event, builds an explicit intent to
 * MapActivity, sets pin_show_all_selected to false and sets exactly one of pin_mcs_selected,
 * pin_mcp_selected, pin_pcs_selected or pin_pcp_selected to true. It then starts the activity and
 * logs the button click. The other three category flags are left out of the intent rather than set
 * to false, so the receiving screen sees a missing extra for them. The context passes through
 * LocaleManager on attach, so the button labels follow the app's chosen locale.
 */
package com.velbevo.motopark.fragment.indexActivity;

import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.velbevo.motopark.R;
import com.velbevo.motopark.activity.MapActivity;
import com.velbevo.motopark.core.AppLogger;
import com.velbevo.motopark.core.LocaleManager;

public class SubmenuDialogFragment  extends DialogFragment {



    @Override
    public void onAttach(Context context) {
        super.onAttach(LocaleManager.getInstance().applyLocale(context));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // STYLE_NO_TITLE removes the dialog's title bar; a theme of 0 keeps the default theme for
        // that style.
        setStyle(DialogFragment.STYLE_NO_TITLE,0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The two-argument inflate attaches to container only when it is non-null; a fragment
        // shown as a dialog gets a null container, so the view comes back unattached and the
        // dialog hosts it.
        View v = inflater.inflate(R.layout.index_activity_submenu_dialog, container);

        // Button MCS
        Button btnMcs = v.findViewById(R.id.btnMcs);
        // MCS button: log, then open the map with only the MCS category flag set.
        btnMcs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The page log is written before the activity starts, and the button-click log
                // after startActivity returns.
                AppLogger.getInstance().logPage(getActivity(), "MCS button clicked");

                Intent intent = new Intent();
                intent.setClass(getActivity(), MapActivity.class);

                // Show all pins flag
                intent.putExtra("pin_show_all_selected", false);

                // MCS preselection
                intent.putExtra("pin_mcs_selected", true);

                startActivity(intent);
                AppLogger.getInstance().logButtonClick("MCS Button");
            }
        });


        // Button MCP
        Button btnMcp = v.findViewById(R.id.btnMcp);
        // Same steps as the MCS button, but the intent carries pin_mcp_selected instead.
        btnMcp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AppLogger.getInstance().logPage(getActivity(), "MCP button clicked");

                Intent intent = new Intent();
                intent.setClass(getActivity(), MapActivity.class);

                // Show all pins flag
                intent.putExtra("pin_show_all_selected", false);

                // MCP preselection
                intent.putExtra("pin_mcp_selected", true);

                startActivity(intent);
                AppLogger.getInstance().logButtonClick("MCP Button");
            }
        });


        // Button PCS
        Button btnPcs = v.findViewById(R.id.btnPcs);
        // Same steps as the MCS button, but the intent carries pin_pcs_selected instead.
        btnPcs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AppLogger.getInstance().logPage(getActivity(), "PCS button clicked");

                Intent intent = new Intent();
                intent.setClass(getActivity(), MapActivity.class);

                // Show all pins flag
                intent.putExtra("pin_show_all_selected", false);

                // PCS preselection
                intent.putExtra("pin_pcs_selected", true);

                startActivity(intent);
                AppLogger.getInstance().logButtonClick("PCS Button");
            }
        });


        // Button PCP
        Button btnPcp = v.findViewById(R.id.btnPcp);
        // Same steps as the MCS button, but the intent carries pin_pcp_selected instead.
        btnPcp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AppLogger.getInstance().logPage(getActivity(), "PCP button clicked");

                Intent intent = new Intent();
                intent.setClass(getActivity(), MapActivity.class);

                // Show all pins flag
                intent.putExtra("pin_show_all_selected", false);

                // PCP preselection
                intent.putExtra("pin_pcp_selected", true);

                startActivity(intent);
                AppLogger.getInstance().logButtonClick("PCP Button");
            }
        });

        // All four listeners are set before the view is returned, so the buttons respond as soon
        // as the dialog is shown.
        return v;
    }
}
