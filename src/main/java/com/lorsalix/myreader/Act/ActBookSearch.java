/*
 * Lets the user type or pick a keyword and opens ActBookSearchResult with it, while showing live
 * suggestions, recent keywords and a rotating set of hot words. Each text edit posts a query on
 * the business handler through the cache manager, and the parsed reply is handed back through
 * postTask to RecommendAdapter, whose rows are matched by name against the shelf list loaded and
 * sorted in onCreate. Hot words come from the network or from the raw reply kept in PrefsStore
 * under "hotWords", and showHotWords pages through them eight at a time using the shared
 * hotWordOffset. Recent keywords are kept in PrefsStore as one newline-joined string that doSearch
 * writes and onResume reads back into HistoryAdapter. When translate is set, text is shown
 * converted with S2TWP and converted with TW2SP before it is searched or stored.
 */
package com.lorsalix.myreader.Act;

import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsalix.myreader.AppCommon;
import com.lorsalix.myreader.AppMain;
import com.lorsalix.myreader.NetworkUtil;
import com.lorsalix.myreader.UIExt.TagGroup;
import com.lorsalix.myreader.cache.CachedHttpDispatcher.Callback;
import com.lorsalix.myreader.cache.CachedHttpDispatcher.FetchItem;
import com.lorsalix.myreader.cache.NetworkPolicy.Priority;
import com.lorsalix.myreader.cache.NetworkPolicy.ResultCode;
import com.lorsalix.myreader.stat.PrefsStore;
import com.lorsalix.myreader.stat.Stat;
import com.lorsalix.myreader.util.ColorItem;
import com.lorsalix.myreader.util.TextConverter;
import com.lorsalix.myreader.codec.UrlEncoder;
import com.lorsalix.myreader2.R;
import com.zqc.opencc.android.lib.ConversionType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActBookSearch extends BaseAct
{
    /**
     * One suggestion row: book carries the name to show, and is swapped for the shelf entry (with
     * its author) when a shelf book has the same name, in which case inLibrary is set and the
     * row's state area opens the book instead of searching.
     */
    private class RecommendItem
    {
        public AppCommon.BookInfo book;
        public boolean inLibrary;

    }

    private class RecommendAdapter extends BaseAdapter
    {
        /**
         * Owned by the adapter; setItems replaces its whole content, so the grid always shows
         * exactly the latest batch handed over.
         */
        private ArrayList<RecommendItem> items;

        public RecommendAdapter()
        {
            items   = new ArrayList<>();
        }

        @Override
        public int getCount()
        {
            return items.size();
        }

        @Override
        public Object getItem(int position)
        {
            // Rows are reached through items by position, since this returns nothing.
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            if (convertView == null) {
                // Listeners are attached only when a row view is first inflated; recycled views
                // keep them and learn their current position from the tag set below.
                convertView = LayoutInflater.from(ActBookSearch.this).inflate(R.layout.item_book_search_recommend,null);
                convertView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        Stat.getInstance().addKey("UI.Click.ActBookSearch.SearchByRecommend");

                        // The name is read back from the row's text view rather than from items,
                        // so it is whatever getView last displayed.
                        String text = ((TextView)v.findViewById(R.id.tvBookName)).getText().toString();
                        EditText et = (EditText) findViewById(R.id.editSearch);

                        text = translate ? TextConverter.convert(text, ConversionType.S2TWP) : text;

                        et.setText(text);

                        // Reuses the search button's listener, so the tap is also counted as a
                        // Search stat and passes through startSearch's empty check and doSearch's
                        // network check.
                        searchClickListener.onClick(findViewById(R.id.btnSearch));
                    }
                });

                convertView.findViewById(R.id.layoutBookState).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Recycled rows can show any position, so the index comes from the tag
                        // getView sets on the row; this relies on layoutBookState's direct parent
                        // being that row root.
                        int position = (int)((View)v.getParent()).getTag();
                        RecommendItem item = items.get(position);
                        // Not in the library: search by the name, as a row tap does. In the
                        // library: open it through NetworkUtil.openBook.
                        if (!item.inLibrary) {
                            Stat.getInstance().addKey("UI.Click.ActBookSearch.SearchByRecommend");

                            String text = ((TextView)((View)v.getParent()).findViewById(R.id.tvBookName)).getText().toString();
                            EditText editSearch = (EditText) findViewById(R.id.editSearch);

                            text = translate ? TextConverter.convert(text, ConversionType.S2TWP) : text;

                            editSearch.setText(text);

                            searchClickListener.onClick(findViewById(R.id.btnSearch));

                        } else {
                            Stat.getInstance().addKey("UI.Click.ActBookSearch.StartRead");
                            // Opens with the shelf entry's name and author, which loadAutoComplete
                            // copied into item.book when it set inLibrary.
                            NetworkUtil.openBook(ActBookSearch.this, item.book.name, item.book.author);
                        }
                    }
                });
            }
            // Refreshed on every bind so the state-area listener, created once per view, reads the
            // position currently shown.
            convertView.setTag(position);

            RecommendItem item;
            item = items.get(position);
            ((TextView)convertView.findViewById(R.id.tvBookName)).setText(translate ? TextConverter.convert(item.book.name, ConversionType.S2TWP) : item.book.name);
            ((TextView)convertView.findViewById(R.id.tvAuthor)).setText(translate ? TextConverter.convert(item.book.author, ConversionType.S2TWP) : item.book.author);
            return convertView;
        }

        public void setItems(List<RecommendItem> items)
        {
            this.items.clear();
            this.items.addAll(items);
            this.notifyDataSetChanged();
            // The first batch delivered keeps the grid's scroll position; every later batch
            // scrolls back to the top row over 100 ms so new suggestions start in view.
            if (firstRecommend) {
                firstRecommend = false;
            } else {
                GridView gvSearchRecommend = (GridView) findViewById(R.id.gvSearchRecommendList);
                gvSearchRecommend.smoothScrollToPositionFromTop(0, 0, 100);
            }
        }

    }

    private class HistoryAdapter extends BaseAdapter
    {
        /**
         * Holds a copy of the recent keywords, filled by setKeywords; the list itself is what the
         * history click listener reads by position.
         */
        public ArrayList<String> keywords = new ArrayList<String>();
        @Override
        public int getCount()
        {
            return keywords.size();
        }

        @Override
        public Object getItem(int position)
        {
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position,View convertView,ViewGroup parent)
        {
            HistoryHolder holder = null;
            if (convertView == null) {
                holder = new HistoryHolder();
                convertView = LayoutInflater.from(ActBookSearch.this).inflate(R.layout.item_search_history, null);
                holder.titleView = (TextView) convertView.findViewById(R.id.tvTitle);
                convertView.setTag(holder);
            }else{
                holder = (HistoryHolder) convertView.getTag();
            }
            String str=keywords.get(position);
            // doSearch stores keywords after TW2SP conversion when translate is set, so they are
            // converted back with S2TWP for display.
            str = translate ? TextConverter.convert(str, ConversionType.S2TWP) : str;
            holder.titleView.setText(str);
            return convertView;
        }

        /**
         * Copies the entries, so later changes to recentKeywords do not reach the list until
         * setKeywords runs again, as onResume does.
         */
        private void setKeywords(ArrayList<String> keywords) {
            this.keywords.clear();
            this.keywords.addAll(keywords);
            notifyDataSetChanged();
        }
        public class HistoryHolder{
            public TextView titleView;
        }
    }

    /**
     * Shelf books, sorted by name then author in onCreate and scanned by loadAutoComplete to mark
     * suggestions already in the library.
     */
    private List<AppCommon.BookInfo>                books;
    private Comparator<AppCommon.BookInfo>          bookComparator;
    private TagGroup        hotTagGroup;
    private ListView        historyList;
    private HistoryAdapter  historyAdapter;
    private View.OnClickListener searchClickListener;
    /**
     * Cleared by the first RecommendAdapter.setItems call so only later batches scroll the grid to
     * the top.
     */
    private boolean         firstRecommend = true;

    /**
     * Newest first, capped at ten entries by doSearch, and mirrored in PrefsStore under
     * "UI.Search.RecentlyKeyWord".
     */
    public ArrayList<String>        recentKeywords = new ArrayList<>();
    /**
     * Keeps growing across showHotWords calls; taken modulo the list size, it decides where the
     * next batch of eight starts.
     */
    private int hotWordOffset = 0;

    private ArrayList<String>  hotWords = new ArrayList<>();

    public ActBookSearch()
    {
        super(ActBookSearch.class.getName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_book_search);

        // The returned list is sorted in place, so loadAutoComplete's first match for a name is
        // also the first in this order.
        books = AppMain.getInstance().queryBooks(false, null);
        bookComparator = new Comparator()
        {
            @Override
            public int compare(Object o1, Object o2)
            {
                AppCommon.BookInfo book1 = (AppCommon.BookInfo) o1;
                AppCommon.BookInfo book2 = (AppCommon.BookInfo) o2;
                return compareBooks(book1, book2);
            }

            public int compareBooks(AppCommon.BookInfo book1, AppCommon.BookInfo book2)
            {
                // Orders by name, then by author for equal names.
                int cmp = book1.name.compareTo(book2.name);
                if (cmp == 0) {
                    return book1.author.compareTo(book2.author);
                } else {
                    return cmp;
                }
            }
        };
        // With equal names, the book whose author sorts first comes first, and that is the one a
        // suggestion with that name gets linked to.
        Collections.sort(books, bookComparator);

        hotTagGroup = (TagGroup) findViewById(R.id.flHot);
        // A tag tap goes straight to doSearch, skipping the Search stat, the empty-text check and
        // the keyboard hiding that startSearch does.
        hotTagGroup.setOnTagClickListener(new TagGroup.OnTagClickListener() {
            @Override
            public void onTagClick(String tag) {
                //执行搜索
                doSearch(tag);
            }


        });

        final View btnSearch = findViewById(R.id.btnSearch);
        {
            // Kept in a field because suggestion rows call it too, so every search path through
            // the button shares one stat key and startSearch.
            searchClickListener = new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Stat.getInstance().addKey("UI.Click.ActBookSearch.Search");
                    startSearch();
                }
            };
            btnSearch.setOnClickListener(searchClickListener);
        }
        EditText editText = (EditText) findViewById(R.id.editSearch);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // Only the IME search action starts a search, but returning true consumes every
                // editor action.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    startSearch();
                }
                return true;
            }
        });

        final EditText searchInput = (EditText)findViewById(R.id.editSearch);
        searchInput.addTextChangedListener(new TextWatcher()
        {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Reads the whole field rather than the changed span, so each edit queries with
                // the full current text.
                String str = searchInput.getText().toString();
                if (!TextUtils.isEmpty(str)) {
                    // Every non-empty change posts a new query; each reply replaces the grid
                    // contents, so the grid shows whichever reply was handed over last.
                    loadAutoComplete(str);
                }

                int     visibility;
                if (TextUtils.isEmpty(str)) {
                    visibility = View.GONE;
                } else {
                    visibility = View.VISIBLE;
                }
                // Emptying the field hides both the suggestion grid and the cancel button; any
                // other text shows them.
                findViewById(R.id.gvSearchRecommendList).setVisibility(visibility);
                findViewById(R.id.vCancel).setVisibility(visibility);
            }

            @Override
            public void afterTextChanged(Editable s)
            {

            }
        });

        // setFilters replaces the view's filter array, so EmojiFilter is the only input filter on
        // this field afterwards.
        searchInput.setFilters(new InputFilter[]{new EmojiFilter()});

        historyList = (ListView) findViewById(R.id.lvHistory);
        historyAdapter = new HistoryAdapter();
        historyList.setAdapter(historyAdapter);

        historyList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                Intent launchIntent = new Intent(ActBookSearch.this, ActBookSearchResult.class);
                // Uses the stored keyword directly, without doSearch, so there is no network check
                // and the history order stays as it is.
                launchIntent.putExtra("SearchText", historyAdapter.keywords.get(position));
                startActivityForResult(launchIntent, 1);
            }
        });

        findViewById(R.id.vCleanSearchHistory).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Clears both the in-memory list and the stored string; the adapter keeps its old
                // rows, but the layout stays hidden until onResume finds a non-empty string again.
                recentKeywords.clear();
                findViewById(R.id.layoutRecently).setVisibility(View.GONE);
                PrefsStore.getInstance().setString("UI.Search.RecentlyKeyWord", "");
            }
        });

        findViewById(R.id.vCancel).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                searchInput.setText("");
            }
        });

        View tvChange = findViewById(R.id.tvChangeText);

        tvChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                postTask(new AppCommon.CompletionListener() {
                    @Override
                    public void onComplete()
                    {
                        // Three cases: nothing cached and offline shows a toast; nothing cached
                        // but online fetches with loadHotWords; a cached reply is parsed and shown
                        // without network.
                        if (TextUtils.isEmpty(PrefsStore.getInstance().getString("hotWords", null)) && !NetworkUtil.checkNetwork(false)) {
                            AppCommon.showToastRes(R.string.toast_network_bad);
                        } else if(TextUtils.isEmpty(PrefsStore.getInstance().getString("hotWords", null)) && NetworkUtil.checkNetwork(false)) {
                            loadHotWords();
                        } else if(!TextUtils.isEmpty(PrefsStore.getInstance().getString("hotWords", null))) {
                            try {
                                String hotWordsStr = PrefsStore.getInstance().getString("hotWords", null);
                                JSONObject jsonObject = new JSONObject(hotWordsStr);
                                JSONArray hotWordsArr = jsonObject.getJSONArray("hotWords");
                                // Cleared before refilling so the list matches the stored reply,
                                // while hotWordOffset is kept so each tap moves on to the next
                                // eight words.
                                hotWords.clear();
                                for (int i = 0, count = hotWordsArr.length();i < count; i++) {
                                    hotWords.add(hotWordsArr.getString(i));
                                }
                                if(!hotWords.isEmpty()){
                                    showHotWords();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                });
            }
        });

        GridView gvSearchRecommendList = (GridView) findViewById(R.id.gvSearchRecommendList);
        gvSearchRecommendList.setAdapter(new RecommendAdapter());

        TypedArray typedArray = obtainStyledAttributes(R.styleable.Palette);
        // Reads a color from the Palette styleable, falling back to the literal when the theme
        // supplies none.
        int bgColor = typedArray.getColor(4, 0xFFFF8080);
        typedArray.recycle();
        View layoutInput = findViewById(R.id.layoutInput);
        // The cast requires the input layout's background to be a GradientDrawable; only its fill
        // color is replaced.
        GradientDrawable gdLayoutInput = (GradientDrawable) layoutInput.getBackground();
        gdLayoutInput.setColor(bgColor);

        super.adjustBlankView((LinearLayout) findViewById(R.id.caption));

        // Both loads run on the business handler; the empty query here is the only one sent with
        // empty text, since onTextChanged skips empty strings.
        loadHotWords();
        loadAutoComplete("");
    }
    private void loadHotWords() {
        //请求网络数据
        getBusinessHandler().post(new Runnable() {
            @Override
            public void run() {

                if (NetworkUtil.checkNetwork(false)) {
                    final long startTime = System.currentTimeMillis();
                    String url = "api.zhuishushenqi.com/book/hot-word";
                    FetchItem fetchItem = new FetchItem(url);
                    AppMain.getInstance().getCacheManager().fetch(fetchItem, new Callback() {
                        @Override
                        public boolean onData(FetchItem[] items, int index, ResultCode resultCode, byte[] data, boolean fromCache)
                        {
                            if (resultCode == ResultCode.SUCCESS)
                            {
                                Stat.getInstance().addKey(String.format("hot-word ip %s RTime %s",
                                        PrefsStore.getInstance().getString("Helper.getNetIp()", "127.0.0.1"), System.currentTimeMillis() - startTime));
                                try {
                                    final String str = new String(data, "utf-8");

                                    // The raw reply is stored before parsing, so the change button
                                    // and the offline path later parse exactly this text, even if
                                    // parsing fails here.
                                    PrefsStore.getInstance().setString("hotWords", str);
                                    JSONObject jsonObject = new JSONObject(str);
                                    // The reply must be a JSON object whose "hotWords" entry is an
                                    // array of strings; any other shape throws and is only
                                    // printed.
                                    JSONArray hotWordsArr = jsonObject.getJSONArray("hotWords");
                                    for (int i = 0, count = hotWordsArr.length();i < count; i++) {
                                        hotWords.add(hotWordsArr.getString(i));
                                    }
                                    if(!hotWords.isEmpty()){
                                        showHotWords();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // Success returns true and any other result code false; the
                                // callback does nothing else on failure.
                                return true;
                            }
                            else
                            {
                                return false;
                            }
                        }
                    }, true, 30000L, Priority.HIGH);

                } else {
                    // Offline, the last stored reply is used; with none stored, nothing is shown
                    // and hotWords stays as it was.
                    try {
                        String hotWordsStr = PrefsStore.getInstance().getString("hotWords", null);
                        if (!TextUtils.isEmpty(hotWordsStr)) {
                            JSONObject jsonObject = new JSONObject(hotWordsStr);
                            JSONArray hotWordsArr = jsonObject.getJSONArray("hotWords");
                            for (int i = 0, count = hotWordsArr.length(); i < count; i++) {
                                hotWords.add(hotWordsArr.getString(i));
                            }
                            if (!hotWords.isEmpty()) {
                                showHotWords();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }
        });
    }

    /**
     * Picks the next eight hot words starting at hotWordOffset, wrapping around the list, and
     * hands them to the tag group as a posted task.
     */
    public void showHotWords() {
        postTask(new AppCommon.CompletionListener() {
            @Override
            public void onComplete()
            {

                // Sets tags
                int tagCount     = 8;
                // The array always has eight slots; with fewer than eight hot words the loop stops
                // early and the remaining slots stay null.
                String[] tags      = new String[tagCount];
                for (int i = 0; i < tagCount && i < hotWords.size(); i++){
                    // With 11 words and offset 0, the first call shows indices 0 to 7 and leaves
                    // offset 8; the next shows 8, 9, 10, 0, 1, 2, 3, 4 and leaves 16.
                    int index = hotWordOffset % hotWords.size();
                    String tagName = hotWords.get(index);
                    if (translate) {
                        tagName = TextConverter.convert(tagName, ConversionType.S2TWP);
                    }
                    tags[i] = tagName;
                    hotWordOffset++;
                }
                // Colors are always made for eight tags, matching the array length rather than the
                // number of words filled in.
                List<ColorItem> colorList = ColorItem.createColorList(tagCount);
                hotTagGroup.setTags(colorList, tags);
            }
        });
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Hidden on every return to the screen, even if the search box still holds text.
        findViewById(R.id.gvSearchRecommendList).setVisibility(View.GONE);

        {
            // Rebuilt from the stored newline-joined string each time, so clearing or searching
            // elsewhere shows up here on resume.
            String str = PrefsStore.getInstance().getString("UI.Search.RecentlyKeyWord", "");
            String[] arr = str.split("\n");
            recentKeywords.clear();
            if (TextUtils.isEmpty(str)) {
                findViewById(R.id.layoutRecently).setVisibility(View.GONE);
            } else {
                findViewById(R.id.layoutRecently).setVisibility(View.VISIBLE);
                for (String s : arr) {
                    if (!TextUtils.isEmpty(s)) {
                        // Empty pieces are dropped, so a stored string with stray newlines yields
                        // no blank rows.
                        recentKeywords.add(s);
                    }
                }
                // Only called when the stored string is non-empty; otherwise the adapter keeps its
                // previous rows behind the hidden layout.
                historyAdapter.setKeywords(recentKeywords);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void startSearch()
    {
        EditText editSearch = (EditText)findViewById(R.id.editSearch);
        String  searchText  = editSearch.getText().toString();
        // Only an exactly empty string is rejected; text of spaces alone is still searched.
        if (searchText.isEmpty()) {
            AppCommon.showToastRes(R.string.toast_search_searchtextisempty);
        } else if (doSearch(searchText)){
            // The keyboard is hidden only when doSearch succeeds, so it stays open when the
            // network check fails.
            InputMethodManager imManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imManager.hideSoftInputFromWindow(editSearch.getWindowToken(), 0);
        }
    }

    private boolean doSearch(String keyword) {
        boolean suc = false;

        if (translate) {
            // Conversion happens first, so history, stats and the result screen all get the
            // converted keyword.
            keyword = TextConverter.convert(keyword, ConversionType.TW2SP);
        }

        if (NetworkUtil.checkNetwork(true)) {
            int existingIndex = -1;
            // Exact string match; an existing keyword keeps its place and is not moved to the
            // front.
            for (int i = 0; i < recentKeywords.size(); i++) {
                if (keyword.compareTo(recentKeywords.get(i)) == 0) {
                    existingIndex = i;
                    break;
                }
            }
            if (existingIndex == -1) {
                recentKeywords.add(0, keyword);
            }
            // Trims from the end down to ten: with ten stored, a new keyword at index 0 makes
            // eleven and the oldest, now at index 10, is removed.
            for (int i = recentKeywords.size() - 1; i >= 10; i--) {
                recentKeywords.remove(i);
            }

            // Joins with newlines and no trailing separator, the format onResume splits back
            // apart.
            StringBuilder sb = new StringBuilder("");
            boolean first = true;
            for (String str : recentKeywords) {
                if (first) {
                    first = false;
                } else {
                    sb.append("\n");
                }
                sb.append(str);
            }
            PrefsStore.getInstance().setString("UI.Search.RecentlyKeyWord", sb.toString());

            Intent launchIntent = new Intent(this, ActBookSearchResult.class);
            launchIntent.putExtra("SearchText", keyword);
            // Request code 1 is not examined; onActivityResult only forwards to the superclass.
            startActivityForResult(launchIntent, 1);
            suc = true;
        }
        return suc;
    }

    private void loadAutoComplete(final String text)
    {
        getBusinessHandler().post(new Runnable()
        {
            @Override
            public void run()
            {
                // Traditional input is converted to simplified before querying.
                final String keyword = translate ? TextConverter.convert(text, ConversionType.TW2SP) : text;

                // Used only for the response-time stat logged on success.
                final long startTime = System.currentTimeMillis();

                // The keyword is URL-encoded so any characters it contains can go into the query
                // string.
                String url = String.format("api.zhuishushenqi.com/book/auto-complete?query=%s",
                        UrlEncoder.encode(keyword, false));

                FetchItem fetchItem = new FetchItem(url);

                AppMain.getInstance().getCacheManager().fetch(fetchItem, new Callback()
                {
                    @Override
                    public boolean onData(FetchItem[] items, int index, ResultCode resultCode, byte[] data, boolean fromCache)
                    {
                        if (resultCode == ResultCode.SUCCESS)
                        {
                            Stat.getInstance().addKey(String.format("auto-complete ip %s RTime %s",
                                    PrefsStore.getInstance().getString("Helper.getNetIp()", "127.0.0.1"), System.currentTimeMillis() - startTime));
                            // Filled while the reply is parsed and handed to the adapter as a
                            // posted task in the finally block.
                            final ArrayList<RecommendItem> recommendItems = new ArrayList<>();
                            try {
                                String str = new String(data, "UTF-8");
                                JSONObject jsonObject = new JSONObject(str);
                                // The array is read back as its JSON text and split by hand:
                                // ["A","B"] becomes "A","B" after removing brackets, then "A" and
                                // "B" after splitting on commas, and A and B once quotes are
                                // stripped.
                                String content = jsonObject.getString("keywords");
                                content = content.replaceAll("\\[", "");
                                content = content.replaceAll("\\]", "");
                                // An empty array leaves an empty string, and splitting that gives
                                // one piece, so the grid then holds one row with an empty name.
                                String names[] = content.split(",");
                                for (int i = 0; i < names.length; i++) {

                                    String name = names[i].replaceAll("\"", "");
                                    RecommendItem recommendItem = new RecommendItem();
                                    recommendItem.book = new AppCommon.BookInfo();
                                    recommendItem.book.name = name;
                                    // Empty author, so the tvAuthor line shows nothing for
                                    // suggestions.
                                    recommendItem.book.author = "";
                                    // Linear scan over the sorted shelf list; the first book with
                                    // an exactly equal name wins and supplies the author shown.
                                    for (AppCommon.BookInfo shelfBook : ActBookSearch.this.books) {
                                        if (shelfBook.name.equals(name)) {
                                            recommendItem.book = shelfBook;
                                            recommendItem.inLibrary = true;
                                            break;
                                        }
                                    }
                                    recommendItems.add(recommendItem);
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                // Runs even when parsing throws, so the grid gets whatever rows
                                // were parsed before the failure, or is emptied if none were.
                                postTask(new AppCommon.CompletionListener()
                                {
                                    @Override
                                    public void onComplete()
                                    {
                                        ((RecommendAdapter) ((GridView) findViewById(R.id.gvSearchRecommendList)).getAdapter()).setItems(recommendItems);
                                    }
                                });
                            }
                            return true;
                        }
                        else
                        {
                            return false;
                        }
                    }
                }, true, 30000L, Priority.HIGH);
            }
        });
    }

    /**
     * Drops a typed or pasted piece of text when it is exactly one of the code points collected in
     * the static block.
     */
    public static class EmojiFilter implements InputFilter {

        /** 过滤规则 */
        private static Set<String> blockedEmojis = null;

        private static Set<Object> emoji = null;

        static {
            // Built once when the class loads and shared by every filter instance; overlapping
            // ranges only repeat adds, which the set ignores.
            blockedEmojis = new HashSet<String>();

            emoji = new HashSet<Object>();
            addCodePointRange(blockedEmojis, 0x1f601, 0x1f64f);
            addCodePointRange(blockedEmojis, 0x2702, 0x27b0);
            addCodePointRange(blockedEmojis, 0x1f680, 0x1f6c0);
            addCodePoint(blockedEmojis, 0x24c2);
            addCodePointRange(blockedEmojis, 0x1f170, 0x1f251);
            addCodePointRange(blockedEmojis, 0x1f600, 0x1f636);
            addCodePointRange(blockedEmojis, 0x1f681, 0x1f6c5);
            addCodePointRange(blockedEmojis, 0x1f30d, 0x1f567);
            addCodePoint(blockedEmojis, 0x1f004);
            addCodePoint(blockedEmojis, 0x1f0cf);
            addCodePointRange(blockedEmojis, 0x1f300, 0x1f30d);
            addCodePointRange(blockedEmojis, 0x1f5fb, 0x1f5ff);
            addCodePoint(blockedEmojis, 0xa9);
            addCodePoint(blockedEmojis, 0xae);
            addCodePoint(blockedEmojis, 0x23);
            addCodePoint(blockedEmojis, 0x203c);
            addCodePoint(blockedEmojis, 0x2049);
            addCodePoint(blockedEmojis, 0x20e3);
            addCodePoint(blockedEmojis, 0x2122);
            addCodePoint(blockedEmojis, 0x2139);
            addCodePointRange(blockedEmojis, 0x2194, 0x2199);
            addCodePointRange(blockedEmojis, 0x21a9, 0x21aa);
            addCodePointRange(blockedEmojis, 0x231a, 0x231b);
            addCodePointRange(blockedEmojis, 0x23e9, 0x23ec);
            addCodePoint(blockedEmojis, 0x23f0);
            addCodePoint(blockedEmojis, 0x23f3);
            addCodePointRange(blockedEmojis, 0x25aa, 0x25ab);
            addCodePointRange(blockedEmojis, 0x25fb, 0x25fe);
            addCodePointRange(blockedEmojis, 0x2600, 0x26fe);
            addCodePointRange(blockedEmojis, 0x2934, 0x2935);
            addCodePointRange(blockedEmojis, 0x2b05, 0x2b07);
            addCodePointRange(blockedEmojis, 0x2b1b, 0x2b1c);
            addCodePoint(blockedEmojis, 0x2b50);
            addCodePoint(blockedEmojis, 0x2b55);
            addCodePoint(blockedEmojis, 0x3030);
            addCodePoint(blockedEmojis, 0x303d);
            addCodePoint(blockedEmojis, 0x3297);
            addCodePoint(blockedEmojis, 0x3299);
        }

        public EmojiFilter(){ }

        @Override
        public CharSequence filter(CharSequence source, int start, int end,
                                   Spanned dest, int dstart, int dend)
        {
            // Compares the whole inserted text, so only an insertion that is exactly one listed
            // code point is removed; longer insertions pass unchanged.
            if(blockedEmojis.contains(source.toString())){
                return "";
            }

            // Returning source keeps the inserted text as it is.
            return source;
        }

        /**
         * 将一个unicode范围内的字符加入集合
         */
        private static void addCodePointRange(Set<String> set, int start, int end){

            // Nothing is added for a reversed range or a null set.
            if (null == set ||(start > end)) return;

            // Both ends are inclusive: 0x2194 to 0x2199 adds six strings.
            for(int i= start; i <= end; i ++){
                // Builds a string holding exactly one code point; values above 0xFFFF become
                // two-char surrogate pairs, which is the form an insertion must match.
                blockedEmojis.add(new String(new int[]{i},0,1));
            }
        }

        /**
         * 将一个unicode字符加入集合
         */
        private static void addCodePoint(Set<String> set, int codePoint){

            if (null == set) return;

            // Same single-code-point string form as the range version, so single entries and
            // ranges are matched alike.
            blockedEmojis.add(new String(new int[]{codePoint},0,1));
        }
    }
}
