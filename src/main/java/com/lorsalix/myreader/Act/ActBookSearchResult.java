/*
 * Shows the books found for the query passed in the SearchText extra. onCreate sets up the
 * caption, the list and two retry taps, then calls search. search shows the loading view and, on a
 * PriorityThread, checks the network and starts a cached HTTP fetch whose SearchCallback parses
 * the reply. The callback hands the parsed items to ResultAdapter.updateResults, which merges them
 * with the rows already shown and looks up each new book's state in the local book table. A row
 * click opens ActBookInfo with that book's fields, and the translate flag picks the OpenCC
 * conversion used for display and for the query.
 */
package com.lorsalix.myreader.Act;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.lorsalix.myreader.AppCommon;
import com.lorsalix.myreader.AppMain;
import com.lorsalix.myreader.NetworkUtil;
import com.lorsalix.myreader.cache.CachedHttpDispatcher.FetchItem;
import com.lorsalix.myreader.cache.NetworkPolicy.Priority;
import com.lorsalix.myreader.codec.UrlEncoder;
import com.lorsalix.myreader.image.CoverTransform;
import com.lorsalix.myreader.stat.PriorityThread;
import com.lorsalix.myreader.stat.Stat;
import com.lorsalix.myreader.util.TextConverter;
import com.lorsalix.myreader2.R;
import com.zqc.opencc.android.lib.ConversionType;

import java.util.ArrayList;
import java.util.List;

public class ActBookSearchResult extends BaseAct 
{
    /**
     * updateResults moves the entries it keeps out of this list and then swaps in a new one.
     * getCount, getView and the row click handler all index into the current list by position.
     */
    private ArrayList<SearchItem>    searchResults = new ArrayList<>();

    public ActBookSearchResult() 
    {
        super( ActBookSearchResult.class.getName() );
    }

