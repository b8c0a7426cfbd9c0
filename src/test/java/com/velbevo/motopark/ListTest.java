package com.velbevo.motopark;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

import java.util.List;

import standin.Host;
import standin.server.StandInServer;

public class ListTest extends ParkingCase {

    /** LIST: the server's places a page at a time, until a page with nothing more ends the paging. */
    @Test
    public void listPagesThroughEveryPlaceThenStops() {
        Activity list = openList();
        assertNull(Host.nextStarted());
        RecyclerView rv = rows(list);
        assertEquals(11, rv.getAdapter().getItemCount()); // the first page and its "loading" row
        List<String> titles = allRows(rv);
        assertEquals(15, titles.size());
        assertEquals("Fleming Road Motorcycle Parking", titles.get(0));
        View row = row(rv, 14);
        assertEquals("Yuen Long", text(row, R.id.district));
        assertEquals("10 spaces", text(row, R.id.extraDescription));
    }

    /** Type, district and petrol filters narrow the rows, each "any" row undoes its filter, and the petrol filter only shows (and only counts) for the petrol type. */
    @Test
    public void filtersAndTheirAnyRows() {
        Activity list = openList();
        RecyclerView rv = rows(list);
        Spinner type = list.findViewById(R.id.spinnerType), district = list.findViewById(R.id.spinnerDistrict), petrol = list.findViewById(R.id.spinnerPetrol);
        assertEquals(7, type.getAdapter().getCount());
        assertEquals(11, district.getAdapter().getCount());
        assertEquals(View.INVISIBLE, petrol.getVisibility());

        select(type, "Petrol Station");
        assertEquals(View.VISIBLE, petrol.getVisibility());
        assertEquals(asList("Shell Kwun Tong Road", "Esso Sha Tin Wai Road", "Caltex Castle Peak Road"), allRows(rv));
        StandInServer.hold("action=getMotoData");
        select(petrol, "Shell"); // its page is still on the way when the user picks another brand
        Host.waitFor(StandInServer::held);
        select(petrol, "Esso");
        assertEquals(asList("Esso Sha Tin Wai Road"), allRows(rv));
        StandInServer.release();

        select(type, "Motorcycle Street Parking");
        assertEquals(View.INVISIBLE, petrol.getVisibility());
        assertEquals(0, petrol.getSelectedItemPosition());
        List<String> motorcycleStreet = allRows(rv);
        assertEquals(4, motorcycleStreet.size());
        select(district, "Wan Chai");
        assertEquals(asList("Fleming Road Motorcycle Parking"), allRows(rv));
        select(district, "Any district");
        assertEquals(motorcycleStreet, allRows(rv));
        select(type, "Any type");
        assertEquals(15, allRows(rv).size());
    }

    /** The window changing size (as in split screen) before the filter lists arrive: the list still loads. */
    @Test
    public void sizeChangeBeforeTheFiltersArrive() {
        StandInServer.hold("action=getSelectObject");
        Activity list = openFromHome(3);
        Host.waitFor(StandInServer::held);
        list.onConfigurationChanged(new Configuration(list.getResources().getConfiguration()));
        StandInServer.release();
        Host.waitFor(() -> rows(list).getAdapter().getItemCount() > 1);
    }

    /** Search text and a place search reload from the first page; a place lists the nearest first, whatever the district filter was; a failed place search goes back to the whole list. */
    @Test
    public void searchTextAndPlaceSearch() {
        Activity list = openList();
        RecyclerView rv = rows(list);
        EditText box = list.findViewById(R.id.txtSearchBar);
        box.setText("plaza");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Host.idle();
        assertEquals(asList("Kowloon City Plaza Motorcycle Car Park", "New Town Plaza Car Park"), allRows(rv));

        Spinner district = list.findViewById(R.id.spinnerDistrict);
        select(district, "Sha Tin");
        searchPlace(list, "Times Square");
        assertEquals("銅鑼灣時代廣場", box.getText().toString()); // Places answers in the language the app sets it to
        assertEquals(0, district.getSelectedItemPosition());
        List<String> titles = allRows(rv);
        assertEquals(15, titles.size());
        assertEquals("Times Square Car Park", titles.get(0));
        assertEquals("Fleming Road Motorcycle Parking", titles.get(1));

        searchPlace(list, "");
        assertEquals(list.getString(R.string.errorUnexpected), alertText());
        assertEquals("", box.getText().toString());
        assertEquals("Fleming Road Motorcycle Parking", allRows(rv).get(0));
    }
}
