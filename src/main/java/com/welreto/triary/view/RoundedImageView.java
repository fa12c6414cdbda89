package com.welreto.triary.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Avatar view: an ImageView whose picture is drawn clipped to the largest circle that fits the
 * view. Image loaders fill it like any ImageView.
 */
public class RoundedImageView extends ImageView {

    private final Path mClipPath = new Path();
    /**
     * Id of the user whose avatar is shown; the adapters set it when they bind a row.
     */
    private String mUserId = null;

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Keeps the user id of the avatar. This is not View.setId(int): the view id is unchanged.
     */
    public void setId(String userId) {
        mUserId = userId;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mClipPath.reset();
        mClipPath.addCircle(getWidth() / 2f, getHeight() / 2f,
                Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(mClipPath);
        super.onDraw(canvas);
        canvas.restore();
    }
}
