/*
 * Shows one parking post as a header row followed by its comments, pages the comments in as the
 * list scrolls, and lets the user post a comment, dislike the post or share it. onCreate reads the
 * post passed in, wires the widgets and calls reload, which clears the list and calls loadPage for
 * page zero. loadPage asks ApiClient for one page and appends the answer to the comments list that
 * the adapter also holds. The hasMore, loading and loadFailed flags gate further requests and
 * decide which rows the adapter shows. The back key returns the post, with any updated counts, and
 * its position to the caller.
 */
package com.velbevo.motopark.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.gson.Gson;
import com.velbevo.motopark.AppConstants;
import com.velbevo.motopark.R;
import com.velbevo.motopark.ads.AdManager;
import com.velbevo.motopark.core.ApiClient;
import com.velbevo.motopark.core.AppLogger;
import com.velbevo.motopark.core.LocaleManager;
import com.velbevo.motopark.core.LoadingHelper;
import com.velbevo.motopark.core.SessionManager;
import com.velbevo.motopark.model.ApiResponse;
import com.velbevo.motopark.model.ParkingEntry;
import com.velbevo.motopark.model.PkComment;
import com.velbevo.motopark.scroll.EndlessScrollListener;
import com.velbevo.motopark.utils.AppUtils;
import com.velbevo.motopark.utils.AspectRatioImageView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Screen for one post; its state lives in the activity fields, which the inner adapter reads
 * directly.
 */
