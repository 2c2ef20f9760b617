/*
 * Shows an HTML page in a WebView under a title taken from the Name extra. A background
 * PriorityThread reuses a copy under AppCommon.dataDir named after Name when that copy is at most
 * a week old. Otherwise it downloads the page from the Url extra into that same file, then posts
 * the text to the UI through postTask. Every failure ends in an empty page rather than a thrown
 * exception.
 */
package com.lorsalix.myreader.Act;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorsalix.myreader.AppCommon;
import com.lorsalix.myreader.NetworkUtil;
import com.lorsalix.myreader.stat.OssClient;
import com.lorsalix.myreader.stat.PriorityThread;
import com.lorsalix.myreader2.R;

import java.io.File;
import java.io.FileInputStream;

public class ActLicense extends BaseAct
{
    public ActLicense()
    {
        super(ActLicense.class.getName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_license);

        TextView tvCaption = findViewById(R.id.labelCaption);
        if(tvCaption != null)
            tvCaption.setText(getResources().getString(R.string.act_license_name));

        Intent it = getIntent();
        final String strName = it.getStringExtra("Name");
        // Name is required: strName is dereferenced without a null check, and the cache file name
        // is built from it.
        if(!strName.isEmpty() && tvCaption != null)
            tvCaption.setText(strName);

        // 根据状态栏高度指定顶部填充部分大小
        LinearLayout llCaption = (LinearLayout)findViewById(R.id.caption);
        super.adjustBlankView(llCaption);

        final String strUrl = it.getStringExtra("Url");
        PriorityThread thread = new PriorityThread("LicenseDownloadThread") {
            public void run() {
                int iLen = 0;
                FileInputStream fis = null;
                // Only a single read() into this 1 MiB buffer is used, so at most 1 MiB of the
                // file is shown.
                byte[] bBuffer = new byte[1024*1024];

                try
                {
                    String strPath = AppCommon.dataDir + strName + ".html";
                    File fFile = new File(strPath);
                    // A copy counts as fresh when modified within DateUtils.WEEK_IN_MILLIS: one
                    // written 6 days ago is reused, while one written 8 days ago is fetched again.
                    if(fFile.exists() && System.currentTimeMillis() - fFile.lastModified() <= DateUtils.WEEK_IN_MILLIS)
                    {
                        try
                        {
                            fis = new FileInputStream(strPath);
                            try
                            {
                                iLen = fis.read(bBuffer);
                            }
                            catch(Exception e)
                            {
                            }
                        }
                        catch(Exception e)
                        {
                            // An unopenable cache leaves iLen at 0, which sends control to the
                            // download branch.
                            fis = null;
                        }
                    }

                    // Downloads only when nothing was read and the network check passes; otherwise
                    // a stale or missing copy ends in an empty page.
                    if(iLen <= 0 && NetworkUtil.checkNetwork(true))
                    {
                        // The cached stream is closed before the download overwrites the same
                        // path.
                        if(fis != null)
                        {
                            try { fis.close(); } catch(Exception e) { }
                        }

                        try
                        {
                            OssClient.downloadUrlToFile("", "", "", "", strUrl, false, strPath, null, false);
                            fis = new FileInputStream(strPath);
                            iLen = fis.read(bBuffer);
                        }
                        catch(Exception e)
                        {
                            // A failed download or reread counts as no content, which leads to the
                            // empty page below.
                            iLen = 0;
                        }
                    }

                    if(fis != null)
                    {
                        try { fis.close(); } catch(Exception e) { }
                    }

                    if(iLen > 0)
                    {
                        // Bytes are decoded as UTF-8 on this thread, so only the finished string
                        // crosses to the UI task.
                        final String html = new String(bBuffer, 0, iLen, "UTF-8");
                        ActLicense.this.postTask(new AppCommon.CompletionListener() {
                            @Override
                            public void onComplete() {
                                WebView wvContent = (WebView) findViewById(R.id.wvContent);

                                try {
                                    // If loadData throws, an empty page is loaded instead.
                                    wvContent.loadData(html, "text/html", "UTF-8");
                                } catch (Exception e) {
                                    wvContent.loadData("", "text/html", "UTF-8");
                                }
                            }
                        });
                    }
                    else
                    {
                        ActLicense.this.postTask(new AppCommon.CompletionListener() {
                            @Override
                            public void onComplete() {
                                WebView wvContent = (WebView) findViewById(R.id.wvContent);

                                wvContent.loadData("", "text/html", "UTF-8");
                            }
                        });
                    }
                }
                catch(Exception e)
                {   // 尽量预防解析文档时产生意外的异常导致程序崩溃
                    // Any unexpected error still posts an empty page, so the screen gets a result
                    // on every path.
                    ActLicense.this.postTask(new AppCommon.CompletionListener() {
                        @Override
                        public void onComplete()
                        {
                            WebView wvContent = (WebView)findViewById(R.id.wvContent);

                            wvContent.loadData("", "text/html", "UTF-8");
                        }
                    });
                }
            }
        };

        thread.start();
    }
}
