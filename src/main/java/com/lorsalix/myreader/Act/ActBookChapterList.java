/*
 * Shows a book's chapters in a grid and returns the chapter the user taps to the caller as result
 * code 1, with its index and name. onCreate reads the book name, author and current chapter from
 * the starting intent, sets up the order toggle and the scroll button, then calls loadChapterList.
 * loadChapterList runs on a PriorityThread: it looks up the book id, fetches the chapter list
 * through NetworkUtil, checks the disk cache database for chapters already stored, and refreshes
 * the book records. Every view change from that work goes through postTask and ends in
 * ChapterAdapter.setChapters, which fills the grid and scrolls to the current chapter.
 */
package com.lorsalix.myreader.Act;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorsalix.myreader.AppCommon;
import com.lorsalix.myreader.AppMain;
import com.lorsalix.myreader.NetworkUtil;
import com.lorsalix.myreader.text.StringCollator;
import com.lorsalix.myreader.cache.CachedHttpDispatcher;
import com.lorsalix.myreader.cache.NetworkPolicy;
import com.lorsalix.myreader.cache.TimeBasedCache;
import com.lorsalix.myreader.stat.PrefsStore;
import com.lorsalix.myreader.stat.PriorityThread;
import com.lorsalix.myreader.stat.Stat;
import com.lorsalix.myreader.util.TextConverter;
import com.lorsalix.myreader2.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Chapter names are kept in fetched order and only the displayed position is reversed, so the
 * index handed back on a tap always refers to the fetched list.
 */
public class ActBookChapterList extends BaseAct
{
	private String		bookName	        = "";
	private String		bookAuthor	        = "";
	/**
	 * Starts from the "ChapterIndex" extra and is replaced by the position of the first fetched
	 * chapter whose name equals currentChapterName.
	 */
	private int			currentChapterIndex	= 0;
	private String		currentChapterName	= "";
	private GridView	chapterGrid;
	/**
	 * When true, the last chapter is shown first; onCreate sets it from the
	 * "UI.ChapterList.Inverse" preference, which defaults to true.
	 */
	private boolean		inverseOrder		= true;
	/**
	 * Set while a fetch is running so that loadChapterList ignores repeated calls, such as extra
	 * taps on the fail tips; it is cleared when the book id is missing or the fetch finishes.
	 */
	private boolean                                                                 loadingInProgress;
	/**
	 * Set once a chapter list arrives; after that, loadChapterList does nothing for the rest of
	 * the activity's life.
	 */
	private boolean                                                                 chaptersLoaded;
	/**
	 * Orders cache summaries with StringCollator; the same comparator must both sort the list and
	 * drive binarySearch in onChapterList, or the search results are undefined.
	 */
	private Comparator<String>                                                      chapterComparator  = new java.util.Comparator()
	                                                                                                   {
	                                                                                                       public int compare(Object lhs, Object rhs)
	                                                                                                       {
	                                                                                                           return compareChapterNames((String)lhs, (String)rhs);
	                                                                                                       }

	                                                                                                       public int compareChapterNames(String lhs, String rhs)
	                                                                                                       {
	                                                                                                           return StringCollator.compare(lhs, rhs);
	                                                                                                       }
	                                                                                                   };

	/**
	 * Holds two parallel lists: chapterNames in fetched order and cachedFlags, with one entry per
	 * chapter telling whether it is stored on disk.
	 */
	private class ChapterAdapter extends BaseAdapter
	{
		private ArrayList<String>	chapterNames	= new ArrayList<String>();
		private ArrayList<Boolean>	cachedFlags	= new ArrayList<Boolean>();

		public int getCount()
		{
			return chapterNames.size();
		}

		public Object getItem(int pos)
		{
			return null;
		}

		public long getItemId(int pos)
		{
			return pos;
		}

		@SuppressWarnings("deprecation")
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view = convertView;

