/*
 * Downloads one image to a fixed file under AppCommon.dataDir on a background PriorityThread, then
 * records the image's absolute path in PrefsStore. Each call replaces the earlier image at the
 * same path. A download that throws leaves the old image and the pref untouched, because the old
 * file is deleted only after the download completes.
 */
package com.lorsalix.myreader.account;

import android.util.Log;

import com.lorsalix.myreader.AppCommon;
import com.lorsalix.myreader.stat.OssClient;
import com.lorsalix.myreader.stat.PrefsStore;
import com.lorsalix.myreader.stat.PriorityThread;

import java.io.File;

/**
 * The image the welcome ad shares. It is fetched in the background and its local path stored in
 * AD.Welcome.ClickShareImagePath, where the welcome screen looks for it on the next click.
 */
public class ShareImageAd
{
    public static void loadShareImage(final String url)
    {
        new PriorityThread("ShareImageLoadThread")
        {
            @Override
            public void run()
            {
                File image = new File(AppCommon.dataDir + "AD/" + "share_image");
                File temp  = new File(image.getAbsolutePath() + ".temp");
                try
                {
                    // Downloaded beside the image and renamed when complete, so the stored path
                    // never points at half a file.
                    OssClient.downloadUrlToFile("", "", "", "", url, false, temp.getAbsolutePath(), null, false);
                    // The old image is deleted first, because File.renameTo does not replace an
                    // existing file on every platform.
                    image.delete();
                    if( temp.renameTo(image) )
                        PrefsStore.getInstance().setString("AD.Welcome.ClickShareImagePath", image.getAbsolutePath());
                }
                catch(Exception e)
                {
                    Log.e("MyReader.Exception", "ShareImageAd.loadShareImage: " + url + " not loaded");
                    // Only the partial temp file is removed; nothing is written to the prefs.
                    temp.delete();
                }
            }
        }.start();
    }
}
