/*
 * A Picasso transformation that cuts a centred 3:4 window out of the bitmap and returns the input
 * untouched when it already has that shape. Picasso caches transformed images under key(), so the
 * key must change if the cropping rule changes.
 */
package com.lorsalix.myreader.image;

import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

/**
 * Crops a cover image around its centre to the 3:4 (width:height) shape of a book cover, so
 * covers of other shapes fill the cover view without being stretched.
 */
public class CoverTransform implements Transformation
{
    @Override
    public Bitmap transform(Bitmap source)
    {
        int width  = source.getWidth();
        int height = source.getHeight();
        int cropWidth  = width;
        int cropHeight = height;

        // Example: a 300x300 image keeps 225x300; a 300x600 image keeps 300x400.
        if( width * 4 > height * 3 )
            cropWidth = height * 3 / 4;
        else
            cropHeight = width * 4 / 3;

        // An exact 3:4 image such as 300x400 skips the copy and keeps its bitmap unrecycled.
        if( cropWidth==width && cropHeight==height )
            return source;

        // Each offset is half the excess, rounded down: a 300x300 source keeping a width of 225
        // starts at x = 37.
        Bitmap result = Bitmap.createBitmap(source, (width - cropWidth) / 2, (height - cropHeight) / 2, cropWidth, cropHeight);
        // Picasso requires the input to be recycled when a new bitmap is returned.
        source.recycle();
        return result;
    }

    @Override
    public String key()
    {
        return "CoverTransform(3:4)";
    }
}
