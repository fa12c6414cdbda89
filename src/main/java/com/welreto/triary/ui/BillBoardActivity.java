/*
 * Shows a one-time notice dialog built from three parallel string lists passed in the launching
 * intent's extras under "content", "id" and "force_show". Ids already acknowledged are kept in
 * SettingsPreference as one ";"-joined string. An entry is shown when its id is not in that set,
 * or when its force_show text parses as true. Closing the dialog by OK or by cancel overwrites the
 * stored string with this batch's ids and finishes the activity. When nothing qualifies, the
 * activity finishes without a dialog.
 */
package com.welreto.triary.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.welreto.triary.R;
import com.welreto.triary.config.SettingsPreference;

import java.util.ArrayList;
import java.util.HashMap;

public class BillBoardActivity extends Activity {
    private static final String LOG_TAG = "BillBoardActivity";

    private static final boolean bForceShow = false;

    private Context mContext = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bill_board);

        mContext = this;
        Bundle bundle = getIntent().getExtras();

        if(bundle != null) {
            ArrayList<String> content = bundle.getStringArrayList("content");
            ArrayList<String> id = bundle.getStringArrayList("id");
            ArrayList<String> forceShow = bundle.getStringArrayList("force_show");

            StringBuilder ids = new StringBuilder();

            // All three lists are read by the same index below, so the notice is built only when
            // their lengths agree.
            if(id.size() == content.size() && forceShow.size() == content.size()) {
                String oldId = SettingsPreference.getInstance(mContext).getBillboardId();
                // String.split drops trailing empty strings, so a stored value of "a;b;" yields
                // just a and b.
                String[] oldIds = oldId.split(";");

                // Only the keys are used, as a lookup set of seen ids; the values stay null.
                HashMap<String, Object> idDir = new HashMap<>();

                for(int i = 0; i < oldIds.length; i++) {
                    idDir.put(oldIds[i], null);
                }


                StringBuilder showMsg = new StringBuilder();

                for(int i = 0; i < id.size(); i++) {
                    // Every id in the batch is recorded, whether shown or not, so the saved string
                    // lists this batch alone and forgets ids not sent again.
                    ids.append(id.get(i) + ";");
                    if(!idDir.containsKey(id.get(i))) {
                        // First show
                        if(i > 0) {
                            showMsg.append("\n");
                        }
                        showMsg.append(content.get(i));
                    }
                    else {
                        // See before
                       if( Boolean.valueOf(forceShow.get(i)) ) {
                           if(i > 0) {
                               showMsg.append("\n");
                           }
                           showMsg.append(content.get(i));
                       }
                    }
                }

                    Log.i(LOG_TAG, "showMsg: " + showMsg.toString());

                    // Every id was seen before and none is forced: there is nothing to show.
                    if(showMsg.length() == 0) {
                        finish();
                        return;
                    }

                    AlertDialog alertDialog = new AlertDialog.Builder(mContext,
                                                                    R.style.Theme_AppCompat_Dialog)
                                                .create();
                    // Touching outside does not close the dialog; the back key still cancels it,
                    // which reaches the cancel listener below.
                    alertDialog.setCanceledOnTouchOutside(false);
                    alertDialog.setMessage(showMsg.toString());

                    // Copied into a final local so the anonymous listeners can capture it.
                    // Example: stored "a;", ids [a, c] and force flags [false, false] show only
                    // c's content and later save "a;c;".
                    final String _ids = ids.toString();
                    alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Both the cancel and the OK path save the ids before finishing, so
                            // the batch counts as seen however the dialog is closed.
                            SettingsPreference.getInstance(mContext).setBillboardId(_ids);
                            finish();
                        }
                    });
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,
                            mContext.getString(R.string.ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    SettingsPreference.getInstance(mContext).setBillboardId(_ids);
                                    finish();
                                }
                            });

                    alertDialog.show();
            }
        }



    }
}
