/*
 * Supplies the base badge view with an icon name and colour resource; the base fills a rounded
 * rectangle in that colour and writes the label taken from the icon.
 */
package com.cylebex.droidicon.badges;

import android.content.Context;
import android.util.AttributeSet;

import com.cylebex.droidicon.R;

/**
 * Custom view with Facebook styles
 */
public class FacebookDroidiconBadge extends NoCirclePremadeDroidiconBadge {

    public FacebookDroidiconBadge(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
    }

    public FacebookDroidiconBadge(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    public FacebookDroidiconBadge(Context context){
        super(context);
    }

    // Icon to be used in the view
    @Override
    String getIcon(){
        // The base drops everything up to the first dash, so the label drawn is "facebook".
        return "esocial-facebook";
    }

    // Icon color
    @Override
    int getColor(){
        // A resource id, not a colour value; the base resolves it on every onDraw.
        return R.color.facebook;
    }
}
