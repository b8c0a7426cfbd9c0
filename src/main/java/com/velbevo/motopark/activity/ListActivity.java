/*
 * Shows a paged, filterable list of places (parking, petrol stations, speed cameras) fetched from
 * a remote API in a RecyclerView. onCreate wires the search box to the Places autocomplete screen
 * and sets up swipe-to-refresh, endless scrolling and item taps. It then calls loadFilters, which
 * fills three spinners and, on success, requests page 0 through loadPage. The shared fields page,
 * hasMore, loadFailed, loading and reloads coordinate paging: reloadList resets them and
 * increments reloads so answers to older requests are dropped, and loadPage reads the spinners and
 * the search box for each request. Results from the create, detail and places screens arrive in
 * onActivityResult and can trigger a reload.
 */
package com.velbevo.motopark.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.widget.Autocomplete;
import com.google.android.libraries.places.widget.AutocompleteActivity;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;
import com.google.gson.Gson;
import com.velbevo.motopark.AppConstants;
import com.velbevo.motopark.R;
import com.velbevo.motopark.core.ApiClient;
import com.velbevo.motopark.core.AppLogger;
import com.velbevo.motopark.core.LocaleManager;
import com.velbevo.motopark.core.LoadingHelper;
import com.velbevo.motopark.core.SessionManager;
import com.velbevo.motopark.ads.AdManager;
import com.velbevo.motopark.model.ApiResponse;
import com.velbevo.motopark.model.ParkingItem;
import com.velbevo.motopark.model.SelectOptions;
import com.velbevo.motopark.scroll.EndlessScrollListener;
import com.velbevo.motopark.utils.AppUtils;
import com.velbevo.motopark.utils.RecyclerItemClickListener;
import com.squareup.picasso.Picasso;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Implements OnItemSelectedListener so all three filter spinners share one handler, and any
 * selection change there reloads the list from page 0.
 */
public class ListActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener {

    /**
     * An inner, non-static class, so bindItem and getItemCount read the activity's hasMore and
     * loadFailed flags and call its getString. The list it holds is the activity's own
     * parkingItems, so every change to that list must be followed by notifyDataSetChanged.
     */
    public class ParkingListAdapter extends RecyclerView.Adapter<ParkingListAdapter.ParkingViewHolder> {
       private ArrayList<ParkingItem> parkingItems = null;
       private Context appContext = null;

       /**
        * View type 1 is the footer message cell and binds only nameView; for that type the other
        * four views stay null, so bindItem touches only nameView in its footer branch.
        */
       public class ParkingViewHolder extends RecyclerView.ViewHolder {

           public ImageView imageView;    // loaded with image id
           public TextView nameView;
           public TextView districtView;
           public ImageView iconView;
           public TextView extraView;
           public ParkingViewHolder(View v, int viewType) {
               super(v);

               if(viewType == 1) {
                   nameView = (TextView) v.findViewById(R.id.name);
               } else {
                   nameView = (TextView) v.findViewById(R.id.name);
                   districtView = (TextView) v.findViewById(R.id.district);
                   extraView = (TextView) v.findViewById(R.id.extraDescription);
                   imageView = (ImageView) v.findViewById(R.id.image);
                   iconView = (ImageView) v.findViewById(R.id.icon);
               }
           }
       }

       /**
        * Keeps the application context for string lookup and Picasso, and stores the list
        * reference as given, so rows always reflect the activity's current parkingItems.
        */
       public ParkingListAdapter(Context ctx, ArrayList<ParkingItem> items) {
            this.appContext = ctx.getApplicationContext();
           this.parkingItems = items;
       }

       @Override
       public int getItemViewType(int position) {
          // Any position at or past the item count is the footer; for example, with 20 items
          // position 20 is type 1 and positions 0 to 19 are type 0.
          if(position >=this.parkingItems.size()) {
              return 1;
          } else {
              return 0;
          }
       }
       @Override
       public ParkingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return this.createItemHolder(parent, viewType);
       }

       @Override
       public void onBindViewHolder(ParkingViewHolder holder, int position) {
           this.bindItem(holder,position);
       }

       @Override
       public int getItemCount() {
            // Adds one footer row while more pages may come or after a failure, and shows a single
            // row when the list is empty and complete. For example, 20 items with hasMore true
            // gives 21 rows; 0 items with hasMore and loadFailed both false gives 1 row; 20 items
            // with both false gives 20 rows and no footer.
            if(hasMore || loadFailed) {
                return parkingItems.size() + 1;
            }
            if(parkingItems.size() <= 0) {
                return 1;
            }
           return parkingItems.size();
       }

