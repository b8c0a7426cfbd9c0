/*
 * Shows one tab of live reports as a swipe-refreshable, endlessly scrolling list, filled page by
 * page from ApiClient.getLiveData for the tab id stored in the arguments. loadNextPage is the only
 * place that fetches. It is guarded by hasMore and loading, and each request is stamped with the
 * reloads count so that refreshList can reset paging and drop late answers. ReportAdapter shares
 * the fragment's reports list and its hasMore and loadFailed flags, and from them decides the row
 * count and the footer text. Each shown report row runs a one-second timer that rewrites its
 * relative time. The timer starts at bind and stops when the row detaches. Tapping a row opens the
 * detail screen, and onActivityResult writes the returned report back into the list.
 */
package com.velbevo.motopark.fragment.livereport;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.velbevo.motopark.AppConstants;
import com.velbevo.motopark.R;
import com.velbevo.motopark.activity.LiveReportDetailActivity;
import com.velbevo.motopark.core.ApiClient;
import com.velbevo.motopark.core.AppLogger;
import com.velbevo.motopark.core.LocaleManager;
import com.velbevo.motopark.core.SessionManager;
import com.velbevo.motopark.core.OptionsManager;
import com.velbevo.motopark.model.ApiResponse;
import com.velbevo.motopark.model.LiveData;
import com.velbevo.motopark.scroll.EndlessScrollListener;
import com.velbevo.motopark.utils.AppUtils;
import com.velbevo.motopark.utils.RecyclerItemClickListener;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Paged list of live reports for one tab. Rows past the end of reports form a single footer cell
 * with loading, error or no-data text. Report rows are hidden unless their liveDistrict maps to a
 * selected filter button.
 */
public class LiveReportTabFragment extends Fragment {
    /**
     * Taken from the "id" argument in onCreate (0 without arguments) and sent with every page
     * request.
     */
    private int tabId;
    /**
     * Report rows use view type 0. getItemViewType, createHolder and the holder constructor all
     * branch on this value.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private final int footerViewType = 1;
    /**
     * Filter buttons, indexed by a report's 1-based liveDistrict. Set this before any report row
     * binds, because bindHolder reads its size.
     */
    private ArrayList<Button> selectedButtons;

    /**
     * The list is stored as given, so the buttons' later selection state is what the next bind
     * sees. Call notifyDataChanged to reapply the filter.
     */
    public void setSelectedButtons(ArrayList<Button> buttons) {
        selectedButtons = buttons;
    }

