/*
 * Runs the tour editor and paragraph editor end to end. A ContentProvider registered under the
 * "media" authority serves five sample photos in two albums, and logins go through AccountManager.
 * Every host step is done by hand after each click, menu item or dialog button: starting the next
 * activity with next, passing results with returnResult, and running TourParagraphUpdateService
 * once per queued start with runServices. Results are checked in the editor views, in the static
 * StoreObject fields, and in the tour read back through TourManager.readTour. The helpers share
 * the static PHOTOS list, which is refilled before each test. They also depend on call order: an
 * action must queue a service before runServices waits for it, and a child must set its result
 * before returnResult copies it.
 */
package com.welreto.triary;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.database.*;
import android.location.*;
import android.net.*;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.*;
import android.widget.*;

import com.welreto.triary.config.StatusCtl;
import com.welreto.triary.engine.PhotoObj;
import com.welreto.triary.service.TourParagraphUpdateService;
import com.welreto.triary.ui.*;
import com.welreto.triary.viewdefine.*;
import com.welreto.triary.webctl.*;

import org.json.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.*;

import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.ThreadPoolExecutor;

/** Tour editor, paragraph editor with photos and place, background sync. */
@RunWith(RobolectricTestRunner.class)
public class WriteTourTest {
    /**
     * Column names in the order of each PHOTOS row; query looks every projected column up here, so
     * projections may name only these columns.
     */
    static final List<String> COLS = Arrays.asList("_id", "_display_name", "bucket_id", "bucket_display_name", "datetaken", "latitude", "longitude", "_data");
    /**
     * Rows served by Media, filled by photo(); static, so the provider instance Robolectric
     * creates reads the list the test fills.
     */
    static final List<Object[]> PHOTOS = new ArrayList<>();

    /** Robolectric's MediaStore: the test's photos in two albums, no thumbnails. */
    public static class Media extends ContentProvider {
        /**
         * Only URIs whose path ends in /media return rows; any other, such as a thumbnail query,
         * gets an empty cursor with the requested columns.
         */
        @Override public Cursor query(Uri uri, String[] proj, String sel, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(proj);
            List<Object[]> rows = new ArrayList<>(uri.getPath().endsWith("/media") ? PHOTOS : Collections.<Object[]>emptyList());
            // Any sort order just reverses insertion order: the Taipei rows t1, t2, t3 come out as
            // t3, t2, t1, so grid cell 0 is the last photo added.
            if (order != null) Collections.reverse(rows);   // DISPLAY_NAME DESC
            for (Object[] r : rows) {
                // Columns come out in the projection's order, not in COLS order.
                Object[] row = new Object[proj.length];
                for (int i = 0; i < proj.length; i++) row[i] = r[COLS.indexOf(proj[i])];
                c.addRow(row);
            }
            return c;
        }
        /**
         * Returning true tells the framework the provider loaded.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    static Application app() { return RuntimeEnvironment.getApplication(); }

    static void photo(String name, long bucket, String album, int day, int h, int mi, double lat, double lng) throws Exception {
        // Each row gets a real JPEG file: the bundled sample is copied into the cache dir under
        // the row's name, replacing any copy left by an earlier test.
        File f = new File(app().getCacheDir(), name);
        try (InputStream in = WriteTourTest.class.getResourceAsStream("/tpi_sample_photo.jpg")) {
            Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // GregorianCalendar counts months from 0, so 2 is the third month; the default time zone
        // turns the fields into millis.
        long taken = new GregorianCalendar(2026, 2, day, h, mi).getTimeInMillis();
        // The id is the 1-based position, so the first photo gets 1; the path is the last column,
        // matching _data in COLS.
        PHOTOS.add(new Object[]{PHOTOS.size() + 1L, name, bucket, album, taken, lat, lng, f.getPath()});
    }

    @Before
    public void mediaStore() throws Exception {
        PHOTOS.clear();
        // Three photos in bucket 11 at minutes 30, 40 and 50, then two in bucket 22 at minutes 15
        // and 20; PHOTOS indexes 0-2 are t1-t3 and 3-4 are p1-p2.
        for (int i = 1; i <= 3; i++) photo("t" + i + ".jpg", 11, "Taipei", 14, 9, 20 + 10 * i, 25.034, 121.5645);
        for (int i = 1; i <= 2; i++) photo("p" + i + ".jpg", 22, "Paris", 20, 10, 10 + 5 * i, 48.8606, 2.3376);
        Robolectric.buildContentProvider(Media.class).create("media");
    }

    /** Registers and logs in through the app's account code, as the login dialog does. */
    static void login(String email) {
        // Creating and logging in go through the same AccountManager singleton; createAccount's
        // reply is not checked, only the logged-in flag after loginAccount.
        AccountObj acc = new AccountObj();
        acc.email = email;
        acc.password = "secret";
        AccountManager.getInstance(app()).createAccount(acc);
        AccountManager.getInstance(app()).loginAccount(acc);
        assertTrue(StatusCtl.IsLoggedIn);
        // Makes this email the current user of the app's per-user state.
        StatusCtl.switchUser(email, app());
    }

