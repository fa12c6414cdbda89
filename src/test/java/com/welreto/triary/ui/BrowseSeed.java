package com.welreto.triary.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.welreto.triary.R;
import com.welreto.triary.config.SettingsPreference;
import com.welreto.triary.config.StatusCtl;
import com.welreto.triary.engine.GooglePOIData;
import com.welreto.triary.webctl.*;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.*;
import java.util.concurrent.Callable;

/** What the browse tests share: public tours seeded through the app's managers, and the cards shown. */
final class BrowseSeed {
    static final String EXT_TW = "Three days of night markets in Taipei", EXT_FR = "A rainy week in Paris";

    /** A writer signs up, logs in, publishes tours with a paragraph at Taipei 101 or the Louvre, then logs out. */
    static void publishTours(Context c, int taipei, int paris) throws Exception {
        AccountObj acc = new AccountObj();
        acc.email = "writer@browse.example";
        acc.password = "secret";
        acc.nickname = "Browse Writer";
        AccountManager.getInstance(c).createAccount(acc);
        assertEquals(0, AccountManager.getInstance(c).loginAccount(acc).getInt("status"));
        String tw = place(c, "tw-taipei-101", 25.034, 121.5645), fr = place(c, "fr-louvre", 48.8606, 2.3376);
        for (int i = 1; i <= Math.max(taipei, paris); i++) {
            if (i <= taipei) tour(c, "Taipei walk " + i, tw);
            if (i <= paris) tour(c, "Paris museum " + i, fr);
        }
        SettingsPreference.getInstance(c).setSessionKey("DEFAULT");
        StatusCtl.IsLoggedIn = false;
    }

    private static String place(Context c, String id, double lat, double lng) throws Exception {
        GooglePOIData p = new GooglePOIData();
        p.place_id = p.name = id;
        p.latitude = lat;
        p.longitude = lng;
        return GooglePlaceManager.getInstance(c).create(p).getString("place_id");
    }

    private static void tour(Context c, String title, String placeId) throws Exception {
        TourObj t = new TourObj();
        t.title = title;
        t.id = TourManager.getInstance(c).createTour(t).getString("tour_id");
        ParagraphsObj p = new ParagraphsObj();
        p.tourId = t.id;
        p.timestampspan = System.currentTimeMillis();
        p.place = new GooglePOIData();
        p.place.db_placd_id = placeId;
        assertEquals(0, ParagraphManager.getInstance(c).createParagraph(p).getInt("status"));
        StoreObject.mTourObj = t;   // as the tour editor holds it
        assertEquals(0, TourManager.getInstance(c).publishTour(t).getInt("status"));
        Thread.sleep(3);   // distinct publish times
    }

    /** Card i of the list, bound as the list binds it. */
    static View card(RecyclerView rv, int i) {
        RecyclerView.ViewHolder h = rv.getAdapter().createViewHolder(rv, 0);
        rv.getAdapter().bindViewHolder(h, i);
        return h.itemView;
    }

    static List<String> titles(RecyclerView rv) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) out.add(text(card(rv, i), R.id.exp_latest_li_title));
        return out;
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** The next started activity of the given type, skipping others (the billboard notice). */
    static Intent started(Class<?> type) {
        Intent i;
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
            if (i.getComponent().getClassName().equals(type.getName())) return i;
        return null;
    }

    /** Lets frames (layout) and posted work run while the app's threads work (20 s at most). */
    static void settle(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }
}
