/*
 * Runs the screen where a user posts a live report alert: they pin a location on a map screen, the
 * pin is turned into addresses, they choose non-meter or meter mode, and they submit the alert
 * through ApiClient. onCreate wires the views and listeners. The map result comes back in
 * onActivityResult, which stores the coordinates and starts an address lookup. The submit handler
 * checks login, then a resolved pin, then notification permission, works out the time window in
 * meter mode and posts the alert. State shared between these steps lives in latitude, longitude,
 * geoAddresses, startTimeSeconds and selectedMode, and a successful post returns RESULT_OK to the
 * caller with a refresh flag.
 */
package com.velbevo.motopark.activity;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.NotificationManagerCompat;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.android.gms.maps.model.LatLng;
import com.velbevo.motopark.AppConstants;
import com.velbevo.motopark.R;
import com.velbevo.motopark.core.ApiClient;
import com.velbevo.motopark.core.AppLogger;
import com.velbevo.motopark.core.LoadingHelper;
import com.velbevo.motopark.core.LocaleManager;
import com.velbevo.motopark.core.SessionManager;
import com.velbevo.motopark.model.ApiResponse;
import com.velbevo.motopark.model.GeoAddress;
import com.velbevo.motopark.model.LiveReportTicket;
import com.velbevo.motopark.utils.AddressLookupTask;
import com.velbevo.motopark.utils.AppUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Acts as the item-selected listener for both spinners, but its callbacks do nothing; the chosen
 * positions are read directly at submit time.
 */
