/*
 * Runs a four-step form that adds a new parking or service place or edits an existing one, then
 * sends it to the server in a single request. onCreate reads the record and comparison ids from
 * the launching intent. For an edit, loadModifyRecords fetches three records before populateForm
 * runs; for a new place, populateForm runs at once. populateForm fills the text fields and the
 * "compare with last" labels, starts loadSelectObjects to fill the spinners, and asks for the map,
 * whose onMapReady places the pins. Next revalidates every earlier step and, on the last step,
 * confirms before submit reads all fields, newMarker and the optional picked photo.
 */
package com.velbevo.motopark.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Html;
import android.text.Html.ImageGetter;
import android.text.Html.TagHandler;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import cn.pedant.SweetAlert.SweetAlertDialog;
import cn.pedant.SweetAlert.SweetAlertDialog.OnSweetClickListener;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.velbevo.motopark.AppConstants.PlaceType;
import com.velbevo.motopark.AppConstants.ResultCode;
import com.velbevo.motopark.R;
import com.velbevo.motopark.core.ApiClient;
import com.velbevo.motopark.core.AppLogger;
import com.velbevo.motopark.core.ExitHandler;
import com.velbevo.motopark.core.LoadingHelper;
import com.velbevo.motopark.core.LocaleManager;
import com.velbevo.motopark.core.SessionManager;
import com.velbevo.motopark.model.ApiResponse;
import com.velbevo.motopark.model.ModifyRecord;
import com.velbevo.motopark.model.SelectOptions;
import com.velbevo.motopark.model.SelectOptions.Option;
import com.velbevo.motopark.utils.AppUtils;
import com.velbevo.motopark.utils.NoOpImageGetter;
import com.velbevo.motopark.utils.HtmlTagHandler;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Acts as the item-selected listener for all three spinners and as the map-ready callback, so
 * selection changes and map setup both arrive here rather than in separate listener objects.
 */
