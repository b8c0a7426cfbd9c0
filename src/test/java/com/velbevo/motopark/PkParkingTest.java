/*
 * Drives the parking-post screens through their real activities under Robolectric. Each test signs
 * in from the home screen, or stays signed out, then opens the parking list. It moves between the
 * list, detail and upload screens by clicking views and starting whatever activity the app asked
 * for. Results from the detail and upload screens are not passed back automatically, so the tests
 * hand them to the list with receiveResult. Server answers are handled on the main looper, which
 * is why the checks poll with Host.waitFor against the posts, comments and counts that
 * StandInServer has seeded.
 */
package com.velbevo.motopark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.recyclerview.widget.RecyclerView;

import com.velbevo.motopark.activity.EnlargePhotoActivity;
import com.velbevo.motopark.activity.LoginActivity;
import com.velbevo.motopark.activity.PkParkingUploadActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.util.List;

import standin.Host;
import standin.server.StandInServer;

/** Parking posts (PKLIST, PKDETAIL, PKUPLOAD) from the home screen against the stand-in server. */
public class PkParkingTest extends ListScreens {

    // The newest seeded post (#12): Carmen's, disliked once, one comment by Bob.
    private static final String NEWEST = "Private car in the motorcycle bay again.";

    /**
     * Returns once the adapter reports more than one item, so row 0 can be read as a post; if the
     * first page never arrives, Host.waitFor fails with an AssertionError after about 10 s.
     */
    private RecyclerView postList(Activity list) {
        RecyclerView rv = list.findViewById(R.id.tableView);
        Host.waitFor(() -> rv.getAdapter().getItemCount() > 1);
        return rv;
    }

    /** Opens the newest post's detail from the list and waits for its comments. */
    private Activity openNewest(Activity list, RecyclerView rv) {
        rows(rv, 1000).get(0).findViewById(R.id.btnComment).performClick();
        Activity detail = Host.follow();
        RecyclerView comments = detail.findViewById(R.id.tableView);
        // Row 0 of the detail list is the post header, so the wait needs a second row. Its
        // findViewById result is checked for null first, because that row may not yet be a comment
        // row.
        Host.waitFor(() -> rows(comments, 3000).size() > 1 && rows(comments, 3000).get(1).findViewById(R.id.txtExtraDescription) != null
                && text(rows(comments, 3000).get(1), R.id.txtExtraDescription).trim().equals("Seen it too."));
        return detail;
    }