    /**
     * The id travels in the arguments, so a fragment re-created by the system still knows its tab.
     */
    public static LiveReportTabFragment newInstance(int id) {
        LiveReportTabFragment fragment = new LiveReportTabFragment();
        Bundle args = new Bundle();
        args.putInt("id", id);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Fragments re-created by the framework need a public no-argument constructor.
     */
    public LiveReportTabFragment() {

    }

    @Override
    public void onAttach(Context context) {
        // The base class is attached with the context returned by LocaleManager's applyLocale.
        context = LocaleManager.getInstance().applyLocale(context);
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            tabId = getArguments().getInt("id");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View viewMain = inflater.inflate(R.layout.fragment_live_report_tab, container, false);
        refreshLayout = viewMain.findViewById(R.id.swipeRefreshLayout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull-to-refresh discards all loaded rows and starts again from page 0.
                refreshList();
            }
        });
        recyclerView = viewMain.findViewById(R.id.tableView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        // The listener's own page and count arguments are ignored. The fragment's page field
        // advances only while no request is in flight, so scrolling during a load does not skip a
        // page.
        recyclerView.addOnScrollListener(new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                if (LiveReportTabFragment.this.loading) {
                } else {
                    LiveReportTabFragment.this.page++;
                    loadNextPage();
                }
            }
        });
        // The adapter is given this same list instance, so rows added or cleared on the field show
        // up after the next notify.
        recyclerView.setAdapter(new ReportAdapter(getContext(), reports));
        // Taps here are only logged, and footer positions are ignored. Opening the detail screen
        // is wired to the row's own views in bindHolder.
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getContext(), new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                if (position >= reports.size() || position < 0) {
                    return;
                }
                AppLogger.getInstance().logPage(getContext(), "on item click test " + position);
            }
        }));

        // The first page is requested as soon as the list is wired. A view re-created over rows
        // already loaded (the pager brings the tab back) shows them without asking again.
        if (reports.isEmpty()) {
            loadNextPage();
        }
        return viewMain;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // Only logs when the instance is collected.
        Log.i("tab", "finalized: tab");
    }

    /**
     * page is the zero-based index sent to getLiveData. hasMore and loadFailed drive both paging
     * and the footer text, and loading blocks concurrent requests. reloads counts refreshes; the
     * answer to a page asked for before the latest one is dropped.
     */
    private ArrayList<LiveData> reports = new ArrayList<>();
    int page = 0;
    boolean hasMore = true;
    boolean loadFailed = false;
    boolean loading = false;
    int reloads = 0;
    /**
     * Both stay null until onCreateView runs. refreshList, notifyDataChanged, onActivityResult and
     * the load callbacks all dereference recyclerView.
     */
    private SwipeRefreshLayout refreshLayout = null;
    private RecyclerView recyclerView = null;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 matches openDetail. The detail screen returns the item as JSON under
        // "data" and its index under "position" (0 if absent). The row is replaced in place while
        // it still holds that report (the list may have been reloaded meanwhile).
        if( requestCode==1 && resultCode == android.app.Activity.RESULT_OK){
            Gson gson = new Gson();
            // The returned position defaults to 0. The id check below keeps that default from
            // overwriting an unrelated row.
            LiveData liveData = gson.fromJson(data.getStringExtra("data"),LiveData.class);
            int position = data.getIntExtra("position", 0);
            // Example: if a refresh has put report 57 at position 3 and the detail screen returns
            // report 12 for position 3, nothing is replaced, but the list is still redrawn.
            if (position < reports.size() && reports.get(position).id == liveData.id) {
                reports.set(position, liveData);
            }
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    public void refreshList() {
        // Reset paging state and clear the rows, notifying before reloading so no stale rows bind.
        // A page still in flight is superseded by the reload. The swipe spinner stops at once, and
        // the footer row shows progress instead.
        page = 0;
        hasMore = true;
        loadFailed = false;
        loading = false;
        reloads++;
        reports.clear();
        // Notifying before the new request leaves only the footer row, showing the loading text,
        // while the first page is fetched.
        recyclerView.getAdapter().notifyDataSetChanged();
        loadNextPage();
        // The footer row, not the swipe spinner, shows the progress of the reload.
        refreshLayout.setRefreshing(false);
    }

    public void notifyDataChanged() {
        // Rebinds every row, which runs the district filter again against the buttons' current
        // selection.
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    /**
     * Does nothing once paging has ended or while a request is running. Otherwise it requests the
     * current page value, which the scroll listener or refreshList has already set.
     */
    void loadNextPage() {
        if (!hasMore) {
            return;
        }
        if (loading) {
            return;
        }
        loading = true;
        // Example: a request sent while reloads is 0 is superseded when a refresh makes it 1. Its
        // late answer compares 0 with 1 and returns. refreshList has already cleared loading, so
        // the new request could start.
        final int reload = reloads;
        AppLogger.getInstance().logPage(getContext(), "load page:" + page);
        // Only tabId and page vary between calls. The other two arguments are always the same.
        ApiClient.getInstance().getLiveData(0, tabId, null, page, new ApiClient.LiveListCallback() {
            @Override
            public void onLiveListSuccess(ApiResponse response, ArrayList<LiveData> list) {
                // If the callback arrives after the fragment detached, nothing is touched and
                // loading stays true. An answer to a request superseded by refreshList is dropped.
                if (getContext() == null || reload != reloads) {
                    return;
                }
                AppLogger.getInstance().logPage(getContext(), "get list success");
                loading = false;
                // Any non-success result ends paging. On success the page is appended, and paging
                // also ends when the page just returned holds at most one item.
                if (response.result != AppConstants.ResultCode.KEY_SUCCESS) {
                    hasMore = false;
                } else {
                    reports.addAll(list);
                    // Example: a page of 20 items is appended and paging continues. A page of one
                    // item is appended and paging ends. An empty page adds nothing and ends
                    // paging.
                    if (list.size() <= 1)
                    {
                        hasMore = false;
                    }
                }
                // With paging ended and no failure, getItemCount drops the footer unless the list
                // is empty.
                recyclerView.getAdapter().notifyDataSetChanged();
            }

            @Override
            public void onLiveListFailure(int code, String error) {
                if (getContext() == null || reload != reloads) {
                    return;
                }
                AppLogger.getInstance().logPage(getContext(), "get list failed:" + error);
                loading = false;
                // A failure ends paging and makes the footer show the error text. Only refreshList
                // clears loadFailed again.
                hasMore = false;
                loadFailed = true;
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        });

    }

    /**
     * Shared by the photo, row background and reply button listeners. Positions outside the list
     * are ignored.
     */
    private void openDetail(int position) {
        if (position >= reports.size() || position < 0) {
            return;
        }
        AppLogger.getInstance().logPage(getContext(), "on item click test " + position);
        Gson gson = new Gson();
        String data = gson.toJson(reports.get(position));

        Intent intent = new Intent();
        // Request code 1 is the one onActivityResult checks. The report goes as JSON under "data"
        // and its index under "position".
        intent.setClass(getContext().getApplicationContext(), LiveReportDetailActivity.class);
        intent.putExtra("position", position);
        intent.putExtra("data", data);
        startActivityForResult(intent, 1);
    }

    /**
     * Decides rows from the fragment's hasMore and loadFailed flags together with its own
     * reference to the reports list.
     */
    public class ReportAdapter extends RecyclerView.Adapter {
        /**
         * Shadows the fragment's field of the same name but holds the same list instance passed in
         * the constructor.
         */
        private ArrayList<LiveData> reports = null;
        private Context appContext = null;

        @Override
        public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
            // Every holder this adapter creates is a ReportViewHolder, so the cast holds for
            // footer rows too.
            recycleHolder((ReportViewHolder) holder);
        }

        /**
         * A row coming back from the view cache is not bound again, so one whose timer was stopped
         * is bound here, which starts its timer again.
         */
        @Override
        public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
            ReportAdapter.ReportViewHolder reportViewHolder = (ReportAdapter.ReportViewHolder) holder;
            // Example: a row scrolled off and back from the view cache has a null timer but a
            // valid position, so it is bound again. A holder whose timer is still running is left
            // as it is.
            if (reportViewHolder.refreshTimer == null && holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                bindHolder(reportViewHolder, holder.getAdapterPosition());
            }
        }

        public class ReportViewHolder extends RecyclerView.ViewHolder {
            /**
             * Set at each bind. The timer reads it on every tick, so rebinding to another report
             * changes the time shown without a new timer.
             */
            public long postTime = 0;
            /**
             * Null means no timer is running. bindHolder starts one only in that case, and
             * recycleHolder cancels it and nulls it.
             */
            Timer refreshTimer = null;
            public TextView nameText;
            public TextView addressText;
            public TextView dateText;
            public TextView postByText;
            public TextView captionText;
            public ImageView photoView;
            public Button seenButton;
            public Button replyButton;
            public ImageButton shareButton;
            public ConstraintLayout container;

            public ReportViewHolder(View view, int viewType) {
                super(view);
                // Footer holders find only nameText. Report holders leave it null and fill the
                // other views.
                if (viewType == footerViewType) {
                    nameText = view.findViewById(R.id.name);
                } else {
                    addressText = view.findViewById(R.id.address);
                    dateText = view.findViewById(R.id.postDate);
                    postByText = view.findViewById(R.id.postBy);
                    captionText = view.findViewById(R.id.caption);
                    photoView = view.findViewById(R.id.photo);
                    seenButton = view.findViewById(R.id.btnSeen);
                    replyButton = view.findViewById(R.id.btnReply);
                    shareButton = view.findViewById(R.id.btnShare);
                    container = view.findViewById(R.id.bg);
                }
            }
        }

        public ReportAdapter(Context context, ArrayList<LiveData> reports) {
            this.appContext = context.getApplicationContext();
            this.reports = reports;
        }

        @Override
        public int getItemViewType(int position) {
            // Example: with 10 reports, positions 0 to 9 are report rows and position 10 is the
            // footer.
            if (position >= reports.size()) {
                return footerViewType;
            } else {
                return 0;
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
            return createHolder(parent, viewType);
        }

        public ReportViewHolder createHolder(ViewGroup parent, int viewType) {
            View v = null;
            if (viewType == footerViewType) {
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.msg_cell, parent, false);
            } else {
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.live_report_tab_cell, parent, false);
            }

            return new ReportAdapter.ReportViewHolder(v, viewType);
        }

        public void recycleHolder(ReportViewHolder holder) {
            // Called from onViewDetachedFromWindow, so the base class's detach handling still runs
            // before the timer is cancelled.
            super.onViewDetachedFromWindow(holder);
            if (holder.refreshTimer != null) {
                holder.refreshTimer.cancel();
                holder.refreshTimer = null;
            }
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            bindHolder((ReportViewHolder) holder, position);
        }

        public void bindHolder(final ReportViewHolder holder, final int position) {
            if (position >= reports.size()) {
                // Footer text: the error text after a failure. Otherwise "loading" when rows exist
                // or more may come, and "no data" only for an empty list with paging ended.
                if (loadFailed) {
                    holder.nameText.setText(getString(R.string.errorRefresh));
                    holder.nameText.setTextColor(getResources().getColor(R.color.live_report_dark_text));
                } else if (reports.size() > 0 || hasMore) {
                    // Example: 20 rows loaded and hasMore true gives the loading text, because a
                    // next page is still expected.
                    holder.nameText.setText(getString(R.string.loading));
                    holder.nameText.setTextColor(getResources().getColor(R.color.live_report_dark_text));
                } else {
                    // Reached after a successful empty first page. hasMore is false and the list
                    // is empty, so getItemCount returns 1 for this cell.
                    holder.nameText.setText(getString(R.string.noData));
                    holder.nameText.setTextColor(getResources().getColor(R.color.live_report_dark_text));
                }
            } else {
                // A row is shown only when liveDistrict is positive and either exceeds the button
                // count or the button at liveDistrict - 1 is selected. Example: liveDistrict 2 with
                // three buttons checks selectedButtons.get(1), and liveDistrict 0 is always hidden.
                if (reports.get(position).liveDistrict > 0 && (reports.get(position).liveDistrict > selectedButtons.size() || (reports.get(position).liveDistrict <= selectedButtons.size() && selectedButtons.get(reports.get(position).liveDistrict - 1).isSelected()))) {
                    // Visibility is set both ways because holders are reused between shown and
                    // hidden reports.
                    holder.container.setVisibility(View.VISIBLE);
                    // The district name comes from the options for the current language, at the
                    // district's position (its id less one).
                    holder.addressText.setText(OptionsManager.getInstance().options.get(LocaleManager.getInstance().getLangName()).districts.get(reports.get(position).liveDistrict - 1).name + " - " + reports.get(position).address);
                    // postTime is set before the timer starts, so its first tick, which runs at
                    // once, already formats this report's date.
                    holder.postTime = reports.get(position).date;
                    holder.postByText.setText(String.format(getString(R.string.postBy), reports.get(position).name));
                    // An empty caption hides the view and also clears its text, so a reused holder
                    // shows no old caption.
                    if (reports.get(position).caption.equals("")) {
                        holder.captionText.setVisibility(View.GONE);
                        holder.captionText.setText("");
                    } else
                    {
                        holder.captionText.setVisibility(View.VISIBLE);
                        holder.captionText.setText(reports.get(position).caption);
                    }
                    // At most one timer per holder. A rebind while one is running only changes the
                    // data the timer reads.
                    if (holder.refreshTimer == null)
                    {
                        holder.refreshTimer = new Timer();
                        // The first tick runs immediately and then every 1000 ms on the Timer's
                        // own thread. Only the text update is posted to the UI thread.
                        holder.refreshTimer.scheduleAtFixedRate(new TimerTask() {
                            @Override
                            public void run() {
                                // Once the fragment has no context, the timer cancels itself and
                                // clears its field, so a later bind can start a new one.
                                if (getContext() == null)
                                {
                                    holder.refreshTimer.cancel();
                                    holder.refreshTimer = null;
                                    return;
                                }
                                if (holder.dateText != null && getActivity() != null) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Checked again because the posted runnable can run
                                            // after the fragment detaches.
                                            if (getContext() != null)
                                                holder.dateText.setText(AppUtils.formatTimeAgo(getContext(), holder.postTime, true));
                                        }
                                    });
                                }
                            }
                        }, 0, 1000);

                    }
                    holder.seenButton.setText(String.format(getString(R.string.seenCount), reports.get(position).seenCount));
                    holder.seenButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View view) {
                            // A logged-out user is sent to ensureLoggedIn and no request is made.
                            if (SessionManager.getInstance().isLoggedIn() == false) {
                                SessionManager.getInstance().ensureLoggedIn(getActivity());
                                return;
                            }
                            // The id is captured at tap time so the answer can be checked against
                            // whatever the row at this position holds by then.
                            final int liveId = reports.get(position).id;
                            ApiClient.getInstance().reportLiveSeen(liveId, new ApiClient.LiveSeenCallback() {
                                @Override
                                public void onLiveSeenSuccess(ApiResponse response, LiveData data) {
                                    if (response.result == AppConstants.ResultCode.KEY_SUCCESS && position < reports.size() && reports.get(position).id == liveId) {
                                        // Only the seen and comment counts are copied from the
                                        // response, and only this row is redrawn before the button
                                        // animates; a row that no longer holds the report is left.
                                        reports.get(position).seenCount = data.seenCount;
                                        reports.get(position).commentCount = data.commentCount;
                                        recyclerView.getAdapter().notifyItemChanged(position);
                                        // Scales from 1 to 3.5 times its size over one second,
                                        // around a pivot placed at 2.5 times the view's width and
                                        // height from its top-left corner.
                                        ScaleAnimation animation = new ScaleAnimation(1.0f, 3.5f, 1.0f, 3.5f,
                                                Animation.RELATIVE_TO_SELF, 2.5f,
                                                Animation.RELATIVE_TO_SELF, 2.5f);
                                        animation.setDuration(1000);
                                        view.startAnimation(animation);
                                    } else if (response.result == AppConstants.ResultCode.KEY_LOGIN_FAIL) {
                                        // A login failure hands off to requireLogin, and the
                                        // counts stay as they were.
                                        SessionManager.getInstance().requireLogin(getActivity());
                                    }
                                }

                                @Override
                                public void onLiveSeenFailure(int code, String error) {
                                    // A transport failure is only logged, and the shown count does
                                    // not change.
                                    AppLogger.getInstance().logPage(getActivity(), "get live report dislike error: " + error);
                                }
                            });
                        }
                    });
                    // The photo, the row background and the reply button all open the same detail
                    // screen for this position.
                    holder.photoView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            openDetail(position);
                        }
                    });
                    holder.container.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            openDetail(position);
                        }
                    });

                    holder.replyButton.setText(String.format(getString(R.string.comments), reports.get(position).commentCount));
                    holder.replyButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            openDetail(position);
                        }
                    });

                    holder.shareButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The share title repeats the district and address shown on the row,
                            // followed by a link built from the report id.
                            AppLogger.getInstance().logEvent("liveReport", String.format("Share #%d", reports.get(position).id), String.valueOf(reports.get(position).id));
                            String shareLink = String.format("https://service.example/trafficFeed.php?id=%d", reports.get(position).id);
                            String title = String.format("%s - %s", OptionsManager.getInstance().options.get(LocaleManager.getInstance().getLangName()).districts.get(reports.get(position).liveDistrict - 1).name, reports.get(position).address);
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, String.format("%s \n%s", title, shareLink));
                            // The chooser lets the user pick the app that receives the plain-text
                            // share.
                            startActivity(Intent.createChooser(intent, "Share using"));
                        }
                    });
                    // Without a photo, the image name is built as "m", the language key, id, then
                    // ".png". Key "e" and id 42 give "me42.png".
                    if (!reports.get(position).photo.equals(""))
                    {
                        // A report with a photo loads it by name, scaled to fill the image view
                        // and cropped at the center.
                        Picasso.with(appContext).load("https://service.example/upload/live/" + reports.get(position).photo).fit().centerCrop().into(holder.photoView);
                    }
                    else {
                        Picasso.with(appContext).load("https://service.example/upload/live/" + String.format("m%s%d.png", LocaleManager.getInstance().getLangName(), reports.get(position).id)).fit().centerCrop().into(holder.photoView);
                    }
                }
                else
                {
                    // A filtered-out report still counts in getItemCount and keeps its position.
                    // Only its container is collapsed.
                    holder.container.setVisibility(View.GONE);
                }
            }
        }


        @Override
        public int getItemCount() {
            // Example: after a failure with 5 rows loaded, the count is 6 so the error footer
            // shows. With paging ended normally it is 5, or 1 when empty, for the no-data cell.
            if (!hasMore && !loadFailed) {
                if (reports.size() <= 0) {
                    return 1;
                }
                return reports.size();
            }
            return reports.size() + 1;
        }
    }
}
