/*
 * Shows one live traffic report in detail, with a list whose first row holds the report and whose
 * later rows hold its comments, a map marking the report's place, and a box for posting a new
 * comment. The report arrives as JSON in the launching intent, or in the saved state after a
 * recreation. On Back it is returned as JSON along with the position it came with, carrying any
 * counts the seen button changed. refresh resets the paging fields and calls loadNextPage, and the
 * scroll listener calls loadNextPage for later pages. The adapter reads the same comments list and
 * the hasMore and loadFailed flags to choose its row count and a trailing status row. Each bound
 * row with a timestamp owns a one-second Timer that rewrites its relative time until the row is
 * recycled.
 */
package com.velbevo.motopark.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.velbevo.motopark.AppConstants;
import com.velbevo.motopark.R;
import com.velbevo.motopark.ads.AdManager;
import com.velbevo.motopark.core.ApiClient;
import com.velbevo.motopark.core.AppLogger;
import com.velbevo.motopark.core.ExitHandler;
import com.velbevo.motopark.core.LoadingHelper;
import com.velbevo.motopark.core.LocaleManager;
import com.velbevo.motopark.core.SessionManager;
import com.velbevo.motopark.core.OptionsManager;
import com.velbevo.motopark.model.ApiResponse;
import com.velbevo.motopark.model.LiveComment;
import com.velbevo.motopark.model.LiveData;
import com.velbevo.motopark.scroll.EndlessScrollListener;
import com.velbevo.motopark.utils.AppUtils;
import com.poliveira.parallaxrecyclerview.ParallaxRecyclerAdapter;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class LiveReportDetailActivity extends AppCompatActivity implements OnMapReadyCallback {

    /**
     * One holder class serves every row type. lastUpdate and refreshTimer let a row keep its "time
     * ago" text current until it is recycled.
     */
    public class ReportCellHolder extends RecyclerView.ViewHolder
    {
        public TextView nameView;
        public TextView dateView;
        public TextView commentView;

        public ImageView photoView;
        public Button seenButton;
        public Button replyButton;
        public ImageButton shareButton;

        public TextView addressView;
        public TextView postByView;
        public TextView postDateView;
        public TextView captionView;
        public ConstraintLayout background;

        public long lastUpdate = 0;
        Timer refreshTimer = null;


        /**
         * Looks up only the views that the given row type's layout holds, so fields for other row
         * types stay null. Type 30 is a comment row, type 20 is the report row, and any other type
         * is a status row with a single name view drawn in the dark text color.
         */
        public ReportCellHolder(View v, int viewType)
        {
            super(v);
            if(viewType == 30) {
                nameView = (TextView) v.findViewById(R.id.name);
                dateView = (TextView) v.findViewById(R.id.date);
                commentView = (TextView) v.findViewById(R.id.comment);
            }
            else if(viewType == 20) {
                addressView = (TextView) v.findViewById(R.id.address);
                postDateView = (TextView) v.findViewById(R.id.postDate);
                postByView = (TextView) v.findViewById(R.id.postBy);
                captionView = (TextView) v.findViewById(R.id.caption);
                photoView = (ImageView) v.findViewById(R.id.photo);
                seenButton = (Button) v.findViewById(R.id.btnSeen);
                replyButton = (Button) v.findViewById(R.id.btnReply);
                shareButton = (ImageButton) v.findViewById(R.id.btnShare);

                background = (ConstraintLayout) v.findViewById(R.id.bg);
            }
            else {
                nameView = (TextView) v.findViewById(R.id.name);
                nameView.setTextColor(v.getContext().getResources().getColor(R.color.live_report_dark_text));
            }
        }
    }

    /**
     * The adapter is built on this same list object. Code that changes the list, by addAll in
     * loadNextPage or clear in refresh, must then call notifyDataSetChanged so the row count the
     * adapter reports matches the list.
     */
    private ArrayList<LiveComment> comments = new ArrayList<LiveComment>();
    /**
     * Page index sent to getLiveComments. refresh sets it back to 0, and the scroll listener
     * raises it by one before asking for each later page.
     */
    int page = 0;
    boolean hasMore = true;
    boolean loadFailed = false;
    boolean loading = false;
    /** Counts refreshes, so that the answer to a page asked for before one is dropped. */
    int refreshes = 0;

    private LiveData report = null;
    /**
     * Taken from the launching extras and returned unchanged by onBackPressed. It is not the row
     * position that the adapter methods receive under the same name.
     */
    private int position = 0;

    private RecyclerView recyclerView = null;

    private GoogleMap mMap;
    /**
     * Zoom level used by onMapReady when it centers the camera on the report.
     */
    private float mapZoom = 17.0f;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the chosen locale so that resources, including the strings
        // used below, resolve in the app's selected language.
        super.attachBaseContext(LocaleManager.getInstance().applyLocale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_report_detail);

        // On a fresh launch the report is parsed from the "data" extra. If there are no extras,
        // report stays null and the check further down finishes the activity.
        if(savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                String reportStr =   extras.getString("data");

                Gson gson = new Gson();
                report = gson.fromJson(reportStr, LiveData.class);

                // Bundle.getInt gives 0 when the key is missing.
                position = extras.getInt("position");
            }
        } else {
            // After a recreation the report comes back, with any counts changed here, from the
            // saved state.
            report = new Gson().fromJson(savedInstanceState.getString("data"), LiveData.class);
            position = savedInstanceState.getInt("position");
        }

        AppLogger.getInstance().logMessage("LiveReportDetailActivity");

        // Without options the screen cannot resolve location names. Control goes to
        // ExitHandler, and nothing below runs, so no adapter, listeners or map are set up.
        if(OptionsManager.getInstance().options == null)
        {
            ExitHandler.getInstance().handleExit(this);
            return;
        }
        // A missing report or a non-positive id finishes the activity.
        if(report == null || report.id <= 0)
        {
            finish();
            return;
        }
        recyclerView = (RecyclerView) findViewById(R.id.myRecycler);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        // Anonymous adapter over the comments field. It adds the report row before the comments
        // and an optional status row after them.
        ParallaxRecyclerAdapter<LiveComment> adapter = new ParallaxRecyclerAdapter<LiveComment>(comments) {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolderImpl(ViewGroup parent, ParallaxRecyclerAdapter<LiveComment> parallaxAdapter, int viewType) {

                View v;
                // Chooses the layout from the row type: a comment cell for 30, the report cell for
                // 20, and the message cell for every other type.
                if(viewType == 30) {
                    v = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.live_report_comment_cell, parent, false);
                }
                else if(viewType == 20) {
                    v = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.live_report_tab_cell, parent, false);
                }
                else {
                    v = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.msg_cell, parent, false);
                }
                return new ReportCellHolder(v, viewType);
            }

            @Override
            public int getItemViewType(int position) {
                if(position==0) {
                    return 2;
                }
                else if(position == 1) {
                    return 20;
                }
                else if(position-2 < comments.size()) {
                    return 30;

                }
                return 10;
            }

            @Override
            public void onBindViewHolderImpl(RecyclerView.ViewHolder holder, ParallaxRecyclerAdapter<LiveComment> parallaxAdapter, int position) {
                ReportCellHolder h = (ReportCellHolder)holder;

                // Bind positions here run one behind those in getItemViewType. Bind position 0
                // therefore fills the report row, whose views only the type 20 holder looks up.
                if(position == 0)
                {
                    // report.liveDistrict - 1 must be a valid index into the current language's
                    // locations; an out-of-range value throws during bind. The share subject
                    // repeats the same lookup.
                    h.addressView.setText(String.format("%s - %s", OptionsManager.getInstance().options.get(LocaleManager.getInstance().getLangName()).districts.get(report.liveDistrict - 1).name,report.address));

                    // The row's timer reads lastUpdate on each tick, so the posting time is stored
                    // on the holder rather than written as text once.
                    h.lastUpdate = report.date;
                    h.postByView.setText(String.format(getString(R.string.postBy), report.name));

                    if(report.caption.equals("")) {
                        h.captionView.setVisibility(View.GONE);
                    }
                    else
                    {
                        h.captionView.setText(report.caption);
                    }

                    // The timer starts at once and then ticks every 1000 ms on the Timer's own
                    // thread. The text change is posted through runOnUiThread because views may
                    // only be touched on the UI thread. The null check keeps a holder that is
                    // bound again from getting a second timer.
                    if (h.refreshTimer == null) {
                        h.refreshTimer = new Timer();
                        h.refreshTimer.scheduleAtFixedRate(new TimerTask() {
                            @Override
                            public void run() {
                                if (h.postDateView != null) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            h.postDateView.setText(AppUtils.formatTimeAgo(getBaseContext(), h.lastUpdate, true));

                                        }
                                    });

                                }
                            }
                        }, 0, 1000);
                    }



                    // The seen and comment counts are written into the button labels at each bind.
                    // A rebind of this row after the counts change refreshes both labels.
                    h.seenButton.setText(String.format(getString(R.string.seenCount),report.seenCount));
                    h.seenButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {

                            // A user who is not logged in is sent to log in, and no seen request
                            // is made.
                            if (!SessionManager.getInstance().isLoggedIn())
                            {
                                SessionManager.getInstance().ensureLoggedIn(LiveReportDetailActivity.this);
                                return;
                            }

                            ApiClient.getInstance().reportLiveSeen(report.id, new ApiClient.LiveSeenCallback() {
                                @Override
                                public void onLiveSeenSuccess(ApiResponse result, LiveData report) {
                                    if(result.result == AppConstants.ResultCode.KEY_SUCCESS)
                                    {
                                        // The callback's report parameter hides the field, so the
                                        // field is reached through the outer instance. position
                                        // here is the bind position of this row, 0, so item 1, the
                                        // report row, is rebound and its labels show the new
                                        // counts.
                                        LiveReportDetailActivity.this.report.seenCount = report.seenCount;
                                        LiveReportDetailActivity.this.report.commentCount = report.commentCount;
                                        recyclerView.getAdapter().notifyItemChanged(position+1);




                                        // Scales the tapped button from 1 to 3.5 times on each
                                        // axis, pivoting at 2.5 times its own width and height,
                                        // over 1000 ms as feedback for a successful seen.
                                        ScaleAnimation anim = new ScaleAnimation(1f, 3.5f, 1f, 3.5f,
                                                Animation.RELATIVE_TO_SELF, 2.5f, Animation.RELATIVE_TO_SELF, 2.5f);
                                        anim.setDuration(1000);
                                        v.startAnimation(anim);

                                    }
                                    else if(result.result == AppConstants.ResultCode.KEY_LOGIN_FAIL)
                                    {
                                        SessionManager.getInstance().requireLogin(LiveReportDetailActivity.this);
                                    }
                                }

                                @Override
                                public void onLiveSeenFailure(int error, String message) {
                                    AppLogger.getInstance().logPage(LiveReportDetailActivity.this, "get live report dislike error: " + message);

                                }
                            });

                        }
                    });
                    // A tap on the photo opens EnlargePhotoActivity with the full photo URL. It is
                    // built from the same upload path that Picasso loads from below.
                    h.photoView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            Intent launchNewIntent = new Intent();
                            launchNewIntent.setClass(getApplicationContext(), EnlargePhotoActivity.class);
                            launchNewIntent.putExtra("photoUrl", "https://reports.example/upload/live/"+report.photo);
                            startActivity(launchNewIntent);
                        }
                    });

                    h.replyButton.setText(String.format(getString(R.string.comments),report.commentCount));
                    h.replyButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            // Puts focus on the comment box at the bottom of the screen and raises
                            // the keyboard, without sending anything.
                            showCommentInput();
                        }
                    });
                    h.shareButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {

                            // Records the share with the report id before the share sheet opens.
                            AppLogger.getInstance().logEvent("liveReport", String.format("Share #%d", report.id), String.valueOf(report.id));
                            String link = String.format("https://reports.example/trafficFeed.php?id=%d", report.id);
                            // The subject is built exactly as the address line of the report row.
                            // The shared text is the subject, then a newline, then the link.
                            String subject = String.format("%s - %s", OptionsManager.getInstance().options.get(LocaleManager.getInstance().getLangName()).districts.get(report.liveDistrict - 1).name,report.address);

                            Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                            sharingIntent.setType("text/plain");
                            sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, String.format("%s \n%s", subject, link));
                            startActivity(Intent.createChooser(sharingIntent, "Share using"));


                        }
                    });

                    // An empty photo name hides the image view. Otherwise Picasso loads the photo
                    // into it from the upload path.
                    if(!report.photo.equals("") ) {
                        Picasso.with(getApplicationContext())
                                .load("https://reports.example/upload/live/" + report.photo)
                                .into(h.photoView);
                    }
                    else
                    {
                        h.photoView.setVisibility(View.GONE);
                    }

                }
                else
                {
                    // Converts the bind position to a comment index. For example, bind position 3
                    // gives p = 2, the third comment. Any p at or past the end of the list is the
                    // status row.
                    int p = position-1;
                    if(p < comments.size())
                    {
                        h.nameView.setText(comments.get(p).name);
                        // Like the report row, the comment's time goes into lastUpdate so the
                        // shared timer logic can render it every second.
                        h.lastUpdate = comments.get(p).date;
                        h.commentView.setText(comments.get(p).comment);

                        // Same per-holder timer as the report row. A holder rebound before it is
                        // recycled keeps its timer and picks up the new comment's timestamp from
                        // lastUpdate.
                        if (h.refreshTimer == null) {
                            h.refreshTimer = new Timer();
                            h.refreshTimer.scheduleAtFixedRate(new TimerTask() {
                                @Override
                                public void run() {
                                    if (h.dateView != null) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                h.dateView.setText(AppUtils.formatTimeAgo(getBaseContext(), h.lastUpdate, true));

                                            }
                                        });

                                    }
                                }
                            }, 0, 1000);
                        }
                    }
                    else {
                        // The status row shows an error text after a failed load. It is blank when
                        // paging ended with no comments, and shows a loading text otherwise. With
                        // one comment and no more pages the count has no status row, so in
                        // practice the blank text appears only for an empty list.
                        if (loadFailed) {
                            h.nameView.setText(getString(R.string.errorRefresh));
                        } else if ((comments.size() <= 1) && !hasMore) {
                            h.nameView.setText("");
                        } else {
                            h.nameView.setText(getString(R.string.loading));
                        }
                    }
                }

            }

            @Override
            public int getItemCountImpl(ParallaxRecyclerAdapter<LiveComment> parallaxAdapter) {
                // Counts the report row, the comments, and a status row while more pages may come
                // or after a failure. For example, three comments with hasMore give 3 + 1 + 1 = 5.
                // Three comments with paging finished give 4. No comments with paging finished
                // give 2: the report row plus a blank status row.
                int c;
                if(hasMore || loadFailed) {
                    c = comments.size() + 1;
                } else if(comments.size() <= 0)
                {
                    return 2;
                }
                else {
                    c = comments.size();
                }

                // 1 header
                c += 1;

                return c;
            }

            @Override
            public void onViewRecycled(RecyclerView.ViewHolder holder) {
                super.onViewRecycled(holder);
                // A recycled row is bound again before it shows, so cancelling here and clearing
                // the field lets that bind start a new timer, while a row back from the view cache
                // without a bind keeps ticking. The catch also skips holders that are not
                // ReportCellHolder.
                try {
                    ReportCellHolder h = (ReportCellHolder) holder;
                    if(h != null  && h.refreshTimer != null) {
                        h.refreshTimer.cancel();
                        h.refreshTimer = null;
                    }
                }
                catch(Exception e)
                {}
            }
        };

        // Inflates the header layout and hands it to the adapter as the parallax header, taking
        // the row slot before the report.
        View headerview = getLayoutInflater().inflate(R.layout.activity_live_report_detail_header, recyclerView, false);
        adapter.setParallaxHeader(headerview, recyclerView);

        // The parallax scroll callback is registered with an empty body, so scrolling triggers no
        // extra work here.
        adapter.setOnParallaxScroll(new ParallaxRecyclerAdapter.OnParallaxScroll() {
            @Override
            public void onParallaxScroll(float currentScroll, float maxScroll, View header) {

            }
        });
        recyclerView.setAdapter(adapter);

        // The listener's page argument hides the page field, so the field is updated through the
        // outer instance. The loading check keeps a scroll during an open request from advancing
        // the page number.
        recyclerView.addOnScrollListener(new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                if(!LiveReportDetailActivity.this.loading) {
                    LiveReportDetailActivity.this.page++;
                    loadNextPage();
                }
            }
        });


        SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });

        // Loads the first page. This call must come after setAdapter, because refresh and
        // loadNextPage notify through recyclerView.getAdapter().
        refresh();

        Button btnComment = (Button) findViewById(R.id.btnComment);
        btnComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                if (!SessionManager.getInstance().isLoggedIn())
                {
                    SessionManager.getInstance().ensureLoggedIn(LiveReportDetailActivity.this);
                    return;
                }

                EditText commentEditText = (EditText) findViewById(R.id.txtComment);
                // Blank input, or input of only whitespace, gets an error alert and no request.
                // The trimmed text is what gets posted.
                if(commentEditText.getText().toString().trim().equals(""))
                {
                    new LoadingHelper(LiveReportDetailActivity.this).showAlert(getString(R.string.error), getString(R.string.emptyComment),null, SweetAlertDialog.ERROR_TYPE,   null);
                    return;
                }

                int reportId = report.id;

                // This loading dialog is dismissed in both the success and the failure callback
                // before any alert is shown.
                LoadingHelper loadingHelper = new LoadingHelper(LiveReportDetailActivity.this);
                loadingHelper.showLoading();

                ApiClient.getInstance().postLiveComment(reportId,commentEditText.getText().toString().trim(), new ApiClient.ResultCallback() {
                    @Override
                    public void onResultSuccess(ApiResponse result) {
                        loadingHelper.dismissLoading();
                        if(result.result == AppConstants.ResultCode.KEY_SUCCESS)
                        {
                            // The list is reloaded from page 0 only when the user confirms the
                            // success alert, which is when the new comment shows up.
                            new LoadingHelper(LiveReportDetailActivity.this).showAlert(getString(R.string.comment), getString(R.string.success),null, SweetAlertDialog.SUCCESS_TYPE,  new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    refresh();
                                    sweetAlertDialog.dismissWithAnimation();
                                }
                            });
                            // The box is cleared and the keyboard hidden right after a success,
                            // without waiting for the alert to be confirmed.
                            commentEditText.setText("");
                            AppUtils.hideSoftKeyboard(LiveReportDetailActivity.this);
                        }
                        else if(result.result == AppConstants.ResultCode.KEY_LOGIN_FAIL)
                        {
                            SessionManager.getInstance().requireLogin(LiveReportDetailActivity.this);
                        }
                        else
                        {
                            new LoadingHelper(LiveReportDetailActivity.this).showAlert(getString(R.string.comment), getString(R.string.error),null, SweetAlertDialog.ERROR_TYPE, null);
                        }
                    }

                    @Override
                    public void onResultFailure(int error, String message) {
                        loadingHelper.dismissLoading();
                        new LoadingHelper(LiveReportDetailActivity.this).showAlert(getString(R.string.comment), getString(R.string.error),null, SweetAlertDialog.ERROR_TYPE, null);
                    }
                });
            }
        });


        // Asks for the map only after report has been checked, since onMapReady reads its
        // coordinates and address.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);


        // Shows the interstitial for entering this page once setup in onCreate is done.
        AdManager.getInstance().showInterstitial(AdManager.AdUnit.kEnterLiveReportDetailPageInterstitial);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(report.mapX, report.mapY), mapZoom));
        mMap.addMarker(new MarkerOptions()
                .position(new LatLng(report.mapX, report.mapY))
                .title(report.address)).showInfoWindow();
    }

    @Override
    protected void onDestroy() {
        // Taking the layout manager away recycles every row, which cancels the rows' timers; a
        // page that comes later binds no rows. The list is not set up when onCreate returned early.
        if (recyclerView != null)
            recyclerView.setLayoutManager(null);
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("data", new Gson().toJson(report));
        outState.putInt("position", position);
    }

    /**
     * Logs when the garbage collector finalizes this activity.
     */
    protected void finalize() throws Throwable{
        super.finalize();
        AppLogger.getInstance().logPage(this, "finalized");
    }

    @Override
    protected void onResume() {
        super.onResume();

        AdManager.getInstance().loadBanner((FrameLayout) findViewById(R.id.adContainer), AdManager.AdUnit.kLiveReportDetailPageBanner);
    }

    void refresh()
    {
        page = 0;
        hasMore = true;
        loadFailed = false;
        // A page still on its way belongs to the list cleared here; page 0 is asked for anyway.
        loading = false;
        refreshes++;
        comments.clear();

        recyclerView.getAdapter().notifyDataSetChanged();
        loadNextPage();
        ((SwipeRefreshLayout)findViewById(R.id.swipeRefreshLayout)).setRefreshing(false);
    }


    void loadNextPage()
    {
        // Only one page request counts at a time (a refresh drops the answer to the one on its
        // way), and none starts once paging has ended.
        if(!hasMore || loading)
        {
            return;
        }
        loading = true;
        // Remembers which refresh this request belongs to, so both callbacks can drop an answer
        // that arrives after a newer refresh.
        final int refresh = refreshes;
        AppLogger.getInstance().logPage(this, "load page:" + page);
        ApiClient.getInstance().getLiveComments(report.id, page, new ApiClient.LiveCommentsCallback() {
            @Override
            public void onLiveCommentsSuccess(ApiResponse result, ArrayList<LiveComment> comments) {
                AppLogger.getInstance().logPage(LiveReportDetailActivity.this,  "get list success");
                if (refresh != refreshes) {
                    return;
                }
                loading = false;

                // A result code other than success ends paging without setting loadFailed. The
                // status row then disappears, or turns blank if there are no comments.
                if(result.result != AppConstants.ResultCode.KEY_SUCCESS)
                {
                    hasMore = false;
                }
                else {
                    LiveReportDetailActivity.this.comments.addAll(comments);

                    // Paging stops when the page just returned holds at most one comment.
                    if(comments.size() <= 1) {
                        hasMore = false;
                    }

                }

                recyclerView.getAdapter().notifyDataSetChanged();
            }

            @Override
            public void onLiveCommentsFailure(int error, String message) {
                AppLogger.getInstance().logPage(LiveReportDetailActivity.this,  "get list failed:"+message);
                if (refresh != refreshes) {
                    return;
                }
                loading = false;
                hasMore = false;
                loadFailed = true;

                recyclerView.getAdapter().notifyDataSetChanged();

            }
        });

    }

    private void showCommentInput()
    {
        EditText commentEditText = (EditText) findViewById(R.id.txtComment);
        if (commentEditText.requestFocus()) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(commentEditText, InputMethodManager.SHOW_IMPLICIT);
        }
    }


    @Override
    public void onBackPressed() {

        Gson gson = new Gson();
        String reportStr = gson.toJson(report);

        Intent resultIntent = new Intent();
        resultIntent.putExtra("position",position);
        resultIntent.putExtra("data",reportStr);
        setResult(Activity.RESULT_OK,resultIntent);
        finish();
    }
}
