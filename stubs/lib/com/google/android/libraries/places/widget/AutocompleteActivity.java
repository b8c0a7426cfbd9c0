// Stand-in for the Google Places SDK's autocomplete screen (see api/Places.java for why). The
// user types; the list shows the places it holds (well-known Hong Kong places) whose English or
// Chinese name contains the text, those inside the request's location bias first. Tapping one,
// or the keyboard's search key, returns it with RESULT_OK; back gives RESULT_CANCELED; searching
// with no text, or opening it before Places is initialised, gives RESULT_ERROR with a Status.
package com.google.android.libraries.places.widget;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AutocompleteActivity extends Activity {
    public static final int RESULT_ERROR = 2;

    private static final class Entry {
        final String english;
        final String chinese;
        final LatLng latLng;

        Entry(String english, String chinese, double lat, double lng) {
            this.english = english;
            this.chinese = chinese;
            this.latLng = new LatLng(lat, lng);
        }
    }

    /**
     * The real SDK's autocomplete screen gets its predictions from the Places web service; this
     * stub needs no network and can only offer these twelve fixed places. Each query is a
     * case-insensitive substring match against a place's English name, or a plain substring match
     * against its Chinese name.
     */
    private static final Entry[] PLACES = {
            new Entry("Victoria Peak", "太平山頂", 22.2759, 114.1455),
            new Entry("Tsim Sha Tsui Clock Tower", "尖沙咀鐘樓", 22.2936, 114.1694),
            new Entry("Hong Kong International Airport", "香港國際機場", 22.3080, 113.9185),
            new Entry("Langham Place, Mong Kok", "旺角朗豪坊", 22.3184, 114.1686),
            new Entry("Times Square, Causeway Bay", "銅鑼灣時代廣場", 22.2782, 114.1822),
            new Entry("Hong Kong Convention and Exhibition Centre", "香港會議展覽中心", 22.2830, 114.1741),
            new Entry("Ocean Park", "海洋公園", 22.2467, 114.1757),
            new Entry("Hong Kong Disneyland", "香港迪士尼樂園", 22.3130, 114.0413),
            new Entry("New Town Plaza, Sha Tin", "沙田新城市廣場", 22.3817, 114.1885),
            new Entry("IFC Mall, Central", "中環國際金融中心商場", 22.2851, 114.1585),
            new Entry("Kai Tak Cruise Terminal", "啟德郵輪碼頭", 22.3060, 114.2135),
            new Entry("Tian Tan Buddha, Ngong Ping", "昂坪天壇大佛", 22.2540, 113.9050),
    };

    private final List<Entry> matches = new ArrayList<Entry>();
    private ArrayAdapter<String> adapter;
    private boolean chinese;
    private List<String> fields;
    private LatLng biasSouthwest;
    private LatLng biasNortheast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!Places.isInitialized()) {
            finishWithError(new Status(CommonStatusCodes.DEVELOPER_ERROR, "Places must be initialized first."));
            return;
        }
        Locale locale = Places.getLocale() != null ? Places.getLocale() : Locale.getDefault();
        chinese = "zh".equals(locale.getLanguage());
        fields = getIntent().getStringArrayListExtra(Autocomplete.EXTRA_FIELDS);
        biasSouthwest = getIntent().getParcelableExtra(Autocomplete.EXTRA_BIAS_SW);
        biasNortheast = getIntent().getParcelableExtra(Autocomplete.EXTRA_BIAS_NE);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.WHITE);

        final EditText query = new EditText(this);
        query.setSingleLine(true);
        query.setHint(chinese ? "搜尋" : "Search");
        query.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        layout.addView(query, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        ListView list = new ListView(this);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(adapter);
        layout.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(layout);

        query.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                filter(s.toString().trim());
            }
        });
        query.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (v.getText().toString().trim().isEmpty()) {
                    finishWithError(new Status(CommonStatusCodes.ERROR, "No search text."));
                } else if (!matches.isEmpty()) {
                    choose(matches.get(0));
                }
                return true;
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                choose(matches.get(position));
            }
        });
    }

    private void filter(String text) {
        matches.clear();
        adapter.clear();
        if (text.isEmpty()) {
            return;
        }
        String lower = text.toLowerCase(Locale.ROOT);
        List<Entry> outside = new ArrayList<Entry>();
        for (Entry entry : PLACES) {
            if (entry.english.toLowerCase(Locale.ROOT).contains(lower) || entry.chinese.contains(text)) {
                (inBias(entry.latLng) ? matches : outside).add(entry);
            }
        }
        matches.addAll(outside);
        for (Entry entry : matches) {
            adapter.add(chinese ? entry.chinese + "\n" + entry.english : entry.english + "\n" + entry.chinese);
        }
    }

    private boolean inBias(LatLng p) {
        return biasSouthwest == null || biasNortheast == null
                || (p.latitude >= biasSouthwest.latitude && p.latitude <= biasNortheast.latitude
                && p.longitude >= biasSouthwest.longitude && p.longitude <= biasNortheast.longitude);
    }

    private void choose(Entry entry) {
        Intent data = new Intent();
        // Of the requested fields, only NAME and LAT_LNG ever reach the result here. Any other
        // field the caller asks for, such as an address or place ID, is silently left out, unlike
        // the real SDK, which fills in every requested field it has. With no field list at all,
        // both extras are set.
        if (fields == null || fields.contains(Place.Field.NAME.name())) {
            data.putExtra(Autocomplete.EXTRA_NAME, chinese ? entry.chinese : entry.english);
        }
        if (fields == null || fields.contains(Place.Field.LAT_LNG.name())) {
            data.putExtra(Autocomplete.EXTRA_LAT_LNG, entry.latLng);
        }
        setResult(RESULT_OK, data);
        finish();
    }

    private void finishWithError(Status status) {
        setResult(RESULT_ERROR, new Intent().putExtra(Autocomplete.EXTRA_STATUS, status));
        finish();
    }
}