       public ParkingViewHolder createItemHolder(ViewGroup parent, int viewType) {
           View v;
           if(viewType == 1) {
               v = LayoutInflater.from(parent.getContext()).inflate(R.layout.msg_cell, parent, false);
           } else {
               v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_cell, parent, false);
           }
           return new ParkingViewHolder(v,viewType);
       }

       public void bindItem(ParkingViewHolder holder, int position) {
           // Positions below the list size are data rows; the else branch handles the footer row
           // counted by getItemCount.
           if(position < parkingItems.size()) {
               holder.nameView.setText(parkingItems.get(position).title);
               holder.districtView.setText(parkingItems.get(position).district);
               int psCount = 0;
               String extraDesc = "";
               // The item's typeId is mapped through PlaceType.fromId. The four parking types take
               // the space count, the petrol type takes the petrol text, and the speeding camera
               // type shows only its icon.
               if(AppConstants.PlaceType.fromId(parkingItems.get(position).typeId) == AppConstants.PlaceType.MCS_ID) {
                   holder.iconView.setImageResource(R.drawable.item_bike_street);
                   psCount = parkingItems.get(position).parkingSpaces;
               } else if(AppConstants.PlaceType.fromId(parkingItems.get(position).typeId) == AppConstants.PlaceType.MCP_ID) {
                   holder.iconView.setImageResource(R.drawable.item_bike_indoor);
                   psCount = parkingItems.get(position).parkingSpaces;
               } else if(AppConstants.PlaceType.fromId(parkingItems.get(position).typeId) == AppConstants.PlaceType.PCS_ID) {
                   holder.iconView.setImageResource(R.drawable.item_car_steet);
                   psCount = parkingItems.get(position).parkingSpaces;
               } else if(AppConstants.PlaceType.fromId(parkingItems.get(position).typeId) == AppConstants.PlaceType.PCP_ID) {
                   holder.iconView.setImageResource(R.drawable.item_car_indoor);
                   psCount = parkingItems.get(position).parkingSpaces;
               } else if(AppConstants.PlaceType.fromId(parkingItems.get(position).typeId) == AppConstants.PlaceType.PETROL_ID) {
                   holder.iconView.setImageResource(R.drawable.item_gas_station);
                   extraDesc = parkingItems.get(position).petrol;
               } else if(AppConstants.PlaceType.fromId(parkingItems.get(position).typeId) == AppConstants.PlaceType.SPEEDING_CAMERA_ID) {
                   holder.iconView.setImageResource(R.drawable.item_fast_photo);
               }

               // A positive space count wins over the petrol text. The final branch clears the
               // text because holders are recycled and would otherwise keep the text of the row
               // they showed before. For example, 12 spaces gives the nopsLabel format filled with
               // 12.
               if(psCount > 0) {
                   holder.extraView.setText(String.format(appContext.getString(R.string.nopsLabel), psCount));
               } else if(!extraDesc.equals("")) {
                   holder.extraView.setText(extraDesc);
               } else {
                   holder.extraView.setText("");
               }

               // The photo is loaded by Picasso from a fixed base path with the item's photo name
               // appended, then fitted and center-cropped into the image view.
               Picasso.with(this.appContext)
                       .load("https://media.app.example/upload/parkspace/s" + parkingItems.get(position).photo)
                       .fit()
                       .centerCrop()
                       .into(holder.imageView);
           } else { // last item
               // Footer text is chosen in priority order: the error text after a failure, the
               // loading text while items exist or more may come, and the no-data text otherwise.
               // For example, an empty list after a non-success result (hasMore false, loadFailed
               // false) shows noData.
               if(loadFailed) {
                   holder.nameView.setText(getString(R.string.errorRefresh));
               } else if(parkingItems.size() > 0 || hasMore) {
                   holder.nameView.setText(getString(R.string.loading));
               } else {
                   holder.nameView.setText(getString(R.string.noData));
               }

            }
       }
   }

    /**
     * The same list object is handed to the adapter. reloadList clears it and each successful page
     * appends to it.
     */
    private ArrayList<ParkingItem> parkingItems = new ArrayList<>();
    /**
     * Zero-based page index sent with each request. The scroll listener increments it and
     * reloadList sets it back to 0.
     */
    int page = 0;
    /**
     * Stays true until a page returns at most one item, a non-success result arrives or the
     * request fails; while false, loadPage returns at once.
     */
    boolean hasMore = true;
    /**
     * Set only by the failure callback so the footer shows the error text; cleared by reloadList.
     */
    boolean loadFailed = false;
    /**
     * True while a request is in flight, so loadPage and the scroll listener start no second
     * request at the same time.
     */
    boolean loading = false;
    // Counts reloads; the answer to a page asked for before the latest reload is dropped.
    int reloads = 0;
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleManager.getInstance().applyLocale(newBase));
    }
    // true until the first page load has started
    boolean beforeFirstLoad = true;
    private RecyclerView recyclerView = null;
    private EditText searchBox = null;
    /**
     * Holds the name of the last chosen place or the text passed in the extras; loadPage sends the
     * search box's current text, not this field.
     */
    private String searchText = "";
    /**
     * Defaults to false, so the create button is hidden unless the starting intent sets this extra
     * to true.
     */
    private boolean allowCreateData = false;
    /**
     * Sent with every request; starts at 0,0, is set from a chosen place and goes back to 0,0
     * after a places error.
     */
    private LatLng searchLatLng = new LatLng(0.00,0.0);

    /**
     * Request codes for startActivityForResult. Create and detail share request code 1, so a
     * RESULT_OK from either one reloads the list.
     */
    final int detailRequestCode = 1;
    final int placesRequestCode = 2;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        // Extras are read on every creation, so after a rotation searchText and allowCreateData
        // are those the screen was started with.
        Bundle extras = getIntent().getExtras();
        // A missing key gives null for searchText and false for allowCreateData; the try blocks
        // only wrap the reads.
        if(extras != null ) {
            try {
                searchText = extras.getString("searchText");
            } catch (Exception ex){ }
            try {
                allowCreateData = extras.getBoolean("allowCreateData");
            } catch (Exception ex){ }
        }

        AppLogger.getInstance().logMessage("ListActivity");
        Button btnCreate = (Button)findViewById(R.id.btnCreate);
        btnCreate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Creating data needs a logged-in session. Otherwise ensureLoggedIn is called and
                // no screen opens; a RESULT_OK from the create screen reloads the list through
                // detailRequestCode.
                if (!SessionManager.getInstance().isLoggedIn()) {
                    SessionManager.getInstance().ensureLoggedIn(ListActivity.this);
                    return;
                }
                AppLogger.getInstance().logButtonClick("Create Button From ListActivity");
                Intent intent = new Intent();
                intent.setClass(ListActivity.this, DataModifyAddEditActivity.class);
                startActivityForResult(intent, detailRequestCode);
            }
        });
        if(!allowCreateData) {
            btnCreate.setVisibility(View.GONE);
        }

        /** init places api **/
        // Initialize the SDK
        if (!Places.isInitialized()) {
            // The Places SDK is set up once per process with the app's key and the Traditional
            // Chinese locale; the isInitialized check skips this when the activity is created
            // again.
            Places.initialize(getApplicationContext(), getString(R.string.google_api_key), Locale.TRADITIONAL_CHINESE);
        }
        /** search text listeners **/
        searchBox = (EditText)findViewById(R.id.txtSearchBar);
        // The box works as a launcher: clicking it opens the full-screen autocomplete, asking only
        // for id, name and position, biased to the rectangle between the two bound constants. The
        // chosen place comes back under placesRequestCode.
        searchBox.setText(searchText);

        searchBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    List fieldList = Arrays.asList(Place.Field.ID, Place.Field.NAME, Place.Field.LAT_LNG);
                    Intent intent = new Autocomplete.IntentBuilder(
                            AutocompleteActivityMode.FULLSCREEN, fieldList)
                            .setLocationBias(RectangularBounds.newInstance(AppConstants.southWestBound, AppConstants.northEastBound))
                            .build(ListActivity.this);
                    startActivityForResult(intent, placesRequestCode);
                }catch(Exception ex){
                    AppLogger.getInstance().logPage(ListActivity.this, "google place error:" + ex);
                }
            }
        });
        searchBox.setOnFocusChangeListener(new View.OnFocusChangeListener() { // only launch new screen only
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Only gaining focus opens the autocomplete screen; losing focus does nothing.
                if (!hasFocus) return;
                AppLogger.getInstance().logPage(ListActivity.this, "focus on searchText");
                try {
                    List fieldList = Arrays.asList(Place.Field.ID, Place.Field.NAME, Place.Field.LAT_LNG);
                    Intent intent = new Autocomplete.IntentBuilder(
                            AutocompleteActivityMode.FULLSCREEN, fieldList)
                            .setLocationBias(RectangularBounds.newInstance(AppConstants.southWestBound, AppConstants.northEastBound))
                            .build(ListActivity.this);
                    startActivityForResult(intent, placesRequestCode);
                }catch(Exception ex){
                    AppLogger.getInstance().logPage(ListActivity.this, "google place error:" + ex);
                }
            }
        });

        searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Reacts to the search action or to Enter on key down only, so the matching key-up
                // does not reload a second time. reloadList then sends the box's current text.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    AppLogger.getInstance().logSearch("ListPage", searchText);
                    AppUtils.hideSoftKeyboard(ListActivity.this);
                    reloadList();
                    handled = true;
                }
                return handled;
            }
        });

        /** refresh layout**/
        SwipeRefreshLayout mySwipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.swipeRefreshLayout);
                // A pull gives a full reload. reloadList stops the refresh indicator right away
                // instead of waiting for the page to arrive.
                mySwipeRefreshLayout.setOnRefreshListener(
                        new SwipeRefreshLayout.OnRefreshListener() {
                            @Override
                            public void onRefresh() {
                                reloadList();
                            }
                        }
                );
        /** recycle view and adapter **/
        recyclerView = (RecyclerView)findViewById(R.id.tableView);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The page number passed in is ignored in favour of the activity's own counter. The guard
        // keeps paging from starting during a load or before loadFilters has issued the first
        // request.
        recyclerView.addOnScrollListener(new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int nextPage, int totalItemsCount) {
                if(!loading && !beforeFirstLoad) {
                    page++;
                    loadPage();
                }
            }
        });
        ParkingListAdapter adapter = new ParkingListAdapter(this, parkingItems);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(ListActivity.this, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Footer rows and the -1 position carry no item and are ignored. A tapped item is
                // sent to the detail screen as a Gson JSON string in the data extra, and a
                // RESULT_OK from that screen reloads the list.
                if(position >= parkingItems.size() || position <=-1)
                    return;
                AppLogger.getInstance().logPage(getApplicationContext(), "on item click test " + position);
                Gson gson = new Gson();
                String itemJson = gson.toJson(parkingItems.get(position));
                Intent intent = new Intent();
                intent.setClass(getApplicationContext(), ListDetailActivity.class);
                intent.putExtra("data", itemJson);
                startActivityForResult(intent, detailRequestCode);
            }
        }));
        // The first page is requested only after the filter options arrive; until then
        // beforeFirstLoad stays true and scrolling requests nothing.
        loadFilters(); // will trigger load all.
        AdManager.getInstance().showInterstitial(AdManager.AdUnit.kEnterListInterstitial);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The banner is loaded into the ad container on every resume, not only on creation.
        AdManager.getInstance().loadBanner(
                (FrameLayout)findViewById(R.id.adContainer), AdManager.AdUnit.kListPageBanner);
    }

    /**
     * Resets paging and empties the list before requesting page 0. loading is cleared first, or
     * loadPage would return because an older request is still marked in flight. Incrementing
     * reloads before loadPage lets the new request capture the new counter: a page requested with
     * reloads at 2 comes back, sees 3, and is dropped.
     */
    void reloadList() {
        page = 0;
        hasMore = true;
        loadFailed = false;
        // A page still in flight is not waited for: its answer is dropped when it comes.
        loading = false;
        reloads++;
        parkingItems.clear();
        // Notifying before the request shows the empty list with its loading footer (hasMore is
        // true) until the page arrives.
        recyclerView.getAdapter().notifyDataSetChanged();
        loadPage();
        SwipeRefreshLayout mySwipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.swipeRefreshLayout);
        mySwipeRefreshLayout.setRefreshing(false);
    }

    void loadFilters() {
        // Shows a loading dialog until the options come back. On a non-success result or a
        // failure, a confirm dialog offers two actions: one finishes the activity and the other
        // calls loadFilters again, which starts the same sequence over.
        final LoadingHelper loadingHelper = new LoadingHelper(this);
        loadingHelper.showLoading();
        ApiClient apiClient = ApiClient.getInstance();
        apiClient.getSelectObjects(new ApiClient.SelectObjectCallback() {
            @Override
            public void onSelectObjectSuccess(ApiResponse response, SelectOptions selectOptions) {
                loadingHelper.dismissLoading();

                if(response.result != AppConstants.ResultCode.KEY_SUCCESS) {
                    AppLogger.getInstance().logPage(ListActivity.this, "get selection object failed");
                    (new LoadingHelper(ListActivity.this)).showConfirm(getString(R.string.error), getString(R.string.errorRetry),
                            null
                            , new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sDialog) {
                                    sDialog.dismiss();
                                    finish();
                                }
                            }
                            , null
                            , new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sDialog) {
                                    sDialog.dismissWithAnimation();
                                    loadFilters();
                                }
                            });
                } else {
                    // Each group is read and given its "any" entry in its own try, so one missing
                    // group leaves only that list null. For example, if types is null, the add
                    // throws, the exception is caught and placeTypes stays null, so setupSpinners
                    // skips the type spinner.
                    ArrayList<SelectOptions.Option> placeTypes = null;
                    ArrayList<SelectOptions.Option> districtTypes = null;
                    ArrayList<SelectOptions.Option> petrolTypes = null;
                    try {
                        placeTypes = selectOptions.types;
                    } catch (Exception ex) {

                    }
                    try {
                        SelectOptions.Option item = new SelectOptions.Option();
                        item.id = 0;
                        item.label = getString(R.string.anyType);
                        // An "any" option with id 0 goes in front of each group, so selection 0
                        // always means no filter on that field.
                        placeTypes.add(0, item);
                    } catch (Exception ex) {

                    }
                    try {
                        districtTypes = selectOptions.districts;
                    } catch (Exception ex) {

                    }
                    try {
                        SelectOptions.Option item = new SelectOptions.Option();
                        item.id = 0;
                        item.label = getString(R.string.anyDistrict);
                        districtTypes.add(0, item);
                    } catch (Exception ex) {

                    }
                    // The petrol group is read and prefixed in one try; a null petrolBrands leaves
                    // petrolTypes null, as with the other groups.
                    try {
                        petrolTypes = selectOptions.petrolBrands;
                        SelectOptions.Option item = new SelectOptions.Option();
                        item.id = 0;
                        item.label = getString(R.string.anyPetrol);
                        petrolTypes.add(0, item);
                    } catch (Exception ex) {

                    }
                    // The spinners are set up first so updatePetrolVisibility and loadPage can
                    // read their selections. loadPage then requests page 0 with those filters.
                    setupSpinners(placeTypes,districtTypes,petrolTypes);
                    updatePetrolVisibility();
                    loadPage();
                }
            }

            @Override
            public void onSelectObjectFailure(int errorCode, String message) {
                AppLogger.getInstance().logPage(ListActivity.this, "onFailed: " + message);
                loadingHelper.dismissLoading();

                (new LoadingHelper(ListActivity.this)).showConfirm(getString(R.string.error), getString(R.string.errorRetry), null
                        , new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {
                                sDialog.dismiss();
                                finish();
                            }
                        }
                        , null
                        , new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {
                                sDialog.dismissWithAnimation();
                                loadFilters();
                            }
                        });

            }
        });
    }

    /**
     * Each spinner field is assigned only when its list is non-null, so a missing group leaves
     * that field null. loadPage reads each spinner inside a try and falls back to 0 for it.
     */
    void setupSpinners(ArrayList<SelectOptions.Option> placeTypes, ArrayList<SelectOptions.Option> districtTypes,ArrayList<SelectOptions.Option> petrolTypes) {
        if(placeTypes != null) {
            typeSpinner = (Spinner) findViewById(R.id.spinnerType);
            typeSpinner.setOnItemSelectedListener(this);
            OptionSpinnerAdapter adapter = new OptionSpinnerAdapter(this.getApplicationContext(), placeTypes);
            typeSpinner.setAdapter(adapter);
        }
        if(districtTypes != null){
            districtSpinner = (Spinner) findViewById(R.id.spinnerDistrict);
            districtSpinner.setOnItemSelectedListener(this);
            OptionSpinnerAdapter adapter = new OptionSpinnerAdapter(this.getApplicationContext(), districtTypes);
            districtSpinner.setAdapter(adapter);
        }
        if(petrolTypes != null) {
            petrolSpinner = (Spinner) findViewById(R.id.spinnerPetrol);
            petrolSpinner.setOnItemSelectedListener(this);
            OptionSpinnerAdapter adapter = new OptionSpinnerAdapter(this.getApplicationContext(), petrolTypes);
            petrolSpinner.setAdapter(adapter);
        }
        /** fix height of spinner drop down **/
        adjustPopupHeight();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        adjustPopupHeight();
    }
    private void adjustPopupHeight() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Integer math divides first: a 1920-pixel height gives 384 times 2, so 768 pixels, about
        // two fifths of the screen.
        int dropDownHeight = size.y / 5 * 2;
        try {
            // The drop-down height is reached through Spinner's private mPopup field. Any caught
            // error, such as a spinner not set up before the filters arrive, means the remaining
            // heights are simply not set.
            Field popup = Spinner.class.getDeclaredField("mPopup");
            popup.setAccessible(true);

            // Get private mPopup member variable and try cast to
            // android.widget.ListPopupWindow
            ListPopupWindow popupWindow = (ListPopupWindow) popup
                    .get(districtSpinner);
            popupWindow.setHeight(dropDownHeight);
            popupWindow = (ListPopupWindow) popup
                    .get(typeSpinner);
            popupWindow.setHeight(dropDownHeight);
            popupWindow = (ListPopupWindow) popup
                    .get(petrolSpinner);
            popupWindow.setHeight(dropDownHeight);
        } catch (NoClassDefFoundError | ClassCastException | NoSuchFieldException | IllegalAccessException | NullPointerException e) {
        }
    }

    /**
     * These fields stay null until setupSpinners assigns them from the filter options.
     */
    private Spinner typeSpinner;
    private Spinner districtSpinner;
    private Spinner petrolSpinner;

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Visibility is updated before the reload, so when the type is not petrol the petrol
        // spinner is already reset to "any" when loadPage reads it.
        updatePetrolVisibility();
        reloadList(); // will trigger load page
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Do nothing.
    }

    void updatePetrolVisibility() {
        // Falls back to 0, the "any" id, when the type spinner is missing or the lookup fails.
        int ct = 0; // filter choice type
        try {
            ct = ((SelectOptions.Option)typeSpinner.getAdapter().getItem(typeSpinner.getSelectedItemPosition())).id;
        }catch (Exception ex) {

        }
        // The petrol filter applies only to the petrol type. For any other type it is reset to
        // "any" so it stops filtering, and INVISIBLE keeps its space in the layout.
        if( ct == AppConstants.PlaceType.PETROL_ID.getId() ) { // only activate when petrol chosen
            petrolSpinner.setVisibility(View.VISIBLE);
        } else {
            petrolSpinner.setSelection(0);
            petrolSpinner.setVisibility(View.INVISIBLE);
        }
    }

    void loadPage() {
        // The two guards allow at most one request at a time and none after paging has ended;
        // reloadList is the only place shown that sets both flags back.
        if(!hasMore) {
            return;
        }
       if(loading) {
            return;
       }
       loading = true;
       beforeFirstLoad = false;
       // Captures the reload counter at request time so the callbacks can tell whether a reload
       // has happened since.
       final int reload = reloads;
        AppLogger.getInstance().logPage(ListActivity.this, "load page:" + page);
        // Each filter falls back to 0, the id of its "any" entry, when its spinner is missing or
        // the lookup fails, so a missing group sends no filter for that field.
        int ct = 0; // filter choice type
        try {
            ct = ((SelectOptions.Option) typeSpinner.getAdapter().getItem(typeSpinner.getSelectedItemPosition())).id;
        } catch (Exception ex) {

        }
        int petrol = 0; // filter choice
        try {
            petrol = ((SelectOptions.Option) petrolSpinner.getAdapter().getItem(petrolSpinner.getSelectedItemPosition())).id;
        } catch (Exception ex) {

        }
        int district = 0; // filter choice
        try {
            district = ((SelectOptions.Option) districtSpinner.getAdapter().getItem(districtSpinner.getSelectedItemPosition())).id;
        } catch (Exception ex) {

        }

        ApiClient.MotoDataCallback callback = new ApiClient.MotoDataCallback() {
            @Override
            public void onMotoDataSuccess(ApiResponse response, ArrayList<ParkingItem> arrayList) {
                // A stale answer is dropped before touching any state; loading is left alone
                // because reloadList already cleared it and a newer request may now own it.
                if(reload != reloads) return;
                AppLogger.getInstance().logPage(ListActivity.this, "get list success");
                loading = false;

                // A non-success result ends paging without marking a failure. With items already
                // shown, the footer disappears; with none, the footer shows the no-data text.
                if (response.result != AppConstants.ResultCode.KEY_SUCCESS) {
                    hasMore = false;
                    // todo error handling
                } else {
                    parkingItems.addAll(arrayList);
                    // Paging stops when the page just returned holds at most one item.
                    // Otherwise hasMore stays true and each scroll to the end requests the next
                    // page.
                    if(arrayList.size() <= 1) {
                        hasMore = false;
                    }
                }

                // Notifying after the flags change lets getItemCount add or drop the footer in the
                // same pass as the new rows.
                recyclerView.getAdapter().notifyDataSetChanged();
            }

            @Override
            public void onMotoDataFailure(int errorCode, String message) {
                if(reload != reloads) return;
                AppLogger.getInstance().logPage(ListActivity.this, "get list failed:"+ message);
                // A failure ends paging and shows the error footer. Pull-to-refresh, a search or a
                // filter change recovers it, since each of them calls reloadList.
                loading = false;
                hasMore = false;
                loadFailed = true;
                recyclerView.getAdapter().notifyDataSetChanged();
                // todo error handling
            }
        };

        ApiClient apiClient = ApiClient.getInstance();
        // Sends the search box's current text, the place position and the three filter ids, with 0
        // meaning no filter.
        apiClient.getMotoDataBySearch(page,
                searchBox.getText().toString(),
                searchLatLng,
                ct,
                petrol,
                district,
                callback);
    }

    /**
     * Spinner adapter whose items are Option objects. Callers cast getItem results to
     * Option and read id as the filter value.
     */
    public class OptionSpinnerAdapter extends BaseAdapter {
        Context context;
        ArrayList<SelectOptions.Option> options = null;
        LayoutInflater inflater;
        public OptionSpinnerAdapter(Context applicationContext, ArrayList<SelectOptions.Option> types) {
            context = applicationContext;
            options = types;
            inflater = LayoutInflater.from(applicationContext);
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
            // Every option reports id 0. Callers go by position and the option's id field, not by
            // this id.
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Inflates a new view on each call without reusing the given view. BaseAdapter's
            // getDropDownView falls back to getView, so the drop-down rows use this same layout.
            view = inflater.inflate(R.layout.list_spinner_items, null);
            TextView text = (TextView) view.findViewById(R.id.text);
            text.setText(options.get(i).label);
            return view;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        AppLogger.getInstance().logPage(ListActivity.this, "finalized");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
      // Create and detail share this code; only RESULT_OK reloads, so backing out leaves the list
      // and scroll position unchanged.
      if(requestCode == detailRequestCode) {
          if(resultCode == RESULT_OK) {
              reloadList();
          }
      } else if (requestCode == placesRequestCode) {
          if (resultCode == RESULT_OK) {
              // A chosen place replaces the search position and text, and the district filter goes
              // back to "any" before reloading page 0 with the new search.
              Place place = Autocomplete.getPlaceFromIntent(data);
              searchLatLng = place.getLatLng();
              searchText = place.getName().toString();
              searchBox.setText(place.getName());
              districtSpinner.setSelection(0); // default 0 = show all
              reloadList();
              AdManager.getInstance().showInterstitial(AdManager.AdUnit.kEnterListAfterSearchInterstitial);
              AppLogger.getInstance().logPage(this, "search place:" + place.getName() + " XY:" + place.getLatLng());
              AppLogger.getInstance().logSearch("ListPagePlaceSearch", place.getName().toString());
          } else if (resultCode == AutocompleteActivity.RESULT_ERROR) {
              // On an autocomplete error, an alert is shown, the search position and text are
              // cleared, and the list reloads without a place search.
              Autocomplete.getStatusFromIntent(data);
              (new LoadingHelper(this)).showAlert(getString(R.string.error), getString(R.string.errorUnexpected), null, SweetAlertDialog.ERROR_TYPE, null);
              searchLatLng = new LatLng(0,0);
              searchText = "";
              searchBox.setText(searchText);
              reloadList();
              AppLogger.getInstance().logPage(this, "search place error");
          } else if (resultCode == RESULT_CANCELED) {

              // Cancelling only logs; the current search and list stay as they were.
              AppLogger.getInstance().logPage(this, "search place canceled");
          }
      }
    }
}