public class DataModifyAddEditActivity extends AppCompatActivity
		implements
			OnItemSelectedListener,
			OnMapReadyCallback {
	// UI references
	private Spinner typeSpinner;
	/**
	 * The three spinners stay null until setupSpinners runs inside the selection-list callback;
	 * the validators, submit and the visibility methods all read them through the adapter, so they
	 * depend on that load having finished.
	 */
	private Spinner districtSpinner;
	private Spinner petrolSpinner;
	/**
	 * Assigned only in onMapReady; the button handlers check it for null because they can be
	 * tapped before the map is ready.
	 */
	private GoogleMap map;
	/**
	 * Bound in populateForm, which for an edit runs only after the records load, so until then
	 * these references are null.
	 */
	EditText placeNameEnglish, placeNameChinese, addressEnglish, addressChinese, tel, nops, hourlyPrice, dayPrice, nightPrice, fullDayPrice, monthlyPrice, remark;
	LinearLayout nopsLayout, chargeLayout;
	Button selectPhotoButton;
	ImageView oldPhotoPreview, currentPhotoPreview;
	/**
	 * recordId 0 means adding a new place; a positive id loads the existing records for editing.
	 * compareId is passed through unchanged to compareModifyRecord.
	 */
	private int recordId = 0, compareId = 0;
	/**
	 * currentStep is a 0-based index: step n is shown by the layout group with id "step" + (n +
	 * 1), so totalSteps 4 means groups step1 to step4 must exist.
	 */
	private int currentStep = 0, totalSteps = 4;
	/**
	 * Set together in loadModifyRecords: record is the modified record being edited, compareRecord
	 * is the original one, and lastRecord supplies the text shown in the comparison labels; all
	 * stay null when adding.
	 */
	private ModifyRecord record = null, compareRecord = null, lastRecord = null;
	/**
	 * Both are passed to Html.fromHtml in formatCompare when the comparison labels are built.
	 */
	final TagHandler tagHandler = new HtmlTagHandler();
	final ImageGetter imageGetter = new NoOpImageGetter();
	/**
	 * Camera target and zoom applied first in onMapReady, before any pin or user location moves
	 * the camera.
	 */
	private double defaultLat = 22.3330139, defaultLng = 114.2072591;
	private float defaultZoom = 17f;
	/**
	 * newMarker is the pin whose position is validated and submitted; oldMarker only shows where
	 * compareRecord sits. Each is removed before being replaced, so the map holds at most one of
	 * each.
	 */
	private Marker newMarker = null, oldMarker = null;
	private final int modeNew = 0, modeEdit = 1;
	/**
	 * photoChanged turns true only when a picked image passes the size check; submit then writes
	 * and uploads the preview bitmap and treats the photo as a change. showUserLocation turns true
	 * only when location permission was already held when checked.
	 */
	private boolean photoChanged = false, showUserLocation = false;
	@Override
	protected void attachBaseContext(Context base) {
		// Wraps the base context through LocaleManager before the activity uses it, so string and
		// layout lookups go through the context that applyLocale returns.
		super.attachBaseContext(LocaleManager.getInstance().applyLocale(base));
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_data_modify_add_edit);
		// Extras are read on every creation, so a screen recreated from saved state (a rotation)
		// keeps its ids.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Bundle.getInt returns 0 for a missing key, so an intent without "tid" leaves
			// recordId at 0 and opens the add flow; the empty catch blocks also leave the default
			// 0.
			try {
				recordId = extras.getInt("tid");
			} catch (Exception e) {
			}
			try {
				compareId = extras.getInt("compareWith");
			} catch (Exception e) {
			}
		}
		AppLogger.getInstance().logMessage("DataModifyAddEditActivity");
		// Marks an exit as pending; submit clears it with updateExitPending(false) before leaving
		// through ExitHandler, both on the not-logged-in path and after a successful save.
		ExitHandler.getInstance().setExitPending(true);

		Button previousButton = (Button) this.findViewById(R.id.btnPrevious);
		previousButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Previous is disabled on the first step by updateStep, so this clamp is a second
				// guard that keeps currentStep from going below 0.
				if (currentStep <= 0)
					currentStep = 0;
				else
					currentStep--;
				updateStep();
			}
		});

		Button nextButton = (Button) this.findViewById(R.id.btnNext);
		nextButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// Checks are cumulative: every Next revalidates all steps up to the current one.
				// At currentStep 2, for example, type, name and pin are all checked again, and the
				// first failure shows an alert and keeps the user on the same step.
				if (currentStep >= 0) {
					if (!validateTypeStep())
						return;
				}
				if (currentStep >= 1) {
					if (!validateNameStep())
						return;
				}
				if (currentStep >= 2) {
					if (!validatePinStep())
						return;
				}

				// currentStep 3 (totalSteps - 1) is the last step; Next there opens a confirmation
				// instead of advancing. The first listener only closes the dialog, and only the
				// second one calls submit.
				if (currentStep >= totalSteps - 1) {
					// done
					LoadingHelper lh = new LoadingHelper(DataModifyAddEditActivity.this);
					lh.showConfirm(getString(R.string.comfirmSubmit), getString(R.string.confirmEditData), null, new OnSweetClickListener() {
						@Override
						public void onClick(SweetAlertDialog sDialog) {
							sDialog.dismissWithAnimation();
						}
					}, null, new OnSweetClickListener() {
						@Override
						public void onClick(SweetAlertDialog sDialog) {
							sDialog.dismissWithAnimation();
							submit();
						}
					});
				} else {
					currentStep++;
					updateStep();
				}
			}
		});

		// Shows step1 and disables Previous straight away, before any network data arrives.
		updateStep();

		// Editing loads the records first, and populateForm then loads the selection lists. Adding
		// sets up the form at once, with no record.
		if (recordId > 0) {
			// loadModifyRecords calls populateForm only when the server answers with success, so
			// on an error the edit form is never filled.
			loadModifyRecords();
		} else {
			populateForm();
		}
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		// Logs when the instance is garbage-collected, which shows whether finished screens are
		// released.
		AppLogger.getInstance().logPage(this, "finalized");
	}

	/**
	 * Starts the selection-list request first, which is asynchronous, then binds the views. The
	 * list callback uses the EditText and layout references this method sets, so they are ready by
	 * the time it runs on the main thread.
	 */
	void populateForm() {
		loadSelectObjects();

		this.placeNameEnglish = (EditText) this.findViewById(R.id.txtPlaceNameEnglish);
		this.placeNameChinese = (EditText) this.findViewById(R.id.txtPlaceNameChinese);
		this.addressEnglish = (EditText) this.findViewById(R.id.txtAddressEnglish);
		this.addressChinese = (EditText) this.findViewById(R.id.txtAddressChinese);
		this.tel = (EditText) this.findViewById(R.id.txtTel);
		this.nops = (EditText) this.findViewById(R.id.txtNops);
		this.hourlyPrice = (EditText) this.findViewById(R.id.txtHourly);
		this.dayPrice = (EditText) this.findViewById(R.id.txtDayPark);
		this.nightPrice = (EditText) this.findViewById(R.id.txtNightPark);
		this.fullDayPrice = (EditText) this.findViewById(R.id.txtFullDay);
		this.monthlyPrice = (EditText) this.findViewById(R.id.txtMonthly);
		this.remark = (EditText) this.findViewById(R.id.txtRemark);
		this.nopsLayout = (LinearLayout) this.findViewById(R.id.nopsLayout);
		this.chargeLayout = (LinearLayout) this.findViewById(R.id.chargeLayout);

		// Only in edit mode. Each text field is filled from record, and its comparison label
		// appears whenever the matching lastRecord field is non-empty; the label shows
		// lastRecord's text, not a before-and-after pair.
		if (record != null) {
			this.placeNameEnglish.setText(record.titleEnglish);
			if (!this.lastRecord.titleEnglish.equals("")) {
				TextView tv = (TextView) this.findViewById(R.id.txtPlaceNameEnglishDiff);
				tv.setVisibility(View.VISIBLE);
				tv.setText(formatCompare(this.lastRecord.titleEnglish));
			}

			this.placeNameChinese.setText(record.titleChinese);
			if (!this.lastRecord.titleChinese.equals("")) {
				TextView tv = (TextView) this.findViewById(R.id.txtPlaceNameChineseDiff);
				tv.setVisibility(View.VISIBLE);
				tv.setText(formatCompare(this.lastRecord.titleChinese));
			}

			this.addressEnglish.setText(record.addressEnglish);
			if (!this.lastRecord.addressEnglish.equals("")) {
				TextView tv = (TextView) this.findViewById(R.id.txtAddressEnglishDiff);
				tv.setVisibility(View.VISIBLE);
				tv.setText(formatCompare(this.lastRecord.addressEnglish));
			}

			this.addressChinese.setText(record.addressChinese);
			if (!this.lastRecord.addressChinese.equals("")) {
				TextView tv = (TextView) this.findViewById(R.id.txtAddressChineseDiff);
				tv.setVisibility(View.VISIBLE);
				tv.setText(formatCompare(this.lastRecord.addressChinese));
			}

			this.tel.setText(record.tel);
			if (!this.lastRecord.tel.equals("")) {
				TextView tv = (TextView) this.findViewById(R.id.txtTelDiff);
				tv.setVisibility(View.VISIBLE);
				tv.setText(formatCompare(this.lastRecord.tel));
			}

			this.nops.setText(String.format("%d", record.nops));
			// nops is a number, so its label compares compareRecord with record directly and shows
			// both values: an original of 10 and an edit of 12 reads "10 -> 12".
			if (this.compareRecord.nops != this.record.nops) {
				TextView tv = (TextView) this.findViewById(R.id.txtNopsDiff);
				tv.setVisibility(View.VISIBLE);
				tv.setText(formatCompare(String.format("%d -> %d", this.compareRecord.nops, this.record.nops)));
			}

			this.hourlyPrice.setText(record.priceHourly);
			if (!this.lastRecord.priceHourly.equals("")) {
				TextView tv = (TextView) this.findViewById(R.id.txtHourlyDiff);
				tv.setVisibility(View.VISIBLE);
				tv.setText(formatCompare(this.lastRecord.priceHourly));
			}

			this.dayPrice.setText(record.priceDay);
			if (!this.lastRecord.priceDay.equals("")) {
				TextView tv = (TextView) this.findViewById(R.id.txtDayParkDiff);
				tv.setVisibility(View.VISIBLE);
				tv.setText(formatCompare(this.lastRecord.priceDay));
			}

			this.nightPrice.setText(record.priceNight);
			if (!this.lastRecord.priceNight.equals("")) {
				TextView tv = (TextView) this.findViewById(R.id.txtNightParkDiff);
				tv.setVisibility(View.VISIBLE);
				tv.setText(formatCompare(this.lastRecord.priceNight));
			}

			this.fullDayPrice.setText(record.priceFullDay);
			if (!this.lastRecord.priceFullDay.equals("")) {
				TextView tv = (TextView) this.findViewById(R.id.txtFullDayDiff);
				tv.setVisibility(View.VISIBLE);
				tv.setText(formatCompare(this.lastRecord.priceFullDay));
			}

			this.monthlyPrice.setText(record.priceMonthly);
			if (!this.lastRecord.priceMonthly.equals("")) {
				TextView tv = (TextView) this.findViewById(R.id.txtMonthlyDiff);
				tv.setVisibility(View.VISIBLE);
				tv.setText(formatCompare(this.lastRecord.priceMonthly));
			}

			this.remark.setText(record.remark);
			if (!this.lastRecord.remark.equals("")) {
				TextView tv = (TextView) this.findViewById(R.id.txtRemarkDiff);
				tv.setVisibility(View.VISIBLE);
				tv.setText(formatCompare(this.lastRecord.remark));
			}
		}

		// getMapAsync later calls onMapReady on this activity; by then record and compareRecord
		// are already set for an edit, so the pins can be drawn.
		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
		mapFragment.getMapAsync(this);

		Button compareButton = (Button) this.findViewById(R.id.btnCompare);
		// Hidden when adding, and when the original record has coordinates 0,0; otherwise it pans
		// to the original position at zoom 17.
		if (recordId == 0 || (this.compareRecord != null && this.compareRecord.latitude == 0 && this.compareRecord.longitude == 0))
			compareButton.setVisibility(View.GONE);
		else {
			compareButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (compareRecord == null || map == null)
						return;
					map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(compareRecord.latitude, compareRecord.longitude), 17f));
				}
			});
		}

		// Only shown when editing; it pans to the current new pin, which may have been moved with
		// the update-location button.
		Button newLocationButton = (Button) this.findViewById(R.id.btnNewLocation);
		if (recordId == 0) {
			newLocationButton.setVisibility(View.GONE);
		} else {
			newLocationButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (newMarker == null || map == null)
						return;
					map.animateCamera(CameraUpdateFactory.newLatLngZoom(newMarker.getPosition(), 17f));
				}
			});
		}

		// When adding, the same button reads as a location confirmation. Either way, a tap drops
		// the new pin at the map's camera centre, replacing the previous one; that position is
		// what validatePinStep checks and submit sends.
		Button updateLocationButton = (Button) this.findViewById(R.id.btnUpdateLocation);
		if (recordId == 0)
			updateLocationButton.setText(getString(R.string.confirmLocation));
		updateLocationButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (map == null)
					return;
				LatLng centerPosition = map.getCameraPosition().target;
				if (newMarker != null) {
					newMarker.remove();
					newMarker = null;
				}
				newMarker = map.addMarker(new MarkerOptions().position(centerPosition).icon(BitmapDescriptorFactory.fromResource(R.drawable.data_pin_new)));
			}
		});

		this.selectPhotoButton = (Button) this.findViewById(R.id.btnSelectPhoto);
		this.oldPhotoPreview = (ImageView) this.findViewById(R.id.imgPreviewOld);
		this.currentPhotoPreview = (ImageView) this.findViewById(R.id.imgPreviewCurrent);
		// Photo selection goes through pickPhoto, which checks storage permission before opening
		// the gallery.
		this.selectPhotoButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				pickPhoto();
			}
		});

		// The old-photo preview appears only when the original record has a photo and it differs
		// from the edited record's photo; in add mode both records are null, so the preview layout
		// is hidden.
		if (this.compareRecord == null || this.record == null || this.compareRecord.photo.equals("") || this.compareRecord.photo.equals(this.record.photo))
			((LinearLayout) this.findViewById(R.id.layoutPreviewOld)).setVisibility(View.GONE);
		else
			Picasso.with(this).load("https://uploads.example/upload/parkspace/" + this.compareRecord.photo).into(this.oldPhotoPreview);

		// Shows the edited record's stored photo; a picked image later replaces it in
		// onActivityResult, and submit reads the upload bitmap back from this view.
		if (this.record != null && !this.record.photo.equals("")) {
			Picasso.with(this).load("https://uploads.example/upload/parkspace/" + this.record.photo).into(this.currentPhotoPreview);
		}
	}

	/**
	 * Looks each group up by name with getIdentifier, so the layout must define step1 to stepN.
	 * INVISIBLE keeps the hidden groups' space in the layout.
	 */
	void hideSteps() {
		for (int i = 0; i < totalSteps; i++) {
			ViewGroup step = (ViewGroup) this.findViewById(this.getResources().getIdentifier("step" + (i + 1), "id", this.getApplicationInfo().packageName));
			step.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Enables Previous on every step but the first, hides all step groups, then shows only the
	 * current one: currentStep 2 shows "step3".
	 */
	void updateStep() {
		Button previousButton = (Button) this.findViewById(R.id.btnPrevious);
		if (this.currentStep == 0) {
			previousButton.setEnabled(false);
		} else {
			previousButton.setEnabled(true);
		}

		Button nextButton = (Button) this.findViewById(R.id.btnNext);
		if (this.currentStep == totalSteps) {
			nextButton.setEnabled(false);
		} else {
			nextButton.setEnabled(true);
		}

		hideSteps();
		ViewGroup step = (ViewGroup) this.findViewById(this.getResources().getIdentifier("step" + (currentStep + 1), "id", this.getApplicationInfo().packageName));
		step.setVisibility(View.VISIBLE);
	}

	/**
	 * Shows a loading dialog until the answer arrives. On a non-success result or a network
	 * failure, the confirm dialog's first listener closes the activity and the second retries by
	 * calling this method again.
	 */
	void loadSelectObjects() {
		final LoadingHelper loading = new LoadingHelper(this);
		loading.showLoading();

		ApiClient.getInstance().getSelectObjects(new ApiClient.SelectObjectCallback() {
			@Override
			public void onSelectObjectSuccess(ApiResponse r, SelectOptions selectOptions) {
				loading.dismissLoading();
				if (r.result != ResultCode.KEY_SUCCESS) {
					AppLogger.getInstance().logPage(DataModifyAddEditActivity.this, "get selection object failed");
					LoadingHelper loadingHelper = new LoadingHelper(DataModifyAddEditActivity.this);
					loadingHelper.showConfirm(getString(R.string.error), getString(R.string.errorRetry), null, new OnSweetClickListener() {
						@Override
						public void onClick(SweetAlertDialog sDialog) {
							sDialog.dismiss();
							finish();
						}
					}, null, new OnSweetClickListener() {
						@Override
						public void onClick(SweetAlertDialog sDialog) {
							sDialog.dismissWithAnimation();
							loadSelectObjects();
						}
					});
				} else {
					// The option's id field is what is matched in all three lists: types, districts
					// and petrol brands.
					ArrayList<Option> typeList = null, districtList = null, petrolBrandList = null;
					// Each list is handled in its own try, so an exception while building one
					// comparison label does not stop the other lists from being prepared. A list
					// that is already assigned and has its empty entry added is still passed to
					// setupSpinners.
					try {
						typeList = selectOptions.types;
						// A "please select" entry with id 0 is inserted at position 0. The
						// validators and submit() treat position 0 as nothing chosen, and indexOf
						// falls back to this entry for unknown ids.
						Option emptySelect = new Option();
						emptySelect.id = 0;
						emptySelect.label = getString(R.string.pleaseSelect);
						typeList.add(0, emptySelect);

						// A label appears only when the original id is non-zero and differs from
						// the edited one. Both names come from indexOf, which falls back to the
						// empty entry. In add mode both records are null, so this line throws and
						// the catch skips the label after the list is ready.
						if (compareRecord.typeId != record.typeId && compareRecord.typeId != 0) {
							TextView tv = (TextView) findViewById(R.id.txtTypeDiff);
							tv.setVisibility(View.VISIBLE);
							tv.setText(formatCompare(String.format("%s -> %s", typeList.get(indexOf(typeList, compareRecord.typeId)).label, typeList.get(indexOf(typeList, record.typeId)).label)));
						}

					} catch (Exception e) {
					}

					try {
						districtList = selectOptions.districts;
						Option emptySelect = new Option();
						emptySelect.id = 0;
						emptySelect.label = getString(R.string.pleaseSelect);
						districtList.add(0, emptySelect);

						if (compareRecord.districtId != record.districtId && compareRecord.districtId != 0) {
							TextView tv = (TextView) findViewById(R.id.txtDistrictDiff);
							tv.setVisibility(View.VISIBLE);
							tv.setText(formatCompare(String.format("%s -> %s", districtList.get(indexOf(districtList, compareRecord.districtId)).label, districtList.get(indexOf(districtList, record.districtId)).label)));
						}

					} catch (Exception e) {
					}

					try {
						petrolBrandList = selectOptions.petrolBrands;
						Option emptySelect = new Option();
						emptySelect.id = 0;
						emptySelect.label = getString(R.string.pleaseSelect);
						petrolBrandList.add(0, emptySelect);

						if (compareRecord.oilBrandId != record.oilBrandId && compareRecord.oilBrandId != 0) {
							TextView tv = (TextView) findViewById(R.id.txtPetrolDiff);
							tv.setVisibility(View.VISIBLE);
							tv.setText(formatCompare(String.format("%s -> %s", petrolBrandList.get(indexOf(petrolBrandList, compareRecord.oilBrandId)).label, petrolBrandList.get(indexOf(petrolBrandList, record.oilBrandId)).label)));
						}

					} catch (Exception e) {
					}

					// setupSpinners has to come first because updatePetrolVisibility reads the
					// type spinner's adapter and selection.
					setupSpinners(typeList, districtList, petrolBrandList);
					updatePetrolVisibility();
				}
			}

			@Override
			public void onSelectObjectFailure(int status, String errorString) {
				AppLogger.getInstance().logPage(DataModifyAddEditActivity.this, "onFailed: " + errorString);
				loading.dismissLoading();
				LoadingHelper loadingHelper = new LoadingHelper(DataModifyAddEditActivity.this);
				loadingHelper.showConfirm(getString(R.string.error), getString(R.string.errorRetry), null, new OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog sDialog) {
						sDialog.dismiss();
						finish();
					}
				}, null, new OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog sDialog) {
						sDialog.dismissWithAnimation();
						loadSelectObjects();
					}
				});
			}
		});
	}

	/**
	 * Binds each spinner only when its list is non-null and restores the record's choice through
	 * indexOf. Type is restored only for a positive typeId; district and petrol are always set,
	 * and id 0 maps to position 0 anyway.
	 */
	void setupSpinners(ArrayList<Option> typeList, ArrayList<Option> districtList, ArrayList<Option> petrolBrandList) {

		if (typeList != null) {
			this.typeSpinner = (Spinner) this.findViewById(R.id.spinnerType);
			this.typeSpinner.setOnItemSelectedListener(this);
			OptionSpinnerAdapter adapter = new OptionSpinnerAdapter(getApplicationContext(), typeList);
			this.typeSpinner.setAdapter(adapter);
			try {
				if (record != null && record.typeId > 0) {
					typeSpinner.setSelection(indexOf(typeList, record.typeId));
				}
			} catch (Exception e) {
			}
		}

		if (districtList != null) {
			this.districtSpinner = (Spinner) this.findViewById(R.id.spinnerDistrict);
			this.districtSpinner.setOnItemSelectedListener(this);
			OptionSpinnerAdapter adapter = new OptionSpinnerAdapter(getApplicationContext(), districtList);
			this.districtSpinner.setAdapter(adapter);
			try {
				if (record != null) {
					districtSpinner.setSelection(indexOf(districtList, record.districtId));
				}
			} catch (Exception e) {
			}
		}

		if (petrolBrandList != null) {
			this.petrolSpinner = (Spinner) this.findViewById(R.id.spinnerPetrol);
			this.petrolSpinner.setOnItemSelectedListener(this);
			OptionSpinnerAdapter adapter = new OptionSpinnerAdapter(getApplicationContext(), petrolBrandList);
			this.petrolSpinner.setAdapter(adapter);
			try {
				if (record != null) {
					petrolSpinner.setSelection(indexOf(petrolBrandList, record.oilBrandId));
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Linear search on the option id field, returning the first match. When no option has the id,
	 * it returns 0, the empty entry; id 7 in a list without it selects position 0.
	 */
	int indexOf(ArrayList<Option> list, int id) {
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).id == id) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * selectedTypeId stays 0 if the type spinner or its adapter is not ready, because the
	 * exception is swallowed. When another type is chosen, the petrol spinner is reset to position
	 * 0, so a hidden brand is neither validated nor sent; submit then sends oilbrand 0.
	 */
	void updatePetrolVisibility() {
		int selectedTypeId = 0;
		try {
			selectedTypeId = ((Option) typeSpinner.getAdapter().getItem(typeSpinner.getSelectedItemPosition())).id;
		} catch (Exception e) {
		}
		updateLayoutVisibility();
		LinearLayout petrolLayout = (LinearLayout) this.findViewById(R.id.layerPetrol);
		if (selectedTypeId == PlaceType.PETROL_ID.getId()) {
			this.petrolSpinner.setVisibility(View.VISIBLE);
			petrolLayout.setVisibility(View.VISIBLE);
		} else {
			this.petrolSpinner.setSelection(0);
			this.petrolSpinner.setVisibility(View.INVISIBLE);
			petrolLayout.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		updatePetrolVisibility();

	}
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	/**
	 * MCS and PCS show only the count section; MCP and PCP show count and charges; PETROL and
	 * SPEEDING_CAMERA hide both. Any other id, including 0 for the empty entry, leaves both
	 * sections as they were.
	 */
	private void updateLayoutVisibility() {
		if (((Option) typeSpinner.getAdapter().getItem(typeSpinner.getSelectedItemPosition())).id == PlaceType.MCS_ID.getId()) {
			this.nopsLayout.setVisibility(View.VISIBLE);
			this.chargeLayout.setVisibility(View.GONE);
		} else if (((Option) typeSpinner.getAdapter().getItem(typeSpinner.getSelectedItemPosition())).id == PlaceType.MCP_ID.getId()) {
			this.nopsLayout.setVisibility(View.VISIBLE);
			this.chargeLayout.setVisibility(View.VISIBLE);
		} else if (((Option) typeSpinner.getAdapter().getItem(typeSpinner.getSelectedItemPosition())).id == PlaceType.PCS_ID.getId()) {
			this.nopsLayout.setVisibility(View.VISIBLE);
			this.chargeLayout.setVisibility(View.GONE);
		} else if (((Option) typeSpinner.getAdapter().getItem(typeSpinner.getSelectedItemPosition())).id == PlaceType.PCP_ID.getId()) {
			this.nopsLayout.setVisibility(View.VISIBLE);
			this.chargeLayout.setVisibility(View.VISIBLE);
		} else if (((Option) typeSpinner.getAdapter().getItem(typeSpinner.getSelectedItemPosition())).id == PlaceType.PETROL_ID.getId()) {
			this.nopsLayout.setVisibility(View.GONE);
			this.chargeLayout.setVisibility(View.GONE);
		} else if (((Option) typeSpinner.getAdapter().getItem(typeSpinner.getSelectedItemPosition())).id == PlaceType.SPEEDING_CAMERA_ID.getId()) {
			this.nopsLayout.setVisibility(View.GONE);
			this.chargeLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Adapts the option list to spinner rows. It holds the list passed to it, including the empty
	 * entry added at position 0, so positions match the indexes that indexOf returns.
	 */
	public class OptionSpinnerAdapter extends BaseAdapter {
		Context context;
		ArrayList<Option> items = null;
		LayoutInflater inflater;
		public OptionSpinnerAdapter(Context context, ArrayList<Option> items) {

			this.context = context;
			this.items = items;
			inflater = LayoutInflater.from(context);

		}
		@Override
		public int getCount() {
			return items.size();
		}
		@Override
		public Object getItem(int position) {
			return items.get(position);
		}
		@Override
		public long getItemId(int position) {
			// Every row reports id 0. Callers use the option's id field instead.
			return 0;
		}
		/**
		 * Inflates a new row on every call without reusing the passed view. BaseAdapter's
		 * getDropDownView delegates to getView, so drop-down rows use the same layout.
		 */
		@Override
		public View getView(int i, View view, ViewGroup parent) {

			view = inflater.inflate(R.layout.list_spinner_items, null);

			TextView text = (TextView) view.findViewById(R.id.text);
			text.setText(items.get(i).label);

			return view;
		}

	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		map = googleMap;
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(defaultLat, defaultLng), defaultZoom));

		if (this.compareRecord != null) {
			LatLng compareLatLng = new LatLng(this.compareRecord.latitude, this.compareRecord.longitude - 0.000001);
			if (oldMarker != null) {
				oldMarker.remove();
				oldMarker = null;
			}
			oldMarker = map.addMarker(new MarkerOptions().position(compareLatLng).icon(BitmapDescriptorFactory.fromResource(R.drawable.data_pin_old)));
		}

		if (this.record != null) {
			LatLng recordLatLng = new LatLng(this.record.latitude, this.record.longitude);
			if (newMarker != null) {
				newMarker.remove();
				newMarker = null;
			}
			// Only in edit mode. When adding, newMarker stays null until the update-location
			// button is used, and validatePinStep blocks the pin step until then.
			newMarker = map.addMarker(new MarkerOptions().position(recordLatLng).icon(BitmapDescriptorFactory.fromResource(R.drawable.data_pin_new)));
		}

		// Runs after the map is assigned, because moveToUserLocation uses map directly.
		checkLocationPermission();
	}

	/**
	 * Asks only for the location permissions not yet held. If the system says a rationale should
	 * be shown, only an alert appears and nothing is requested. Otherwise the request uses code 0,
	 * which onRequestPermissionsResult matches. When both permissions are already held, the user
	 * location is shown straight away.
	 */
	private void checkLocationPermission() {
		// no fine, need ask for fine, no coarse, need ask for coarse location
		String[] permList = null;
		if (ContextCompat.checkSelfPermission(DataModifyAddEditActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(DataModifyAddEditActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			permList = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
		} else {
			if (ContextCompat.checkSelfPermission(DataModifyAddEditActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				permList = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
			} else if (ContextCompat.checkSelfPermission(DataModifyAddEditActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				permList = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION};
			}
		}
		if (permList != null) {
			boolean shouldShowRationale = false;
			for (int i = 0; i < permList.length; i++) {
				if (ActivityCompat.shouldShowRequestPermissionRationale(DataModifyAddEditActivity.this, permList[i])) {
					shouldShowRationale = true;
				}
			}
			if (shouldShowRationale) {
				AppLogger.getInstance().logPage(this, "shouldShowRequestPermissionRationale?");
				LoadingHelper loadingHelper = new LoadingHelper(this);
				loadingHelper.showAlert(getString(R.string.locationDisabled), getString(R.string.locationDisabledSolution), null, SweetAlertDialog.WARNING_TYPE, new OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog sDialog) {
						sDialog.dismiss();
					}
				});
			} else {
				AppLogger.getInstance().logPage(this, "request permission now");
				ActivityCompat.requestPermissions(this, permList, 0);
			}
		} else {
			showUserLocation = true;
			moveToUserLocation();
		}
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String permissions[], final int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		switch (requestCode) {
			case 0 : {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					moveToUserLocation();
				} else {
					moveToUserLocation();
				}
				break;
			}
			case 1 : {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					openGallery();
				} else {
					showPhotoPermissionDenied();
				}
				break;
			}
		}
	}

	/**
	 * Sends recordId and compareId to compareModifyRecord. On success it stores all three records
	 * and fills the form. A login failure asks for login and closes the screen. Any other result
	 * shows an error and leaves the form empty; a network failure offers to close or retry.
	 */
	void loadModifyRecords() {
		final LoadingHelper loading = new LoadingHelper(this);
		loading.showLoading();

		ApiClient.getInstance().compareModifyRecord(recordId, compareId, new ApiClient.ComparisonCallback() {
			@Override
			public void onComparisonSuccess(ApiResponse r, ModifyRecord modifyRecord, ModifyRecord originalRecord, ModifyRecord lastRecord) {
				loading.dismissLoading();
				if (r.result == ResultCode.KEY_SUCCESS) {
					record = modifyRecord;
					compareRecord = originalRecord;
					DataModifyAddEditActivity.this.lastRecord = lastRecord;
					populateForm();
				} else if (r.result == ResultCode.KEY_LOGIN_FAIL) {
					SessionManager.getInstance().requireLogin(DataModifyAddEditActivity.this);
					finish();
				} else {
					new LoadingHelper(DataModifyAddEditActivity.this).showAlert(getString(R.string.error), getString(R.string.errorUnexpected), null, SweetAlertDialog.ERROR_TYPE, null);
				}

			}

			@Override
			public void onComparisonFailure(int status, String errorString) {
				loading.dismissLoading();
				LoadingHelper loadingHelper = new LoadingHelper(DataModifyAddEditActivity.this);
				loadingHelper.showConfirm(getString(R.string.error), getString(R.string.errorRetry), null, new OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog sDialog) {
						sDialog.dismiss();
						finish();
					}
				}, null, new OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog sDialog) {
						sDialog.dismissWithAnimation();
						loadModifyRecords();
					}
				});
			}
		});
	}

	/**
	 * Enables the map's location layer when either location permission is held. When adding, and
	 * only if showUserLocation is set, one network-provider fix pans the camera to the device at
	 * zoom 17; any exception, such as a missing permission, is logged. When editing, the camera
	 * pans to the record's position.
	 */
	void moveToUserLocation() {
		// move to user location
		if (ContextCompat.checkSelfPermission(DataModifyAddEditActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(DataModifyAddEditActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			map.setMyLocationEnabled(true);
		}
		if (recordId == 0) {
			try {
				if (showUserLocation) {
					LocationManager lm = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
					lm.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, new LocationListener() {
						@Override
						public void onLocationChanged(Location location) {
							AppLogger.getInstance().logPage(DataModifyAddEditActivity.this, "goto user location");
							map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 17f));
						}
						@Override
						public void onStatusChanged(String provider, int status, Bundle extras) {
						}
						@Override
						public void onProviderEnabled(String provider) {
						}
						@Override
						public void onProviderDisabled(String provider) {
						}
					}, null);
				} else {
					AppLogger.getInstance().logPage(this, "can not detect user location");
				}
			} catch (Exception e) {
				AppLogger.getInstance().logPage(this, "do not have permission to get the user location");
			}
		} else if (this.record != null && map != null) {
			map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(this.record.latitude, this.record.longitude), 17f));
		}
	}

	/**
	 * Needs READ_EXTERNAL_STORAGE. If a rationale should be shown, the denied alert appears
	 * without a request; otherwise request code 1 is used, which onRequestPermissionsResult routes
	 * to openGallery or the alert.
	 */
	private void pickPhoto() {
		String[] permList = null;
		if (ContextCompat.checkSelfPermission(DataModifyAddEditActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			permList = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
		}
		if (permList != null) {
			boolean shouldShowRationale = false;
			for (int i = 0; i < permList.length; i++) {
				if (ActivityCompat.shouldShowRequestPermissionRationale(DataModifyAddEditActivity.this, permList[i])) {
					shouldShowRationale = true;
				}
			}
			if (shouldShowRationale) {
				AppLogger.getInstance().logPage(this, "shouldShowRequestPermissionRationale?");
				showPhotoPermissionDenied();
			} else {
				AppLogger.getInstance().logPage(this, "request permission now");
				ActivityCompat.requestPermissions(this, permList, 1);
			}
		} else {
			openGallery();
		}
	}

	private void showPhotoPermissionDenied() {
		LoadingHelper loadingHelper = new LoadingHelper(this);
		loadingHelper.showAlert(getString(R.string.readPhotoDisabled), getString(R.string.readPhotoDisabledSolution), null, SweetAlertDialog.WARNING_TYPE, new OnSweetClickListener() {
			@Override
			public void onClick(SweetAlertDialog sDialog) {
				sDialog.dismiss();
			}
		});
	}

	/**
	 * Request code 1 is shared with onActivityResult, which only handles that code.
	 */
	private void openGallery() {
		Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(i, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1) {
			if (resultCode == RESULT_OK) {
				Uri selectedImage = null;
				try {
					AppLogger.getInstance().logPage(this, "selected photo");
					selectedImage = data.getData();
					Bitmap bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), selectedImage);
					int width = bitmap.getWidth();
					int height = bitmap.getHeight();
					if (width < 700 || height < 700) {
						LoadingHelper loadingHelper = new LoadingHelper(this);
						loadingHelper.showAlert(getString(R.string.photoLibrary), getString(R.string.photoTooSmall), null, SweetAlertDialog.ERROR_TYPE, new OnSweetClickListener() {
							@Override
							public void onClick(SweetAlertDialog sDialog) {
								sDialog.dismiss();
							}
						});
					} else {
						this.photoChanged = true;
						this.currentPhotoPreview.setImageBitmap(AppUtils.scaleBitmap(bitmap, 700, 700));
					}
				} catch (Exception e) {
					AppLogger.getInstance().logPage(this, "select photo error:" + e);
				}
			}
		}
	}

	void submit() {
		// Without a session, the pending exit is cleared, the app exit runs and login is
		// requested; nothing is sent.
		if (!SessionManager.getInstance().isLoggedIn()) {
			ExitHandler.getInstance().updateExitPending(false);
			ExitHandler.getInstance().exitApp(this);
			SessionManager.getInstance().requireLogin(this);
			return;
		}

		// Position 0 is the empty entry, so id 0 is sent when no brand is chosen or the petrol
		// section is hidden.
		int selectedPetrolBrandId = 0;
		if (this.petrolSpinner.getSelectedItemPosition() == 0) {
			selectedPetrolBrandId = 0;
		} else
			selectedPetrolBrandId = ((Option) petrolSpinner.getAdapter().getItem(petrolSpinner.getSelectedItemPosition())).id;

		// check if changes made
		if (this.recordId > 0
				&& (this.placeNameEnglish.getText().toString().trim().equals(this.record.titleEnglish)
						&& this.placeNameChinese.getText().toString().trim().equals(this.record.titleChinese)
						&& (((Option) typeSpinner.getAdapter().getItem(typeSpinner.getSelectedItemPosition())).id == this.record.typeId)
						&& (selectedPetrolBrandId == this.record.oilBrandId)
						&& (((Option) districtSpinner.getAdapter().getItem(districtSpinner.getSelectedItemPosition())).id == this.record.districtId)
						&& this.nops.getText().toString().trim().equals(String.format("%d", this.record.nops))
						&& this.addressEnglish.getText().toString().trim().equals(this.record.addressEnglish)
						&& this.addressChinese.getText().toString().trim().equals(this.record.addressChinese)
						&& (this.newMarker.getPosition().latitude == this.record.latitude)
						&& (this.newMarker.getPosition().longitude == this.record.longitude)
						&& this.hourlyPrice.getText().toString().trim().equals(this.record.priceHourly)
						&& this.dayPrice.getText().toString().trim().equals(this.record.priceDay)
						&& this.nightPrice.getText().toString().trim().equals(this.record.priceNight)
						&& this.fullDayPrice.getText().toString().trim().equals(this.record.priceFullDay)
						&& this.monthlyPrice.getText().toString().trim().equals(this.record.priceMonthly)
						&& this.tel.getText().toString().trim().equals(this.record.tel)
						&& this.remark.getText().toString().trim().equals(this.record.remark)
						&& !this.photoChanged)) {
			// Reached only when editing and every trimmed field, every spinner id, the pin's exact
			// coordinates and the photo flag match record. Adding a place (recordId 0) skips this
			// check.
			LoadingHelper lh = new LoadingHelper(this);
			lh.showAlert(getString(R.string.error), getString(R.string.noChanges), null, SweetAlertDialog.ERROR_TYPE, null);
			return;
		}

		// The same request serves add and edit: id carries recordId, so it is 0 for a new place.
		RequestParams params = new RequestParams();
		params.put("id", String.format("%d", this.recordId));
		params.put("title_e", this.placeNameEnglish.getText().toString().trim());
		params.put("title_c", this.placeNameChinese.getText().toString().trim());
		params.put("type", String.format("%d", ((Option) typeSpinner.getAdapter().getItem(typeSpinner.getSelectedItemPosition())).id));
		params.put("oilbrand", String.format("%d", selectedPetrolBrandId));
		params.put("district", String.format("%d", ((Option) districtSpinner.getAdapter().getItem(districtSpinner.getSelectedItemPosition())).id));
		params.put("nops", this.nops.getText().toString().trim());
		params.put("address_e", this.addressEnglish.getText().toString().trim());
		params.put("address_c", this.addressChinese.getText().toString().trim());
		// Locale.US keeps a dot as decimal separator, and %f gives six decimals: a latitude of
		// 22.3330139 is sent as "22.333014". map_x carries latitude and map_y carries longitude.
		params.put("map_x", String.format(Locale.US, "%f", this.newMarker.getPosition().latitude));
		params.put("map_y", String.format(Locale.US, "%f", this.newMarker.getPosition().longitude));
		params.put("price_hr", this.hourlyPrice.getText().toString().trim());
		params.put("price_day", this.dayPrice.getText().toString().trim());
		params.put("price_night", this.nightPrice.getText().toString().trim());
		params.put("price_fullday", this.fullDayPrice.getText().toString().trim());
		params.put("price_month", this.monthlyPrice.getText().toString().trim());
		params.put("tel", this.tel.getText().toString().trim());
		params.put("remark", this.remark.getText().toString().trim());
		if (SessionManager.getInstance().isLoggedIn()) {
			params.put("sessionID", SessionManager.getInstance().getCurrentUser().sessionID);
		}
		Bitmap bitmap = null;
		File fileToUpload = null;
		// The preview bitmap is saved as a quality-100 JPEG to the private file uploadFile.jpg,
		// overwriting any earlier one. If the photo did not change or writing fails, fileToUpload
		// stays null and the request is still sent.
		if (this.photoChanged) {
			try {
				bitmap = ((BitmapDrawable) this.currentPhotoPreview.getDrawable()).getBitmap();
				FileOutputStream fos = openFileOutput("uploadFile.jpg", MODE_PRIVATE);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				fos.close();
				fileToUpload = new File(getFilesDir(), "uploadFile.jpg");
			} catch (Exception e) {
				AppLogger.getInstance().logPage(this, "bitmap error:" + e);
			}
		}

		final LoadingHelper loading = new LoadingHelper(this);
		loading.showLoading();

		// A success result shows the success dialog. A login failure asks for login and keeps the
		// screen open. Any other result or a network failure shows the generic error alert.
		ApiClient.getInstance().addNewPark(fileToUpload, params, new ApiClient.ResultCallback() {
			@Override
			public void onResultSuccess(ApiResponse r) {
				loading.dismissLoading();
				if (r.result == ResultCode.KEY_SUCCESS) {
					LoadingHelper loadingHelper = new LoadingHelper(DataModifyAddEditActivity.this);
					loadingHelper.showAlert(getString(R.string.addEdit), getString(R.string.success), null, SweetAlertDialog.SUCCESS_TYPE, new OnSweetClickListener() {
						@Override
						public void onClick(SweetAlertDialog sDialog) {
							sDialog.dismiss();
							// Navigation happens only after the success dialog is closed.
							// showFeedbackPrompt below runs at once, without waiting for it.
							ExitHandler.getInstance().updateExitPending(false);
							ExitHandler.getInstance().handleExit(DataModifyAddEditActivity.this);
							Intent nextActivity = new Intent();
							nextActivity.setClass(DataModifyAddEditActivity.this, ListActivity.class);
							startActivity(nextActivity);
						}
					});
					AppUtils.showFeedbackPrompt(DataModifyAddEditActivity.this);
				} else if (r.result == ResultCode.KEY_LOGIN_FAIL) {
					SessionManager.getInstance().requireLogin(DataModifyAddEditActivity.this);
				} else {
					new LoadingHelper(DataModifyAddEditActivity.this).showAlert(getString(R.string.addEdit), getString(R.string.error), null, SweetAlertDialog.ERROR_TYPE, null);
				}
			}
			@Override
			public void onResultFailure(int status, String errorString) {
				loading.dismissLoading();
				new LoadingHelper(DataModifyAddEditActivity.this).showAlert(getString(R.string.addEdit), getString(R.string.error), null, SweetAlertDialog.ERROR_TYPE, null);
			}
		});
	}

	/**
	 * Checks in order and reports only the first problem: type chosen, district chosen, then a
	 * petrol brand when the type is PETROL_ID. Position 0 means nothing chosen.
	 */
	boolean validateTypeStep() {
		int errorMessageId = 0;
		if (this.typeSpinner.getSelectedItemPosition() == 0) {
			errorMessageId = R.string.emptyType;
		} else if (this.districtSpinner.getSelectedItemPosition() == 0) {
			errorMessageId = R.string.emptyDistrict;
		} else if (((Option) typeSpinner.getAdapter().getItem(typeSpinner.getSelectedItemPosition())).id == PlaceType.PETROL_ID.getId() && this.petrolSpinner.getSelectedItemPosition() == 0)
			errorMessageId = R.string.emptyPetrol;

		if (errorMessageId != 0) {
			new LoadingHelper(this).showAlert(getString(R.string.error), getString(errorMessageId), null, SweetAlertDialog.ERROR_TYPE, null);
			return false;
		}

		return true;
	}

	/**
	 * Both names must be non-empty after trimming. Addresses, prices, phone and remark are not
	 * checked at any step.
	 */
	boolean validateNameStep() {
		int errorMessageId = 0;
		if (this.placeNameEnglish.getText().toString().trim().equals("") || this.placeNameChinese.getText().toString().trim().equals("")) {
			errorMessageId = R.string.emptyPlaceName;
		}
		if (errorMessageId != 0) {
			new LoadingHelper(this).showAlert(getString(R.string.error), getString(errorMessageId), null, SweetAlertDialog.ERROR_TYPE, null);
			return false;
		}

		return true;
	}

	/**
	 * Only checks that a new pin exists, not where it is; in edit mode the record's pin already
	 * counts.
	 */
	boolean validatePinStep() {
		int errorMessageId = 0;
		if (this.newMarker == null) {
			errorMessageId = R.string.emptyPin;
		}
		if (errorMessageId != 0) {
			new LoadingHelper(this).showAlert(getString(R.string.error), getString(errorMessageId), null, SweetAlertDialog.ERROR_TYPE, null);
			return false;
		}

		return true;
	}

	/**
	 * Turns CRLF or LF line breaks into <br> and puts the compareWithLast string and a line break
	 * in front: "A\nB" becomes that string, <BR>, "A<br>B". The rest of the text is parsed as HTML
	 * as it stands.
	 */
	private Spanned formatCompare(String compareText) {

		String htmlText = compareText.replaceAll("(\r\n|\n)", "<br>");

		return Html.fromHtml(getString(R.string.compareWithLast) + "<BR>" + htmlText, this.imageGetter, this.tagHandler);
	}
	@Override
	public void onBackPressed() {
		// Back goes through ExitHandler instead of the default behaviour; super is not
		// called.
		ExitHandler.getInstance().exitApp(this);
	}
}