    @Override
    protected void onCreate( Bundle savedInstanceState ) 
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.act_book_search_result );

        // The query is kept as a final local so both retry listeners below can re-run the same
        // search on every tap.
        final String SearchText = this.getIntent().getExtras().getString("SearchText");
        final View view = findViewById(R.id.loading);
        View v = view.findViewById(R.id.layout_request_fail_tips);
        // The failure tips only appear when the network check fails. Tapping them records a stat
        // key and searches again with the same text.
        v.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { Stat.getInstance().addKey("UI.Click.ActBookSearchResult.Research"); search( SearchText ); }});

        //手动处理GRAVITY_CENTER
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The loading view gets new RelativeLayout params that stretch it across the width and
        // center it in its parent. These replace the params it had from the layout.
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        view.setLayoutParams(lp);

        // 标题
        TextView labelCaption = (TextView)findViewById( R.id.labelCaption );
        if( labelCaption != null )
        {
            // When translate is set, the caption shows the query converted with S2TWP.
            // Otherwise it shows the query as typed.
            labelCaption.setText(     (translate?TextConverter.convert(SearchText, ConversionType.S2TWP):SearchText)
                                    + " - "
                                    + getResources().getString( R.string.act_book_search_result_name ) );
        }

        // 内容
        ListView gvSearchResultList = (ListView)findViewById( R.id.gvSearchResultList );
        // The adapter starts empty, and rows appear only after SearchCallback calls updateResults.
        // SearchCallback reaches the adapter by casting the ListView's adapter back to
        // ResultAdapter.
        ResultAdapter adapter = new ResultAdapter();
        gvSearchResultList.setAdapter( adapter );

        super.adjustBlankView((LinearLayout)findViewById( R.id.caption ));

        View vEmpty = findViewById(R.id.layoutEmpty);
        // SearchCallback uses this view for both the no-results and the failure messages. Tapping
        // it searches again, without the stat key that the fail-tips tap records.
        vEmpty.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { search( SearchText ); }});
        
        // 开始搜索
        search( SearchText );
    }

    /////////////////////////////////////////////////////////////////////////////////////////
    // search
    // search 搜索书籍
    //////////////////////////////////////////////////////////////////////////////////////////
    private void search( final String searchText  )
    {
        // The loading state is reset on every call, including calls from the two tap handlers: the
        // spinner is shown and the failure tips are hidden.
        View view = findViewById(R.id.loading);
        view.setVisibility(View.VISIBLE);
        view.findViewById(R.id.layout_loading).setVisibility(View.VISIBLE);
        view.findViewById(R.id.layout_request_fail_tips).setVisibility(View.GONE);

        // The time is taken before the thread starts, so the round-trip time that SearchCallback
        // reports includes thread start-up and the network check.
        final long startRecordMillis = System.currentTimeMillis();

        new PriorityThread( "SearchThread" )
        {
            public void run()
            {
                // The network check runs on the worker thread. Views are changed only through
                // postTask, both here and in SearchCallback.
                if( !NetworkUtil.checkNetwork(true) )
                {
                    // With no network, the spinner is swapped for the tappable failure tips and no
                    // request is made. The loading view stays visible as their container.
                    postTask(new AppCommon.CompletionListener() {
                        @Override public void onComplete() {
                            View view = findViewById(R.id.loading);
                            view.findViewById(R.id.layout_loading).setVisibility(View.GONE);
                            view.findViewById(R.id.layout_request_fail_tips).setVisibility(View.VISIBLE);
                        }});
                }
                else
                {
                    // Any empty or failure message left by an earlier attempt is hidden before the
                    // new request starts.
                    postTask(new AppCommon.CompletionListener() {
                        @Override public void onComplete() {
                            findViewById(R.id.layoutEmpty).setVisibility(View.GONE);
                        }});

                    // The conversion runs the other way from the caption. With translate
                    // off, the query is converted with TW2SP. With it on, the query is sent
                    // unchanged.
                    String textForSearch = !translate?TextConverter.convert(searchText, ConversionType.TW2SP):searchText;
                    // Each search gets its own SearchCallback, so timing and retry fields never
                    // carry over between searches. request must be set before fetch, because a
                    // retry copies its URL.
                    SearchCallback callback = new SearchCallback( ActBookSearchResult.this, startRecordMillis );
                    callback.request = new FetchItem(String.format("api.zhuishushenqi.com/book/fuzzy-search?query=%s", UrlEncoder.encode(textForSearch,false)));
                    AppMain.getInstance().getCacheManager().fetch(callback.request, callback, true, true, false, 5000, Priority.HIGH);
                }
            }
        }.start();
    }

    /////////////////////////////////////////////////////////////////////////////////////////
    // SearchItem
    // SearchItem 搜索结果的一项
    //////////////////////////////////////////////////////////////////////////////////////////
    public static class SearchItem
    {
        public AppCommon.BookInfo       book;
        /**
         * Book state read from the local book table in updateResults. It stays null when there is
         * no matching row or the table cannot be read, and getView then hides the state label.
         */
        public AppCommon.ReaderTheme    state;
        /**
         * Remote id from the _id field. When non-empty it is passed on as Z887BookID, and it
         * selects the Z887 source when no read record exists.
         */
        public String                   bookId;
        /**
         * Path that getView appends to a fixed statics host. Any part after http: has already been
         * URL-encoded by SearchCallback.
         */
        public String                   coverUrl;
    }

    /////////////////////////////////////////////////////////////////////////////////////////
    // ResultAdapter
    // ResultAdapter 搜索结果列表的适配器
    //////////////////////////////////////////////////////////////////////////////////////////
    class ResultAdapter extends BaseAdapter
    {
        /**
         * Caches the row's views so recycled rows skip findViewById. position is rewritten on each
         * getView, so the click listener, created once per row view, opens the item the row
         * currently shows.
         */
        class ViewHolder 
        {
            TextView        stateView;
            TextView        nameView;
            TextView        authorView;
            TextView        retentionView;
            View            updateCountView;
            ImageView       coverView;
            int             position;

            ViewHolder()
            {
            }
        }

        ////////////////////////////////////////////////////////////////////////////////
        // ResultAdapter
        ////////////////////////////////////////////////////////////////////////////////
        public ResultAdapter()
        {
            super();
        }

        ////////////////////////////////////////////////////////////////////////////////
        // getCount
        ////////////////////////////////////////////////////////////////////////////////
        @Override
        public int getCount() 
        {
            // Counts the current list, so a list swap in updateResults must be followed by
            // notifyDataSetChanged, as it is.
            return searchResults.size();
        }

        ////////////////////////////////////////////////////////////////////////////////
        // getItem
        ////////////////////////////////////////////////////////////////////////////////
        @Override
        public Object getItem(int position) 
        {
            return null;
        }

        ////////////////////////////////////////////////////////////////////////////////
        // getItemId
        ////////////////////////////////////////////////////////////////////////////////
        @Override
        public long getItemId(int position)
        {
            return position;
        }

        ////////////////////////////////////////////////////////////////////////////////
        // getView
        ////////////////////////////////////////////////////////////////////////////////
        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            final ViewHolder viewHolder;
            // A new row view is inflated and wired once; later calls that pass a recycled view
            // only rebind its data.
            if( convertView == null ) 
            {
                convertView = LayoutInflater.from(ActBookSearchResult.this).inflate(R.layout.item_book_search_result, null);

                viewHolder = new ViewHolder();
                viewHolder.stateView        = (TextView)convertView.findViewById(R.id.vBookState);
                viewHolder.nameView         = (TextView)convertView.findViewById(R.id.labelBookName);
                viewHolder.authorView       = (TextView)convertView.findViewById(R.id.labelBookAuthor);
                viewHolder.retentionView    = (TextView)convertView.findViewById(R.id.labelBookRetentionRatio);
                viewHolder.updateCountView  = convertView.findViewById(R.id.labelUpdateChapterCount);
                viewHolder.coverView        = (ImageView)convertView.findViewById(R.id.imgBookCover);
                convertView.setOnClickListener(
                        new View.OnClickListener() 
                        {
                            public void onClick(View v) 
                            {
                                // The position is read from the holder at click time, not the one
                                // this listener was created with, because the row may since show
                                // another item.
                                SearchItem item = searchResults.get(viewHolder.position);

                                Intent intent = new Intent(ActBookSearchResult.this, ActBookInfo.class);
                                intent.putExtra("BookName",         item.book.name);
                                intent.putExtra("BookAuthor",       item.book.author);
                                intent.putExtra("Cover",            item.book.cover);
                                intent.putExtra("Brief",            item.book.brief);
                                intent.putExtra("CoverURL",         item.coverUrl);
                                // book.retentionRatio holds the "retentionRatio" value that
                                // SearchCallback parsed, so it is passed as RetentionRatio.
                                intent.putExtra("RetentionRatio",   item.book.retentionRatio);
                                if( !TextUtils.isEmpty(item.bookId) )
                                { intent.putExtra("Z887BookID", item.bookId); }
                                com.lorsalix.myreader.AppCommon.BookDetail bd;
                                // A saved read record with the same name and author decides the
                                // Source extra. Otherwise Z887 is used only when the item has a
                                // bookId, and with neither the extra is left out.
                                if( (bd = AppMain.getInstance().queryReadInfo(item.book.name, item.book.author)) != null )
                                { intent.putExtra("Source", bd.source); }
                                else if( !TextUtils.isEmpty(item.bookId) )
                                { intent.putExtra("Source", "Z887"); }

                                startActivity(intent);
                                Stat.getInstance().addKey("UI.Click.ActBookSearchResult.SelectBook");
                                // The caller gets result code 1 once a book has been opened from
                                // this list.
                                setResult(1);
                            }
                        });
                convertView.setTag(viewHolder);
            }
            else
            {
                viewHolder = (ViewHolder)convertView.getTag();
            }
            // 复用的视图也要指向当前位置
            viewHolder.position = position;

            SearchItem item = searchResults.get(position);
            // Rows with no known state, null or INVALID, hide the label. Only OVER, WRITING and
            // NOJJ get text here.
            if(    item.state == null 
                || item.state == AppCommon.ReaderTheme.INVALID )
            {
                viewHolder.stateView.setVisibility(View.GONE);
            }
            else
            {
                viewHolder.stateView.setVisibility(View.VISIBLE);
                switch( item.state )
                {
                    case OVER:
                        viewHolder.stateView.setText(getString(R.string.label_book_state_over));
                        break;
                    case WRITING:
                        viewHolder.stateView.setText(getString(R.string.label_book_state_writing));
                        break;
                    case NOJJ:
                        viewHolder.stateView.setText(getString(R.string.label_book_state_update_slow));
                        break;
                }
            }
            viewHolder.nameView.setText(translate?TextConverter.convert(item.book.name, ConversionType.S2TWP):item.book.name);
            viewHolder.authorView.setText(translate?TextConverter.convert(item.book.author, ConversionType.S2TWP):item.book.author);
            // The update-count label is not used on this screen and is hidden in every row.
            viewHolder.updateCountView.setVisibility(View.GONE);
            // The retention string is formatted first and then the whole line is converted, so the
            // label text is translated along with the value.
            viewHolder.retentionView.setText(translate?TextConverter.convert(String.format(getResources().getString(R.string.search_result_retention_ratio), item.book.retentionRatio), ConversionType.S2TWP):String.format(getResources().getString(R.string.search_result_retention_ratio), item.book.retentionRatio));
            // Picasso shows the default cover until the image loads and applies CoverTransform.
            // Loading into the holder's ImageView replaces any request started for that view's
            // previous item.
            Picasso.with(ActBookSearchResult.this).load("http://statics.zhuishushenqi.com" + item.coverUrl).placeholder(R.mipmap.ic_default_novel_cover).transform(new CoverTransform()).into(viewHolder.coverView);

            return convertView;
        }

        ////////////////////////////////////////////////////////////////////////////////
        // updateResults()
        ////////////////////////////////////////////////////////////////////////////////
        public void updateResults( List<SearchItem> results )
        {
            // The book table is probed once per update to find the BookState column. The index
            // stays -1 when there is no database, the query fails or the column is missing, and
            // then no state lookups are made.
            int bookStateColumn = -1;
            AppMain.DbHolder dbHolder = AppMain.getInstance().getDbHolder();
            if( dbHolder.database != null )
            {
                Cursor cursor = null;
                // The lock is released in finally, so a failed query cannot leave it held.
                // Exceptions are swallowed and leave bookStateColumn at -1.
                dbHolder.lock.lock();
                try
                {
                    // SELECT * is run only to learn the column layout; the cursor is closed
                    // without reading any rows.
                    cursor = dbHolder.database.rawQuery("SELECT * FROM book", null);
                    bookStateColumn = cursor.getColumnIndex("BookState");
                } 
                catch (Exception e) 
                {
                }
                finally
                {
                    if( cursor != null ) cursor.close();
                    dbHolder.lock.unlock();
                }
            }


            ArrayList<SearchItem> newResults = new ArrayList<>();
            // Example: with shown rows [A/x, B/y] and results [B/y, C/z], B/y is moved over with
            // its state, C/z gets a database lookup, and A/x is dropped.
            for( SearchItem item : results )
            {
                // 查找书名与作者都相同的已有结果
                int i;
                // Scans backward for a shown entry whose name and author both match. A null name
                // or author on either side matches anything.
                for( i=searchResults.size()-1; i>=0; i-- )
                {
                    SearchItem nodeItem = searchResults.get(i);
                    if( (nodeItem.book.name == null || item.book.name == null || nodeItem.book.name.compareTo(item.book.name)==0)
                        &&(nodeItem.book.author == null || item.book.author == null || nodeItem.book.author.compareTo(item.book.author)==0) )
                            break;
                }

                if( i != -1 )
                {
                    // Removing the match from the old list keeps one shown entry from being
                    // claimed by two new items. The moved entry keeps the state found earlier.
                    newResults.add(searchResults.remove(i));
                    continue;
                }

                // Only new entries go to the database, and they are matched by BookName alone. The
                // first row with that name supplies the state, whatever its author.
                if( bookStateColumn != -1 )
                {
                    Cursor cursor = null;
                    dbHolder.lock.lock();
                    // This query has no catch. An exception leaves the method after finally has
                    // closed the cursor and released the lock, so searchResults stays unchanged.
                    try
                    {
                        String arg[] = { item.book.name };
                        cursor = dbHolder.database.rawQuery("SELECT * FROM book WHERE BookName=?", arg);
                        if( cursor.moveToNext() )
                            item.state = AppCommon.ReaderTheme.fromCode(cursor.getInt(bookStateColumn));
                    } 
                    finally
                    {
                        if( cursor != null ) cursor.close();
                        dbHolder.lock.unlock();
                    }
                }

                newResults.add(item);
            }

            // Entries still in the old list were not in these results and are discarded here.
            searchResults = newResults;
            notifyDataSetChanged();
        }
    }
}