    /** The next activity of this type the app started (others, like the billboard notice, are passed over). */
    static <T extends Activity> ActivityController<T> next(final Class<T> type) throws Exception {
        // One-element array, because the lambda can only write through an effectively final
        // holder.
        final Intent[] found = new Intent[1];
        Jobs.waitFor(type.getSimpleName(), () -> {
            Intent i;
            // Drains the started-activity queue until a match; intents of other classes are
            // discarded for good, so a later next cannot find them.
            while ((i = shadowOf(app()).getNextStartedActivity()) != null)
                if (i.getComponent().getClassName().equals(type.getName())) { found[0] = i; return true; }
            return false;
        });
        // setup takes the activity through create, start and resume and makes it visible.
        return Robolectric.buildActivity(type, found[0]).setup();
    }

    /** Runs the next n started services one after another, as the host runs an IntentService. */
    static void runServices(int n) throws Exception {
        for (int k = 0; k < n; k++) {
            final Intent[] in = new Intent[1];
            // The assignment inside the lambda keeps the intent it tests; waiting gives the app's
            // threads time to queue the start.
            Jobs.waitFor("a service start", () -> (in[0] = shadowOf(app()).getNextStartedService()) != null);
            // A fresh service instance per intent, started with flags 0 and start id 1, as the
            // host delivers one command.
            final Service s = Robolectric.buildService(TourParagraphUpdateService.class, in[0]).create().startCommand(0, 1).get();
            // Done when the service calls stopSelf, which the shadow records.
            Jobs.waitFor("the service", () -> shadowOf(s).isStoppedBySelf());
        }
        // Work the services posted to the main thread is applied before the caller checks
        // anything.
        idle();
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * Hands the child's result code and data to the parent's onActivityResult; Robolectric matches
     * the child's starting intent to the request code the parent used.
     */
    static void returnResult(ActivityController<?> child, Activity parent) {
        Activity c = child.get();
        shadowOf(parent).receiveResult(c.getIntent(), shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
        idle();
    }

    static ViewGroup layout(View v) {
        // Views outside a window have no size, so lists build no rows; an exact 1080 x 6000 layout
        // makes adapter views create their rows so getChildAt can reach them.
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1080, 6000);
        return (ViewGroup) v;
    }

    /**
     * The latest AlertDialog shown anywhere; helpers that use it must run right after the action
     * that opened it.
     */
    static AlertDialog alert() { return ShadowAlertDialog.getLatestAlertDialog(); }

    static String message() { return shadowOf(alert()).getMessage().toString(); }

    static void press(int button) {
        alert().getButton(button).performClick();
        idle();
    }

    static String text(Object in, int id) {
        // Accepts an Activity, searched from its content view, or any view.
        View root = in instanceof Activity ? ((Activity) in).findViewById(android.R.id.content) : (View) in;
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static void type(Activity a, int id, String s) { ((EditText) a.findViewById(id)).setText(s); }

    /**
     * Calls onOptionsItemSelected directly with a fake item; no menu needs to be inflated.
     */
    static void item(Activity a, int id) { a.onOptionsItemSelected(new RoboMenuItem(id)); }

    /**
     * Tears the activity down in lifecycle order.
     */
    static void close(ActivityController<?> c) { c.pause().stop().destroy(); }

    static void menu(Activity a, int id, int item) {
        // The menu item opens a list dialog; item is the position then clicked in it.
        item(a, id);
        shadowOf(alert()).clickOnItem(item);
    }

    /** The main screen of the logged-in user (its start sync run), then its FAB. */
    static ActivityController<AddTourActivityNew> openEditor() throws Exception {
        // The main activity's start queues a sync service; its FAB starts the editor.
        Robolectric.buildActivity(FragmentMainActivity.class).setup().get().findViewById(R.id.main_fab).performClick();
        ActivityController<AddTourActivityNew> ed = loaded(next(AddTourActivityNew.class));
        // The single run is the start's sync.
        runServices(1);
        return ed;
    }

    static ActivityController<AddTourActivityNew> loaded(ActivityController<AddTourActivityNew> ed) throws Exception {
        // Ready once the latest dialog, the editor's loading dialog, is no longer showing.
        Jobs.waitFor("the tour loaded", () -> !ShadowDialog.getLatestDialog().isShowing());
        return ed;
    }

    static void title(Activity ed, String title) throws Exception {
        // Tapping the collapsing toolbar opens a dialog whose view is the title field; OK queues
        // one service run that sends the title.
        ed.findViewById(R.id.addtp_collapsing_toolbar).performClick();
        ((EditText) shadowOf(alert()).getView()).setText(title);
        press(BUTTON_POSITIVE);
        runServices(1);
    }

    static String shownTitle(Activity ed) { return ((CollapsingToolbarLayout) ed.findViewById(R.id.addtp_collapsing_toolbar)).getTitle().toString(); }

    static ActivityController<AddParagraphActivity> newParagraph(Activity ed) throws Exception {
        // The editor's FAB starts a new paragraph.
        ed.findViewById(R.id.addtp_fab).performClick();
        return next(AddParagraphActivity.class);
    }

    static ViewGroup gallery(ActivityController<AddParagraphActivity> para) { return (ViewGroup) para.get().findViewById(R.id.addparagraph_gallery); }

    /** Album list, an album's photos (taps, and a long press checked in the single view), Done. */
    static void pickPhotos(ActivityController<AddParagraphActivity> para, int album, int longPress, int... cells) throws Exception {
        // The last gallery cell is the one that opens the album list.
        gallery(para).getChildAt(gallery(para).getChildCount() - 1).performClick();
        // Paused while the album list and grid are in front, then resumed after Done.
        para.pause();
        final ListView albums = (ListView) next(AlbumListActivity.class).get().findViewById(R.id.albumlist);
        // Two albums, one per bucket.
        Jobs.waitFor("albums", () -> albums.getAdapter().getCount() == 2);
        // album is a list position, 0 or 1.
        albums.performItemClick(null, album, 0);
        ActivityController<AllPhotoInAlbumActivity> grid = next(AllPhotoInAlbumActivity.class);
        final ViewGroup gv = (ViewGroup) grid.get().findViewById(R.id.allphoto_gridview);
        // Album 0 holds three photos and album 1 two, so 3 - album gives the cell count: 3 for
        // album 0, 2 for album 1.
        Jobs.waitFor("photos", () -> layout(gv).getChildCount() == 3 - album);
        // cells are grid positions tapped in turn to select those photos.
        for (int c : cells) gv.getChildAt(c).findViewById(R.id.gridimage).performClick();
        // A negative longPress skips the single-view check.
        if (longPress >= 0) {
            gv.getChildAt(longPress).findViewById(R.id.gridimage).performLongClick();
            grid.pause();
            ActivityController<SinglePhotoInSelectModeActivity> single = next(SinglePhotoInSelectModeActivity.class);
            // Page titles are 1-based out of three, so a long press on cell 2 goes with page "3 /
            // 3"; this branch fits only album 0.
            page(single.get(), longPress + 1 + " / 3").performClick();
            single.get().finish();
            single.pause().stop().destroy();   // gone, as on a phone, before the grid reads the album again
            // The completed count must be read before resume starts the re-read, so the wait below
            // sees that read finish.
            final ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
            final long before = pool.getCompletedTaskCount();
            grid.resume();   // the grid reads the album again: each photo once
            Jobs.waitFor("photos again", () -> pool.getCompletedTaskCount() > before);
            // Still three cells after the re-read: no photo was added twice.
            assertEquals(3, layout(gv).getChildCount());
        }
        // Done in the grid hands the selection back to the paragraph activity, which is resumed to
        // show it.
        item(grid.get(), R.id.all_photo_done);
        para.resume();
    }

    /** The check box of the single-photo page titled "n / total". */
    static View page(Activity single, String title) {
        // Only pages the pager has created are searched; a title not among them throws
        // AssertionError.
        ViewGroup pager = layout(single.findViewById(R.id.singlephoto_pager));
        for (int i = 0; i < pager.getChildCount(); i++)
            if (text(pager.getChildAt(i), R.id.singlephoto_tvnum).equals(title)) return pager.getChildAt(i).findViewById(R.id.singlephoto_cb);
        throw new AssertionError("no page " + title);
    }

    /** The phone's location fix, at the Louvre. */
    static void fixAtTheLouvre() {
        // The same coordinates as the Paris photos, so choosing by photo and by current location
        // find the same first place.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(48.8606);
        here.setLongitude(2.3376);
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
    }

    /** LocationActivity by a photo's location or by the current one (a fix at the Louvre); picks the first place. */
    static String place(ActivityController<AddParagraphActivity> para, int how) throws Exception {
        para.get().findViewById(R.id.addparagraph_chooselocation).performClick();
        // how is both the choice dialog's position and the constant compared below.
        shadowOf(alert()).clickOnItem(how);
        ActivityController<LocationActivity> loc = next(LocationActivity.class);
        // The fix is given only after LocationActivity exists; choosing by photo needs none.
        if (how == AddParagraphActivity.CHOOSE_BY_CURRENT_LOCATION)
            fixAtTheLouvre();
        final ListView list = (ListView) loc.get().findViewById(R.id.location_list);
        // Waits for the nearby search running off the main thread to fill the list.
        Jobs.waitFor("nearby places", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        // Builds row 0 through the adapter to read its name without laying out the list.
        String first = text(list.getAdapter().getView(0, null, list), R.id.location_name);
        // Picking row 0 sets LocationActivity's result, then copied to the paragraph activity.
        list.performItemClick(null, 0, 0);
        returnResult(loc, para.get());
        return first;
    }

    static void done(ActivityController<AddParagraphActivity> para, Activity ed) {
        // Done on the paragraph, then its result is copied into the editor.
        item(para.get(), R.id.addpara_done);
        returnResult(para, ed);
    }

    static void pick(Activity para, int id, int a, int b, int c) {
        para.findViewById(id).performClick();
        // For the date picker a, b and c are year, 1-based month and day, so b - 1 gives
        // DatePicker's 0-based month: 3 becomes 2. For the time picker a and b are hour and
        // minute, and c is unused.
        if (id == R.id.addparagraph_date) ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(a, b - 1, c);
        else ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(a, b);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(BUTTON_POSITIVE).performClick();
        idle();
    }

    static JSONObject standIn(String tourId) throws Exception {
        // Reads the tour from the server through TourManager; status 0 is required before the tour
        // object is returned.
        JSONObject res = TourManager.getInstance(app()).readTour(tourId);
        assertEquals(0, res.getInt("status"));
        return res.getJSONObject("tour");
    }

    /** Each stand-in paragraph as "comment ts place photos/thumbnails". */
    static String summary(JSONArray ps) throws Exception {
        // Each entry joins comment, ts, the place name nested under place.google_place.detail, and
        // the counts of photo and thumbnail URLs, so two photos with thumbnails show as 2/2.
        List<String> out = new ArrayList<>();
        for (int i = 0; i < ps.length(); i++) {
            JSONObject p = ps.getJSONObject(i);
            out.add(p.getString("comment") + " " + p.getString("ts") + " " + p.getJSONObject("place").getJSONObject("google_place").getJSONObject("detail").getString("name")
                    + " " + p.getJSONArray("photo_urls").length() + "/" + p.getJSONArray("thumbnail_urls").length());
        }
        return out.toString();
    }

    /**
     * The editor's list of paragraph cards, laid out so each card exists as a child.
     */
    static ViewGroup cards(Activity ed) { return layout(ed.findViewById(R.id.addtp_scrollable_view)); }

    @Test
    public void newTourTitleAccessCoverFinishRestoreEditAndDelete() throws Exception {
        login("newtour@write.example");
        ActivityController<AddTourActivityNew> edc = openEditor();
        AddTourActivityNew ed = edc.get();
        menu(ed, R.id.addtp_settings, 0);   // Finish refuses an empty tour: continue or discard
        // The settings menu's position 0 is Finish.
        assertEquals(ed.getString(R.string.empty_tour_notify), message());
        press(BUTTON_POSITIVE);
        // OK means continue, so the editor stays open.
        assertFalse(ed.isFinishing());
        title(ed, "Spring trip");
        menu(ed, R.id.addtp_access_level, 1);   // public needs a cover
        assertEquals(ed.getString(R.string.empty_cover_photo), message());

        item(ed, android.R.id.home);   // leave; the FAB restores it
        close(edc);
        // Opened again through the main screen, the editor shows the saved title.
        ed = (edc = openEditor()).get();
        assertEquals("Spring trip", shownTitle(ed));
        // StoreObject.mTourObj is the editor's current tour, held statically, so the id is read
        // from there.
        String tourId = StoreObject.mTourObj.id;

        ActivityController<AddParagraphActivity> para = newParagraph(ed);
        // Album 1, cells 0 and 1: both Paris photos, no long press.
        pickPhotos(para, 1, -1, 0, 1);
        assertEquals("Louvre Museum", place(para, AddParagraphActivity.CHOOSE_BY_PHOTO));
        done(para, ed);
        runServices(1);
        menu(ed, R.id.addtp_settings, 2);   // the cover, among the tour's photos
        ActivityController<ChooseTourBackgroundActivity> covers = next(ChooseTourBackgroundActivity.class);
        ViewGroup grid = layout(covers.get().findViewById(R.id.choose_tour_background_gridview));
        // The paragraph's two photos are the cover choices.
        assertEquals(2, grid.getChildCount());
        grid.getChildAt(1).findViewById(R.id.choose_background_gridimage).performClick();
        returnResult(covers, ed);
        runServices(1);
        menu(ed, R.id.addtp_access_level, 1);
        runServices(1);
        Toolbar tb = (Toolbar) ed.findViewById(R.id.addtp_anim_toolbar);
        // Once public is accepted, the access item shows the unlocked icon.
        assertEquals(R.drawable.ic_lock_open_white_24dp, shadowOf(tb.getMenu().getItem(0).getIcon()).getCreatedFromResId());
        menu(ed, R.id.addtp_settings, 0);
        runServices(1);
        assertTrue(ed.isFinishing());
        // Finishing removes the local edit record file.
        assertFalse(new File(ed.getFilesDir(), StoreObject.FILENAME).exists());
        close(edc);
        JSONObject tour = standIn(tourId);
        assertEquals("Spring trip", tour.getString("title"));
        // Position 1 of the access menu, now accepted with a cover, is stored as level 3.
        assertEquals(3, tour.getInt("access_level"));
        assertTrue(tour.getString("cover_photo").startsWith("https://uploads.example/"));
        // public now: the newest of the explore list's tours, and in the profile's Achievement
        TourManager tours = TourManager.getInstance(app());
        // A far-future upper time bound makes this tour the newest result.
        assertEquals(tourId, tours.readLatestTours("2100-01-01T00:00:00.000Z", null, null)
                .getJSONArray("tours").getJSONObject(0).getString("_id"));
        assertEquals(tourId, tours.GetUserTours("").getJSONArray("tours").getJSONObject(0).getString("_id"));

        // Edit (as from the profile list): Tour.svc/Read fills the editor with its paragraph and place
        edc = loaded(Robolectric.buildActivity(AddTourActivityNew.class, new Intent(app(), AddTourActivityNew.class).putExtra("tour_id", tourId)).setup());
        assertEquals("Spring trip", shownTitle(edc.get()));
        assertEquals(1, cards(edc.get()).getChildCount());
        assertEquals("Louvre Museum", text(cards(edc.get()).getChildAt(0), R.id.add_tpi_place));
        // its photos come back undated; a dated photo added to them gives the paragraph its date
        cards(edc.get()).getChildAt(0).findViewById(R.id.add_tour_modify_button).performClick();
        // Position 0 of a card's menu is Modify and position 1 is Delete.
        shadowOf(alert()).clickOnItem(0);
        para = next(AddParagraphActivity.class);
        // Album 0, cell 2 only: a single dated Taipei photo.
        pickPhotos(para, 0, -1, 2);
        // Only the date part of that photo's time is shown, as year-month-day.
        assertEquals("2026-03-14", text(para.get(), R.id.addparagraph_date));
        // Left with Home rather than Done.
        item(para.get(), android.R.id.home);
        close(edc);

        ed = (edc = openEditor()).get();   // Delete
        title(ed, "Scrap");
        String scrap = StoreObject.mTourObj.id;
        // Position 1 of the settings menu is Delete, confirmed with OK.
        menu(ed, R.id.addtp_settings, 1);
        press(BUTTON_POSITIVE);
        runServices(1);
        Jobs.waitFor("the editor to close", ed::isFinishing);
        // A deleted tour can no longer be read, so the status is non-zero.
        assertNotEquals(0, tours.readTour(scrap).getInt("status"));
        close(edc);
    }

    @Test
    public void paragraphsWithPhotosAndPlaceReachTheStandInAndCardsModifyAndDelete() throws Exception {
        login("paragraphs@write.example");
        ActivityController<AddTourActivityNew> edc = openEditor();
        AddTourActivityNew ed = edc.get();

        // paragraph 1: t3, t2 tapped, t1 checked in the single view, then dropped in the review
        ActivityController<AddParagraphActivity> para = newParagraph(ed);
        // Album 0 with cells 0 and 1 tapped and cell 2 long pressed: all three Taipei photos end
        // up chosen.
        pickPhotos(para, 0, 2, 0, 1);
        // Tapping the first chosen photo opens the review of the paragraph's photos.
        gallery(para).getChildAt(0).findViewById(R.id.photoselect_image).performClick();
        para.pause();
        ActivityController<AllPhotoInParagraphActivity> review = next(AllPhotoInParagraphActivity.class);
        ViewGroup gv = layout(review.get().findViewById(R.id.allphoto_gridview));
        // A long press on cell 2 opens the single view, where unticking page 3 drops that photo.
        gv.getChildAt(2).findViewById(R.id.gridimage).performLongClick();
        ActivityController<SinglePhotoInParagraphSelectModeActivity> single = next(SinglePhotoInParagraphSelectModeActivity.class);
        page(single.get(), "3 / 3").performClick();
        single.get().finish();
        item(review.get(), R.id.all_photo_in_para_done);
        para.resume();
        // The two photos left, plus the trailing add cell.
        assertEquals(2 + 1, gallery(para).getChildCount());
        assertEquals("Taipei 101", place(para, AddParagraphActivity.CHOOSE_BY_PHOTO));
        assertEquals("Taipei 101", text(para.get(), R.id.addparagraph_chooselocation));
        // The month is passed 1-based; pick converts it.
        pick(para.get(), R.id.addparagraph_date, 2026, 3, 15);
        pick(para.get(), R.id.addparagraph_time, 18, 45, 0);
        type(para.get(), R.id.addparagraph_comment, "Up the tower");
        done(para, ed);
        runServices(2);   // the tour is created, then the paragraph

        // paragraph 2: two Paris photos, place by current location; its time is the earliest photo's
        para = newParagraph(ed);
        pickPhotos(para, 1, -1, 0, 1);
        // The simulated fix matches the Paris photos, so the same first place is found.
        assertEquals("Louvre Museum", place(para, AddParagraphActivity.CHOOSE_BY_CURRENT_LOCATION));
        type(para.get(), R.id.addparagraph_comment, "Louvre");
        done(para, ed);
        runServices(1);

        ViewGroup rv = cards(ed);
        assertEquals(2, rv.getChildCount());
        assertEquals("Up the tower", text(rv.getChildAt(0), R.id.add_tpi_text));
        assertEquals("Louvre Museum", text(rv.getChildAt(1), R.id.add_tpi_place));
        assertEquals(View.VISIBLE, rv.getChildAt(1).findViewById(R.id.add_tpi_photo_holder).getVisibility());
        String tourId = StoreObject.mTourObj.id;
        JSONArray ps = standIn(tourId).getJSONArray("paragraphs");
        // Paragraph 1 keeps the picked date and time; paragraph 2 takes the time of the earlier
        // Paris photo, 10:15 from p1 rather than 10:20 from p2.
        assertEquals("[Up the tower 2026.03.15 18:45:00 Taipei 101 2/2, Louvre 2026.03.20 10:15:00 Louvre Museum 2/2]", summary(ps));

        rv.getChildAt(1).findViewById(R.id.add_tour_modify_button).performClick();   // Modify on card 2
        // Modify opens the paragraph editor prefilled from the card.
        shadowOf(alert()).clickOnItem(0);
        para = next(AddParagraphActivity.class);
        assertEquals("Louvre", text(para.get(), R.id.addparagraph_comment));
        type(para.get(), R.id.addparagraph_comment, "Louvre at dawn");
        done(para, ed);
        runServices(1);
        rv.getChildAt(0).findViewById(R.id.add_tour_modify_button).performClick();   // Delete on card 1
        // Delete goes straight through: no confirm dialog, and one service run sends it.
        shadowOf(alert()).clickOnItem(1);
        runServices(1);
        assertEquals(1, cards(ed).getChildCount());
        assertEquals("Louvre at dawn", text(cards(ed).getChildAt(0), R.id.add_tpi_text));
        // Only the modified paragraph is left on the server.
        assertEquals("[Louvre at dawn 2026.03.20 10:15:00 Louvre Museum 2/2]", summary(standIn(tourId).getJSONArray("paragraphs")));
        close(edc);
    }

    @Test
    public void emptyParagraphSavesNothingAndOnePickerKeepsTheOtherDefault() throws Exception {
        login("dates@write.example");
        ActivityController<AddTourActivityNew> edc = openEditor();
        AddTourActivityNew ed = edc.get();
        ActivityController<AddParagraphActivity> para = newParagraph(ed);
        // Done on an empty paragraph asks whether to continue or discard.
        item(para.get(), R.id.addpara_done);
        assertEquals(ed.getString(R.string.empty_paragraph_notify), message());
        press(BUTTON_POSITIVE);   // continue
        assertFalse(para.get().isFinishing());
        // The default date is today; dashes become dots to match the ts format.
        String today = text(para.get(), R.id.addparagraph_date).replace('-', '.');
        // Only the time is picked; the date keeps today's default.
        pick(para.get(), R.id.addparagraph_time, 7, 5, 0);
        type(para.get(), R.id.addparagraph_comment, "Breakfast");
        done(para, ed);
        // Two runs: the tour is created, then the paragraph.
        runServices(2);

        para = newParagraph(ed);
        // The default time of the next paragraph, as shown (hours and minutes).
        String now = text(para.get(), R.id.addparagraph_time);
        // Only the date is picked, with month 1 passed 1-based; the time keeps the default read
        // above.
        pick(para.get(), R.id.addparagraph_date, 2026, 1, 2);
        type(para.get(), R.id.addparagraph_comment, "New year");
        done(para, ed);
        runServices(1);

        para = newParagraph(ed);   // an empty one, discarded
        item(para.get(), R.id.addpara_done);
        // Discard closes the activity and queues no service; the list still holds the two saved
        // paragraphs.
        press(BUTTON_NEGATIVE);
        assertTrue(para.get().isFinishing());
        assertNull(shadowOf(app()).getNextStartedService());
        assertEquals(2, StoreObject.ParagraphList.size());

        JSONArray ps = standIn(StoreObject.mTourObj.id).getJSONArray("paragraphs");
        // The first 16 characters are the date plus hours and minutes, so the default time matches
        // to the minute. The paragraph with the picked date comes first although it was added
        // second.
        assertEquals("2026.01.02 " + now, ps.getJSONObject(0).getString("ts").substring(0, 16));
        assertEquals(today + " 07:05:00", ps.getJSONObject(1).getString("ts"));
        close(edc);
    }

    @Test
    public void aTitleChangedRightBeforeLeavingTheEditorStillReachesTheStandIn() throws Exception {
        login("leave@write.example");
        ActivityController<AddTourActivityNew> edc = openEditor();
        AddTourActivityNew ed = edc.get();
        title(ed, "First");
        String tourId = StoreObject.mTourObj.id;
        // The second title is set, but its service is not run until the editor has closed.
        ed.findViewById(R.id.addtp_collapsing_toolbar).performClick();
        ((EditText) shadowOf(alert()).getView()).setText("Second");
        press(BUTTON_POSITIVE);
        item(ed, android.R.id.home);
        close(edc);   // the editor lets go of its tour before the service sends the change
        runServices(1);
        // The service run after the close still sends the second title.
        assertEquals("Second", standIn(tourId).getString("title"));
    }

    @Test
    public void placeByAPhotoWestOfGreenwichAndAnEmptiedEditThatIsDiscarded() throws Exception {
        // Index 3 is p1; columns 5 and 6 are latitude and longitude, and a negative longitude lies
        // west of Greenwich.
        PHOTOS.get(3)[5] = 48.6361;   // p1 at Mont Saint-Michel
        PHOTOS.get(3)[6] = -1.5115;
        login("west@write.example");
        ActivityController<AddTourActivityNew> edc = openEditor();
        AddTourActivityNew ed = edc.get();
        ActivityController<AddParagraphActivity> para = newParagraph(ed);
        // Album 1, cell 1 only: with the reversed order, that is p1.
        pickPhotos(para, 1, -1, 1);
        assertEquals("Mont Saint-Michel", place(para, AddParagraphActivity.CHOOSE_BY_PHOTO));
        type(para.get(), R.id.addparagraph_comment, "Abbey");
        done(para, ed);
        runServices(2);

        // Modify: comment and photo taken out, Done, Discard; the paragraph keeps both
        cards(ed).getChildAt(0).findViewById(R.id.add_tour_modify_button).performClick();
        shadowOf(alert()).clickOnItem(0);
        para = next(AddParagraphActivity.class);
        // An emptied comment, then the only photo unticked in the review.
        type(para.get(), R.id.addparagraph_comment, "");
        gallery(para).getChildAt(0).findViewById(R.id.photoselect_image).performClick();
        para.pause();
        ActivityController<AllPhotoInParagraphActivity> review = next(AllPhotoInParagraphActivity.class);
        layout(review.get().findViewById(R.id.allphoto_gridview)).getChildAt(0).findViewById(R.id.gridimage).performLongClick();
        page(next(SinglePhotoInParagraphSelectModeActivity.class).get(), "1 / 1").performClick();
        item(review.get(), R.id.all_photo_in_para_done);
        para.resume();
        // Only the add cell is left.
        assertEquals(1, gallery(para).getChildCount());
        item(para.get(), R.id.addpara_done);
        press(BUTTON_NEGATIVE);
        assertTrue(para.get().isFinishing());
        // Discarding leaves the saved paragraph as it was: its comment and its one photo.
        assertEquals("Abbey", StoreObject.ParagraphList.get(0).comment);
        assertEquals(1, StoreObject.ParagraphList.get(0).photoObjList.size());
        close(edc);
    }

    @Test
    public void anEditMadeOfflineStaysInTheEditRecordAndIsSentWhenTheNetworkReturns() throws Exception {
        login("offline@write.example");
        ActivityController<AddTourActivityNew> edc = openEditor();
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network from here on.
        shadowOf(cm).setActiveNetworkInfo(null);
        ActivityController<AddParagraphActivity> para = newParagraph(edc.get());
        type(para.get(), R.id.addparagraph_comment, "Written offline");
        done(para, edc.get());
        runServices(2);
        // The offline send fails, and its dialog ends with error code 99.
        assertTrue(message().endsWith("Error Code: 99"));
        // The service marks an update as waiting for the network.
        assertTrue(TourParagraphUpdateService.bCheckupdateForNetworkConnected);
        item(edc.get(), android.R.id.home);
        close(edc);
        // Closing the editor clears the static tour.
        assertNull(StoreObject.mTourObj);

        // A connected Wi-Fi network, followed by the connectivity broadcast.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        runServices(1);   // NetworkStateReceiver's check_no_update start reads the edit record
        // The flag is cleared once the pending edit is sent.
        assertFalse(TourParagraphUpdateService.bCheckupdateForNetworkConnected);
        // mTourObj was null after the close; the service run filled it again from the edit record.
        JSONArray ps = standIn(StoreObject.mTourObj.id).getJSONArray("paragraphs");
        assertEquals(1, ps.length());
        assertEquals("Written offline", ps.getJSONObject(0).getString("comment"));
        // The paragraph now carries the id the server gave it.
        assertFalse(StoreObject.ParagraphList.get(0).ParagraphId.isEmpty());
    }

    /** Enter in the place search before the first fix, then a shown place tapped while a typed search runs. */
    @Test
    public void placeSearchBeforeTheFixAndATapWhileTheNextSearchRuns() throws Exception {
        login("place@write.example");
        // Place by current location, opened before any fix exists.
        ActivityController<AddParagraphActivity> para = newParagraph(openEditor().get());
        para.get().findViewById(R.id.addparagraph_chooselocation).performClick();
        shadowOf(alert()).clickOnItem(AddParagraphActivity.CHOOSE_BY_CURRENT_LOCATION);
        ActivityController<LocationActivity> loc = next(LocationActivity.class);
        EditText search = (EditText) loc.get().findViewById(R.id.location_search);
        search.setText("tower");
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));   // no fix yet
        fixAtTheLouvre();
        final ListView list = (ListView) loc.get().findViewById(R.id.location_list);
        // The fix alone fills the list with nearby places.
        Jobs.waitFor("nearby places", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        assertEquals("Louvre Museum", text(list.getAdapter().getView(0, null, list), R.id.location_name));
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));   // now by name
        ((Thread) org.robolectric.util.ReflectionHelpers.getField(loc.get(), "mThread")).join();   // its places not shown yet
        // The tap lands on the list as the nearby search left it.
        list.performItemClick(null, 0, 0);
        returnResult(loc, para.get());
        // The tapped place, not the later search's, goes back to the paragraph.
        assertEquals("Louvre Museum", text(para.get(), R.id.addparagraph_chooselocation));
    }

