/*
 * Collects a place name and opens ListActivity to search for it, with data creation allowed there.
 * Input that is empty after trimming shows an error alert and opens nothing; otherwise, the
 * trimmed text is passed on as searchText.
 */
package com.velbevo.motopark.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.velbevo.motopark.R;
import com.velbevo.motopark.core.AppLogger;
import com.velbevo.motopark.core.LoadingHelper;
import com.velbevo.motopark.core.LocaleManager;

public class DataModifySearchActivity extends AppCompatActivity {
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleManager.getInstance().applyLocale(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_data_modify_search);
        AppLogger.getInstance().logMessage("DataModifySearchActivity");


        final TextView searchField = findViewById(R.id.txtSearch);

        Button btnSearch = findViewById(R.id.btnSearch);
        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Whitespace-only input counts as empty. For example, "  " trims to "" and shows
                // the emptyPlaceName error.
                if (searchField.getText().toString().trim().equals("")) {
                    new LoadingHelper(DataModifySearchActivity.this).showAlert(getString(R.string.error), getString(R.string.emptyPlaceName), null, SweetAlertDialog.ERROR_TYPE, null);
                    return;
                }


                Intent intent = new Intent();
                intent.setClass(DataModifySearchActivity.this, ListActivity.class);
                // Every search started from this screen lets the list screen offer to create data.
                intent.putExtra("allowCreateData", true);
                // The text is trimmed again here, so the value sent matches the one that passed
                // the check.
                intent.putExtra("searchText", searchField.getText().toString().trim());
                startActivity(intent);
            }
        });
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        AppLogger.getInstance().logPage(this, "finalized");
    }
}
