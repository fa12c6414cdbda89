/*
 * Shows a title-less dialog of checkboxes that mirror stored settings: one tour-source filter and
 * two language choices. onCreateView reads each value from SettingsPreference to set its box. It
 * then attaches a listener that writes every later toggle straight back under the same key, so
 * nothing needs saving when the dialog closes.
 */
package com.welreto.triary.view;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.welreto.triary.R;
import com.welreto.triary.config.SettingsPreference;

public class SelectLanguageDialog extends DialogFragment {

    Context 		mContext;
    DialogFragment 	mDialog;
    Activity 		mActivity;

    SettingsPreference mSp;

    Ui mUi = new Ui();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mDialog = this;
        // Must run in onCreate, before the dialog is built, for the no-title style and dialog
        // theme to take effect.
        setStyle(STYLE_NO_TITLE, R.style.Theme_AppCompat_Dialog);
    }

    @Nullable
    @Override
    public View onCreateView(
            LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState
    ) {
        mActivity = getActivity();
        // The fragment must be attached here, since getActivity is dereferenced right away.
        mContext = mActivity.getApplicationContext();
        mSp = SettingsPreference.getInstance(mContext);

        View view = inflater.inflate(R.layout.select_language_dialog, container);

        mUi.root = (LinearLayout)view.findViewById(R.id.login_layout);
        mUi.triary = (CheckBox)view.findViewById(R.id.sld_triary);
        mUi.zh_cn = (CheckBox)view.findViewById(R.id.sld_zh_cn);
        mUi.zh_tw = (CheckBox)view.findViewById(R.id.sld_zh_tw);

        // Tour source
        {
            // The checked state is set before the listener is attached; in the other order,
            // setChecked would fire the listener and write the stored value back to itself.
            mUi.triary.setChecked(mSp.getTourSourceFilter("triary"));

            mUi.triary.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    mSp.setTourSourceFilter("triary", isChecked);
                }
            });
        }

        // Languages
        {
            // Each box must use the same key for its read and its write.
            mUi.zh_cn.setChecked(mSp.getLanguageSelected("zh_CN"));
            mUi.zh_cn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    mSp.setLanguageSelected("zh_CN", isChecked);
                }
            });

            mUi.zh_tw.setChecked(mSp.getLanguageSelected("zh_TW"));
            mUi.zh_tw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    mSp.setLanguageSelected("zh_TW", isChecked);
                }
            });
        }


        return view;
    }

    class Ui {
        LinearLayout root;

        CheckBox triary; // Source filter

        CheckBox zh_cn; // zh_CN
        CheckBox zh_tw; // zh_TW
    }
}
