/*
 * Shows the current parking ticket at the top of a list, followed by a paged list of live reports
 * near the parked position. With a ticket, the top cell has a map marker, start and end times, a
 * countdown that updates each second, and buttons to change the end time or stop; without one, it
 * has an add-alert button. The activity and its inner adapter share the reports list and the page,
 * hasMore, loadFailed, loading and reloads fields, which decide both what is fetched and how many
 * rows are drawn. reload resets that state and calls loadPage, which asks the server for the next
 * page and appends it, and scrolling calls loadPage again. Swipe-to-refresh, a successful edit or
 * stop, an added alert and a ticket found on resume all go through reload.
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
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.gson.Gson;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.velbevo.motopark.AppConstants;
import com.velbevo.motopark.R;
import com.velbevo.motopark.ads.AdManager;
import com.velbevo.motopark.core.ApiClient;
import com.velbevo.motopark.core.AppLogger;
import com.velbevo.motopark.core.LiveTicketStore;
import com.velbevo.motopark.core.LocaleManager;
import com.velbevo.motopark.core.LoadingHelper;
import com.velbevo.motopark.core.SessionManager;
import com.velbevo.motopark.model.ApiResponse;
import com.velbevo.motopark.model.LiveData;
import com.velbevo.motopark.scroll.EndlessScrollListener;
import com.velbevo.motopark.utils.AppUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class LiveReportAlertActivity extends AppCompatActivity implements OnMapReadyCallback {
    /**
     * Request code for the upload screen; onActivityResult reloads only when a result with this
     * code comes back as RESULT_OK.
     */
    private final int uploadRequestCode = 1;

    /**
     * Reports shown in rows 1 to size. The adapter holds this same list, so items added or cleared
     * here appear after notifyDataSetChanged.
     */
    private ArrayList<LiveData> reports = new ArrayList<>();

    /**
     * Zero-based page number sent to the server; reload sets it to 0 and each scroll-triggered
     * load adds one before calling loadPage.
     */
    int page = 0;
    /**
     * True while more pages may follow; together with loadFailed it decides whether getItemCount
     * adds a footer row.
     */
    boolean hasMore = true;
    /**
     * Set only by a failed request and cleared by reload; it turns the footer into a refresh error
     * message and keeps the footer present.
     */
    boolean loadFailed = false;
    /**
     * True from the start of a request until its answer is handled or a reload runs; while set,
     * loadPage returns at once and the scroll listener does not advance the page.
     */
    boolean loading = false;
    /** Counts reloads, so that the answer to a page asked for before one is dropped. */
    int reloads = 0;

    /**
     * Map from the ticket cell's fragment, set by onMapReady. It stays null until the first
     * callback, so reload refreshes the marker only once it exists.
     */
    private GoogleMap map;

    /**
     * Binds four kinds of row by position: the ticket or add-alert cell at position 0, one row per
     * report, and an optional status footer at the end. It takes its counts from the activity's
     * paging fields, not from fields of its own.
     */
    public class ReportAdapter extends RecyclerView.Adapter<ReportAdapter.ViewHolder> {
        private ArrayList<LiveData> reports = null;
        private Context context = null;

        public class ViewHolder extends RecyclerView.ViewHolder {
            /**
             * Countdown timer for this row. It is created on the first bind of a ticket that has a
             * start time, and cancelled when the row is recycled or its end time becomes 0.
             */
            Timer timer = null;
            /**
             * End of the ticket in epoch seconds, copied in on each bind. The running timer reads
             * it on every tick, so a rebind with a new end time changes the countdown without a
             * new timer.
             */
            public long endTime = 0;

            // Your holder should contain a member variable
            // for any view that will be set as you render a row
            public TextView name;
            public Button addAlertButton;
            public TextView address;
            public TextView remark;
            public TextView nonMeterLabel;
            public LinearLayout timerLayout;
            public TextView startTime;
            public TextView endTimeText;
            public TextView remainTime;
            public Button editButton;
            public Button stopButton;

            public RelativeLayout mainLayout;
            public TextView day;
            public TextView month;
            public TextView year;
            public TextView hour;
            public TextView minute;
            public TextView comment;

            // We also create a constructor that accepts the entire item row
            // and does the view lookups to find each subview
            public ViewHolder(View itemView, int viewType) {
                // Stores the itemView in a public final member variable that can be used
                // to access the context from any ViewHolder instance.
                super(itemView);

                // Looks up only the views of the layout inflated for this view type and leaves the
                // other fields null, so onBindViewHolder must touch only the fields that match the
                // type of the position.
                if (viewType == 1) {
                    // Footer status row: a single text that shows loading, no records or an error.
                    name = itemView.findViewById(R.id.name);
                } else if (viewType == 2) {
                    addAlertButton = itemView.findViewById(R.id.btnAddAlert);
                } else if (viewType == 3) {
                    address = itemView.findViewById(R.id.txtAddress);
                    remark = itemView.findViewById(R.id.txtRemark);
                    nonMeterLabel = itemView.findViewById(R.id.lblNonMeter);
                    timerLayout = itemView.findViewById(R.id.timerLayout);
                    startTime = itemView.findViewById(R.id.txtStartTime);
                    endTimeText = itemView.findViewById(R.id.txtEndTime);
                    remainTime = itemView.findViewById(R.id.txtRemainTime);
                    editButton = itemView.findViewById(R.id.btnEdit);
                    stopButton = itemView.findViewById(R.id.btnStop);

                    // The parked cell layout must put a fragment with id map into this activity's
                    // fragment manager. Every creation of a type 3 holder requests the map again,
                    // and onMapReady then puts the marker there afresh.
                    SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                            .findFragmentById(R.id.map);
                    mapFragment.getMapAsync(LiveReportAlertActivity.this);
                } else {
                    // Report row (type 0), whose date is split into separate day, month, year,
                    // hour and minute texts.
                    mainLayout = itemView.findViewById(R.id.mainLayout);
                    name = itemView.findViewById(R.id.txtName);
                    day = itemView.findViewById(R.id.txtDay);
                    month = itemView.findViewById(R.id.txtMonth);
                    year = itemView.findViewById(R.id.txtYear);
                    hour = itemView.findViewById(R.id.txtHour);
                    minute = itemView.findViewById(R.id.txtMin);
                    address = itemView.findViewById(R.id.txtAddress);
                    comment = itemView.findViewById(R.id.txtComment);
                }
            }
        }
        // Provide a suitable constructor (depends on the kind of dataset)
        public ReportAdapter(Context context, ArrayList<LiveData> reports) {
            // Keeps the list reference rather than a copy, so getItemCount and onBindViewHolder
            // see every change reload and loadPage make to the activity's reports list.
            this.context = context.getApplicationContext();
            this.reports = reports;
        }

        /**
         * Position 0 is type 3 when LiveTicketStore has a ticket and type 2 otherwise. Positions 1
         * to reports.size() are report rows (0), and any later position is the footer (1). With 3
         * reports, positions 1 to 3 give 0 and position 4 gives 1.
         */
        @Override
        public int getItemViewType(int position) {

            if (position == 0) {
                if (LiveTicketStore.getInstance().hasTicket()) {
                    // parked
                    return 3;
                } else {
                    // not parked
                    return 2;
                }
            } else if (position - 1 < reports.size()) {
                return 0;
            } else {
                return 1;
            }
        }

        // Create new views (invoked by the layout manager)
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each view type has its own layout; only the holder for the type 3 layout asks for
            // the map.
            View view;
            if (viewType == 1) {
                // display status (loading / not found)
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.msg_cell, parent, false);
            } else if (viewType == 2) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.live_report_alert_cell, parent, false);
            } else if (viewType == 3) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.live_report_alert_parked_cell, parent, false);
            } else {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.live_report_alert_ticket_history_cell, parent, false);
            }

            ViewHolder vh = new ViewHolder(view, viewType);

            return vh;
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(ViewHolder holder, final int position) {
            // Position 0 binds the ticket or add-alert cell. Other positions are shifted down by
            // one to index the reports list or, past its end, to fill the footer.
            if (position == 0) {
                if (LiveTicketStore.getInstance().hasTicket()) {
                    // parked
                    holder.address.setText(LocaleManager.getInstance().getLangName().equals("c") ? LiveTicketStore.getInstance().ticket.addressC : LiveTicketStore.getInstance().ticket.addressE);
                    holder.remark.setText(LiveTicketStore.getInstance().ticket.remark);

                    // A start time of 0 marks a ticket without a meter. The label then replaces
                    // the times, the countdown and the edit button, and no timer is started for
                    // that bind.
                    if (LiveTicketStore.getInstance().ticket.startTime == 0) {
                        holder.nonMeterLabel.setVisibility(View.VISIBLE);
                        holder.timerLayout.setVisibility(View.GONE);
                        holder.editButton.setVisibility(View.GONE);
                    } else {
                        holder.nonMeterLabel.setVisibility(View.GONE);
                        holder.timerLayout.setVisibility(View.VISIBLE);
                        holder.editButton.setVisibility(View.VISIBLE);

                        // Converts the epoch-second start time to local hours and minutes. Because
                        // of 1000L the product is computed as a long, so a seconds value kept in
                        // an int cannot overflow. For example 9 and 5 print as "09:05"; any
                        // exception leaves the previous text in place.
                        try {
                            Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
                            calendar.setTimeInMillis(LiveTicketStore.getInstance().ticket.startTime * 1000L);
                            int hour = calendar.get(Calendar.HOUR_OF_DAY);
                            int minute = calendar.get(Calendar.MINUTE);
                            holder.startTime.setText(String.format("%1$02d:%2$02d", hour, minute));
                        } catch (Exception ignored) {}

                        // Same conversion and padding for the end time, shown next to the start
                        // time.
                        try {
                            Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
                            calendar.setTimeInMillis(LiveTicketStore.getInstance().ticket.endTime * 1000L);
                            int hour = calendar.get(Calendar.HOUR_OF_DAY);
                            int minute = calendar.get(Calendar.MINUTE);
                            holder.endTimeText.setText(String.format("%1$02d:%2$02d", hour, minute));
                        } catch (Exception ignored) {}

                        holder.endTime = LiveTicketStore.getInstance().ticket.endTime;
                        // A timer already running on this holder is kept; it only picks up the
                        // endTime refreshed just above.
                        if (holder.timer == null) {
                            holder.timer = new Timer();
                            // Ticks on the Timer's own thread every 1000 ms, the first time at
                            // once. The view update is posted with runOnUiThread because views may
                            // only be changed on the main thread.
                            holder.timer.scheduleAtFixedRate(new TimerTask() {
                                @Override
                                public void run() {
                                    // An end time of 0 stops this timer and drops it from the
                                    // holder.
                                    if (holder.endTime == 0) {
                                        holder.timer.cancel();
                                        holder.timer = null;
                                    }

                                    if (holder.endTime != 0) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // holder.endTime is in epoch seconds, so
                                                // AppUtils.currentTimeSeconds() must return the same unit for this
                                                // difference to be seconds left.
                                                long timeLeft = holder.endTime - AppUtils.currentTimeSeconds();

                                                String text = "";

                                                // The count, with its sign removed, is split into
                                                // parts that are used as hours, minutes and seconds.
                                                long[] time = AppUtils.splitDuration(timeLeft < 0 ? Math.abs(timeLeft) : timeLeft);

                                                long hour = time[0];
                                                long minute = time[1];
                                                long sec = time[2];

                                                // Leading zero parts are left out: 0 h 0 m 7 s shows
                                                // "07", 0 h 2 m 5 s shows "02:05", and 1 h 2 m 5 s
                                                // shows "01:02:05".
                                                if (hour <= 0 && minute <= 0) {
                                                    text = String.format(
                                                            "%1$02d",
                                                            sec);
                                                } else if (hour <= 0) {
                                                    text = String.format(
                                                            "%1$02d:%2$02d",
                                                            minute, sec);
                                                } else {
                                                    text = String.format(
                                                            "%1$02d:%2$02d:%3$02d",
                                                            hour, minute, sec);
                                                }

                                                // Once the end time has passed, the timeout text
                                                // replaces the figures.
                                                if (timeLeft < 0) {
                                                    text = getResources().getString(R.string.timeout);
                                                }

                                                holder.remainTime.setText(text);
                                            }
                                        });
                                    }
                                }
                            }, 0, 1000);
                        }

                    }

                    // Editing needs a ticket and a logged-in session. Without a session
                    // ensureLoggedIn is called and no picker opens.
                    holder.editButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (LiveTicketStore.getInstance().hasTicket()) {
                                if (!SessionManager.getInstance().isLoggedIn()) {
                                    SessionManager.getInstance().ensureLoggedIn(LiveReportAlertActivity.this);
                                } else {
                                    // The pickers open on the current end time's local date and
                                    // time: first a date dialog, then, once a date is set, a
                                    // 24-hour time dialog.
                                    Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
                                    calendar.setTimeInMillis(LiveTicketStore.getInstance().ticket.endTime * 1000L);
                                    int hour = calendar.get(Calendar.HOUR_OF_DAY);
                                    int minute = calendar.get(Calendar.MINUTE);

                                    int year = calendar.get(Calendar.YEAR);
                                    int month = calendar.get(Calendar.MONTH);
                                    int day = calendar.get(Calendar.DAY_OF_MONTH);

                                    DatePickerDialog datePickerDialog = new DatePickerDialog(LiveReportAlertActivity.this, new DatePickerDialog.OnDateSetListener() {
                                        @Override
                                        public void onDateSet(final DatePicker view, final int year, final int month, final int day) {

                                            TimePickerDialog timePickerDialog = new TimePickerDialog(LiveReportAlertActivity.this, new TimePickerDialog.OnTimeSetListener() {
                                                @Override
                                                public void onTimeSet(TimePicker view1, int hourOfDay, int minute) {
                                                    long newEndTime = 0;
                                                    try {
                                                        // The picker's month is zero-based, like
                                                        // GregorianCalendar's, so it is passed unchanged.
                                                        // The local date and time become epoch seconds by
                                                        // dividing the milliseconds by 1000, and if building
                                                        // the calendar throws, newEndTime stays 0.
                                                        GregorianCalendar gc = new GregorianCalendar(year, month, day, hourOfDay, minute);
                                                        newEndTime = gc.getTimeInMillis();
                                                        newEndTime = newEndTime / 1000;
                                                    } catch (Exception ignored) {
                                                    }

                                                    // check end time less than start time
                                                    if (newEndTime <= LiveTicketStore.getInstance().ticket.startTime) {
                                                        // Reached when the chosen end is at or before the
                                                        // start. An alert is shown and nothing is sent; a
                                                        // newEndTime of 0 also ends here whenever the start
                                                        // time is positive.
                                                        LoadingHelper loadingHelper = new LoadingHelper(LiveReportAlertActivity.this);
                                                        loadingHelper.showAlert(getString(R.string.editParkedTime), getString(R.string.endTimeLessThanStartTime), null, SweetAlertDialog.ERROR_TYPE, null);
                                                        return;
                                                    }

                                                    // This loading dialog is dismissed in both callbacks
                                                    // before any result dialog is shown.
                                                    final LoadingHelper loadingHelper = new LoadingHelper(LiveReportAlertActivity.this);
                                                    loadingHelper.showLoading();

                                                    // Sends the ticket id, the new end in epoch seconds,
                                                    // and that end minus the ticket's duration, so both
                                                    // time values shift by the same amount as the end.
                                                    ApiClient.getInstance().editTicketAlert(LiveTicketStore.getInstance().ticket.id, newEndTime, newEndTime - LiveTicketStore.getInstance().ticket.duration, new ApiClient.ResultCallback() {
                                                        @Override
                                                        public void onResultSuccess(ApiResponse response) {
                                                            loadingHelper.dismissLoading();

                                                            if (response.result == AppConstants.ResultCode.KEY_SUCCESS) {
                                                                LoadingHelper loadingHelper = new LoadingHelper(LiveReportAlertActivity.this);
                                                                loadingHelper.showAlert(getString(R.string.editParkedTime), getString(R.string.success), null, SweetAlertDialog.SUCCESS_TYPE, null);
                                                                // reload fetches the list again, and the ticket cell
                                                                // is bound again from LiveTicketStore.
                                                                reload();
                                                            } else {
                                                                // A login failure code sends the user to log in
                                                                // instead of showing the general error.
                                                                if (response.result == AppConstants.ResultCode.KEY_LOGIN_FAIL) {
                                                                    SessionManager.getInstance().requireLogin(LiveReportAlertActivity.this);
                                                                } else {
                                                                    LoadingHelper loadingHelper = new LoadingHelper(LiveReportAlertActivity.this);
                                                                    loadingHelper.showAlert(getString(R.string.error), getString(R.string.errorUnexpected), null, SweetAlertDialog.ERROR_TYPE, null);
                                                                }
                                                            }
                                                        }

                                                        @Override
                                                        public void onResultFailure(int code, String message) {
                                                            loadingHelper.dismissLoading();
                                                            LoadingHelper loadingHelper = new LoadingHelper(LiveReportAlertActivity.this);
                                                            loadingHelper.showAlert(getString(R.string.error), getString(R.string.errorUnexpected), null, SweetAlertDialog.ERROR_TYPE, null);
                                                        }
                                                    });
                                                }
                                            }, hour, minute, true);
                                            timePickerDialog.setTitle("Select Time");
                                            timePickerDialog.show();
                                        }
                                    }, year, month, day);
                                    datePickerDialog.setTitle("Select Date");
                                    datePickerDialog.show();

                                }
                            }
                        }
                    });
                    // Stopping first asks for confirmation. The first listener passed to
                    // showConfirm only closes the dialog, and the second one calls the server.
                    holder.stopButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (LiveTicketStore.getInstance().hasTicket()) {
                                LoadingHelper loadingHelper = new LoadingHelper(LiveReportAlertActivity.this);
                                loadingHelper.showConfirm(getString(R.string.stopParkingTimer), getString(R.string.stopConfirm), null, new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                                        sweetAlertDialog.dismiss();
                                    }
                                }, null, new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                                        sweetAlertDialog.dismissWithAnimation();

                                        final LoadingHelper loadingHelper = new LoadingHelper(LiveReportAlertActivity.this);
                                        loadingHelper.showLoading();
                                        ApiClient.getInstance().completeTicketAlert(new ApiClient.ResultCallback() {
                                            @Override
                                            public void onResultSuccess(ApiResponse aResponse) {
                                                loadingHelper.dismissLoading();
                                                if (aResponse.result == AppConstants.ResultCode.KEY_SUCCESS) {
                                                    // The local ticket is cleared only after the server
                                                    // reports success. reload then turns position 0 into
                                                    // the add-alert cell, and onMapReady removes the
                                                    // marker without adding a new one.
                                                    LiveTicketStore.getInstance().clearTicket();
                                                    reload();
                                                } else {
                                                    if (aResponse.result == AppConstants.ResultCode.KEY_LOGIN_FAIL) {
                                                        SessionManager.getInstance().requireLogin(LiveReportAlertActivity.this);
                                                    } else {
                                                        LoadingHelper loadingHelper = new LoadingHelper(LiveReportAlertActivity.this);
                                                        loadingHelper.showAlert(getString(R.string.error), getString(R.string.errorUnexpected), null, SweetAlertDialog.ERROR_TYPE, null);
                                                    }
                                                }
                                            }

                                            @Override
                                            public void onResultFailure(int code, String message) {
                                                loadingHelper.dismissLoading();
                                                LoadingHelper loadingHelper = new LoadingHelper(LiveReportAlertActivity.this);
                                                loadingHelper.showAlert(getString(R.string.error), getString(R.string.errorUnexpected), null, SweetAlertDialog.ERROR_TYPE, null);
                                            }
                                        });
                                    }
                                });
                            }
                        }
                    });

                } else {
                    // With no ticket, the button opens the upload screen for a result, which
                    // onActivityResult handles.
                    holder.addAlertButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent();
                            intent.setClass(getApplicationContext(), LiveReportAlertUploadActivity.class);
                            startActivityForResult(intent, uploadRequestCode);
                        }
                    });
                }
            } else {
                // Row 1 shows reports[0], so the index is the position minus the ticket cell.
                final int index = position - 1;

                if (index < reports.size()) {
                    holder.name.setText(reports.get(index).name);

                    holder.mainLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Passes the report to the detail screen as a Gson JSON string,
                            // together with its index in the list.
                            Gson gson = new Gson();
                            String liveReportJson = gson.toJson(reports.get(index));

                            Intent intent = new Intent();
                            intent.setClass(getApplicationContext(), LiveReportDetailActivity.class);
                            intent.putExtra("position", index);

                            intent.putExtra("data", liveReportJson);
                            startActivity(intent);
                        }
                    });


                    try {
                        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
                        // The report date is in epoch seconds and is shown in local time as
                        // separate zero-padded parts. Any exception leaves the old texts in place.
                        calendar.setTimeInMillis(reports.get(index).date * 1000L);
                        int day = calendar.get(Calendar.DAY_OF_MONTH);
                        int month = calendar.get(Calendar.MONTH);
                        int year = calendar.get(Calendar.YEAR);
                        int hour = calendar.get(Calendar.HOUR_OF_DAY);
                        int minute = calendar.get(Calendar.MINUTE);
                        holder.day.setText(String.format("%1$02d", day));
                        // Calendar.MONTH is zero-based
                        holder.month.setText(String.format("%1$02d", month + 1));
                        holder.year.setText(String.format("%1$04d", year));
                        holder.hour.setText(String.format("%1$02d", hour));
                        holder.minute.setText(String.format("%1$02d", minute));
                    } catch (Exception ignored) {
                    }
                    holder.address.setText(reports.get(index).address);
                    holder.comment.setText(reports.get(index).caption);

                } else {
                    // The footer shows an error message after a failed load, a no-record message
                    // once paging has ended with at most one report, and a loading message
                    // otherwise.
                    if (loadFailed) {
                        holder.name.setText(getString(R.string.errorRefresh));
                        holder.name.setTextColor(getResources().getColor(R.color.live_report_light_text));
                    } else if (reports.size() <= 1 && !hasMore) {
                        holder.name.setText(R.string.noRecord);
                        holder.name.setTextColor(getResources().getColor(R.color.live_report_light_text));
                    } else {
                        holder.name.setText(getString(R.string.loading));
                        holder.name.setTextColor(getResources().getColor(R.color.live_report_light_text));
                    }
                }
            }
        }

        @Override
        public void onViewRecycled(ViewHolder holder) {
            super.onViewRecycled(holder);

            // Stops the ticket countdown when the row is recycled. The next bind finds timer null
            // and starts a fresh one; a row back from the view cache without a bind keeps ticking.
            if (holder.timer != null) {
                holder.timer.cancel();
                holder.timer = null;
            }
        }


        // Return the size of your dataset (invoked by the layout manager)
        @Override
        public int getItemCount() {
            // Worked counts: with more pages expected and 3 reports, the count is 3 + 1 footer + 1
            // ticket = 5. With paging ended and 3 reports it is 3 + 1 = 4, with no footer. With
            // paging ended and no reports it is 1 + 1 = 2, and the footer shows no record.
            int numItem = 0;

            if (hasMore || loadFailed) {
                numItem = reports.size() + 1;
            } else {
                if (reports.size() <= 0) {
                    // 0 list + 1 cell
                    numItem = 1;
                } else {
                    numItem = reports.size();
                }
            }

            // ticket cell
            numItem += 1;

            return numItem;
        }
    }

    private RecyclerView recyclerView = null;

    /**
     * Wraps the base context with the locale LocaleManager chooses, so resources and getString in
     * this screen use that language.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleManager.getInstance().applyLocale(newBase));
    }

    /**
     * Wires swipe-to-refresh to reload and scrolling to loadPage, attaches the adapter, and starts
     * the first load.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_report_alert);

        AppLogger.getInstance().logMessage("LiveReportAlertActivity");

        // Restored first because the reload below reads the ticket both for the top cell and for
        // the position the list is fetched around.
        LiveTicketStore.getInstance().restoreTicket();

        final SwipeRefreshLayout swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reload();
            }
        });

        recyclerView = (RecyclerView) findViewById(R.id.tableView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.addOnScrollListener(new EndlessScrollListener(linearLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // The listener's own page argument is not used. The activity's page is advanced
                // only when no request is in flight, and loadPage still returns at once if paging
                // has ended.
                if (!LiveReportAlertActivity.this.loading) {
                    LiveReportAlertActivity.this.page++;
                    loadPage();
                }
            }
        });
        // The adapter gets the same list that reload clears and loadPage fills.
        ReportAdapter adapter = new ReportAdapter(this, reports);
        recyclerView.setAdapter(adapter);

        reload();

        // An interstitial ad is requested every time the screen is created.
        AdManager.getInstance().showInterstitial(AdManager.AdUnit.kEnterLiveReportAlertPageInterstitial);
    }

    @Override
    protected void onDestroy() {
        // Taking the layout manager away recycles every row, which cancels the ticket countdown;
        // a page or ticket answer that comes later binds no rows.
        recyclerView.setLayoutManager(null);
        super.onDestroy();
    }

    /**
     * Only logs that the object has been finalized.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        AppLogger.getInstance().logPage(this, "finalized");
    }

    /**
     * Each time the screen returns without a local ticket and with a logged-in session, the server
     * is asked for the current ticket alert. Success reloads, a login failure asks for login, and
     * other results or failures only close the loading dialog.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (!LiveTicketStore.getInstance().hasTicket() && SessionManager.getInstance().isLoggedIn()) {
            final LoadingHelper loadingHelper = new LoadingHelper(LiveReportAlertActivity.this);
            loadingHelper.showLoading();
            ApiClient.getInstance().getTicketAlert(new ApiClient.ResultCallback() {
                @Override
                public void onResultSuccess(ApiResponse aResponse) {
                    loadingHelper.dismissLoading();
                    if (aResponse.result == AppConstants.ResultCode.KEY_SUCCESS) {
                        reload();
                    } else {
                        if (aResponse.result == AppConstants.ResultCode.KEY_LOGIN_FAIL) {
                            SessionManager.getInstance().requireLogin(LiveReportAlertActivity.this);
                        }
                    }
                }

                @Override
                public void onResultFailure(int code, String message) {
                    loadingHelper.dismissLoading();
                }
            });
        }

        // The banner is loaded on every resume, after the ticket check has started.
        AdManager.getInstance().loadBanner((FrameLayout) findViewById(R.id.adContainer), AdManager.AdUnit.kLiveReportAlertPageBanner);
    }

    private float zoomLevel = 17f;

    /**
     * Called by the map fragment and also directly from reload. Centres the camera at zoom 17 on
     * the ticket, using mapX as latitude and mapY as longitude, and opens the marker's info window
     * with the localized address.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.map = googleMap;

        // With no ticket, the camera keeps its default position and no marker is added. This runs
        // again for a ticket cell created again and on each reload, so the earlier marker is
        // removed first.
        this.map.clear();
        if (LiveTicketStore.getInstance().ticket != null) {
            this.map.moveCamera(
                    CameraUpdateFactory.newLatLngZoom(new LatLng(LiveTicketStore.getInstance().ticket.mapX, LiveTicketStore.getInstance().ticket.mapY), this.zoomLevel)
            );
            Marker parkedMarker = this.map.addMarker(new MarkerOptions().position(new LatLng(LiveTicketStore.getInstance().ticket.mapX, LiveTicketStore.getInstance().ticket.mapY)).title(LocaleManager.getInstance().getLangName().equals("c") ? LiveTicketStore.getInstance().ticket.addressC : LiveTicketStore.getInstance().ticket.addressE));
            parkedMarker.showInfoWindow();
        }
    }

    /**
     * Resets paging to its first state, empties the list and redraws, so only the top cell and a
     * loading footer remain until page 0 arrives. Raising reloads makes any earlier request's
     * answer be ignored.
     */
    void reload() {
        page = 0;
        hasMore = true;
        loadFailed = false;
        // A page still on its way belongs to the list cleared here; page 0 is asked for anyway.
        loading = false;
        reloads++;
        reports.clear();

        recyclerView.getAdapter().notifyDataSetChanged();
        loadPage();
        // The ticket may have changed (stopped, or a new one), and a ticket cell taken from the
        // recycled ones does not ask for its map again, so the map is brought up to date here.
        if (map != null) {
            onMapReady(map);
        }

        // Stops the swipe spinner at once, without waiting for the page to arrive.
        final SwipeRefreshLayout swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setRefreshing(false);
    }

    void loadPage() {
        // Only one request counts at a time (a reload drops the answer to the one on its way),
        // and none starts once paging has ended or failed.
        if (!hasMore || loading) {
            return;
        }

        // The list is centred on the ticket's position. Without a ticket no request is made, and
        // the footer shows that there is no record.
        if (LiveTicketStore.getInstance().ticket == null) {
            hasMore = false;
            return;
        }

        // Set before the call and cleared in both callbacks or by a reload. Scrolling cannot
        // advance the page until then.
        loading = true;
        // Captures the reload count now. Each callback compares it with the current count and
        // drops its answer if a reload has happened since.
        final int reload = reloads;

        AppLogger.getInstance().logPage(this, "load page:" + page);
        // Asks for the current page of live data around the ticket's position.
        ApiClient.getInstance().getLiveData(0, 4, new LatLng(LiveTicketStore.getInstance().ticket.mapX, LiveTicketStore.getInstance().ticket.mapY), page, new ApiClient.LiveListCallback() {
            @Override
            public void onLiveListSuccess(ApiResponse response, ArrayList<LiveData> list) {
                AppLogger.getInstance().logPage(LiveReportAlertActivity.this, "get list success");
                if (reload != reloads) {
                    return;
                }

                loading = false;

                // A non-success code ends paging without marking a failure. The footer then stays
                // only if the list is empty, where it shows no record.
                if (response.result != AppConstants.ResultCode.KEY_SUCCESS) {
                    hasMore = false;
                } else {
                    // For example, a page of 10 reports is appended and paging continues, while a
                    // page of 1 or 0 ends it.
                    reports.addAll(list);

                    // Paging stops when the page just returned holds at most one report.
                    if (list.size() <= 1) {
                        hasMore = false;
                    }
                }

                // Redraws every row, so the footer disappears or changes text according to the new
                // flags.
                recyclerView.getAdapter().notifyDataSetChanged();
            }

            @Override
            public void onLiveListFailure(int code, String message) {
                AppLogger.getInstance().logPage(LiveReportAlertActivity.this, "get list failed:" + message);
                if (reload != reloads) {
                    return;
                }

                // A failure ends paging and keeps a footer with the refresh error until the next
                // reload, for example from swipe-to-refresh.
                loading = false;
                hasMore = false;
                loadFailed = true;
                // for display error on list
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        });
    }

    /**
     * Only a successful return from the upload screen reloads; a cancelled one leaves the list as
     * it is.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if ((requestCode == uploadRequestCode) && (resultCode == RESULT_OK)) {
            reload();
        }
    }
}