public class PkParkingDetailActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is wrapped with the chosen locale before the activity uses it, so its
        // resources resolve in that language.
        super.attachBaseContext(LocaleManager.getInstance().applyLocale(newBase));
    }

    /**
     * This is the same list object the adapter holds, so reload's clear and loadPage's addAll
     * reach the screen after a notify call.
     */
    private ArrayList<PkComment> comments = new ArrayList();
    /**
     * Zero-based index of the page last asked for; reload sets it back to 0 and the scroll
     * listener raises it.
     */
    int pageIndex = 0;
    /**
     * Cleared when a page fails, when the server answers with a non-success code, or when a page
     * holds one comment or none.
     */
    boolean hasMore = true;
    /**
     * Set only by a failed request; the adapter then keeps a trailing row showing the refresh
     * error.
     */
    boolean loadFailed = false;
    /**
     * True while a page request is out; loadPage and the scroll listener both check it.
     */
    boolean loading = false;
    // Counts reloads; the answer to a page asked for before the latest reload is dropped.
    int reloads = 0;
    /**
     * Null or an id of 0 or less makes onCreate close the screen.
     */
    private ParkingEntry parkingInfo = null;
    /**
     * Never used here except to be handed back unchanged in onBackPressed.
     */
    private int position = 0;
    private RecyclerView recyclerView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pk_parking_detail);

        // Read on every creation, so a screen recreated after a rotation shows the same post.
        Bundle bundle = getIntent().getExtras();
        if(bundle!=null)
        {
            parkingInfo = new Gson().fromJson(bundle.getString("data"), ParkingEntry.class);
            position = bundle.getInt("position");
        }

        AppLogger.getInstance().logMessage("PkParkingDetailActivity");

        // finish() does not end onCreate, so the else branch is what keeps the listeners, list and
        // ads from being set up without a valid post.
        if(null==parkingInfo || parkingInfo.id<=0)
        {
            this.finish();
        }
        else
        {
            final SharedPreferences prefs = this.getSharedPreferences("MP_PREFERENCE", Context.MODE_PRIVATE);

            final ToggleButton anonymousToggle = (ToggleButton)findViewById(R.id.toggleAnonymous);
            // The anonymous choice is stored in preferences, so the toggle starts in the state the
            // user last left it.
            if(prefs.getBoolean("anonymous", false))
                anonymousToggle.setChecked(true);

            anonymousToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    SharedPreferences.Editor editor = prefs.edit();
                    if(isChecked)
                        editor.putBoolean("anonymous", true);
                    else
                        editor.putBoolean("anonymous", false);
                    // commit writes synchronously, so the choice is saved before the listener
                    // returns.
                    editor.commit();
                }
            });

            Button btnComment = (Button)findViewById(R.id.btnComment);
            btnComment.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Without a session, nothing is sent; SessionManager is asked to get the user
                    // signed in.
                    if(!SessionManager.getInstance().isLoggedIn())
                    {
                        SessionManager.getInstance().ensureLoggedIn(PkParkingDetailActivity.this);
                        return;
                    }
                    final EditText txt = findViewById(R.id.txtComment);
                    // Text that is empty after trimming gets an error alert and no request; for
                    // example, "   " is rejected.
                    if(txt.getText().toString().trim().equals("")) {
                        new LoadingHelper(PkParkingDetailActivity.this).showAlert(getString(R.string.error), getString(R.string.emptyComment), null, SweetAlertDialog.ERROR_TYPE, null);
                        return;
                    }

                    // The post id and the anonymous flag are read at click time and sent with the
                    // trimmed text.
                    final int pid = parkingInfo.id;
                    final boolean anonymous = anonymousToggle.isChecked();

                    final LoadingHelper loadingHelper = new LoadingHelper(PkParkingDetailActivity.this);
                    loadingHelper.showLoading();
                    ApiClient.getInstance().postComment(pid, txt.getText().toString().trim(), anonymous,  new ApiClient.ResultCallback(){

                        @Override
                        public void onResultSuccess(ApiResponse response) {
                            loadingHelper.dismissLoading();
                            // On success the field is cleared and the keyboard hidden at once, but
                            // the list is reloaded only when the user confirms the alert.
                            if(response.result == AppConstants.ResultCode.KEY_SUCCESS)
                            {
                                new LoadingHelper(PkParkingDetailActivity.this).showAlert(getString(R.string.comment), getString(R.string.success), null, SweetAlertDialog.SUCCESS_TYPE, new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                                        reload();
                                        sweetAlertDialog.dismissWithAnimation();
                                        AdManager.getInstance().showInterstitial(AdManager.AdUnit.kPkParkingAfterCommentInterstitial);
                                    }
                                });
                                txt.setText("");
                                AppUtils.hideSoftKeyboard(PkParkingDetailActivity.this);
                            }
                            else if(response.result == AppConstants.ResultCode.KEY_LOGIN_FAIL)
                            {
                                SessionManager.getInstance().requireLogin(PkParkingDetailActivity.this);
                            }else {
                                new LoadingHelper(PkParkingDetailActivity.this).showAlert(getString(R.string.comment), getString(R.string.error), null, SweetAlertDialog.ERROR_TYPE, null);
                            }
                        }

                        @Override
                        public void onResultFailure(int errorcode, String des) {
                            loadingHelper.dismissLoading();
                            new LoadingHelper(PkParkingDetailActivity.this).showAlert(getString(R.string.comment), getString(R.string.error), null, SweetAlertDialog.ERROR_TYPE, null);
                        }
                    });
                }
            });

            SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.swipeRefreshLayout);
            // Pull to refresh goes through the same reload as after posting a comment.
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    reload();
                }
            });

            this.recyclerView = (RecyclerView) findViewById(R.id.tableView);
            this.recyclerView.setHasFixedSize(true);

            // 列表为LinearLayoutManager(线性布局) 需要指定列表为垂直布局还是水平布局。默认为垂直。
            LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
            this.recyclerView.setLayoutManager(mLayoutManager);

            // Without the loading check, each scroll event during a request would raise pageIndex
            // and the later pages would be skipped. Once hasMore is false the index still rises,
            // but loadPage returns at once.
            this.recyclerView.addOnScrollListener(new EndlessScrollListener(mLayoutManager) {
                @Override
                public void onLoadMore(int page, int totalItemsCount) {
                    if(loading) return;
                    pageIndex ++;
                    loadPage();
                }
            });

            // The adapter must be set before reload, because reload calls notifyDataSetChanged on
            // it.
            this.recyclerView.setAdapter(new ParkingDetailAdapter(this, this.comments));
            this.reload();

            AdManager.getInstance().showInterstitial(AdManager.AdUnit.kEnterPkParkingDetailInterstitial);
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        AppLogger.getInstance().logPage(this, "finalized");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The banner is loaded again on every resume into the same container.
        AdManager.getInstance().loadBanner((FrameLayout) findViewById(R.id.adContainer), AdManager.AdUnit.kPkParkingDetailBanner);
    }

    /**
     * Paging state is reset before loadPage, because loadPage returns at once while hasMore is
     * false or a request is in flight. A request still in flight is not waited for: its answer
     * is dropped when it comes.
     */
    void reload() {
        pageIndex = 0;
        hasMore = true;
        loadFailed = false;
        loading = false;
        reloads++;
        comments.clear();
        // After the clear, the adapter shows the header plus a loading row, because hasMore is now
        // true.
        this.recyclerView.getAdapter().notifyDataSetChanged();
        loadPage();

        SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.swipeRefreshLayout);
        // The refresh spinner is hidden as soon as the request is sent, not when the page arrives.
        swipeRefreshLayout.setRefreshing(false);
    }

    void loadPage() {
        // hasMore and loading together keep a second request from starting. loading is cleared in
        // both callbacks, so a callback that never arrives blocks all later pages until a reload.
        if(!hasMore || loading) return;

        loading = true;
        // Example: reloads is 3 when page 2 is asked for; a reload raises it to 4, so page 2's
        // answer compares 3 against 4 and is dropped.
        final int reload = reloads;
        AppLogger.getInstance().logPage(this, "load page:" + pageIndex);
        ApiClient.getInstance().getPkParkingComments(this.parkingInfo.id, pageIndex, new ApiClient.PkCommentsCallback() {
            @Override
            public void onPkCommentsSuccess(ApiResponse response, ArrayList<PkComment> comments) {
                if(reload != reloads) return;
                AppLogger.getInstance().logPage(PkParkingDetailActivity.this, "get list success");

                loading = false;
                // A non-success answer ends paging without setting loadFailed, so no error row is
                // shown; the trailing row disappears, or shows blank text if the list is empty.
                if(response.result != AppConstants.ResultCode.KEY_SUCCESS)
                {
                    hasMore = false;
                }
                else
                {
                    PkParkingDetailActivity.this.comments.addAll(comments);
                    // A page with one comment or none ends paging; for example, a page of 1 sets
                    // hasMore to false, and no further page is asked for.
                    if(comments.size() <= 1)
                        hasMore = false;
                }

                recyclerView.getAdapter().notifyDataSetChanged();
            }

            @Override
            public void onPkCommentsFailure(int errorcode, String des) {
                if(reload != reloads) return;
                AppLogger.getInstance().logPage(PkParkingDetailActivity.this, "get list failed:" + des);
                loading = false;
                // A failure also ends paging; only a reload clears loadFailed and starts again.
                hasMore = false;
                loadFailed = true;
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        });
    }

    /**
     * position is the adapter row to rebind, which is 0 for the header, where the dislike count is
     * shown.
     */
    private void onDislikeClicked(final View view, final int position) {
        if(!SessionManager.getInstance().isLoggedIn())
        {
            SessionManager.getInstance().ensureLoggedIn(PkParkingDetailActivity.this);
            return;
        }

        ApiClient.getInstance().dislikePkParking(this.parkingInfo.id, new ApiClient.DislikeCallback(){
            @Override
            public void onDislikeSuccess(ApiResponse response, ParkingEntry entry) {
                if(response.result == AppConstants.ResultCode.KEY_SUCCESS)
                {
                    // Both counts are taken from the server's copy, so the header and the result
                    // returned by onBackPressed show them.
                    PkParkingDetailActivity.this.parkingInfo.dislikeCount = entry.dislikeCount;
                    PkParkingDetailActivity.this.parkingInfo.commentCount = entry.commentCount;
                    PkParkingDetailActivity.this.recyclerView.getAdapter().notifyItemChanged(position);
                    // Scales the button from 1x to 3.5x around its centre over one second.
                    ScaleAnimation scaleAnimation = new ScaleAnimation(1, 3.5f ,1,  3.5f, Animation.RELATIVE_TO_SELF,  0.5f, Animation.RELATIVE_TO_SELF,  0.5f);
                    scaleAnimation.setDuration(1000);
                    view.startAnimation(scaleAnimation);
                }
                else if(response.result == AppConstants.ResultCode.KEY_LOGIN_FAIL)
                {
                    SessionManager.getInstance().requireLogin(PkParkingDetailActivity.this);
                }
            }

            @Override
            public void onDislikeFailure(int errorcode, String des) {
                // A failed request is only logged; the user sees nothing.
                AppLogger.getInstance().logPage(PkParkingDetailActivity.this, "get pkparking dislike error: " + des);
            }
        });
    }

    private void focusCommentInput() {
        EditText txt = (EditText)findViewById(R.id.txtComment);
        // The keyboard is asked for only when the field actually takes focus.
        if(txt.requestFocus()) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(txt, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Row 0 is the post header, rows 1 to items.size() are comments, and at most one message row
     * follows.
     */
    public class ParkingDetailAdapter extends RecyclerView.Adapter {
        private ArrayList<PkComment> items = null;
        private Context context = null;

        public ParkingDetailAdapter(Context context, ArrayList<PkComment> items) {
            // The application context is kept, so Picasso loads are not tied to this activity's
            // context.
            this.context = context.getApplicationContext();
            this.items = items;
        }

        @Override
        public int getItemViewType(int position) {
            // Example with 3 comments: row 0 is type 2, rows 1 to 3 are type 0, and row 4 is type
            // 1.
            if(position == 0)
            {
                return 2;
            }
            else if(position - 1 < items.size())
            {
                return 0;
            }
            return 1;
        }

        /**
         * Type 1 is the message row, type 2 the header and any other type a comment; the holder
         * fills only the fields its layout has.
         */
        public CellViewHolder inflateViewHolder(ViewGroup viewGroup, int viewType) {
            View itemView;
            if(viewType == 1)
            {
                itemView = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.msg_cell, viewGroup, false);
            }
            else if(viewType == 2)
            {
                itemView = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.pkparking_detail_cell, viewGroup, false);
            }
            else {
                itemView = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.pkparking_comment_cell, viewGroup, false);
            }
            return new CellViewHolder(itemView, viewType);
        }

        public void bindCell(final CellViewHolder cellViewHolder, final int position) {
            // Listeners are set again on each bind, so they use the current holder and row.
            if (position == 0) {
                cellViewHolder.titleView.setText(PkParkingDetailActivity.this.parkingInfo.name);
                cellViewHolder.dateView.setText(PkParkingDetailActivity.this.parkingInfo.date);
                cellViewHolder.descriptionView.setText(PkParkingDetailActivity.this.parkingInfo.extraDescription);
                cellViewHolder.commentButton.setText(String.format(getString(R.string.comments), PkParkingDetailActivity.this.parkingInfo.commentCount));
                // The photo name from the post is appended to a fixed upload path; the same URL is
                // passed to the enlarge screen.
                Picasso.with(this.context).load("https://service.example/upload/pkparking/" + PkParkingDetailActivity.this.parkingInfo.photo).into(cellViewHolder.photoView);
                cellViewHolder.photoView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AppLogger.getInstance().logButtonClick("Enlarge Image From PkParkingDetail");
                        Intent changeToEnlargeIntent = new Intent();
                        changeToEnlargeIntent.setClass(getApplicationContext(), EnlargePhotoActivity.class);
                        changeToEnlargeIntent.putExtra("photoUrl", "https://service.example/upload/pkparking/" + PkParkingDetailActivity.this.parkingInfo.photo);
                        startActivity(changeToEnlargeIntent);
                    }
                });

                cellViewHolder.dislikeCountView.setText(String.valueOf(PkParkingDetailActivity.this.parkingInfo.dislikeCount));
                cellViewHolder.dislikeButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        onDislikeClicked(cellViewHolder.dislikeButton, position);
                    }
                });

                cellViewHolder.dislikeButton2.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // Both dislike buttons send the same request and animate the image button,
                        // dislikeButton.
                        onDislikeClicked(cellViewHolder.dislikeButton, position);
                    }
                });

                cellViewHolder.commentButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        focusCommentInput();
                    }
                });

                cellViewHolder.shareButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        AppLogger.getInstance().logEvent("pkparking", "Share #" + String.valueOf(parkingInfo.id), String.valueOf(parkingInfo.id));
                        // The share text is a localized line followed by a link built from the
                        // post id.
                        String link =  String.format("https://service.example/pkparking.php?id=%d", parkingInfo.id);
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, String.format("%s \n%s", getString(R.string.sharePkParking), link));
                        startActivity(Intent.createChooser(sendIntent, "Share using"));
                    }
                });
            }
            else {
                int commentIndex = position - 1;
                if (commentIndex < items.size()) {
                    cellViewHolder.titleView.setText(items.get(commentIndex).name);
                    cellViewHolder.dateView.setText(items.get(commentIndex).date);
                    // A newline is appended, leaving an empty line under the comment text.
                    cellViewHolder.descriptionView.setText(items.get(commentIndex).comment + "\n");
                } else {
                    // A failure shows the refresh error; an ended list with one comment or none
                    // shows blank text; otherwise the row reads as loading.
                    if (loadFailed) {
                        cellViewHolder.titleView.setText(getString(R.string.errorRefresh));
                    } else if (items.size() <= 1 && !hasMore) {
                        cellViewHolder.titleView.setText("");
                    } else {
                        cellViewHolder.titleView.setText(getString(R.string.loading));
                    }
                }
            }
        }

        @Override
        public int getItemCount() {
            int result = 0;
            // Example: paging ended with no failure and 5 comments gives 6 rows, with no message
            // row. With 0 comments it gives 2, the header and a blank message row. While loading
            // with 5 comments, it gives 7.
            if(!hasMore && !loadFailed) {
                if(items.size() <= 0)
                {
                    return 2;
                }
                else {
                    result = items.size();
                }
            }
            else {
                result = items.size() + 1;
            }
            return result + 1;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            this.bindCell((CellViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                                 int viewType) {
            return this.inflateViewHolder(parent, viewType);
        }

        /**
         * Fields not used by a row's type stay null, so bindCell must touch only the fields that
         * type sets.
         */
        public class CellViewHolder extends RecyclerView.ViewHolder {
            public TextView titleView;
            public TextView dateView;
            public AspectRatioImageView photoView;
            public ImageButton dislikeButton;
            public TextView descriptionView;
            public Button shareButton;
            public Button commentButton;
            public Button dislikeButton2;
            public TextView dislikeCountView;

            public CellViewHolder(View itemView, int viewType) {
                super(itemView);
                // The message layout has only a text view, under a different id than the other two
                // layouts.
                if(viewType == 1) {
                    this.titleView = (TextView) itemView.findViewById(R.id.name);
                }
                else if(viewType == 2) {
                    this.titleView = (TextView) itemView.findViewById(R.id.txtName);
                    this.dateView = (TextView) itemView.findViewById(R.id.txtDate);
                    this.photoView = (AspectRatioImageView) itemView.findViewById(R.id.photo);
                    this.dislikeButton = (ImageButton) itemView.findViewById(R.id.btnDislike);
                    this.descriptionView = (TextView) itemView.findViewById(R.id.txtExtraDescription);
                    this.shareButton = (Button) itemView.findViewById(R.id.btnShare);
                    this.commentButton = (Button) itemView.findViewById(R.id.btnComment);
                    this.dislikeButton2 = (Button) itemView.findViewById(R.id.btnDislike2);
                    this.dislikeCountView = (TextView) itemView.findViewById(R.id.txtDislike);
                }
                else {
                    this.titleView = (TextView) itemView.findViewById(R.id.txtName);
                    this.dateView = (TextView) itemView.findViewById(R.id.txtDate);
                    this.descriptionView = (TextView) itemView.findViewById(R.id.txtExtraDescription);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The post is sent back as JSON with the position it came with, so the caller can update
        // that row with the new counts.
        final String json = new Gson().toJson(parkingInfo);
        Intent data = new Intent();
        data.putExtra("position", position);
        data.putExtra("data", json);
        setResult(RESULT_OK, data);
        finish();
    }
}
