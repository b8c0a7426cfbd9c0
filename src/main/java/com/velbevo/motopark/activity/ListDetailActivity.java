/*
 * Shows the details of one parking place, which arrives as JSON in the "data" extra and is parsed
 * by Gson into a ParkingItem. onCreate fills each view from that item and hides rows whose values
 * are blank or zero. It also wires buttons that open the photo, street view, map, directions, edit
 * history, deletion and sharing. Editing and deleting first require a logged-in session. A
 * successful result from the history screen is passed back to this screen's caller, and this
 * screen then closes.
 */
package com.velbevo.motopark.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.gson.Gson;
import com.velbevo.motopark.AppConstants;
import com.velbevo.motopark.R;
import com.velbevo.motopark.ads.AdManager;
import com.velbevo.motopark.core.AppLogger;
import com.velbevo.motopark.core.LocaleManager;
import com.velbevo.motopark.core.LoadingHelper;
import com.velbevo.motopark.core.SessionManager;
import com.velbevo.motopark.fragment.delete.DeleteReasonDialog;
import com.velbevo.motopark.model.ParkingItem;
import com.squareup.picasso.Picasso;

public class ListDetailActivity extends AppCompatActivity {

    /**
     * Set once in onCreate and read later by every click listener. It stays null when there are no
     * extras or when the parsed JSON gives nothing.
     */
    ParkingItem parkSpace = null;
    /**
     * Passed to startActivityForResult for the history screen and matched again in
     * onActivityResult.
     */
    final int historyRequestCode = 1;

    @Override
    protected void attachBaseContext(Context context) {
        // Wraps the base context with the locale from LocaleManager, so the getString calls below
        // use that context's configuration.
        super.attachBaseContext(LocaleManager.getInstance().applyLocale(context));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_detail);

