/*
 * Robolectric tests of the place detail screen, each opening a named place through inherited
 * helpers before acting on it. They check the fields shown from the server, that empty fields and
 * their icons are hidden, and the intents the directions and share buttons start. They also cover
 * the full-screen photo's pinch and tap, rotation of both screens, and the delete-request dialog
 * with its login checks. Host.nextStarted is read right after each click to get the intent that
 * click started, and Host.waitFor covers the photo and server replies that arrive asynchronously.
 */
package com.velbevo.motopark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Matrix;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.ImageView;

import com.velbevo.motopark.activity.DataModifyHistoryActivity;
import com.velbevo.motopark.activity.LoginActivity;
import com.velbevo.motopark.core.SessionManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import standin.Host;
import standin.server.StandInServer;

public class DetailTest extends ParkingCase {

    /** DETAIL: a place from the list with every field the server has, and its directions and share actions. */
    @Test
    public void detailShowsThePlaceAndItsActions() {
        Activity detail = openDetail("Harbour City Motorcycle Car Park");
        // Every text assertion below follows this wait, so the screen has finished loading the
        // place before any field is read.
        Host.waitFor(() -> ((ImageView) detail.findViewById(R.id.photo)).getDrawable() != null); // from the server
        assertEquals("Yau Tsim Mong", text(detail, R.id.district));
        assertEquals("Motorcycle Car Park", text(detail, R.id.type));
        // The shown text includes its label prefix, so the whole string is compared rather than
        // the bare server value.
        assertEquals("Spaces: 30", text(detail, R.id.nops));
        assertEquals("Hourly: 10", text(detail, R.id.hourly));
        assertEquals("Day: 60", text(detail, R.id.dayPark));
        assertEquals("Night: 40", text(detail, R.id.nightPark));
        assertEquals("Full day: 90", text(detail, R.id.fullDayPark));
        assertEquals("Monthly: 600", text(detail, R.id.monthly));
        assertEquals("Tel: 2118 8666", text(detail, R.id.tel));
        assertEquals("Remarks: Entrance on Canton Road", text(detail, R.id.remarks));
        // Only the start of the creator line is compared; the rest of it is left unchecked.
        assertTrue(text(detail, R.id.txtDataMsg1).startsWith("Created by Alice"));
        // Each field this place has a value for must be visible, not just hold text.
        for (int id : new int[] {R.id.nops, R.id.hourly, R.id.monthly, R.id.tel, R.id.remarks, R.id.txtDataMsg1}) {
            assertEquals(View.VISIBLE, detail.findViewById(id).getVisibility());
        }
        assertEquals(View.GONE, detail.findViewById(R.id.petrol).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.txtDataMsg2).getVisibility()); // never edited

