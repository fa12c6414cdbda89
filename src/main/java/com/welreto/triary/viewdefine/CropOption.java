/*
 * One photo crop choice: a title, an icon and the intent to launch.
 */
package com.welreto.triary.viewdefine;

import android.content.Intent;
import android.graphics.drawable.Drawable;

/**
 * 照片裁减选项
 */
public class CropOption {
    public CharSequence title;
    public Drawable icon;
    public Intent appIntent;
}
