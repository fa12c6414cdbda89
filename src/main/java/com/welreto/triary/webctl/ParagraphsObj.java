/*
 * Holds one paragraph's data on its way to the Paragraph service; it is Serializable, and the
 * fixed serialVersionUID lets stored or passed copies deserialize as long as the fields stay
 * compatible.
 */
package com.welreto.triary.webctl;

import android.util.Log;

import com.welreto.triary.engine.GooglePOIData;
import com.welreto.triary.engine.PhotoObj;

import java.io.Serializable;
import java.util.List;
import java.util.UUID;

public class ParagraphsObj  implements Serializable
{
    private static final long serialVersionUID = 1687979612430923380L;
    private static final String LOG_TAG = "ParagraphsObj";
    
    /**
     * Each new object gets a random UUID of its own, separate from the server-side ParagraphId.
     */
    public String unique_id = UUID.randomUUID().toString();
    public String tourId = "";
    public String ParagraphId = "";
    public long timestampspan = 0;
    public String comment = "";
    public String localPhotoPath = "";
    public String photoUrl = "";
    public String thumbnailUrl = "";
    public GooglePOIData place = null;
    public List<PhotoObj> photoObjList = null;
    public boolean isFinish = false;

    /**
     * Logs only ParagraphId and isFinish.
     */
    public void dump()
    {
        Log.i(LOG_TAG, "ParagraphId: " + ParagraphId);
        Log.i(LOG_TAG, "isFinish: " + isFinish);
        
    }
    
}