        // The directions button starts an ACTION_VIEW intent whose maps URL carries the place's
        // latitude and longitude as the daddr parameter.
        detail.findViewById(R.id.btnGotoDirection).performClick();
        Intent directions = Host.nextStarted();
        assertEquals(Intent.ACTION_VIEW, directions.getAction());
        assertEquals("http://maps.google.com/maps?f=d&daddr=22.297,114.1687", directions.getDataString());
        detail.findViewById(R.id.shareButton).performClick();
        // The share button starts a chooser, so the real share intent is read from the chooser's
        // EXTRA_INTENT.
        Intent share = Host.nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        // The share text joins the title, the district in parentheses, the address as displayed, a
        // space and newline, and the place's web link with id 7.
        assertEquals("Harbour City Motorcycle Car Park (Yau Tsim Mong), " + text(detail, R.id.address)
                + " \nhttps://parking-app.example/parking.php?id=7", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Fields the server leaves empty (spaces, prices, tel, petrol) are hidden; the edited line shows once a place was edited. */
    @Test
    public void emptyFieldsAreHidden() {
        // This place comes from the server with several empty fields and one earlier edit.
        Activity detail = openDetail("Fleming Road Motorcycle Parking");
        // Both the empty values and their icons must be gone, so no bare icon is left in the
        // layout.
        for (int id : new int[] {R.id.petrol, R.id.dayPark, R.id.iconDayPark, R.id.nightPark, R.id.fullDayPark, R.id.monthly,
                R.id.iconMonthly, R.id.tel, R.id.iconTel}) {
            assertEquals(View.GONE, detail.findViewById(id).getVisibility());
        }
        // Hourly is filled for this place, which shows that hiding works field by field and not
        // for the whole price block.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.hourly).getVisibility());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.iconHourly).getVisibility());
        assertTrue(text(detail, R.id.txtDataMsg2).startsWith("Edited 1 times, last by Bob"));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.txtDataMsg2).getVisibility());
    }

    /** PHOTO: the place's photo enlarges full screen, grows under a pinch, and a tap closes it. */
    @Test
    public void photoEnlargesZoomsAndClosesOnTap() {
        // Clicking the small photo starts the enlarged photo screen, which Host.follow returns.
        openDetail("Harbour City Motorcycle Car Park").findViewById(R.id.photo).performClick();
        Activity big = Host.follow();
        ImageView photo = big.findViewById(R.id.photo);
        Host.waitFor(() -> photo.getDrawable() != null);
        // The x scale of the image matrix before the gesture is the baseline the pinch must
        // exceed.
        float before = scale(photo);
        float cx = photo.getWidth() / 2f, cy = photo.getHeight() / 2f;
        // Every event in the pinch shares t as its down time, as one gesture's events must.
        long t = SystemClock.uptimeMillis();
        // The first finger keeps the default pointer id 0 and the second is given id 1.
        MotionEvent.PointerProperties[] fingers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        fingers[1].id = 1;
        // Six steps spread the fingers symmetrically about the centre: at i = 0 they sit at cx -
        // 20 and cx + 20, 40 px apart; at i = 5 at cx - 120 and cx + 120, 240 px apart, which is a
        // zoom in.
        for (int i = 0; i <= 5; i++) {
            MotionEvent.PointerCoords a = new MotionEvent.PointerCoords(), b = new MotionEvent.PointerCoords();
            a.x = cx - 20 - 20 * i;
            b.x = cx + 20 + 20 * i;
            a.y = b.y = cy;
            // The first finger goes down alone, with a pointer count of 1, because a second
            // pointer can only join a gesture that has already begun.
            if (i == 0) photo.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, fingers, new MotionEvent.PointerCoords[] {a}, 0, 0, 1, 1, 0, 0, 0, 0));
            // At i = 0 the second finger goes down as ACTION_POINTER_DOWN with pointer index 1
            // packed into the action's index bits; every later step is a MOVE of both fingers.
            int action = i == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
            // Event times step by 20 ms, from t at i = 0 to t + 100 at i = 5.
            photo.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, action, 2, fingers, new MotionEvent.PointerCoords[] {a, b}, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        assertTrue(scale(photo) > before);

        // The screen must still be open after the pinch, so the pinch itself does not count as a
        // closing tap.
        assertFalse(big.isFinishing());
        t = SystemClock.uptimeMillis();
        // One finger down and up 50 ms apart at the centre makes a single tap.
        photo.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cx, cy, 0));
        photo.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, cx, cy, 0));
        // The main looper is advanced past the double-tap timeout, so the tap is taken as a single
        // tap rather than held for a second one; without this the screen would not yet be
        // finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 50));
        assertTrue(big.isFinishing());
    }

    /** A turned device remakes the detail and the enlarged photo from their saved state: both still show the place. */
    @Test
    public void detailAndPhotoStayWhenTurned() {
        // rotate returns the remade screen, so the title is read from the activity rebuilt from
        // saved state.
        Activity detail = rotate(openDetail("Harbour City Motorcycle Car Park"));
        assertEquals("Harbour City Motorcycle Car Park", text(detail, R.id.title));
        detail.findViewById(R.id.photo).performClick();
        // The enlarged photo screen is turned as well; its photo loading again shows the remade
        // screen kept the place.
        ImageView photo = rotate(Host.follow()).findViewById(R.id.photo);
        Host.waitFor(() -> photo.getDrawable() != null);
    }

    /**
     * Reads only the matrix's x scale, entry MSCALE_X of the nine values, as a measure of zoom.
     */
    private static float scale(ImageView photo) {
        float[] m = new float[9];
        photo.getImageMatrix().getValues(m);
        return m[Matrix.MSCALE_X];
    }

    /** DELETE: a logged-in user gives a reason (the screen turns meanwhile), the request is sent and confirmed, and the dialog closes. */
    @Test
    public void deletionRequestIsSentAndConfirmed() {
        Activity detail = openDetail("Nathan Road Metered Parking");
        // Deleting needs a logged-in user, so the login comes before the dialog is opened.
        login(detail, "bob@example.com", "bob12345");
        deleteDialog(detail);
        // After the turn the dialog is found again among the shown dialogs, by its reason field,
        // and not through the earlier reference.
        rotate(detail);
        Dialog dialog = ShadowDialog.getShownDialogs().stream().filter(d -> d.isShowing() && d.findViewById(R.id.txtReason) != null).findFirst().get();
        ((EditText) dialog.findViewById(R.id.txtReason)).setText("The meters were removed");
        dialog.findViewById(R.id.btnDelete).performClick();
        // The server's answer arrives asynchronously as an alert with the request-deletion title,
        // so the test waits for it.
        Host.waitFor(() -> alert(detail.getString(R.string.requestDeleteTitle)) != null);
        assertEquals(detail.getString(R.string.done), alertText());
        tapAlert(true);
        // Confirming the done alert must also close the reason dialog.
        assertFalse(dialog.isShowing());
    }

    /** Edit and delete ask for login first; an empty reason is refused with its message; a lost session asks for login again. */
    @Test
    public void loginFirstAndEmptyReason() {
        Activity detail = openDetail("Nathan Road Metered Parking");
        // Before login, both the edit button and the delete button start the login screen instead
        // of acting.
        detail.findViewById(R.id.btnEditData).performClick();
        assertEquals(LoginActivity.class.getName(), Host.nextStarted().getComponent().getClassName());
        detail.findViewById(R.id.btnDelete).performClick();
        assertEquals(LoginActivity.class.getName(), Host.nextStarted().getComponent().getClassName());

        login(detail, "bob@example.com", "bob12345");
        detail.findViewById(R.id.btnEditData).performClick();
        // After login, edit opens the history screen for this place; the default of 0 makes a
        // missing tid extra fail the check.
        Intent history = Host.nextStarted();
        assertEquals(DataModifyHistoryActivity.class.getName(), history.getComponent().getClassName());
        assertEquals(3, history.getIntExtra("tid", 0));

        Dialog dialog = deleteDialog(detail);
        // An empty reason is refused locally with the reasonEmpty alert, and the dialog stays open
        // afterwards.
        dialog.findViewById(R.id.btnDelete).performClick();
        assertEquals(detail.getString(R.string.reasonEmpty), alertText());
        tapAlert(true);
        assertTrue(dialog.isShowing());

        // The session is kept locally but no longer known to the server, so the next request is
        // rejected.
        StandInServer.reset(); // the server forgets the session
        ((EditText) dialog.findViewById(R.id.txtReason)).setText("Gone");
        dialog.findViewById(R.id.btnDelete).performClick();
        // The rejection sends the user to login asynchronously, and the local session is cleared
        // too.
        assertEquals(LoginActivity.class.getName(), awaitStarted().getComponent().getClassName());
        assertFalse(SessionManager.getInstance().isLoggedIn());
    }

    /** Taps "request deletion" and returns the reason dialog it shows. */
    private static Dialog deleteDialog(Activity detail) {
        detail.findViewById(R.id.btnDelete).performClick();
        // Idling lets the dialog fragment's transaction run, so the fragment can be found by its
        // tag.
        Host.idle();
        DialogFragment fragment = (DialogFragment) detail.getFragmentManager().findFragmentByTag("RequestDeleteDialog");
        assertNotNull(fragment);
        return fragment.getDialog();
    }

    private static String text(Activity screen, int id) {
        // Reads from the window's decor view, which holds every view of the screen.
        return text(screen.getWindow().getDecorView(), id);
    }
}
