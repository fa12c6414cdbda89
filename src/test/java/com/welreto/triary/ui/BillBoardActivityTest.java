package com.welreto.triary.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.welreto.triary.config.SettingsPreference;
import com.welreto.triary.engine.Factory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

/** The billboard notice at start shows unseen and forced entries; after OK only forced ones. */
@RunWith(RobolectricTestRunner.class)
public class BillBoardActivityTest {
    static final String WELCOME = "Welcome to Triary! Write your first tour with the + button.";
    static final String NOTICE = "Service notice: photo uploads are limited to 10 photos per paragraph.";

    @Test
    public void unseenAndForcedEntriesThenOnlyForcedOnTheNextStart() throws Exception {
        assertEquals(WELCOME + "\n" + NOTICE, startAndReadNotice(true));
        assertEquals("bb-1001;bb-1002;", SettingsPreference.getInstance(ShadowDialog.getLatestDialog().getContext()).getBillboardId());

        // the next start of the app (a new process: Factory.init runs again)
        Field init = Factory.class.getDeclaredField("bInit");
        init.setAccessible(true);
        init.setBoolean(null, false);
        String second = startAndReadNotice(false);
        assertEquals(NOTICE, second.trim());

        // once no entry is forced, a start whose entries were all seen shows no notice
        Intent seen = new Intent().putStringArrayListExtra("content", new ArrayList<>(Arrays.asList(WELCOME, NOTICE)))
                .putStringArrayListExtra("id", new ArrayList<>(Arrays.asList("bb-1001", "bb-1002")))
                .putStringArrayListExtra("force_show", new ArrayList<>(Arrays.asList("false", "false")));
        assertTrue(Robolectric.buildActivity(BillBoardActivity.class, seen).setup().get().isFinishing());
    }

    /** Starts the main screen, opens the notice it asks for and presses OK (or Back); returns the message shown. */
    private String startAndReadNotice(boolean ok) throws Exception {
        Robolectric.buildActivity(FragmentMainActivity.class).setup();
        Intent[] notice = new Intent[1];
        BrowseSeed.settle("the billboard notice", () -> (notice[0] = BrowseSeed.started(BillBoardActivity.class)) != null);
        BillBoardActivity board = Robolectric.buildActivity(BillBoardActivity.class, notice[0]).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        if (ok) dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        else dialog.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(board.isFinishing());
        return message;
    }
}
