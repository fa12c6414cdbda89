/*
 * Holds pixel sizes for photo grids, album cells, the tour theme and background-choice cells,
 * computed from the screen size that LayoutCtl reports. Most start at -1 and stay so until init
 * runs with an Activity. After the first call, init returns without recomputing, even if the
 * screen size has changed.
 */
package com.welreto.triary.property;

import android.app.Activity;

import com.welreto.triary.config.LayoutCtl;

public class PropertyScreen {
	/**
	 * Divisor applied to screen width: a 1080-pixel screen gives 1080 / 3 = 360.
	 */
	private static final int AlbumWidthRatioOfScreenWidth = 3;
	public static int AlbumWidth = -1;
	public static int AlbumHeight = -1;
	
	public static final int MARGIN_BETWEEN_PHOTO = 2;
	
	public static final int AllPhotoGridNumPerLine = 4;
	public static int AllPhotoGridWidth = -1;
	public static int AllPhotoGridHeight = -1;

	public static int AddTourThemeHeight = -1;
	public static int AddTourThemeWidth = -1;

	public static int ChooseBackgroundGridHeight = -1;
	public static int ChooseBackgroundGridWidth = -1;
    /**
     * Fixed at 200 and not touched by init.
     */
    public static int AddTourSummaryHeight = 200;

	
	public static final int ChooseBackgroundNumPerLine = 3;

	public static final float AddTourThemeHeightWeight = 0.33f;
	
	
	private static boolean initFlag = false;
	public static void init(Activity activity)
	{
		if(!initFlag)
		{
			// Integer division truncates: widths of 1080 and 1081 both give 360.
			AllPhotoGridWidth = LayoutCtl.getInstance(activity).getScreenWidthInPixel() / PropertyScreen.AlbumWidthRatioOfScreenWidth;
			AllPhotoGridHeight = AllPhotoGridWidth;

			// A third of screen height, cast down: 1920 * 0.33 = 633.6, stored as 633.
			AddTourThemeHeight = (int) (LayoutCtl.getInstance(activity).getScreenHeightInPixel() * PropertyScreen.AddTourThemeHeightWeight);
			AddTourThemeWidth = LayoutCtl.getInstance(activity).getScreenWidthInPixel();

			// The width divides by 4 but the height reuses AllPhotoGridWidth (a third), so on a
			// 1080 screen the cells are 270 wide and 360 tall.
			ChooseBackgroundGridWidth = LayoutCtl.getInstance(activity).getScreenWidthInPixel()/ 4;
			ChooseBackgroundGridHeight = AllPhotoGridWidth;
			AlbumWidth = LayoutCtl.getInstance(activity).getScreenWidthInPixel()/ PropertyScreen.AlbumWidthRatioOfScreenWidth;
			AlbumHeight = AlbumWidth;

			initFlag = true;
		}
	}
}
