/*
 * Builds one ACTION_SEND intent and picks its MIME type from whether an image file exists. It then
 * either targets the named activity directly or wraps the intent in the system chooser, and
 * reports only whether an activity was started.
 */
package com.lorsalix.myreader.stat;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;

/**
 * Hands an image and/or a text to another app's share screen.
 */
public class ShareHelper
{
    /**
     * Sends an ACTION_SEND to activityName of pkg, or offers the system chooser (titled title)
     * when pkg is empty. The image goes along when imagePath names an existing file, the text when
     * it is not empty. Returns false when nothing can take the share.
     */
    public static boolean share(Context context, String pkg, String activityName, String imagePath, String text, String title)
    {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // A null or empty path means a text-only share.
        File   image  = TextUtils.isEmpty(imagePath) ? null : new File(imagePath);
        // A path whose file is missing is treated as no image, so the share falls back to
        // text/plain.
        if( image!=null && image.exists() )
        {
            Uri uri;
            if( Build.VERSION.SDK_INT>=Build.VERSION_CODES.N )
            {
                // From Android 7 a file:// uri may not leave the app; the image goes through the
                // app's FileProvider.
                uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", image);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            else
                uri = Uri.fromFile(image);
            // The text extra, when present, is added alongside the image; the receiving app
            // decides whether it uses both.
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
        }
        else
            intent.setType("text/plain");
        if( !TextUtils.isEmpty(text) )
            intent.putExtra(Intent.EXTRA_TEXT, text);

        // A named target skips the resolve check; if it is missing, startActivity fails below and
        // false is returned.
        if( !TextUtils.isEmpty(pkg) )
            intent.setComponent(new ComponentName(pkg, activityName));
        else if( intent.resolveActivity(context.getPackageManager())==null )
            return false;
        else
            intent = Intent.createChooser(intent, title);

        // The context may be the application, which has no task of its own.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try
        {
            context.startActivity(intent);
        }
        catch(Exception e)
        {
            // The named app is not installed, or its activity takes no outside starts.
            Log.e("MyReader.Exception", "ShareHelper.share: " + pkg + "/" + activityName + " did not take the share");
            return false;
        }
        // True means an activity was started, not that the user finished sharing.
        return true;
    }
}