public class LiveReportAlertUploadActivity extends AppCompatActivity implements
        AdapterView.OnItemSelectedListener {

    private Switch notifySwitch;
    private EditText remarkEdit;
    private TextView addressText;
    /**
     * Holds the results of the last address lookup, and is non-null only after a lookup succeeds.
     * Submit reads entries 0 and 1 from it.
     */
    private ArrayList<GeoAddress> geoAddresses;
    /**
     * Holds the start, end and alarm controls; it is only visible in meter mode, and setMode shows
     * or collapses it.
     */
    private RelativeLayout meterLayout;
    private Button nonMeterButton, meterButton, startTimeButton;
    private Spinner endTimeSpinner, alarmSpinner;

    // 0 = non-meter, 1 = meter
    private int selectedMode = 0, locationRequestCode = 1;
    /**
     * A value of 0,0 for both means no pin has been chosen yet, and submit treats it that way.
     */
    private double latitude = 0, longitude = 0;

    /**
     * Each option pairs a localized label with a duration in seconds. Submit looks up the chosen
     * option by the spinner's selected position.
     */
    private ArrayList<SpinnerOption> endTimeOptions, alarmOptions;

    // start time in seconds since epoch
    private long startTimeSeconds = 0;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context in the locale chosen by LocaleManager, so the string templates
        // used for the spinner labels resolve in that language.
        super.attachBaseContext(LocaleManager.getInstance().applyLocale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_live_report_alert_upload);

        AppLogger.getInstance().logMessage("LiveReportUploadActivity");

        notifySwitch = (Switch) findViewById(R.id.toggleReceive);

        remarkEdit = (EditText) findViewById(R.id.txtRemark);

        addressText = (TextView) findViewById(R.id.txtAddress);
        // Starts empty, so an address only appears after a lookup succeeds.
        addressText.setText("");
        ConstraintLayout addressLayout = (ConstraintLayout) findViewById(R.id.layoutSelectAddress);
        addressLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(getApplicationContext(), LiveReportUploadMapActivity.class);
                // Sends the current pin to the map screen as a starting point; before any pick
                // this is 0,0. The answer arrives in onActivityResult under locationRequestCode.
                intent.putExtra("lat", latitude);
                intent.putExtra("lng", longitude);
                startActivityForResult(intent, locationRequestCode);
            }
        });

        meterLayout = (RelativeLayout) findViewById(R.id.layoutMeter);
        nonMeterButton = (Button) findViewById(R.id.btnNonMeter);
        nonMeterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setMode(0);
            }
        });
        meterButton = (Button) findViewById(R.id.btnMeter);
        meterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setMode(1);
            }
        });
        // Starting in non-meter mode runs the collapse animation, which ends with the meter
        // controls hidden.
        setMode(0);

        startTimeButton = (Button) findViewById(R.id.btnStartTime);
        startTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Seeds both pickers from the current startTimeSeconds. It is converted to
                // milliseconds as a long, so the multiplication does not overflow.
                Calendar time = Calendar.getInstance(TimeZone.getDefault());
                time.setTimeInMillis(startTimeSeconds*1000);

                final int hour = time.get(Calendar.HOUR_OF_DAY);
                final int minute = time.get(Calendar.MINUTE);

                final int cYear = time.get(Calendar.YEAR);
                final int cMonth = time.get(Calendar.MONTH);
                final int cDay = time.get(Calendar.DAY_OF_MONTH);

                DatePickerDialog dialog = new DatePickerDialog(LiveReportAlertUploadActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int day) {

                        // The time picker only opens after a date has been set, and it uses the
                        // 24-hour clock.
                        TimePickerDialog timeDialog = new TimePickerDialog(LiveReportAlertUploadActivity.this, new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker timePicker, int hour, int min) {
                                try {
                                    // Produces unpadded text such as "14:5". The
                                    // updateStartTimeLabel call below replaces it with the padded
                                    // "14:05".
                                    String display = hour + ":" + min;

                                    startTimeButton.setText(display);

                                    // The month is zero-based in both DatePicker and
                                    // GregorianCalendar, so it passes straight through; the
                                    // calendar uses the default time zone. Dividing by 1000 keeps
                                    // whole seconds.
                                    Calendar date = new GregorianCalendar(year, month, day, hour, min);
                                    startTimeSeconds = date.getTimeInMillis()/1000;
                                    updateStartTimeLabel();
                                }
                                catch (Exception ex) {}

                                // Runs even when the block above throws. In that case
                                // startTimeSeconds is unchanged and the label is redrawn from its
                                // old value.
                                updateStartTimeLabel();
                            }
                        }, hour, minute, true);
                        timeDialog.setTitle("Select Time");
                        timeDialog.show();

                    }
                }, cYear, cMonth, cDay);
                dialog.setTitle("Select Date");
                dialog.show();
            }
        });

        // The default start is the current time, shown at once as HH:mm.
        startTimeSeconds = AppUtils.currentTimeSeconds();
        updateStartTimeLabel();

        endTimeOptions = new ArrayList<SpinnerOption>();
        // Each label fills a localized template and each value is minutes times 60. For example, 1
        // hour 15 minutes gives 75*60 = 4500.
        endTimeOptions.add(new SpinnerOption(String.format(getResources().getString(R.string.minFormatLater), 15), 900));
        endTimeOptions.add(new SpinnerOption(String.format(getResources().getString(R.string.minFormatLater), 30), 1800));
        endTimeOptions.add(new SpinnerOption(String.format(getResources().getString(R.string.minFormatLater), 45), 2700));
        endTimeOptions.add(new SpinnerOption(String.format(getResources().getString(R.string.hourFormatLater), 1), 3600));
        endTimeOptions.add(new SpinnerOption(String.format(getResources().getString(R.string.hourMinFormatLater), 1, 15), 4500));
        endTimeOptions.add(new SpinnerOption(String.format(getResources().getString(R.string.hourMinFormatLater), 1, 30), 5400));
        endTimeOptions.add(new SpinnerOption(String.format(getResources().getString(R.string.hourMinFormatLater), 1, 45), 6300));
        endTimeOptions.add(new SpinnerOption(String.format(getResources().getString(R.string.hourFormatLater), 2), 7200));

        endTimeSpinner = (Spinner) findViewById(R.id.btnEndTime);
        endTimeSpinner.setOnItemSelectedListener(this);
        OptionSpinnerAdapter endTimeSpinnerAdapter = new OptionSpinnerAdapter(getApplicationContext(), endTimeOptions, 1);
        endTimeSpinner.setAdapter(endTimeSpinnerAdapter);



        alarmOptions = new ArrayList<SpinnerOption>();
        alarmOptions.add(new SpinnerOption(String.format(getResources().getString(R.string.minFormatBefore), 15), 900));
        alarmOptions.add(new SpinnerOption(String.format(getResources().getString(R.string.minFormatBefore), 30), 1800));

        // Index 3 is the 1-hour option (3600 s). It is set after the adapter is attached at the
        // lines above.
        endTimeSpinner.setSelection(3);

        alarmSpinner = (Spinner) findViewById(R.id.btnAlarm);
        alarmSpinner.setOnItemSelectedListener(this);
        OptionSpinnerAdapter alarmSpinnerAdapter = new OptionSpinnerAdapter(getApplicationContext(), alarmOptions, 2);
        alarmSpinner.setAdapter(alarmSpinnerAdapter);
        // Index 0 is the 15-minutes-before option (900 s).
        alarmSpinner.setSelection(0);

        Button submitButton = (Button) findViewById(R.id.btnSubmit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order (login, then pin, then notification permission), and the
                // first check that fails shows its prompt and stops the submit.
                if (!SessionManager.getInstance().isLoggedIn()) {
                    SessionManager.getInstance().ensureLoggedIn(LiveReportAlertUploadActivity.this);
                    return;
                }
                else if ((latitude==0 && longitude==0) || geoAddresses == null) {
                    LoadingHelper loadingHelper = new LoadingHelper(LiveReportAlertUploadActivity.this);
                    loadingHelper.showAlert(getString(R.string.error), getString(R.string.emptyPin), null, SweetAlertDialog.ERROR_TYPE, null);
                    return;
                }
                else if (notifySwitch.isChecked() && !NotificationManagerCompat.from(LiveReportAlertUploadActivity.this).areNotificationsEnabled()) {
                    LoadingHelper loadingHelper = new LoadingHelper(LiveReportAlertUploadActivity.this);
                    loadingHelper.showAlert(getString(R.string.error), getString(R.string.errorPushNotificationPermission), null, SweetAlertDialog.ERROR_TYPE, null);
                    return;
                }

                // In non-meter mode start, end and alarm are all sent as 0.
                long start = 0, end = 0, alarm = 0;
                if (selectedMode==1) {
                    start = startTimeSeconds;
                    // Example with the default selections: end = start + 3600, and alarm = end -
                    // 900, which works out to start + 2700 seconds.
                    end = start + endTimeOptions.get(endTimeSpinner.getSelectedItemPosition()).seconds;
                    alarm = end - alarmOptions.get(alarmSpinner.getSelectedItemPosition()).seconds;
                }

                LoadingHelper loading = new LoadingHelper(LiveReportAlertUploadActivity.this);
                loading.showLoading();
                // Sends the notify flag, the three times, the addresses of the first two lookup
                // entries, the pin and the trimmed remark.
                ApiClient.getInstance().postTicketAlert(notifySwitch.isChecked(),
                        start, end, alarm,
                        geoAddresses.get(0).address, geoAddresses.get(1).address,
                        new LatLng(latitude, longitude), remarkEdit.getText().toString().trim(),
                        new ApiClient.TicketAlertCallback() {


                            @Override
                            public void onTicketAlertSuccess(ApiResponse response, LiveReportTicket ticket) {
                                // The spinner is dismissed before the result code is looked at, so
                                // it closes on every outcome.
                                loading.dismissLoading();

                                if (response.result== AppConstants.ResultCode.KEY_SUCCESS) {
                                    LoadingHelper loading = new LoadingHelper(LiveReportAlertUploadActivity.this);
                                    loading.showAlert(getString(R.string.post), getString(R.string.success), null, SweetAlertDialog.SUCCESS_TYPE, new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                                            sweetAlertDialog.dismiss();
                                            Intent intent = new Intent();
                                            intent.putExtra("refresh", true);
                                            // The caller receives RESULT_OK with refresh=true once
                                            // the user closes the success alert.
                                            setResult(RESULT_OK, intent);
                                            finish();
                                        }
                                    });

                                    // The feedback prompt is started alongside the success alert,
                                    // not after it is closed.
                                    AppUtils.showFeedbackPrompt(LiveReportAlertUploadActivity.this);
                                }
                                else if (response.result == AppConstants.ResultCode.KEY_LOGIN_FAIL) {
                                    // A login failure from the server sends the user to login
                                    // instead of showing an error.
                                    SessionManager.getInstance().requireLogin(LiveReportAlertUploadActivity.this);
                                }
                                else {
                                    LoadingHelper loading = new LoadingHelper(LiveReportAlertUploadActivity.this);
                                    loading.showAlert(getString(R.string.post), getString(R.string.error), null, SweetAlertDialog.ERROR_TYPE, null);
                                }
                            }

                            @Override
                            public void onTicketAlertFailure(int statusCode, String errorDesc) {
                                // A transport-level failure gets the same generic error alert as a
                                // non-success result code.
                                loading.dismissLoading();
                                LoadingHelper alertHelper = new LoadingHelper(LiveReportAlertUploadActivity.this);
                                alertHelper.showAlert(getString(R.string.post), getString(R.string.error), null, SweetAlertDialog.ERROR_TYPE, null);
                            }

                        });
            }
        });

    }

    @Override
    protected void onDestroy() {
        // Detaches the inner-class adapters, each of which keeps a reference to this activity,
        // before it is destroyed.
        alarmSpinner.setAdapter(null);
        endTimeSpinner.setAdapter(null);
        super.onDestroy();
    }
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // Logs when the instance is garbage collected.
        AppLogger.getInstance().logPage(this, "finalized");
    }


    /**
     * Records the mode that submit reads, highlights the matching segment button and animates the
     * meter controls. Mode 0 collapses them and mode 1 expands them; any other value only sets
     * selectedMode.
     */
    private void setMode(int mode) {
        selectedMode = mode;
        switch (mode) {
            case 0:
                nonMeterButton.setBackgroundResource(R.color.live_btn_segment_selected);
                meterButton.setBackgroundResource(R.color.live_btn_segment_unselected);

                // Leaves X at full size and scales Y from 1 to 0, pivoting on the horizontal
                // center and the top edge, so the panel folds upward.
                ScaleAnimation scaleAnimation = new ScaleAnimation(
                        1,
                        1.0f,
                        1,
                        0.0f,
                        Animation.RELATIVE_TO_SELF,
                        .5f,
                        Animation.RELATIVE_TO_SELF,
                        0f);

                scaleAnimation.setDuration(500);
                // Keeps the final scale after the animation, so the panel does not jump back
                // before it is marked GONE.
                scaleAnimation.setFillAfter(true);
                scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Taking the panel out of the layout only when the animation ends lets the
                        // collapse stay visible for the whole 500 ms.
                        meterLayout.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                meterLayout.startAnimation(scaleAnimation);
                break;
            case 1:
                nonMeterButton.setBackgroundResource(R.color.live_btn_segment_unselected);
                meterButton.setBackgroundResource(R.color.live_btn_segment_selected);

                // Must be made visible before the grow animation starts, because the last collapse
                // left it GONE.
                meterLayout.setVisibility(View.VISIBLE);

                // Scales Y from 0 to 1 around the same top-center pivot, so the panel unfolds
                // downward.
                ScaleAnimation scaleAnimation1 = new ScaleAnimation(
                        1,
                        1.0f,
                        0,
                        1,
                        Animation.RELATIVE_TO_SELF,
                        .5f,
                        Animation.RELATIVE_TO_SELF,
                        0);

                scaleAnimation1.setDuration(500);
                scaleAnimation1.setFillAfter(true);
                meterLayout.startAnimation(scaleAnimation1);


                break;
        }
    }

    /**
     * Turns startTimeSeconds into a local hour and minute for the button text.
     */
    private void updateStartTimeLabel() {
        Calendar time = Calendar.getInstance(TimeZone.getDefault());
        time.setTimeInMillis(startTimeSeconds*1000);

        int startTimeHour = time.get(Calendar.HOUR_OF_DAY);
        int startTimeMinute = time.get(Calendar.MINUTE);

        // Zero-pads both fields. For example, 9 hours and 5 minutes shows as "09:05".
        startTimeButton.setText(String.format("%1$02d:%2$02d", startTimeHour, startTimeMinute));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only handles results from the map screen, and only when the user confirmed a pin.
        if (requestCode == this.locationRequestCode && resultCode == RESULT_OK){
            // A missing extra defaults to 0, which submit then treats as no pin.
            latitude = data.getDoubleExtra("lat", 0);
            longitude = data.getDoubleExtra("lng", 0);
            // The earlier point's addresses do not belong to the new one.
            geoAddresses = null;

            // The loading spinner stays up until one of the lookup callbacks dismisses it.
            LoadingHelper loading = new LoadingHelper(LiveReportAlertUploadActivity.this);
            loading.showLoading();

            new AddressLookupTask(new LatLng(latitude, longitude), new ApiClient.DistrictListCallback() {

                @Override
                public void onDistrictListSuccess(ApiResponse response, ArrayList<GeoAddress> geoAddresses) {
                    AppLogger.getInstance().logPage(LiveReportAlertUploadActivity.this,"GMS success: " + geoAddresses.get(0).address);

                    if (response.result== AppConstants.ResultCode.KEY_SUCCESS) {
                        for (GeoAddress item:geoAddresses) {
                            // Shows the address whose language matches the app language. If
                            // several match, the last one shown stays; if none match, the text is
                            // left unchanged.
                            if (item.language.equals(LocaleManager.getInstance().getLangName())) {
                                addressText.setText(item.address);
                            }
                        }
                        // Stored only on success, so after a failed lookup submit asks for a pin.
                        LiveReportAlertUploadActivity.this.geoAddresses = geoAddresses;
                    }
                    else if (response.result == AppConstants.ResultCode.KEY_LOGIN_FAIL) {
                        SessionManager.getInstance().requireLogin(LiveReportAlertUploadActivity.this);
                    }
                    else {
                        LoadingHelper loadingHelper = new LoadingHelper(LiveReportAlertUploadActivity.this);
                        loadingHelper.showAlert(getString(R.string.error), getString(R.string.errorRefresh), null, SweetAlertDialog.ERROR_TYPE, null);
                    }
                    // Dismissed last in the success callback, after whichever branch ran.
                    loading.dismissLoading();
                }

                @Override
                public void onDistrictListFailure(int statusCode, String errorDesc) {
                    // The failure path leaves geoAddresses null, so submit keeps asking for a pin.
                    AppLogger.getInstance().logPage(LiveReportAlertUploadActivity.this,"GMS success: failed");
                    LoadingHelper alertHelper = new LoadingHelper(LiveReportAlertUploadActivity.this);
                    alertHelper.showAlert(getString(R.string.error), getString(R.string.errorRefresh), null, SweetAlertDialog.ERROR_TYPE, null);
                    loading.dismissLoading();
                }
            });
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {}
    @Override
    public void onNothingSelected(AdapterView<?> parent) {}

    /**
     * One spinner choice: the text shown and its duration in seconds.
     */
    public class SpinnerOption {
        public String label = "";
        public long seconds = 0;

        public SpinnerOption(String label, long seconds) {
            this.label = label;
            this.seconds = seconds;
        }
    }

    public class OptionSpinnerAdapter extends BaseAdapter {
        Context context;
        LayoutInflater inflater;
        ArrayList<SpinnerOption> options = null;
        int spinnerType = 0;
        /**
         * A spinnerType of 1 selects the end-time row layout; any other value selects the alarm
         * row layout.
         */
        public OptionSpinnerAdapter(Context applicationContext, ArrayList<SpinnerOption> options, int spinnerType) {
            context = applicationContext;
            this.options = options;
            inflater = LayoutInflater.from(applicationContext);
            this.spinnerType = spinnerType;
        }

        @Override
        public int getCount() {
            return options.size();
        }

        @Override
        public Object getItem(int i) {
            return options.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Every item reports id 0, and nothing in this activity uses ids.
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            View spinnerView;
            if (spinnerType==1) {
                spinnerView = inflater.inflate(R.layout.live_alert_end_time_spinner, null);
            }else {
                spinnerView = inflater.inflate(R.layout.live_alert_alarm_spinner, null);
            }

            TextView txtName = (TextView) spinnerView.findViewById(R.id.text);
            txtName.setText(options.get(i).label);

            return spinnerView;
        }
    }
}
