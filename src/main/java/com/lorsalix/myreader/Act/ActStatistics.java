/*
 * Shows cache and network counters in a two-column grid and keeps them current. refreshStats posts
 * a task that does three things: it counts cached entries by key pattern in the disk cache's
 * SQLite table under its read lock, reads book and HTTP counters, and rebuilds the shared items
 * list. StatAdapter then renders each item as a key cell followed by a value cell. onResume
 * refreshes once, and a CountDownTimer started in onCreate refreshes every second until onDestroy
 * cancels it.
 */
package com.lorsalix.myreader.Act;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorsalix.myreader.AppMain;
import com.lorsalix.myreader.AppCommon;
import com.lorsalix.myreader.cache.CachedHttpDispatcher;
import com.lorsalix.myreader.cache.TimeBasedCache;
import com.lorsalix.myreader2.R;

import java.util.ArrayList;

public class ActStatistics extends BaseAct
{
    /**
     * One grid row. key is resolved from a string resource at construction, and an empty value
     * marks a section heading rather than a counter.
     */
    private class StatItem
    {
        public String key = "";
        public String value = "";

        public StatItem(int resId, String value)
        {
            this.key = getResources().getString(resId);
            this.value = value;
        }
    }

    /**
     * Written only inside refreshStats' posted task and read by StatAdapter; it is cleared and
     * refilled in full on each refresh.
     */
    private ArrayList<StatItem> items = new ArrayList<>();
    private CountDownTimer refreshTimer;

    public ActStatistics()
    {
        super(ActStatistics.class.getName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_statistics);


        // 设置标题
        TextView tvCaption = findViewById(R.id.labelCaption);
        if(tvCaption != null)
            tvCaption.setText(getResources().getString(R.string.act_statistics_name));

        ((GridView)findViewById(R.id.gvItems)).setAdapter(new StatAdapter());

        LinearLayout llCaption = (LinearLayout) findViewById(R.id.caption);
        super.adjustBlankView(llCaption);

        // Ticks every 1000 ms over a span of 31536000 ms, and each tick calls refreshStats.
        refreshTimer = new CountDownTimer(31536000L, 1000) {
            public void onTick(long millisUntilFinished) {
                refreshStats();
            }

            public void onFinish() {
            }
        }.start();
    }

