/*
 * Maps URL strings to bitmaps in a static HashMap that has no limit or removal; getImage returns
 * null for any URL never put.
 */
package soltedor.products.arabic.helper;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

public class ProfilePicturesCache {

    

    private static Map<String,Bitmap> images = new HashMap<String,Bitmap>();
    
    public static void putImage(String url, Bitmap image)
    {
        images.put(url, image);
    }
    public static Bitmap getImage(String url)
    {
        return images.get(url);
    }
}
