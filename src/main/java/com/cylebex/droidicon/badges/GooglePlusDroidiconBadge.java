package com.cylebex.droidicon.badges;

import android.content.Context;
import android.util.AttributeSet;

import com.cylebex.droidicon.R;

/**
 * Custom view with Google Plus styles
 */
public class GooglePlusDroidiconBadge extends NoCirclePremadeDroidiconBadge {

    /**
     * All constructors only delegate, so the view works both from layouts and from code.
     */
    public GooglePlusDroidiconBadge(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
    }

    public GooglePlusDroidiconBadge(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    public GooglePlusDroidiconBadge(Context context){
        super(context);
    }

    // Icon to be used in the view
    @Override
    String getIcon(){
        return "esocial-google-plus";
    }

    // Icon color
    @Override
    int getColor(){
        // This is a color resource id, not an ARGB value.
        return R.color.google_plus;
    }
}
