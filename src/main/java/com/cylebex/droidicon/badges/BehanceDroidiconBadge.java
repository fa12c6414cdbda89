/*
 * A badge view that uses the Behance icon and color. It adds only the two overrides below, which
 * name its icon and color, and passes each constructor straight to the parent class.
 */
package com.cylebex.droidicon.badges;

import android.content.Context;
import android.util.AttributeSet;

import com.cylebex.droidicon.R;

/**
 * Custom view with Behance styles
 */
public class BehanceDroidiconBadge extends NoCirclePremadeDroidiconBadge {

    public BehanceDroidiconBadge(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
    }

    public BehanceDroidiconBadge(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    public BehanceDroidiconBadge(Context context){
        super(context);
    }

    // Icon to be used in the view
    @Override
    String getIcon(){
        return "esocial-behance";
    }

    // Icon color
    @Override
    int getColor(){
        // Returns a color resource id, not a resolved color value.
        return R.color.behance;
    }
}