    /** An edit record that cannot be read: the editor says so, and OK leaves it open on a new tour. */
    @Test
    public void unreadableEditRecordIsReported() throws Exception {
        login("record@write.example");
        // The edit record file holds text that is not a tour.
        Files.write(new File(app().getFilesDir(), StoreObject.FILENAME).toPath(), "not a tour".getBytes());
        Robolectric.buildActivity(FragmentMainActivity.class).setup().get().findViewById(R.id.main_fab).performClick();
        ActivityController<AddTourActivityNew> edc = next(AddTourActivityNew.class);
        AddTourActivityNew ed = edc.get();
        // The editor loads in the background, so the test waits for its failure message.
        Jobs.waitFor("the failure", () -> ed.getString(R.string.loading_failed).equals(message()));
        press(BUTTON_POSITIVE);
        // OK leaves the editor open.
        assertFalse(ed.isFinishing());
        close(edc);
    }

    /** Editing a read tour: its photos are remote (no path); the review drops exactly the two unticked. */
    @Test
    public void reviewOfRemotePhotosDropsTheUntickedOnes() throws Exception {
        login("remote@write.example");
        TourObj t = new TourObj();
        t.title = "Read back";
        // Chained assignment: the id in createTour's reply becomes both t.id and tourId.
        String tourId = t.id = TourManager.getInstance(app()).createTour(t).getString("tour_id");
        ParagraphsObj p = new ParagraphsObj();
        p.tourId = tourId;
        p.timestampspan = System.currentTimeMillis();
        p.comment = "Three photos";
        String st = "http://node.webservice.example/static/";
        // Three remote URLs joined with ';', the same list serving as thumbnails.
        p.photoUrl = st + "a.png;" + st + "b.png;" + st + "c.png";
        p.thumbnailUrl = p.photoUrl;
        ParagraphManager.getInstance(app()).createParagraph(p);
        Robolectric.buildActivity(FragmentMainActivity.class).setup();   // the start, and its sync
        // The start's sync run.
        runServices(1);
        ActivityController<AddTourActivityNew> edc = loaded(Robolectric.buildActivity(AddTourActivityNew.class,
                new Intent(app(), AddTourActivityNew.class).putExtra("tour_id", tourId)).setup());
        cards(edc.get()).getChildAt(0).findViewById(R.id.add_tour_modify_button).performClick();
        shadowOf(alert()).clickOnItem(0);
        ActivityController<AddParagraphActivity> para = next(AddParagraphActivity.class);
        gallery(para).getChildAt(0).findViewById(R.id.photoselect_image).performClick();
        para.pause();
        ActivityController<AllPhotoInParagraphActivity> review = next(AllPhotoInParagraphActivity.class);
        ViewGroup gv = layout(review.get().findViewById(R.id.allphoto_gridview));
        // Tapping a cell in the review grid unticks it.
        gv.getChildAt(2).findViewById(R.id.gridimage).performClick();   // c unticked in the grid
        gv.getChildAt(1).findViewById(R.id.gridimage).performLongClick();
        ActivityController<SinglePhotoInParagraphSelectModeActivity> single = next(SinglePhotoInParagraphSelectModeActivity.class);
        // Page titles are 1-based, so cell 1 (photo b) is page "2 / 3".
        page(single.get(), "2 / 3").performClick();   // b unticked in the single view
        single.get().finish();
        close(single);
        item(review.get(), R.id.all_photo_in_para_done);
        close(review);
        para.resume();
        done(para, edc.get());
        runServices(1);
        JSONArray urls = standIn(tourId).getJSONArray("paragraphs").getJSONObject(0).getJSONArray("photo_urls");
        // The JSON text may escape slashes as \/; undoing that lets the plain URL compare.
        assertEquals("[\"" + st + "a.png\"]", urls.toString().replace("\\/", "/"));
        close(edc);
    }