			// The click listener is attached only when a view is first inflated; it reads the
			// chapter index from the tag set below, so a recycled view reports the chapter it
			// currently shows.
			if (view == null) {

				view = LayoutInflater.from(ActBookChapterList.this).inflate(R.layout.item_chapter, null);

				view.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						Stat.getInstance().addKey("UI.Click.ActBookChapterList.SelectChapter");

						Integer idx = (Integer) v.getTag();

						Intent intent = new Intent();
						intent.putExtra("SelectedChapterIndex", idx);
						intent.putExtra("SelectedChapterName", chapterNames.get(idx));
						// Result code 1 with the chosen index and name hands the choice back to
						// the activity that started this one for a result.
						setResult(1, intent);
						finish();
					}

				});
			}

			// The tag stores the list index rather than the grid position, so the click handler
			// can look the name up directly.
			int idx = positionToIndex(position);
			view.setTag(idx);

			TextView tvChapterName = (TextView) view.findViewById(R.id.tvChapterName);
			// When translate is true, the name is shown after OpenCC conversion with the S2TWP
			// type, while the click handler still returns the unconverted name.
			tvChapterName.setText(translate ? TextConverter.convert(
			        chapterNames.get(idx),
			        com.zqc.opencc.android.lib.ConversionType.S2TWP) : chapterNames.get(idx));

			View stateView = view.findViewById(R.id.vState);
			ImageView imgNotice = (ImageView) stateView.findViewById(R.id.imgNotice);
			ImageView imgCached = (ImageView) stateView.findViewById(R.id.imgCached);

			// The Palette attributes are read on every bind, and each of the three branches below
			// recycles the array once after taking its colour.
			TypedArray ta = obtainStyledAttributes(R.styleable.Palette);

			// The current chapter gets palette colour 27 with the notice mark tinted the same, a
			// cached chapter gets 7 and any other chapter gets 8, each falling back to 0xFFFF8080.
			// Because this check comes first, the current chapter never shows the cached mark.
			if (idx == currentChapterIndex) {
				int tc = ta.getColor(27, 0xFFFF8080);
				tvChapterName.setTextColor(tc);
				ta.recycle();

				GradientDrawable drawable = (GradientDrawable) imgNotice.getBackground();
				drawable.setColor(tc);

				stateView.setVisibility(View.VISIBLE);
				imgNotice.setVisibility(View.VISIBLE);
				imgCached.setVisibility(View.GONE);
			} else if (cachedFlags.get(idx)) {
				tvChapterName.setTextColor(ta.getColor(7, 0xFFFF8080));
				ta.recycle();

				GradientDrawable gradientDrawable = (GradientDrawable) imgCached.getBackground();
				gradientDrawable.setColor(getResources().getColor(R.color.cr_icon_download));

				stateView.setVisibility(View.VISIBLE);
				imgNotice.setVisibility(View.GONE);
				imgCached.setVisibility(View.VISIBLE);
			} else {
				tvChapterName.setTextColor(ta.getColor(8, 0xFFFF8080));
				ta.recycle();

				stateView.setVisibility(View.GONE);
			}

			return view;
		}

		/**
		 * Copies both lists into the adapter's own lists, and a null flag list leaves cachedFlags
		 * empty. The scroll runs after notifyDataSetChanged so that the current chapter is brought
		 * into view in the new list.
		 */
		public void setChapters(List<String> chapterNames, List<Boolean> cachedFlags)
		{
			this.chapterNames.clear();
			this.chapterNames.addAll(chapterNames);

			this.cachedFlags.clear();

			if (cachedFlags != null)
				this.cachedFlags.addAll(cachedFlags);

			notifyDataSetChanged();

			scrollToCurrentChapter();
		}

		private int positionToIndex(int pos)
		{
			// With inverseOrder set, position p maps to size - p - 1: for 10 chapters, position 0
			// is index 9 and position 9 is index 0. The mapping is its own inverse, so
			// scrollToCurrentChapter can pass it an index to get a position.
			return inverseOrder ? chapterNames.size() - pos - 1 : pos;
		}
	}

	public ActBookChapterList()
	{
		super(ActBookChapterList.class.getName());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.act_book_chapter_list);

		Intent intent = getIntent();

		// Name and author identify the book in every later lookup: queryReadInfo, queryBook and
		// the cache query.
		bookName = intent.getStringExtra("BookName");
		bookAuthor = intent.getStringExtra("BookAuthor");
		currentChapterIndex = intent.getIntExtra("ChapterIndex", 0);
		currentChapterName = intent.getStringExtra("ChapterName");

		Button btnInverse = (Button) findViewById(R.id.btnInverse);
		// Flips the stored preference and the button label, redraws the grid through
		// notifyDataSetChanged and sets inverseOrder to the new preference value.
		btnInverse.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Stat.getInstance().addKey("UI.Click.ActBookChapterList.SortChapterList");

				if (PrefsStore.getInstance().getBoolean("UI.ChapterList.Inverse", true)) {
					PrefsStore.getInstance().setBoolean("UI.ChapterList.Inverse", false);
					((Button) v).setText(getResources().getString(R.string.btn_chapterlist_inverse));
					GridView gvChapterList = (GridView) findViewById(R.id.gvChapterList);
					ChapterAdapter adapter = (ChapterAdapter) gvChapterList.getAdapter();
					adapter.notifyDataSetChanged();
					inverseOrder = false;
				} else {
					PrefsStore.getInstance().setBoolean("UI.ChapterList.Inverse", true);
					((Button) v).setText(getResources().getString(R.string.btn_chapterlist_inversed));
					GridView gvChapterList = (GridView) findViewById(R.id.gvChapterList);
					ChapterAdapter adapter = (ChapterAdapter) gvChapterList.getAdapter();
					adapter.notifyDataSetChanged();
					inverseOrder = true;
				}
			}
		});

		// The starting label and order follow the preference, which defaults to the reversed
		// order.
		if (PrefsStore.getInstance().getBoolean("UI.ChapterList.Inverse", true)) {
			btnInverse.setText(getResources().getString(R.string.btn_chapterlist_inversed));
			inverseOrder = true;
		} else {
			btnInverse.setText(getResources().getString(R.string.btn_chapterlist_inverse));
			inverseOrder = false;
		}

		Button btnToCurrent = (Button) findViewById(R.id.btnToCurrent);
		btnToCurrent.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Stat.getInstance().addKey("UI.Click.ActBookChapterList.ScrollToCurrent");
				scrollToCurrentChapter();
			}
		});

		TextView tvChapterCount = (TextView) findViewById(R.id.tvChapterCount);
		// Stays blank until the load finishes and writes the cached/total caption.
		tvChapterCount.setText("");

		TextView labelCaption = (TextView) findViewById(R.id.labelCaption);
		// Only set when the layout contains the caption label.
		if (labelCaption != null)
			labelCaption.setText(getResources().getString(R.string.act_book_chapterlist_name));

		chapterGrid = (GridView) findViewById(R.id.gvChapterList);
		chapterGrid.setAdapter(new ChapterAdapter());

		// The fail tips start hidden; tapping them calls loadChapterList again, which retries only
		// while no list has arrived and no fetch is running.
		View view = findViewById(R.id.layout_request_fail_tips);
		view.setVisibility(View.GONE);
		view.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				loadChapterList();
			}
		});

		LinearLayout layoutCaption = (LinearLayout) findViewById(R.id.caption);
		super.adjustBlankView(layoutCaption);

		loadChapterList();
	}

	private void loadChapterList()
	{
		if (chaptersLoaded || loadingInProgress) {
			return;
		}

		// The flag is raised on the UI thread before the worker starts, so a second call made
		// before the thread runs is already rejected.
		loadingInProgress = true;
		findViewById(R.id.loading).setVisibility(View.VISIBLE);
		findViewById(R.id.layout_request_fail_tips).setVisibility(View.GONE);
		findViewById(R.id.layout_loading).setVisibility(View.VISIBLE);

		PriorityThread thread = new PriorityThread("RequestChapterList")
		{
			@Override
			public void run()
			{
				// The stored read info supplies the book id that the fetch needs.
				AppCommon.BookDetail detail = AppMain.getInstance().queryReadInfo(bookName, bookAuthor);

				if ((detail == null) || TextUtils.isEmpty(detail.bookId)) {
					// Without the book's id nothing is fetched: the fail tips show and a tap on
					// them tries again.
					loadingInProgress = false;
					postTask(new AppCommon.CompletionListener()
					{
						@Override
						public void onComplete()
						{
							findViewById(R.id.layout_request_fail_tips).setVisibility(View.VISIBLE);
							findViewById(R.id.layout_loading).setVisibility(View.GONE);
						}
					});
					return;
				}

				NetworkUtil.fetchChapterList(detail.bookId, bookName, bookAuthor, new NetworkUtil.BookSyncCallback()
				{
					@Override
					public void onFinish()
					{
						// onFinish only clears the busy flag; the failure and list paths post
						// their view changes through postTask.
						loadingInProgress = false;
					}

					@Override
					public void onFail()
					{
						// chaptersLoaded stays false on failure, so the tips shown here can start
						// a new load.
						postTask(new AppCommon.CompletionListener()
						{
							@Override
							public void onComplete()
							{
								findViewById(R.id.layout_request_fail_tips).setVisibility(View.VISIBLE);
								findViewById(R.id.layout_loading).setVisibility(View.GONE);
							}
						});
					}

					@Override
					public void onChapterList(final CachedHttpDispatcher.FetchItem item, ArrayList<Pair<String, String>> chaps, boolean cacheHit)
					{
						// Set at once, before the cache work, so any later loadChapterList call is
						// ignored.
						chaptersLoaded = true;

						ArrayList<String> chapterNames = new ArrayList<String>();

						// With no current name, the index from the intent is kept. Otherwise the
						// first exact match wins: names A, B, A with current name A give index 0,
						// and the loop still runs to the end to collect every name.
						if (TextUtils.isEmpty(currentChapterName)) {
							for (Pair<String, String> chap : chaps) {
								chapterNames.add(chap.first);
							}
						} else {
							int len = chaps.size();
							boolean finished = false;

							for (int i = 0; i < len; ++i) {
								Pair<String, String> chap = chaps.get(i);
								chapterNames.add(chap.first);

								if (!finished && chap.first.compareTo(currentChapterName) == 0) {
									currentChapterIndex = i;
									finished = true;
								}
							}
						}

						AppMain app = AppMain.getInstance();
						AppCommon.BookInfo info = app.queryBook(bookName, bookAuthor, false);
						// An empty list gives "" as the last chapter name, and its size 0 is
						// compared with info.chapterCount.
						String lastChapter = chaps.isEmpty() ? "" : chaps.get(chaps.size() - 1).first;

						// chapterCount holds the chapter count and lastChapter holds the last
						// chapter's name. Either one differing from the fetched list marks the
						// book as updated and pending.
						if (info != null &&
						        (info.chapterCount != chaps.size() || info.lastChapter.compareTo(lastChapter) != 0)) {
							app.onBookUpdated(bookName, bookAuthor);
							app.markPending(bookName, bookAuthor);
						}

						// flags and cachedCount are filled on this worker thread before the task
						// is posted; onComplete reads them only after postTask.
						class CompletionTask extends AppCommon.CompletionListener
						{
							private ArrayList<Boolean> flags = new ArrayList<Boolean>();
							private int cachedCount;

							@Override
							public void onComplete()
							{
								((ChapterAdapter) chapterGrid.getAdapter()).setChapters(chapterNames, flags);

								// For example, 12 stored chapters out of 300 gives "12/300 "
								// followed by the label_chapters text.
								String strCaption = String.format("%d/%d ", cachedCount, chapterNames.size())
								        + getResources().getString(R.string.label_chapters);

								findViewById(R.id.loading).setVisibility(View.GONE);

								TextView tvChapterCount = (TextView) findViewById(R.id.tvChapterCount);
								tvChapterCount.setText(strCaption);

								// 更新进度
								if (!cacheHit) {
									AppCommon.BookInfo info = new AppCommon.BookInfo();
									info.name = bookName;
									info.author = bookAuthor;
									info.chapterCount = chapterNames.size();
									// updateChapterCount is set to -1 here, while chapterCount holds the
									// chapter count.
									info.updateChapterCount = -1;
									info.chapterListRefreshTime = System.currentTimeMillis();
									info.lastChapter = chapterNames.isEmpty() ? "" : chapterNames.get(chapterNames.size() - 1);
									AppMain.getInstance().updateBook(info);
								}
							}
						}

						CompletionTask task = new CompletionTask();

						TimeBasedCache.Database db = app.getCacheManager().getDiskCache().getDatabase();
						Cursor cursor = null;
						ArrayList<String> urlList = new ArrayList<String>();

						// The disk cache read lock is held across the query and the cursor walk,
						// and the finally block releases it even if the query throws.
						try {
							db.lock.readLock().lock();
							// The summary pattern is the book's joined name and author with "%" in
							// the chapter's place, which matches cached chapters of this book; the
							// second pattern limits the rows to keys containing the given host.
							String[] args = { AppCommon.joinWithOptional(bookName, bookAuthor, "%"), "%.zhuishushenqi.com%" };
							String statement = "SELECT summary FROM cache WHERE summary LIKE ? AND k LIKE ?;";
							cursor = db.sqlite.rawQuery(statement, args);

							ArrayList<String> cachedChapterSummaries = new ArrayList<String>();

							while (cursor.moveToNext()) {
								cachedChapterSummaries.add(cursor.getString(0));
							}

							java.util.Collections.sort(cachedChapterSummaries, chapterComparator);

							// A chapter counts as cached when its summary key is found in the disk cache
							for (int i = 0; i < chapterNames.size(); ++i) {
								if (java.util.Collections.binarySearch(
								        cachedChapterSummaries,
								        AppCommon.joinWithOptional(bookName, bookAuthor, chapterNames.get(i)),
								        chapterComparator) >= 0) {
									task.flags.add(true);
									task.cachedCount++;
								} else {
									task.flags.add(false);
								}
							}
						} finally {
							if (cursor != null)
								cursor.close();
							db.lock.readLock().unlock();
						}

						// The read info gets its source from the fetched item's tag: a new record
						// when none exists, or an update when its source is empty.
						AppCommon.BookDetail detail = app.queryReadInfo(bookName, bookAuthor);

						if (detail == null) {
							detail = new AppCommon.BookDetail();
							detail.name = bookName;
							detail.author = bookAuthor;
							detail.source = NetworkUtil.sourceOf(item.tag);
							app.insertReadInfo(detail);
						} else {
							if (TextUtils.isEmpty(detail.source)) {
								detail.source = NetworkUtil.sourceOf(item.tag);
								app.updateReadInfo(detail);
							}
						}

						// The UI update is posted only after all the database work above has
						// finished.
						postTask(task);
					}
				}, false, true, NetworkPolicy.Priority.NORMAL);
			}
		};

		thread.start();
	}

	@Override
	protected void onResume()
	{
		// In landscape reading mode the orientation is set before super.onResume, and the request
		// is skipped when the orientation is already landscape.
		if (PrefsStore.getInstance().getBoolean("UI.HorizontalScreenRead", false)) {
			if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
		}

		super.onResume();
	}

	private void scrollToCurrentChapter()
	{
		// Turns the current index into a grid position through positionToIndex: with reversed
		// order and 10 chapters, index 2 becomes position 7.
		ChapterAdapter adapter = (ChapterAdapter) chapterGrid.getAdapter();
		int pos = adapter.positionToIndex(currentChapterIndex);
		chapterGrid.setSelection(pos);
	}
}
