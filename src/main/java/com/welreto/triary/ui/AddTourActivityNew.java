/*
 * Hosts the tour editing screen: onCreate installs the toolbar found inside the AddTourPage view
 * as the action bar. It then gives the page MODIFY_MODE with the "tour_id" extra, or RESTORE_MODE
 * when that extra is absent or empty. Most work is handed to the page: activity results, view
 * clicks, destroy, and the choices from the settings and access-level dialogs are all forwarded to
 * it. The page reports an access level back through the UpdateMenuUi handler, whose message code
 * picks the lock icon on the first menu item. Icon updates therefore depend on mMenu having been
 * set by onCreateOptionsMenu.
 */
package com.welreto.triary.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.welreto.triary.R;
import com.welreto.triary.property.PropertyWebService;
import com.welreto.triary.util.TriaryLog;
import com.welreto.triary.view.AddTourPage;

public class AddTourActivityNew extends AppCompatActivity{
    /**
     * Shared tag for both android.util.Log and TriaryLog output.
     */
    static String LOG_TAG = "AddTourNew";
    Ui mUi;
    private Context mContext = null;
    /**
     * Handler given to the page in setDefaultValue; it is created before either mode call, so both
     * modes receive the same non-null instance.
     */
    private UpdateMenuUi mUpdateMenuUi = null;
    /**
     * Set in onCreateOptionsMenu and null until then; item 0 is the access-level item whose icon
     * both the dialog and UpdateMenuUi replace.
     */
    Menu mMenu;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.activity_add_tour_activity_new);
        mUi = new Ui();
        mUi.root = (LinearLayout) findViewById(R.id.addtourroot);
        mUi.adtp = (AddTourPage) findViewById(R.id.add_tp);
        // The toolbar sits inside the page's layout, so it is looked up on adtp rather than on the
        // activity.
        Toolbar tb = (Toolbar) mUi.adtp.findViewById(R.id.addtp_anim_toolbar);
        setSupportActionBar(tb);
        final ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }

        Bundle bundle = this.getIntent().getExtras();
        // Starts as an empty string, not null, so the isEmpty test below needs no null check; a
        // missing bundle and a missing key both leave it empty.
        String tourId = "";
        if (bundle != null) {
            tourId = bundle.getString("tour_id", "");
            Log.i(LOG_TAG, "Modify tourId: " + tourId);
        }

        mUpdateMenuUi = new UpdateMenuUi();
        // Example: an intent carrying tour_id "42" opens MODIFY_MODE for that id; an intent with
        // no extras opens RESTORE_MODE with the empty id.
        if (!tourId.isEmpty()) {
            TriaryLog.i(LOG_TAG, "Try get back the tour id: " + tourId);
            mUi.adtp.setDefaultValue(AddTourPage.MODIFY_MODE, tourId, mUpdateMenuUi);
        }
        else{
            mUi.adtp.setDefaultValue(AddTourPage.RESTORE_MODE, tourId, mUpdateMenuUi);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mUi != null && mUi.adtp != null) {
            // Only resultCode and data are passed on; requestCode is dropped, so the page has to
            // tell results apart from the data alone.
            mUi.adtp.activityResult(resultCode, data);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_add_tour_activity_new, menu);
        mMenu = menu;
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unlike the other forwarders there is no null check here, so this relies on onCreate
        // having set up mUi.
        mUi.adtp.destroy();
    }

    /**
     * Forwards view clicks to the tour page.
     *
     * @param v the clicked view
     */
    public void onClick(View v) {
        if (mUi != null && mUi.adtp != null) {
            mUi.adtp.onClick(v);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays false for ids not listed below, which tells the framework the item was not
        // consumed.
        boolean bHandled = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                bHandled = true;
                break;
            case R.id.addtp_settings:
                AlertDialog.Builder settingBuilder = new AlertDialog.Builder(mContext);
                // The order of these entries defines the which index in the listener: 0 finishes
                // the tour, 1 deletes it, 2 picks a cover; reorder both together.
                String selectionsSettings[] = {mContext.getResources().getString(R.string.finishtour),
                        mContext.getResources().getString(R.string.delete),
                        mContext.getResources().getString(R.string.choose_tour_cover)};
                settingBuilder.setItems(selectionsSettings,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case 0:
                                        mUi.adtp.saveAndClose();
                                        break;
                                    case 1:
                                        mUi.adtp.onDeleteTour();
                                        break;
                                    case 2:
                                        mUi.adtp.chooseCover();
                                        break;
                                    default:
                                        break;
                                }
                            }
                        });
                settingBuilder.show();
                bHandled = true;
                break;
            case R.id.addtp_access_level:
                AlertDialog.Builder accessLevelBuilder = new AlertDialog.Builder(mContext);
                // Index 0 is private and 1 is public; this order must match the switch below.
                String selectionsAccLev[] = {mContext.getResources().getString(R.string.private_tour),
                mContext.getResources().getString(R.string.public_tour)};
                accessLevelBuilder.setItems(selectionsAccLev, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                // The icon changes only when the page accepts the new level, which
                                // is signalled by setAccessLevel returning true.
                                if (mUi.adtp.setAccessLevel(PropertyWebService.ACCESS_LEVEL_PRIVATE)) {
                                    mMenu.getItem(0).setIcon(R.drawable.ic_lock_outline_white_24dp);
                                }
                                break;
                            case 1:
                                if (mUi.adtp.setAccessLevel(PropertyWebService.ACCESS_LEVEL_PUBLIC)) {
                                    mMenu.getItem(0).setIcon(R.drawable.ic_lock_open_white_24dp);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                });
                accessLevelBuilder.show();
                bHandled = true;
                break;

            default:
                break;
        }
        return bHandled;
    }

    /**
     * Holder for the views looked up in onCreate.
     */
    class Ui {
        AddTourPage adtp;
        LinearLayout root;
    }

    /**
     * Built with the no-argument Handler constructor during onCreate, so it binds to the main
     * thread's looper and its messages run where the menu may be touched.
     */
    class UpdateMenuUi extends Handler {
        public UpdateMenuUi() {
        }

        @Override
        public void handleMessage(Message msg) {
            // msg.what carries the access-level code itself, not a message type.
            setAccessLevelIcon(msg.what);
        }

        private void setAccessLevelIcon(int level) {
            // Codes other than the two known levels leave the icon as it is.
            switch (level) {
                case PropertyWebService.ACCESS_LEVEL_PRIVATE:
                    mMenu.getItem(0).setIcon(R.drawable.ic_lock_outline_white_24dp);
                    break;
                case PropertyWebService.ACCESS_LEVEL_PUBLIC:
                    mMenu.getItem(0).setIcon(R.drawable.ic_lock_open_white_24dp);
                    break;
            }
        }
    }
}