    /** The pager over the chosen photos, and the review grid when no selection list is there. */
    @Test
    public void chosenPhotosPagerAndReviewGridWithoutSelection() throws Exception {
        List<PhotoObj> photos = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            photos.add(new PhotoObj());
            // Column 7 is the file path, so these are the paths of t1 and t2.
            photos.get(i).path = (String) PHOTOS.get(i)[7];
        }
        // A copy, so what the adapter adds to or removes from the list leaves photos unchanged.
        StoreObject.ChoosePhotoList = new ArrayList<>(photos);
        Robolectric.buildActivity(FragmentMainActivity.class).setup();   // the start sets up the image loader
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        a.setContentView(R.layout.singleselectphoto);
        ViewPager pager = (ViewPager) a.findViewById(R.id.singlephoto_pager);
        // The pager reads the chosen photos from StoreObject.ChoosePhotoList.
        pager.setAdapter(new SingleAllChoosePhotoAdapter(a));
        page(a, "2 / 2").performClick();   // unticked: out of the list, the page stays
        assertEquals(1, StoreObject.ChoosePhotoList.size());
        // Ticking the page again puts the photo back in the list.
        page(a, "2 / 2").performClick();
        assertEquals(2, StoreObject.ChoosePhotoList.size());

        // With no selection list, the review grid still has to tick a cell.
        StoreObject.ChoosePhotoList = null;
        GridView gv = new GridView(a);
        a.setContentView(gv);
        gv.setAdapter(new AllPhotoGridViewParagraphAdapter(a, photos));
        // Cell 1 is the second photo.
        View cell = layout(gv).getChildAt(1);
        cell.findViewById(R.id.gridimage).performClick();
        assertNotNull(cell.getBackground());   // shown ticked
        assertEquals(2, layout(gv).getChildCount());   // and drawn again
        // Cleared again, so the static list holds no selection after this test.
        StoreObject.ChoosePhotoList = null;
    }
}