        // Extras are read on every creation, so a screen recreated with saved state (a rotation)
        // shows the same item.
        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            Gson gson = new Gson();
            String detailJson = extras.getString("data");
            // Gson returns null for a null JSON string, so a missing "data" key leads to the error
            // branch below.
            parkSpace = gson.fromJson(detailJson, ParkingItem.class);
        }

        // The return stops all view setup, so no listener is ever attached while parkSpace is
        // null. The dialog's button closes this screen.
        if (this.parkSpace == null) {
            new LoadingHelper(this).showAlert(getString(R.string.error), getString(R.string.errorUnexpected), null, SweetAlertDialog.ERROR_TYPE,
                    new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                            sDialog.dismiss();
                            finish();
                        }
                    });
            return;
        }

        AppLogger.getInstance().logMessage("ListDetailActivity");

        final ImageView photo = (ImageView) findViewById(R.id.photo);
        AppLogger.getInstance().logPage(this, "detail id:"+this.parkSpace.id);

        // The photo URL is the upload path with the item's photo field appended. The enlarge
        // screen below receives the same URL.
        Picasso.with(this)
                .load("https://parking-app.example/upload/parkspace/" + this.parkSpace.photo)
                .into(photo);

        photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // enlarge
                AppLogger.getInstance().logButtonClick("Enlarge Image From ListDetail");

                Intent intent = new Intent();
                intent.setClass(ListDetailActivity.this.getApplicationContext(), EnlargePhotoActivity.class);
                intent.putExtra("photoUrl", "https://parking-app.example/upload/parkspace/" + parkSpace.photo);
                startActivity(intent);
            }
        });

        // street view
        Button btnStreetView = (Button) findViewById(R.id.btnStreetView);
        btnStreetView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The whole item is serialized back to JSON under the same "data" key and format
                // this screen reads.
                Gson gson = new Gson();
                String detailJson = gson.toJson(parkSpace);
                Intent intent = new Intent();
                intent.setClass(getApplicationContext(), MapStreetViewActivity.class);
                intent.putExtra("data", detailJson);
                startActivity(intent);
            }
        });

        // map view
        Button btnMapView = (Button) findViewById(R.id.btnMapView);
        btnMapView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                AppLogger.getInstance().logButtonClick("Map Button From ListDetail");

                // The map screen gets only the coordinates and a show-all flag, not the serialized
                // item.
                Intent intent = new Intent();
                intent.setClass(ListDetailActivity.this, MapActivity.class);
                intent.putExtra("pin_show_all_selected", true);
                intent.putExtra("lat", parkSpace.lat);
                intent.putExtra("lng", parkSpace.lng);
                startActivity(intent);
            }
        });

        // goto direction
        Button btnGotoDirection = (Button) findViewById(R.id.btnGotoDirection);
        btnGotoDirection.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                AppLogger.getInstance().logButtonClick("GotoDirection Button");

                // Builds a directions URL whose destination is "lat,lng". For example, lat 22.3
                // and lng 114.1 give daddr=22.3,114.1. If starting the view intent throws, the
                // exception is swallowed and the click does nothing.
                Uri gmmIntentUri = Uri.parse("http://maps.google.com/maps?f=d&daddr="+parkSpace.lat+","+parkSpace.lng);
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                    startActivity(intent);
                } catch (Exception e) {

                }
            }

        });

        final ImageView icon = (ImageView) findViewById(R.id.icon);
        // Each branch maps the type id through fromId and compares it to one constant. A type
        // matching none of the six leaves the icon the layout gives it.
        if (AppConstants.PlaceType.fromId(this.parkSpace.typeId) == AppConstants.PlaceType.MCS_ID) {
            icon.setImageResource(R.drawable.item_bike_street);
        } else if (AppConstants.PlaceType.fromId(this.parkSpace.typeId) == AppConstants.PlaceType.MCP_ID) {
            icon.setImageResource(R.drawable.item_bike_indoor);
        } else if (AppConstants.PlaceType.fromId(this.parkSpace.typeId) == AppConstants.PlaceType.PCS_ID) {
            icon.setImageResource(R.drawable.item_car_steet);
        } else if (AppConstants.PlaceType.fromId(this.parkSpace.typeId) == AppConstants.PlaceType.PCP_ID) {
            icon.setImageResource(R.drawable.item_car_indoor);
        } else if (AppConstants.PlaceType.fromId(this.parkSpace.typeId) == AppConstants.PlaceType.PETROL_ID) {
            icon.setImageResource(R.drawable.item_gas_station);
        } else if (AppConstants.PlaceType.fromId(this.parkSpace.typeId) == AppConstants.PlaceType.SPEEDING_CAMERA_ID) {
            icon.setImageResource(R.drawable.item_fast_photo);
        }

        final TextView title = (TextView) findViewById(R.id.title);
        title.setText(this.parkSpace.title);

        final TextView address = (TextView) findViewById(R.id.address);
        address.setText(this.parkSpace.address);

        final TextView district = (TextView) findViewById(R.id.district);
        district.setText(this.parkSpace.district);

        final TextView type = (TextView) findViewById(R.id.type);
        type.setText(this.parkSpace.typeName);

        final TextView petrol = (TextView) findViewById(R.id.petrol);
        petrol.setText(this.parkSpace.petrol);

        // The literal text "null" counts as empty here, as does "". Either one hides the petrol
        // row.
        if (this.parkSpace.petrol.equals("null") || this.parkSpace.petrol.equals(""))
            petrol.setVisibility(View.GONE);

        final TextView nops = (TextView) findViewById(R.id.nops);
        // The text is always formatted first, then hidden when the count is zero or negative.
        nops.setText(String.format(getString(R.string.nopsDetail), this.parkSpace.parkingSpaces));
        if (this.parkSpace.parkingSpaces <= 0)
            nops.setVisibility(View.GONE);

        final TextView hourly = (TextView) findViewById(R.id.hourly);
        // This and each price row below follow the same pattern. The value is formatted into its
        // template, and both the text and its icon are hidden when the value is blank after trim,
        // so "  " hides the row. Because trim is called on them, these fields must be non-null.
        hourly.setText(String.format(getString(R.string.priceHrDetail), this.parkSpace.priceHourly));
        if (this.parkSpace.priceHourly.trim().equals("")) {
            hourly.setVisibility(View.GONE);
            findViewById(R.id.iconHourly).setVisibility(View.GONE);
        }

        final TextView dayPark = (TextView) findViewById(R.id.dayPark);
        dayPark.setText(String.format(getString(R.string.priceDayDetail), this.parkSpace.priceDay));
        if (this.parkSpace.priceDay.trim().equals("")) {
            dayPark.setVisibility(View.GONE);
            findViewById(R.id.iconDayPark).setVisibility(View.GONE);
        }

        final TextView nightPark = (TextView) findViewById(R.id.nightPark);
        nightPark.setText(String.format(getString(R.string.priceNightDetail), this.parkSpace.priceNight));
        if (this.parkSpace.priceNight.trim().equals("")) {
            nightPark.setVisibility(View.GONE);
            findViewById(R.id.iconNightPark).setVisibility(View.GONE);
        }

        final TextView fullDayPark = (TextView) findViewById(R.id.fullDayPark);
        fullDayPark.setText(String.format(getString(R.string.priceFulldayDetail), this.parkSpace.priceFullDay));
        if (this.parkSpace.priceFullDay.trim().equals("")) {
            fullDayPark.setVisibility(View.GONE);
            findViewById(R.id.iconFullDayPark).setVisibility(View.GONE);
        }

        final TextView monthly = (TextView) findViewById(R.id.monthly);
        monthly.setText(String.format(getString(R.string.priceMonthDetail), this.parkSpace.priceMonthly));
        if (this.parkSpace.priceMonthly.trim().equals("")) {
            monthly.setVisibility(View.GONE);
            findViewById(R.id.iconMonthly).setVisibility(View.GONE);
        }

        final TextView tel = (TextView) findViewById(R.id.tel);
        tel.setText(String.format(getString(R.string.telDetail), this.parkSpace.tel));
        if (this.parkSpace.tel.trim().equals("")) {
            tel.setVisibility(View.GONE);
            findViewById(R.id.iconTel).setVisibility(View.GONE);
        }

        final TextView remarks = (TextView) findViewById(R.id.remarks);
        // Unlike the price rows, remarks has no icon, so only the text is hidden.
        remarks.setText(String.format(getString(R.string.remarkDetail), this.parkSpace.remarks));
        if (this.parkSpace.remarks.trim().equals("")) {
            remarks.setVisibility(View.GONE);
        }

        final TextView txtDataMsg1 = (TextView) findViewById(R.id.txtDataMsg1);
        // The creator line takes two arguments, the adding admin and the add date, in that order.
        txtDataMsg1.setText(String.format(getString(R.string.createdBy), this.parkSpace.addAdmin, this.parkSpace.addDate));

        final TextView txtDataMsg2 = (TextView) findViewById(R.id.txtDataMsg2);
        // The edit line takes the edit count, editor and edit date, in that order. It is hidden
        // when there has been no edit (count of zero or less).
        txtDataMsg2.setText(String.format(getString(R.string.editedBY), this.parkSpace.editCount, this.parkSpace.editAdmin, this.parkSpace.editDate));
        if (this.parkSpace.editCount <= 0)
            txtDataMsg2.setVisibility(View.GONE);

        final Button btnEditData = (Button) findViewById(R.id.btnEditData);
        btnEditData.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                // Without a session, ensureLoggedIn is called and this click ends without opening
                // the history screen.
                if (!SessionManager.getInstance().isLoggedIn()) {
                    SessionManager.getInstance().ensureLoggedIn(ListDetailActivity.this);
                    return;
                }

                AppLogger.getInstance().logButtonClick("Modify Button From ListDetail");

                Intent intent = new Intent();
                intent.setClass(ListDetailActivity.this, DataModifyHistoryActivity.class);
                // The history screen receives only the item id, under the key "tid".
                intent.putExtra("tid", parkSpace.id);
                // The result comes back to onActivityResult under historyRequestCode (1).
                startActivityForResult(intent, historyRequestCode);
            }
        });

        final Button btnDelete = (Button) findViewById(R.id.btnDelete);
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                // Returns early when no item was loaded.
                if (parkSpace == null)
                    return;

                if (!SessionManager.getInstance().isLoggedIn()) {
                    SessionManager.getInstance().ensureLoggedIn(ListDetailActivity.this);
                    return;
                }

                // The delete dialog is given the item id and shown under the tag
                // "RequestDeleteDialog".
                DeleteReasonDialog dialog = new DeleteReasonDialog();
                dialog.setRequestId(parkSpace.id);
                dialog.show(getFragmentManager(), "RequestDeleteDialog");
            }

        });

        findViewById(R.id.shareButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppLogger.getInstance().logEvent(
                    "parking",
                    String.format("Share #%d", parkSpace.id),
                    String.valueOf(parkSpace.id)
                );

                // The share link embeds the item id. For example, id 42 yields parking.php?id=42.
                // The shared text is the filled template, then a newline, then that link.
                String shareUrl = String.format("https://parking-app.example/parking.php?id=%d", parkSpace.id);
                String shareText = String.format(getString(R.string.shareMotoData), parkSpace.district, parkSpace.title, parkSpace.address);
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT,String.format("%s \n%s" ,shareText, shareUrl));
                // Wrapping the send intent in a chooser asks the user to pick the receiving app.
                startActivity(Intent.createChooser(intent, "Share using"));
            }
        });

        // Logs the page under the item's title. The interstitial ad is then shown as the last step
        // of onCreate.
        AppLogger.getInstance().logPage(this, this.parkSpace.title);

        // Interstitial
        AdManager.getInstance().showInterstitial(AdManager.AdUnit.kEnterDetailInterstitial);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // Runs only when the garbage collector finalizes this object, on its own thread and at no
        // fixed time.
        AppLogger.getInstance().logPage(this, "finalized");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, so the banner is reloaded each time the user returns from another
        // screen.
        AdManager.getInstance().loadBanner(
                (FrameLayout) findViewById(R.id.adContainer),
                AdManager.AdUnit.kListDetailBanner);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // historyRequestCode is the value used when the history screen was started. A RESULT_OK
        // from that screen is passed on to this screen's caller, and this screen closes. Any other
        // result is ignored.
        if (requestCode == historyRequestCode){
            if (resultCode == Activity.RESULT_OK) {
                // The result intent is empty; RESULT_OK alone is what the caller receives.
                Intent intent = new Intent();
                this.setResult(Activity.RESULT_OK, intent);
                finish();
            }
        }
    }
}
