/*
 * Shows the paged list of edit-history entries for one record, chosen by the tid extra, and lets
 * the user compare an entry or restore it. loadPage fetches one page at a time through ApiClient
 * and appends it to the entries list, which the inner HistoryAdapter reads directly. The page,
 * hasMore, loadFailed and loading fields are shared by the loader, the endless-scroll listener and
 * the adapter, which uses them to decide on a trailing status row. reload resets those fields,
 * clears the list and bumps reloads so that answers to older requests are ignored. A successful
 * restore finishes the screen with RESULT_OK.
 */
package com.velbevo.motopark.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.velbevo.motopark.AppConstants;
import com.velbevo.motopark.R;
import com.velbevo.motopark.core.ApiClient;
import com.velbevo.motopark.core.AppLogger;
import com.velbevo.motopark.core.LoadingHelper;
import com.velbevo.motopark.core.LocaleManager;
import com.velbevo.motopark.core.SessionManager;
import com.velbevo.motopark.model.ApiResponse;
import com.velbevo.motopark.model.HistoryEntry;
import com.velbevo.motopark.scroll.EndlessScrollListener;

import java.util.ArrayList;

public class DataModifyHistoryActivity extends AppCompatActivity {
    /**
     * The adapter holds this same list by reference. addAll and clear here change what it shows
     * once notifyDataSetChanged is called.
     */
    private ArrayList<HistoryEntry> entries = new ArrayList<>();
    /**
     * This is the zero-based page index sent to getModifyHistory. The scroll listener raises it
     * before each further load, and reload sets it back to 0.
     */
    int page = 0;
    /**
     * Stays true until a page returns at most one entry, a request fails, or the server sends a
     * non-success code. While it is true, the adapter appends a status row and the scroll listener
     * may load more.
     */
    boolean hasMore = true;
    /**
     * Set on a network failure or a login-fail answer. It makes the trailing row show the refresh
     * error, and the row stays until reload clears it.
     */
    boolean loadFailed = false;
    /**
     * True while a page request is in flight. It stops loadPage and the scroll listener from
     * starting a second, parallel request.
     */
    boolean loading = false;
    // Counts reloads; the answer to a page asked for before the latest reload is dropped.
    int reloads = 0;
    private RecyclerView recyclerView = null;
    /**
     * This is the record id from the tid extra. It stays 0 when there are no extras, and getInt
     * also yields 0 for an absent key.
     */
    private int tid = 0;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleManager.getInstance().applyLocale(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_data_modify_history);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            try {

                tid = extras.getInt("tid");
            } catch (Exception e) {
            }
        }
        AppLogger.getInstance().logMessage("DataModifyHistoryActivity");


        Button btnEditNow = findViewById(R.id.btnEditNow);
        btnEditNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(getApplicationContext(), DataModifyAddEditActivity.class);
                // The edit screen gets only tid here. The row buttons add a compareWith extra on
                // top of it.
                intent.putExtra("tid", tid);
                startActivity(intent);
            }
        });

        SwipeRefreshLayout swipeView = findViewById(R.id.swipeRefreshLayout);
        swipeView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull-to-refresh throws away all loaded pages and starts again from page 0.
                reload();
            }
        });

        recyclerView = findViewById(R.id.tableView);
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager lm = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(lm);
        recyclerView.addOnScrollListener(new EndlessScrollListener(lm) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                if (!DataModifyHistoryActivity.this.loading) {
                    DataModifyHistoryActivity.this.page++;
                    loadPage();
                }
            }
        });
        HistoryAdapter adapter = new HistoryAdapter(this, entries);
        recyclerView.setAdapter(adapter);

        // Requests page 0 as soon as the screen is built; later pages come from scrolling.
        loadPage();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        AppLogger.getInstance().logPage(this, "finalized");
    }

    /**
     * Clearing the list and notifying before loadPage leaves the adapter with only the loading
     * row, since hasMore is true and the count is 0 + 1. The refresh spinner is hidden at once
     * rather than when the answer arrives, and the status row shows progress instead.
     */
    void reload() {
        page = 0;
        hasMore = true;
        loadFailed = false;
        // A page still in flight is not waited for: its answer is dropped when it comes.
        loading = false;
        // For example, a request started while reloads was 2 sees 3 after a swipe and returns
        // early. It leaves loading and hasMore as this method set them.
        reloads++;
        entries.clear();
        recyclerView.getAdapter().notifyDataSetChanged();

        loadPage();
        SwipeRefreshLayout swipeView = findViewById(R.id.swipeRefreshLayout);
        swipeView.setRefreshing(false);
    }

    void loadPage() {
        // At most one request is in flight. Every callback clears loading, unless a reload has
        // replaced its request, and each path also decides hasMore.
        if (hasMore && !loading) {
            loading = true;
            // Captured for each request, so its callbacks can tell whether a reload happened while
            // it was in flight.
            final int reload = reloads;
            AppLogger.getInstance().logPage(this, "load page:" + page);
            ApiClient.getInstance().getModifyHistory(tid, page, new ApiClient.HistoryCallback() {
                @Override
                public void onHistorySuccess(ApiResponse response, ArrayList<HistoryEntry> entries) {
                    // This returns before touching loading, because reload already cleared it and
                    // may have started a newer request that now owns the flag.
                    if (reload != reloads) return;
                    AppLogger.getInstance().logPage(DataModifyHistoryActivity.this, "get list success");

                    loading = false;
                    // A login-fail answer sends the user to log in and ends paging with the error
                    // row. Entries loaded earlier stay in the list.
                    if (response.result == AppConstants.ResultCode.KEY_LOGIN_FAIL) {
                        SessionManager.getInstance().requireLogin(DataModifyHistoryActivity.this);
                        loadFailed = true;
                        hasMore = false;

                    } else if (response.result == AppConstants.ResultCode.KEY_SUCCESS) {
                        // The callback's entries parameter shadows the field, hence the outer
                        // reference to append to the shared list. For example, a page of 20
                        // entries keeps hasMore true, while a page of 1 or 0 is appended and then
                        // ends paging.
                        DataModifyHistoryActivity.this.entries.addAll(entries);
                        // Paging stops once the page just returned holds at most one entry.
                        // With more entries hasMore stays true, and the next scroll requests
                        // another page.
                        if (entries.size() <= 1)
                            hasMore = false;
                    } else {
                        // Any other result code ends paging without setting loadFailed. With an
                        // empty list, the trailing row then reads noData instead of the refresh
                        // error.
                        hasMore = false;
                    }

                    // Runs after every branch, so the adapter recounts both the entries and the
                    // status row.
                    recyclerView.getAdapter().notifyDataSetChanged();

                }

                @Override
                public void onHistoryFailure(int statusCode, String responseString) {
                    if (reload != reloads) return;
                    AppLogger.getInstance().logPage(DataModifyHistoryActivity.this, "get list failed:" + responseString);
                    loading = false;
                    // After a failure, paging resumes only through a pull-to-refresh, since
                    // nothing else sets hasMore back to true.
                    hasMore = false;
                    loadFailed = true;
                    recyclerView.getAdapter().notifyDataSetChanged();
                }
            });

        }
    }

    /**
     * Renders entries as edit_history_cell rows plus, when needed, one msg_cell status row at the
     * end. As an inner class, it reads the activity's hasMore, loadFailed and tid directly.
     */
    public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.ItemViewHolder> {
        private ArrayList<HistoryEntry> items = null;
        private Context context = null;

        public class ItemViewHolder extends RecyclerView.ViewHolder {
            public TextView titleView;
            public TextView descriptionView;
            public TextView dateView;
            public Button compareButton;
            public Button restoreButton;

            /**
             * View type 1 is the status cell, which has only a title, so the other fields stay
             * null for it. Binding touches only titleView for that type.
             */
            public ItemViewHolder(View view, int viewType) {
                super(view);
                if (viewType == 1) {
                    titleView = view.findViewById(R.id.name);
                } else {
                    this.titleView = view.findViewById(R.id.labelTitle);
                    this.descriptionView = view.findViewById(R.id.labelDescription);
                    this.dateView = view.findViewById(R.id.labelDate);
                    this.compareButton = view.findViewById(R.id.btnCompare);
                    this.restoreButton = view.findViewById(R.id.btnRestore);
                }
            }
        }

        public HistoryAdapter(Context context, ArrayList<HistoryEntry> items) {
            this.context = context.getApplicationContext();
            this.items = items;
        }

        // Positions past the end of the list show the status (message) cell
        @Override
        public int getItemViewType(int position) {
            // This matches getItemCount, where the only position at or past the list size is the
            // single extra row.
            return position >= items.size() ? 1 : 0;
        }

        @Override
        public int getItemCount() {
            // The count is the entries plus one status row while more may come or after a failure;
            // otherwise a row is added only for an empty list. For example, 5 entries with hasMore
            // true give 6, 5 entries that are done without failure give 5, and 0 entries that are
            // done give 1, the noData row.
            if (hasMore || loadFailed)
                return items.size() + 1;
            return items.size() <= 0 ? 1 : items.size();
        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
            View itemView;
            if (viewType == 1) {
                itemView = LayoutInflater.from(parent.getContext()).
                        inflate(R.layout.msg_cell, parent, false);
            } else {
                itemView = LayoutInflater.from(parent.getContext()).
                        inflate(R.layout.edit_history_cell, parent, false);
            }
            return new ItemViewHolder(itemView, viewType);
        }

        @Override
        public void onBindViewHolder(final ItemViewHolder holder, final int position) {

            // Positions below the list size are entries. The listeners capture the position that
            // was bound and read the row again when clicked.
            if (position < items.size()) {
                holder.titleView.setText(items.get(position).title);
                holder.descriptionView.setText(items.get(position).displayName);
                holder.dateView.setText(items.get(position).date);

                holder.compareButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Intent intent = new Intent();
                        intent.setClass(DataModifyHistoryActivity.this.getApplicationContext(), DataModifyAddEditActivity.class);
                        intent.putExtra("tid", tid);
                        // The row's history id is passed as compareWith here and sent as hid on
                        // restore.
                        intent.putExtra("compareWith", items.get(position).historyId);
                        startActivity(intent);
                    }
                });
                holder.restoreButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Restoring needs a session. Without one, ensureLoggedIn is called and no
                        // request is sent.
                        if (!SessionManager.getInstance().isLoggedIn()) {
                            SessionManager.getInstance().ensureLoggedIn(DataModifyHistoryActivity.this);
                            return;
                        }
                        // The history id is taken from the bound row when the button is pressed,
                        // then used in the confirm flow and sent as hid.
                        final int hid = items.get(position).historyId;
                        AppLogger.getInstance().logPage(DataModifyHistoryActivity.this, "hid: " + hid);
                        // The first listener only dismisses the dialog, while the second one
                        // dismisses it and runs the restore.
                        new LoadingHelper(DataModifyHistoryActivity.this).showConfirm(getString(R.string.restore), getString(R.string.confirmRestore), null, new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                sweetAlertDialog.dismiss();
                            }
                        }, null, new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                sweetAlertDialog.dismissWithAnimation();

                                final LoadingHelper loader = new LoadingHelper(DataModifyHistoryActivity.this);
                                loader.showLoading();
                                // The loading overlay is shown before the request and dismissed
                                // first in both callbacks, before any alert appears.
                                ApiClient.getInstance().restoreModifyRecord(tid, hid, new ApiClient.ResultCallback() {
                                    @Override
                                    public void onResultSuccess(ApiResponse response) {
                                        loader.dismissLoading();
                                        // A login-fail answer asks for login, success shows a done
                                        // alert, and any other code shows the unexpected-error
                                        // alert while the screen stays open.
                                        if (response.result == AppConstants.ResultCode.KEY_LOGIN_FAIL) {
                                            SessionManager.getInstance().requireLogin(DataModifyHistoryActivity.this);
                                        } else if (response.result == AppConstants.ResultCode.KEY_SUCCESS) {
                                            new LoadingHelper(DataModifyHistoryActivity.this).showAlert(getString(R.string.restore), getString(R.string.done), null, SweetAlertDialog.SUCCESS_TYPE, new SweetAlertDialog.OnSweetClickListener() {
                                                @Override
                                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                                    sweetAlertDialog.dismiss();

                                                    Intent intent = new Intent();
                                                    // The empty intent with RESULT_OK tells a caller
                                                    // that started this screen for a result that the
                                                    // restore succeeded.
                                                    setResult(RESULT_OK, intent);
                                                    finish();

                                                }
                                            });
                                        } else {
                                            new LoadingHelper(DataModifyHistoryActivity.this).showAlert(getString(R.string.error), getString(R.string.errorUnexpected), null, SweetAlertDialog.ERROR_TYPE, null);
                                        }
                                    }

                                    @Override
                                    public void onResultFailure(int statusCode, String responseString) {
                                        AppLogger.getInstance().logPage(DataModifyHistoryActivity.this, "get data error:" + responseString);
                                        loader.dismissLoading();
                                        new LoadingHelper(DataModifyHistoryActivity.this).showAlert(getString(R.string.error), getString(R.string.errorUnexpected), null, SweetAlertDialog.ERROR_TYPE, null);
                                    }
                                });
                            }
                        });

                    }
                });


            } else {
                // A failure takes precedence even when entries exist. The noData text appears only
                // for an empty list that is finished, and every other case shows the loading text.
                if (loadFailed) {
                    holder.titleView.setText(getString(R.string.errorRefresh));
                } else if (items.size() <= 0 && !hasMore) {
                    holder.titleView.setText(getString(R.string.noData));
                } else
                    holder.titleView.setText(getString(R.string.loading));
            }
        }
    }
}
