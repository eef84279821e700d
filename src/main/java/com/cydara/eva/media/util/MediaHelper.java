package com.cydara.eva.media.util;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;

import com.cydara.android.view.ViewHelper;
import com.cydara.mmi.log.Logger;

/**
 * Helper class for consolidating resource allocation, initialization and un-initialization logic
 * for media player implementations
 */
public class MediaHelper {

    /**
     * Utility method to get the {@link BitmapDrawable} of the resource
     * @param resourceLoc
     * @param doInflate
     * @param context
     * @param logger
     * @return
     */
    protected BitmapDrawable getBitmapDrawable(String resourceLoc, boolean doInflate, Context context, Logger logger){
        // Any failure yields null, logged only when a logger is supplied, so callers must handle a
        // null drawable.
        BitmapDrawable result = null;
        try{
            // MediaHelper.class is passed so the helper can resolve resource locations relative to
            // this class.
            result = ViewHelper.getBitmapDrawable(resourceLoc, MediaHelper.class, context, doInflate);
        }catch(Exception e){
            if(null != logger){
                logger.error("MediaHelper : getBitmapDrawable() : exception %s", e);
                logger.error(e);
            }
        }
        return result;
    }
}
