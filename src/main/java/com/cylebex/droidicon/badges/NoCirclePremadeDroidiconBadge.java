package com.cylebex.droidicon.badges;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Base of the premade badges: a clickable button-like view drawn as a filled rounded rectangle
 * in the badge's colour, with the name taken from its icon (e.g. "facebook" for
 * "esocial-facebook") written on it in white.
 */
public abstract class NoCirclePremadeDroidiconBadge extends View {

    private static final int DEFAULT_HEIGHT_DP = 48;
    private static final int PADDING_DP = 16;
    private static final int CORNER_DP = 4;

    private final Paint mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();

    public NoCirclePremadeDroidiconBadge(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(dp(16));
        setClickable(true);
        setFocusable(true);
    }

    public NoCirclePremadeDroidiconBadge(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NoCirclePremadeDroidiconBadge(Context context) {
        this(context, null);
    }

    // Icon name such as "esocial-facebook"
    abstract String getIcon();

    // Colour resource id of the badge
    abstract int getColor();

    /**
     * The icon name without its set prefix, dashes as spaces: "esocial-google-plus" gives
     * "google plus".
     */
    private String getLabel() {
        String icon = getIcon();
        int dash = icon.indexOf('-');
        return icon.substring(dash + 1).replace('-', ' ');
    }

    private float dp(int value) {
        return value * getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = (int) (mTextPaint.measureText(getLabel()) + 2 * dp(PADDING_DP));
        int height = (int) dp(DEFAULT_HEIGHT_DP);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mBackgroundPaint.setColor(getResources().getColor(getColor()));
        mRect.set(0, 0, getWidth(), getHeight());
        canvas.drawRoundRect(mRect, dp(CORNER_DP), dp(CORNER_DP), mBackgroundPaint);
        // Centres the text vertically around the view's middle.
        float y = getHeight() / 2f - (mTextPaint.descent() + mTextPaint.ascent()) / 2f;
        canvas.drawText(getLabel(), getWidth() / 2f, y, mTextPaint);
    }
}