    public void refreshStats()
    {
        postTask(new AppCommon.CompletionListener() {
            public void onComplete()
            {
                CachedHttpDispatcher chd = AppMain.getInstance().getCacheManager();

                // The counts read the cache table directly, so they reflect the rows on disk at
                // refresh time.
                TimeBasedCache.Database database = chd.getDiskCache().getDatabase();
                SQLiteDatabase db = database.sqlite;

                int cntBook = AppMain.getInstance().queryBooks(false, null).size();
                int cntChapterlist = 0;
                int cntChapter = 0;
                int cntCover = 0;
                Cursor cursor;

                // The read lock spans all three queries. Every cursor is closed in its own
                // finally, so the lock is released even when a query throws.
                database.lock.readLock().lock();
                try
                {
                    cntChapterlist = 0;
                    // COUNT(*) yields one row; the loop keeps its value, and 0 remains if no row
                    // comes back. '%negchapter?%' below does not match these keys, because here
                    // 'negchapter' is followed by 'list', so the two counts never overlap.
                    cursor = db.rawQuery("SELECT COUNT(*) FROM cache WHERE k LIKE '%negchapterlist?%';", null);
                    try
                    {
                        while (cursor.moveToNext())
                            cntChapterlist = cursor.getInt(0);
                    }
                    finally
                    {
                        cursor.close();
                    }

                    cntChapter = 0;
                    cursor = db.rawQuery("SELECT COUNT(*) FROM cache WHERE k LIKE '%negchapter?%';", null);
                    try
                    {
                        while (cursor.moveToNext())
                            cntChapter = cursor.getInt(0);
                    }
                    finally
                    {
                        cursor.close();
                    }

                    cntCover = 0;
                    cursor = db.rawQuery("SELECT COUNT(*) FROM cache WHERE k LIKE '%negcover?%';", null);
                    try
                    {
                        while (cursor.moveToNext())
                            cntCover = cursor.getInt(0);
                    }
                    finally
                    {
                        cursor.close();
                    }
                }
                finally
                {
                    database.lock.readLock().unlock();
                }

                // The list is rebuilt in display order. The grid shows 11 items as 22 cells, and
                // each of the two groups starts with a heading that has an empty value.
                items.clear();
                items.add(new StatItem(R.string.stat_key_base, ""));
                items.add(new StatItem(R.string.stat_key_book_count, String.valueOf(cntBook)));
                items.add(new StatItem(R.string.stat_key_chapterlist_count, String.valueOf(cntChapterlist)));
                items.add(new StatItem(R.string.stat_key_chapter_count, String.valueOf(cntChapter)));
                items.add(new StatItem(R.string.stat_key_cover_count, String.valueOf(cntCover)));

                items.add(new StatItem(R.string.stat_key_http, ""));
                items.add(new StatItem(R.string.stat_key_http_request_count, String.valueOf(chd.getStats().totalRequests)));
                items.add(new StatItem(R.string.stat_key_http_request_success_count, String.valueOf(chd.getStats().successCount)));
                items.add(new StatItem(R.string.stat_key_http_request_failed_count, String.valueOf(chd.getStats().failures)));
                items.add(new StatItem(R.string.stat_key_http_respond_size, String.valueOf(chd.getStats().bytesFetched)));
                items.add(new StatItem(R.string.stat_key_http_cache_hit_count, String.valueOf(chd.getStats().cacheServed)));

                ((StatAdapter)((GridView)findViewById(R.id.gvItems)).getAdapter()).notifyDataSetChanged();
            }
        });
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        refreshStats();
    }

    @Override
    protected void onDestroy()
    {
        // Cancelled before super.onDestroy so no further tick schedules a refresh for a destroyed
        // screen.
        refreshTimer.cancel();
        super.onDestroy();
    }

    /**
     * Flattens items into cells: position 2i is the key of item i and 2i+1 is its value. For
     * example, position 5 maps to item 2, whose value is the chapter-list count.
     */
    private class StatAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            return items.size() * 2;
        }

        @Override
        public Object getItem(int position)
        {
            // No item object is exposed; getView reads items directly.
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        // Keys and values use different layouts, so the grid must hand back a recycled row only
        // for a position of the same kind.
        @Override
        public int getViewTypeCount()
        {
            return 2;
        }

        @Override
        public int getItemViewType(int position)
        {
            // Even positions are keys and odd ones are values, matching the two layouts inflated
            // in getView.
            return position % 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            if(convertView == null)
            {
                if(position % 2 == 0)
                    convertView = LayoutInflater.from(ActStatistics.this).inflate(R.layout.item_key, null);
                else
                    convertView = LayoutInflater.from(ActStatistics.this).inflate(R.layout.item_value, null);

                // An empty click listener makes each cell clickable, so taps are absorbed by the
                // cell itself and do nothing.
                convertView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v) {
                    }
                });
            }

            int idx = position / 2;
            StatItem item = items.get(idx);

            if(position % 2 == 0)
            {
                TextView tvShowName = (TextView)convertView.findViewById(R.id.tvKeyName);
                tvShowName.setText(item.key);

                // Text size is set on both branches because a recycled key cell may still carry a
                // heading's size: 20 dip for headings, 14 dip for counter names.
                if(item.value.isEmpty())
                    tvShowName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                else
                    tvShowName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            }
            else
            {
                TextView tvValue = (TextView)convertView.findViewById(R.id.tvValue);
                tvValue.setText(item.value);
            }

            return convertView;
        }
    }

}