    private Activity uploadScreen(Activity list) {
        list.findViewById(R.id.btnUpload).performClick();
        Activity upload = Host.follow();
        assertTrue(upload instanceof PkParkingUploadActivity);
        // Granted on the application's shadow before any photo is picked, so a storage permission
        // check made by the screen finds it already held.
        shadowOf(upload.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        return upload;
    }

    /** Taps "select photo" and answers the gallery with an image of this size. */
    private void pickPhoto(Activity upload, int width, int height) {
        upload.findViewById(R.id.btnSelectPhoto).performClick();
        // The gallery is started for a result; the request is read from the activity's shadow and
        // nothing is launched.
        Intent pick = shadowOf(upload).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Width and height are joined in the last path segment (1200 and 900 give
        // .../media/1200900), so each size gets its own URI for the hint below.
        Uri photo = Uri.parse("content://media/external/images/media/" + width + height);
        // Robolectric decodes no real pixels, so this hint makes a decode of that URI report the
        // given size.
        ShadowBitmapFactory.provideWidthAndHeightHints(photo, width, height);
        // Delivering RESULT_OK with the URI as data hands the screen the picked photo, as a
        // gallery would.
        shadowOf(upload).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
    }

    @Test
    public void listShowsPostsPagesOnAndDislikeShowsServerCounts() {
        Activity home = home();
        login(home, "bob@example.com", "bob12345");
        Activity list = openFromHome(home, R.string.pkParking);
        RecyclerView rv = postList(list);

        View first = rows(rv, 1000).get(0);
        assertEquals("Carmen Wong", text(first, R.id.txtName));
        assertEquals(NEWEST, text(first, R.id.txtExtraDescription));
        assertEquals("1", text(first, R.id.txtDislike));
        assertEquals("Comments (1)", text(first, R.id.btnComment));

        // The new count comes from the server's answer, so it is waited for; the comment count
        // must not change.
        first.findViewById(R.id.btnDislike).performClick();
        Host.waitFor(() -> text(rows(rv, 1000).get(0), R.id.txtDislike).equals("2"));
        assertEquals("Comments (1)", text(rows(rv, 1000).get(0), R.id.btnComment));

        // Scrolling to the end brings the second page: 12 posts, the oldest last.
        Host.waitFor(() -> rows(rv, 20000).size() >= 12);
        // Index 11 is the twelfth row, the last one across both pages.
        View oldest = rows(rv, 20000).get(11);
        assertEquals("Car parked across two motorcycle spaces on Fleming Road again.", text(oldest, R.id.txtExtraDescription));
        assertEquals("Comments (2)", text(oldest, R.id.btnComment));
    }

    @Test
    public void detailPostsCommentAndItsDislikeCountsReturnToTheList() {
        Activity home = home();
        login(home, "bob@example.com", "bob12345");
        Activity list = openFromHome(home, R.string.pkParking);
        RecyclerView rv = postList(list);
        Activity detail = openNewest(list, rv);
        // Host.follow already took this start from the application's queue. The list's own
        // for-result record still holds the intent, and it is needed later to return the detail's
        // result to the list.
        Intent detailIntent = shadowOf(list).getNextStartedActivityForResult().intent;
        RecyclerView comments = detail.findViewById(R.id.tableView);

        View header = rows(comments, 3000).get(0);
        assertEquals(NEWEST, text(header, R.id.txtExtraDescription));
        // Host.nextStarted reads the enlarge intent without starting it, so the detail stays the
        // current screen.
        header.findViewById(R.id.photo).performClick();
        Intent enlarge = Host.nextStarted();
        assertEquals(EnlargePhotoActivity.class.getName(), enlarge.getComponent().getClassName());
        assertTrue(enlarge.getStringExtra("photoUrl").endsWith("/upload/pkparking/pk_purple.png"));

        ((TextView) detail.findViewById(R.id.txtComment)).setText("  Blocked me too  ");
        sendButton(detail).performClick();
        Host.waitFor(() -> alert() != null && alertText().equals(detail.getString(R.string.success)));
        // The input is cleared while the success alert is still showing, before it is tapped.
        assertEquals("", text(detail.getWindow().getDecorView(), R.id.txtComment));
        tapAlert(true);
        // The new comment lands at row 1, above the seeded one; the comparison trims because the
        // text was sent with surrounding spaces.
        Host.waitFor(() -> rows(comments, 3000).size() > 2 && text(rows(comments, 3000).get(1), R.id.txtExtraDescription).trim().equals("Blocked me too"));
        assertEquals("Bob Lee", text(rows(comments, 3000).get(1), R.id.txtName));

        // This header dislike raises the count from 1 to 2, and the comment count now includes the
        // comment just posted.
        rows(comments, 3000).get(0).findViewById(R.id.btnDislike2).performClick();
        Host.waitFor(() -> text(rows(comments, 3000).get(0), R.id.txtDislike).equals("2"));
        assertEquals("Comments (2)", text(rows(comments, 3000).get(0), R.id.btnComment));

        detail.onBackPressed();
        // Robolectric does not pass results between activities, so the detail's result code and
        // data are handed to the list, together with the intent that started the detail.
        shadowOf(list).receiveResult(detailIntent, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        View row = rows(rv, 1000).get(0);
        assertEquals(NEWEST, text(row, R.id.txtExtraDescription));
        assertEquals("2", text(row, R.id.txtDislike));
        assertEquals("Comments (2)", text(row, R.id.btnComment));
    }

    @Test
    public void uploadPostsPhotoWithTextAndTheListShowsIt() {
        Activity home = home();
        login(home, "alice@example.com", "alice123");
        Activity list = openFromHome(home, R.string.pkParking);
        RecyclerView rv = postList(list);
        Activity upload = uploadScreen(list);
        // Taken from the list's for-result record so the upload's result can be returned to the
        // list later.
        Intent uploadIntent = shadowOf(list).getNextStartedActivityForResult().intent;

        pickPhoto(upload, 1200, 900);
        ImageView photo = upload.findViewById(R.id.photo);
        // A 1200-wide pick is shown 700 wide, so the preview is scaled down.
        assertEquals(700, photo.getDrawable().getIntrinsicWidth());
        ((TextView) upload.findViewById(R.id.txtComment)).setText("Truck on the motorcycle bay");
        upload.findViewById(R.id.btnSubmit).performClick();
        Host.waitFor(() -> alert() != null && alertText().equals(upload.getString(R.string.success)));
        tapAlert(true);
        assertTrue(upload.isFinishing());

        // The server holds the next-page request that matches this query, so that request is still
        // unanswered when the list refreshes after the upload.
        StandInServer.hold("action=pkparkingList&page=1");
        rows(rv, 20000); // scrolled to the end: the next page is still on its way when the list refreshes
        // Waiting until the request is held ensures it is in flight before the upload's result
        // reaches the list; without this wait the overlap the test sets up might not happen.
        Host.waitFor(StandInServer::held);
        shadowOf(list).receiveResult(uploadIntent, shadowOf(upload).getResultCode(), shadowOf(upload).getResultIntent());
        Host.waitFor(() -> rv.getAdapter().getItemCount() > 1 && text(rows(rv, 1000).get(0), R.id.txtExtraDescription).equals("Truck on the motorcycle bay"));
        // The held page is released only after the refreshed list shows the new post first; the
        // checks that follow expect it to remain row 0.
        StandInServer.release();
        View row = rows(rv, 1000).get(0);
        assertEquals("Alice Chan", text(row, R.id.txtName));
        assertEquals("0", text(row, R.id.txtDislike));
    }

    /** A turned device remakes a post's detail from its saved state: the post and the comment being typed stay. */
    @Test
    public void detailKeepsThePostAndTheTypedCommentWhenTurned() {
        // No login here, because only the saved state across rotation is under test.
        Activity list = openFromHome(home(), R.string.pkParking);
        Activity detail = openNewest(list, postList(list));
        ((TextView) detail.findViewById(R.id.txtComment)).setText("Half typed");
        Activity turned = rotate(detail);
        assertFalse(turned.isFinishing());
        assertEquals("Half typed", text(turned.getWindow().getDecorView(), R.id.txtComment));
        RecyclerView comments = turned.findViewById(R.id.tableView);
        // The header is refilled on the remade screen, so its text is waited for.
        Host.waitFor(() -> text(rows(comments, 3000).get(0), R.id.txtExtraDescription).equals(NEWEST));
    }

    @Test
    public void loggedOutUserIsSentToLoginInsteadOfUploadingDislikingOrCommenting() {
        Activity list = openFromHome(home(), R.string.pkParking);
        RecyclerView rv = postList(list);

        list.findViewById(R.id.btnUpload).performClick();
        assertEquals(LoginActivity.class.getName(), Host.nextStarted().getComponent().getClassName());
        // Nothing else was started, so the upload screen did not open as well.
        assertNull(Host.nextStarted());

        rows(rv, 1000).get(0).findViewById(R.id.btnDislike2).performClick();
        // Each Host.nextStarted call removes one intent. Taking the login starts here keeps
        // openNewest's Host.follow from starting LoginActivity.
        assertEquals(LoginActivity.class.getName(), Host.nextStarted().getComponent().getClassName());

        Activity detail = openNewest(list, rv);
        ((TextView) detail.findViewById(R.id.txtComment)).setText("Not logged in");
        sendButton(detail).performClick();
        assertEquals(LoginActivity.class.getName(), Host.nextStarted().getComponent().getClassName());
        assertNull(alert());
        // The absence of an alert and the kept text show that the comment was never sent.
        assertEquals("Not logged in", text(detail.getWindow().getDecorView(), R.id.txtComment));
        assertEquals("1", text(rows(rv, 1000).get(0), R.id.txtDislike));
    }

    @Test
    public void emptyCommentAndMissingOrSmallPhotoAreRefused() {
        Activity home = home();
        login(home, "bob@example.com", "bob12345");
        Activity list = openFromHome(home, R.string.pkParking);
        RecyclerView rv = postList(list);

        Activity detail = openNewest(list, rv);
        ((TextView) detail.findViewById(R.id.txtComment)).setText("   ");
        // Text made only of spaces counts as empty, and the alert appears at once, with no server
        // answer waited for.
        sendButton(detail).performClick();
        assertEquals(detail.getString(R.string.emptyComment), alertText());
        tapAlert(true);
        // Finishing the detail makes the list the screen that opens the upload screen.
        detail.finish();

        Activity upload = uploadScreen(list);
        ((TextView) upload.findViewById(R.id.txtComment)).setText("No photo yet");
        upload.findViewById(R.id.btnSubmit).performClick();
        assertEquals(upload.getString(R.string.emptyPhoto), alertText());
        tapAlert(true);

        // This pick is refused, while 1200 x 900 was accepted in the upload test; the two differ
        // only in height.
        pickPhoto(upload, 1200, 650);
        assertEquals(upload.getString(R.string.photoTooSmall), alertText());
        assertNull(((ImageView) upload.findViewById(R.id.photo)).getDrawable());
        tapAlert(true);
        // Submitting again still reports no photo, because the refused pick was not kept and the
        // screen stays open.
        upload.findViewById(R.id.btnSubmit).performClick();
        assertEquals(upload.getString(R.string.emptyPhoto), alertText());
        assertFalse(upload.isFinishing());
    }

    @Test
    public void anonymousChoiceIsRememberedAndHidesTheName() {
        Activity home = home();
        login(home, "bob@example.com", "bob12345");
        Activity list = openFromHome(home, R.string.pkParking);
        RecyclerView rv = postList(list);
        Activity detail = openNewest(list, rv);
        RecyclerView comments = detail.findViewById(R.id.tableView);

        ((ToggleButton) detail.findViewById(R.id.toggleAnonymous)).setChecked(true);
        ((TextView) detail.findViewById(R.id.txtComment)).setText("Who parks like this");
        // The toggle is checked before sending, so the posted comment shows the anonymous label in
        // place of a name.
        sendButton(detail).performClick();
        Host.waitFor(() -> alert() != null && alertText().equals(detail.getString(R.string.success)));
        tapAlert(true);
        Host.waitFor(() -> rows(comments, 3000).size() > 2 && text(rows(comments, 3000).get(1), R.id.txtExtraDescription).trim().equals("Who parks like this"));
        assertEquals(detail.getString(R.string.anonymous), text(rows(comments, 3000).get(1), R.id.txtName));
        detail.finish();

        // A new upload screen opens with the toggle already checked, so the choice outlives the
        // detail screen.
        Activity upload = uploadScreen(list);
        assertTrue(((ToggleButton) upload.findViewById(R.id.toggleAnonymous)).isChecked());
    }
}
