/*
 * Shows a paged, scrollable list of parking entries fetched through ApiClient, with
 * pull-to-refresh, an upload button and per-entry detail, dislike and share actions. refresh
 * resets the paging state and bumps a reload counter, then loadNextPage asks for page pageIndex.
 * The endless scroll listener raises pageIndex and calls loadNextPage again while no request is
 * running. The fields items, hasMore, loadFailed and loading are shared with the inner adapter,
 * which uses them to add a trailing status row showing an error, no-data or loading message. A
 * changed entry returned from the detail screen replaces the old one in place, while a successful
 * upload triggers a full refresh.
 */
package com.velbevo.motopark.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.velbevo.motopark.AppConstants;
import com.velbevo.motopark.R;
import com.velbevo.motopark.core.ApiClient;
import com.velbevo.motopark.core.AppLogger;
import com.velbevo.motopark.core.LocaleManager;
import com.velbevo.motopark.core.SessionManager;
import com.velbevo.motopark.ads.AdManager;
import com.velbevo.motopark.model.ApiResponse;
import com.velbevo.motopark.model.ParkingEntry;
import com.velbevo.motopark.scroll.EndlessScrollListener;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class PkParkingActivity extends AppCompatActivity {

	/**
	 * The same list object is handed to the adapter, so every change made here shows after one of
	 * the notify calls.
	 */
	private ArrayList<ParkingEntry> items = new ArrayList<ParkingEntry>();
	
	/**
	 * Zero-based page number sent with each request; refresh sets it to 0 and the scroll listener
	 * raises it before each further load.
	 */
	int pageIndex = 0;
	/**
	 * When false, loadNextPage sends nothing; together with loadFailed it also decides whether the
	 * adapter adds a trailing status row.
	 */
	boolean hasMore = true;
	/**
	 * Set only by the failure callback and cleared only by refresh; it makes the status row show
	 * the error text.
	 */
	boolean loadFailed = false;
	/**
	 * Set just before a request and cleared by both callbacks and by refresh, so at most one page
	 * request is counted as running.
	 */
	boolean loading = false;
	// Counts reloads; the answer to a page asked for before the latest reload is dropped.
	int reloads = 0;
	
	/**
	 * Matched in onActivityResult to tell a returning detail screen from a returning upload
	 * screen.
	 */
	private final int detailRequestCode = 1;
	private final int uploadRequestCode = 2;

	private RecyclerView recyclerView = null;

	@Override    
    protected void attachBaseContext(Context newBase) {
        // The activity's resources and strings come from the context returned by LocaleManager
        // instead of the one passed in.
        super.attachBaseContext(LocaleManager.getInstance().applyLocale(newBase));
    }    
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pk_parking);
		
		AppLogger.getInstance().logMessage("PkParkingActivity");
		
		Button btnUpload = (Button)findViewById(R.id.btnUpload);
		btnUpload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without a session the upload screen is not opened; the user has to tap again
				// after logging in.
				if(!SessionManager.getInstance().isLoggedIn()) {
					SessionManager.getInstance().ensureLoggedIn(PkParkingActivity.this);
				}else {
					Intent intent = new Intent();
					intent.setClass(getApplicationContext(), PkParkingUploadActivity.class);
					// Started for a result so that a RESULT_OK return reloads the list from page
					// 0.
					startActivityForResult(intent, uploadRequestCode);
				}
			}
		});

		SwipeRefreshLayout mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
		mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refresh();
			}
		});

		recyclerView = (RecyclerView) findViewById(R.id.tableView);
		recyclerView.setHasFixedSize(true);

		final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		recyclerView.addOnScrollListener(new EndlessScrollListener(layoutManager) {
			@Override
			public void onLoadMore(int page, int total) {
				// While a request runs, the call is skipped without raising pageIndex, so no page
				// is passed over; once hasMore is false pageIndex still grows, but loadNextPage
				// sends nothing until refresh resets it.
				if(!loading) {
					pageIndex ++;
					loadNextPage();
				}

			}
		});

		// The adapter has to be set before refresh runs, because refresh calls
		// getAdapter().notifyDataSetChanged().
		recyclerView.setAdapter(new PkParkingAdapter(PkParkingActivity.this, items));

		refresh();
		
		AdManager.getInstance().showInterstitial(AdManager.AdUnit.kEnterPkParkingInterstitial);
		
	}

	@Override
	protected void finalize () throws Throwable {
		super.finalize();
		AppLogger.getInstance().logPage(this, "finalized");
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		// Runs on every return to the foreground, so the banner is loaded again each time.
		AdManager.getInstance().loadBanner((FrameLayout)findViewById(R.id.adContainer), AdManager.AdUnit.kPkParkingPageBanner);
	}
	
	void refresh() {
		
		pageIndex = 0;
		hasMore = true;
		loadFailed = false;
		// A page still in flight is not waited for: its answer is dropped when it comes.
		loading = false;
		// Raised before loadNextPage so that the new request captures the new value.
		reloads++;
		items.clear();

		// With the list empty and hasMore true, getItemCount returns 0 + 1, so only the loading
		// row is shown.
		recyclerView.getAdapter().notifyDataSetChanged();
		loadNextPage();

        final SwipeRefreshLayout mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        // The pull spinner is hidden at once; the loading row shows progress instead.
        mSwipeRefreshLayout.setRefreshing(false);
	}
	
	void loadNextPage() {
		if(hasMore && !loading) {
			loading = true;
			// Captured per request and compared with reloads when the answer arrives.
			final int reload = reloads;
			AppLogger.getInstance().logPage(this, "load page:" + pageIndex);
			ApiClient.getInstance().getPkParkingList(0, pageIndex, new ApiClient.PkListCallback() {

				@Override
				public void onPkListSuccess(ApiResponse apiResponse, ArrayList<ParkingEntry> items) {
					if(reload != reloads) return;

					AppLogger.getInstance().logPage(PkParkingActivity.this, "get list success");
					
					loading = false;
					// A non-success result ends paging without setting loadFailed; if the list is
					// empty, getItemCount returns 1 and that row shows the noData text.
					if(apiResponse.result != AppConstants.ResultCode.KEY_SUCCESS) {
						hasMore = false;
					}else {
						// The callback parameter hides the field, so the field is named through
						// the outer instance.
						PkParkingActivity.this.items.addAll(items);
						// Paging also stops when the page just returned holds at most one entry.
						if(items.size() <= 1) {
							hasMore = false;
						}
					}

					recyclerView.getAdapter().notifyDataSetChanged();
					
				}

				@Override
				public void onPkListFailure(int code, String message) {
					if(reload != reloads) return;
					AppLogger.getInstance().logPage(PkParkingActivity.this, "get list failed:" + message);
					loading = false;
					// Both flags are set, so getItemCount returns items.size() + 1 and the extra
					// row shows the error text until the next refresh.
					hasMore = false;
					loadFailed = true;

					recyclerView.getAdapter().notifyDataSetChanged();

				}

			});
		}
	}
	
	/**
	 * Rows 0 to items.size() - 1 show entries; position items.size(), when getItemCount counts it,
	 * is the status row.
	 */
	public class PkParkingAdapter extends RecyclerView.Adapter<PkParkingAdapter.PkParkingViewHolder> {

		private ArrayList<ParkingEntry> items = null;
		private Context appContext = null;

		public class PkParkingViewHolder extends RecyclerView.ViewHolder {
			public TextView name;

			// for normal Views
			public ImageView background;
			public TextView date;
			public ImageView photo;
			public ImageButton dislikeButton;
			public TextView dislikeCount;
			public TextView extraDescription;
			public Button shareButton;
			public Button commentButton;
			public Button secondDislikeButton;

			/**
			 * A status row only finds name in msg_cell; every other field stays null, so status
			 * rows must touch only name.
			 */
			public PkParkingViewHolder(View v, int viewType) {
				super(v);

				if (viewType == 1) {
					name = (TextView) v.findViewById(R.id.name);
				} else {
					background = (ImageView) v.findViewById(R.id.bg);
					name = (TextView) v.findViewById(R.id.txtName);
					date = (TextView) v.findViewById(R.id.txtDate);
					photo = (ImageView) v.findViewById(R.id.photo);
					dislikeButton = (ImageButton) v.findViewById(R.id.btnDislike);
					extraDescription = (TextView) v.findViewById(R.id.txtExtraDescription);
					shareButton = (Button) v.findViewById(R.id.btnShare);
					commentButton = (Button) v.findViewById(R.id.btnComment);
					secondDislikeButton = (Button) v.findViewById(R.id.btnDislike2);
					dislikeCount = (TextView) v.findViewById(R.id.txtDislike);
				}
			}
		}

		public PkParkingAdapter(Context appContext, ArrayList<ParkingEntry> items) {
			// Keeps the application context for Picasso rather than the activity that was passed
			// in.
			this.appContext = appContext.getApplicationContext();
			this.items = items;
		}

		@Override
		public int getItemViewType(int position) {
			if (position >= items.size()) {
				return 1;
			} else {
				return 0;
			}
		}

		// Create new views (invoked by the layout manager)
		@Override
		public PkParkingAdapter.PkParkingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// create a new view
			View v;
			if (viewType == 1) {
				v = LayoutInflater.from(parent.getContext()).inflate(R.layout.msg_cell, parent, false);
			} else {
				v = LayoutInflater.from(parent.getContext()).inflate(R.layout.pkparking_cell, parent, false);
			}
			return new PkParkingAdapter.PkParkingViewHolder(v, viewType);
		}

		// Replace the contents of a view (invoked by the layout manager)
		@Override
		public void onBindViewHolder(final PkParkingAdapter.PkParkingViewHolder holder, int position) {
			// - get element from your dataset at this position
			// - replace the contents of the view with that element

			if (position < items.size()) {
				
				// Copied into a final for the listeners, which are set again on every bind because
				// holders are reused.
				final int pos = position;

				holder.name.setText(items.get(pos).name);
				holder.date.setText(items.get(pos).date);
				holder.extraDescription.setText(items.get(pos).extraDescription);
				// The comments string resource is used as a format and filled with the entry's
				// comment count.
				holder.commentButton.setText(String.format(PkParkingActivity.this.getString(R.string.comments), items.get(pos).commentCount));
				
				// The image address is the server's upload path followed by the entry's photo
				// name; fit and centerCrop scale it to the view's size.
				Picasso.with(appContext).load("https://www.appserver.example/upload/pkparking/" + items.get(pos).photo).fit().centerCrop().into(holder.photo);

				holder.dislikeCount.setText(String.valueOf(items.get(pos).dislikeCount));

				holder.background.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onItemClick(pos);
					}
				});

				holder.photo.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onItemClick(pos);
					}
				});

				holder.commentButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onItemClick(pos);
					}
				});

				holder.secondDislikeButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Both dislike buttons animate the image button, not the button that was
						// tapped.
						onDislikeClick(holder.dislikeButton, pos);
					}
				});

				holder.dislikeButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onDislikeClick(holder.dislikeButton, pos);
					}
				});
				
				holder.shareButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AppLogger.getInstance().logEvent("pkparking", "Share #" + String.valueOf(items.get(pos).id), String.valueOf(items.get(pos).id));

						// The shared link is the entry's page on the server, with its numeric id
						// filled in for %d.
						String fullURLToShare = String.format("https://www.appserver.example/pkparking.php?id=%d", items.get(pos).id);
				        Intent sendIntent = new Intent();
				        sendIntent.setAction(Intent.ACTION_SEND);
				        sendIntent.setType("text/plain");
				        sendIntent.putExtra(Intent.EXTRA_TEXT, String.format("%s \n%s", getString(R.string.sharePkParking),fullURLToShare));
				        startActivity(Intent.createChooser(sendIntent, "Share using"));
				        
					}
				});

			} else {
				// The checks run in order, so an error beats the no-data text and no-data beats
				// loading.
				if (loadFailed) {
					holder.name.setText(PkParkingActivity.this.getString(R.string.errorRefresh));
				}
				else if (items.size() <= 0 && !hasMore) {
					holder.name.setText(PkParkingActivity.this.getString(R.string.noData));
				}
				else {
					holder.name.setText(PkParkingActivity.this.getString(R.string.loading));
				}
			}

		}

		// Return the size of your dataset (invoked by the layout manager)
		@Override
		public int getItemCount() {
			final int count;

			// For example, with 10 entries: while hasMore is true the count is 11, which adds a
			// loading row; once paging ends without a failure it is 10; with no entries it is 1
			// for the no-data row; after a failure it is 11, with an error row.
			if (!hasMore && !loadFailed) {

				if (items.size() <= 0) {
					count = 1;
				} else {
					count = items.size();
				}
			} else {
				count = items.size() + 1;
			}
			return count;
		}

	}
	
	private void onItemClick(int position) {

		// Only entry positions open the detail screen; the status row index, items.size(), falls
		// outside this check.
		if (position < items.size() && position > -1) {
			AppLogger.getInstance().logPage(getApplicationContext(), "on item click test " + position);

			Gson gson = new Gson();
			// The entry is sent to the detail screen as Gson JSON together with its position, and
			// both come back in onActivityResult.
			String jsonString = gson.toJson(PkParkingActivity.this.items.get(position));

			Intent intent = new Intent();
			intent.setClass(getApplicationContext(), PkParkingDetailActivity.class);
			intent.putExtra("position", position);
			intent.putExtra("data", jsonString);
			PkParkingActivity.this.startActivityForResult(intent, detailRequestCode);
		}
	}
	
	@Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if(requestCode == detailRequestCode && resultCode == RESULT_OK) {
			Gson gson = new Gson();
			String jsonString = data.getStringExtra("data");

			ParkingEntry entry = gson.fromJson(jsonString, ParkingEntry.class);
			int position = data.getIntExtra("position", 0);
			// The decoded entry replaces the one at the returned position, which defaults to 0
			// when the extra is absent.
			items.set(position, entry);
			
			recyclerView.getAdapter().notifyDataSetChanged();
		}else if(requestCode == uploadRequestCode && resultCode == RESULT_OK) {
			// A finished upload reloads everything from page 0 so the new entry can appear.
			refresh();
		}
	}

	private void onDislikeClick(final View v, final int position) {
		// Without a session only the login prompt runs and no request is sent.
		if(!SessionManager.getInstance().isLoggedIn()) {
			SessionManager.getInstance().ensureLoggedIn(this);
			return;
		}
		ApiClient.getInstance().dislikePkParking(items.get(position).id, new ApiClient.DislikeCallback() {

			@Override
			public void onDislikeSuccess(ApiResponse apiResponse, ParkingEntry item) {
				if(apiResponse.result == AppConstants.ResultCode.KEY_SUCCESS) {
					// Only the two counts are copied from the server's answer; the other local
					// fields of the entry stay as they were.
					items.get(position).dislikeCount = item.dislikeCount;
					items.get(position).commentCount = item.commentCount;
					// Rebinds just this row instead of the whole list.
					recyclerView.getAdapter().notifyItemChanged(position);

					// Grows the button from 1 to 3.5 times its size around its centre over 1000
					// ms; since fillAfter is not set, the view is drawn at its normal size again
					// afterwards.
					ScaleAnimation anim = new ScaleAnimation(1.0f, 3.5f, 1.0f,3.5f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
					anim.setDuration(1000);
					v.startAnimation(anim);
				}
				else if(apiResponse.result == AppConstants.ResultCode.KEY_LOGIN_FAIL) {
					SessionManager.getInstance().requireLogin(PkParkingActivity.this);
				}

			}

			@Override
			public void onDislikeFailure(int code, String message) {
				// A failed request is only logged; the shown count is left as it was.
				AppLogger.getInstance().logPage(PkParkingActivity.this, "get pkparking dislike error: " + message);
			}

		});
	}
}
