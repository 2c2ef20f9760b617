/*
 * Shows the reader's bookshelf: a list of saved books with pull-to-refresh, a per-book long-press
 * menu, a batch select mode with cache and delete tools, and the main menu. onCreate either hands
 * off to a data-update screen or wires every button, attaches the BookListAdapter and registers
 * two broadcast receivers. reloadBooks queries the saved books in reading order and passes them to
 * the adapter, which carries over covers and selection flags and looks up each book's serial state
 * in the database. A refresh fetches chapter lists and book info for stale books, stores
 * new-chapter counts, and reloads the list when the last fetch finishes. selectMode, shared by the
 * adapter, the toolbar and the back key, changes only through enterSelectMode and exitSelectMode.
 */
package com.lorsalix.myreader.Act;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.lorsalix.myreader.AppCommon;
import com.lorsalix.myreader.AppMain;
import com.lorsalix.myreader.NetworkUtil;
import com.lorsalix.myreader.UIExt.BookCacheProgressView;
import com.lorsalix.myreader.UIExt.ChooseSexPopup;
import com.lorsalix.myreader.account.ShareManager;
import com.lorsalix.myreader.cache.CachedHttpDispatcher;
import com.lorsalix.myreader.cache.NetworkPolicy;
import com.lorsalix.myreader.image.CoverTransform;
import com.lorsalix.myreader.dialog.MenuDialog;
import com.lorsalix.myreader.dialog.MenuDialog.MenuBuilder;
import com.lorsalix.myreader.dialog.MenuDialog.MenuGroup;
import com.lorsalix.myreader.dialog.MenuDialog.MenuItem;
import com.lorsalix.myreader.dialog.MenuDialog.MenuItemListener;
import com.lorsalix.myreader.stat.ActivityHolder;
import com.lorsalix.myreader.stat.PrefsStore;
import com.lorsalix.myreader.stat.PriorityThread;
import com.lorsalix.myreader.stat.Stat;
import com.lorsalix.myreader.util.TextConverter;
import com.lorsalix.myreader.util.TextFormatter;
import com.lorsalix.myreader2.R;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class ActBookShelf extends NamedAct
{
	/**
	 * Time in milliseconds of the back press that last showed the exit toast; a second press
	 * within 1000 ms of it exits the app.
	 */
	private long lastBackPressTime = 0;
	private Button mineButton;
	/**
	 * When true, row taps toggle selection instead of opening the book, long presses do nothing
	 * and the bottom toolbar is shown.
	 */
	private boolean selectMode = false;
	/**
	 * Both receivers are created only in the normal onCreate branch, so they stay null after an
	 * early finish or a data-update hand-off; onDestroy checks for that before unregistering.
	 */
	private BroadcastReceiver cacheCompleteReceiver = null;
	private BroadcastReceiver libUpdateReceiver = null;
	/**
	 * Non-null while a batch cache thread runs, which stops a second batch from starting; the
	 * thread clears it when its loop ends and onDestroy interrupts it if it is still set.
	 */
	private PriorityThread cacheThread = null;

	public ActBookShelf()
	{
		super(ActBookShelf.class.getName());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// With the preference enabled (it is on by default), an instance started with
		// FLAG_ACTIVITY_BROUGHT_TO_FRONT finishes at once and skips all setup below, including the
		// receivers and the adapter.
		if(PrefsStore.getInstance().getBoolean("Debug.EnableFilterIntent", true) && (getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0)
		{
			finish();
			return;
		}

        setContentView(R.layout.act_book_shelf);
		adjustBlankView((LinearLayout)findViewById(R.id.caption));

		// 初始化客户端
		if(AppMain.getInstance().needsDataUpdate())
		{
			// While client data needs an update, only the update screen is started with request
			// code 1, and no listeners, adapter or receivers are set up; reloadBooks checks the
			// same condition and does nothing in that state.
			startActivityForResult(new Intent(this, ActDataUpdate.class), 1);
		}
		else
		{
			// Theme 1 selects the night icons and any other value the day icons, and translate
			// selects the fan or simple variant, which gives four drawables. setBackground exists
			// only from API 16 (Jelly Bean), so older devices use setBackgroundDrawable.
			int currentTheme = PrefsStore.getInstance().getInt("UI.CurrentTheme", 0);

			Button button = (Button) findViewById(R.id.btnAppIcon);

			if(currentTheme == 1)
			{
				if (translate)
				{
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						button.setBackground(getResources().getDrawable(R.drawable.ic_vec_icon_dashuting_fan_night));
					} else {
						button.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_vec_icon_dashuting_fan_night));
					}
				}
				else
				{
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						button.setBackground(getResources().getDrawable(R.drawable.ic_vec_icon_dashuting_simple_night));
					} else {
						button.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_vec_icon_dashuting_simple_night));
					}
				}
			}
			else
			{
				if (translate)
				{
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						button.setBackground(getResources().getDrawable(R.drawable.ic_vec_icon_dashuting_fan_day));

					} else {
						button.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_vec_icon_dashuting_fan_day));
					}
				}
				else
				{
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						button.setBackground(getResources().getDrawable(R.drawable.ic_vec_icon_dashuting_simple_day));

					} else {
						button.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_vec_icon_dashuting_simple_day));
					}
				}
			}

			TextView textView = (TextView) findViewById(R.id.labelCaption);
			if(textView != null)
			{
				textView.setText(getResources().getString(R.string.setting_next_my_read_history));
			}

			// One listener is shared by the app icon and the pad flag label, so both open the
			// about screen and leave select mode.
			View.OnClickListener aboutListener = new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Intent intent = new Intent(ActBookShelf.this, ActAbout.class);
					startActivity(intent);
					exitSelectMode(true);
				}
			};

			// The pad flag is visible only in pad mode, but it gets the about listener in either
			// case.
			if(AppCommon.padMode)
			{
				findViewById(R.id.tvForPadFlag).setVisibility(View.VISIBLE);
			}
			else
			{
				findViewById(R.id.tvForPadFlag).setVisibility(View.GONE);
			}

			findViewById(R.id.btnAppIcon).setOnClickListener(aboutListener);
			findViewById(R.id.tvForPadFlag).setOnClickListener(aboutListener);
			// Opens search and leaves select mode, so a return to the shelf starts with nothing
			// selected.
			findViewById(R.id.btnSearch).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Stat.getInstance().addKey("UI.Click.ActBookShelf.Search");

					Intent intent = new Intent(ActBookShelf.this, ActBookSearch.class);
					startActivity(intent);
					exitSelectMode(true);
				}
			});


			// The add button does the same as search and records the same stat key.
			findViewById(R.id.btnToAdd).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Stat.getInstance().addKey("UI.Click.ActBookShelf.Search");

					Intent intent = new Intent(ActBookShelf.this, ActBookSearch.class);
					startActivity(intent);
					exitSelectMode(true);
				}
			});

			findViewById(R.id.btnShare).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Stat.getInstance().addKey("UI.Click.ActBookShelf.CaptionShareSoftware");
					ShareManager.showShareDialog(ActBookShelf.this, R.string.menu_share_software, null, null);
				}
			});

			findViewById(R.id.btnMenu).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					showMenu();
				}
			});

			// Tapping the empty-shelf tip is a third way into search, with its own stat key.
			findViewById(R.id.layoutEmptyShelf).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Stat.getInstance().addKey("UI.Click.ActBookShelf.SearchByTips");

					Intent intent = new Intent(ActBookShelf.this, ActBookSearch.class);
					startActivity(intent);
					exitSelectMode(true);
				}
			});

			final ListView bookList = (ListView) findViewById(R.id.lvBookList);
			// The adapter is a field created with the activity, so it starts empty and is filled
			// by reloadBooks, which runs at the latest in onResume.
			bookList.setAdapter(adapter);
			refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
			refreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
					android.R.color.holo_green_light,
					android.R.color.holo_orange_light,
					android.R.color.holo_red_light);
			refreshLayout.setOnRefreshListener(refreshListener);
			// 首次进入有书时下拉刷新
			if(!AppMain.getInstance().queryBooks(false, null).isEmpty())
			{
				// Posting waits until the layout is ready. setRefreshing(true) only shows the
				// spinner and does not call the listener, so onRefresh is called directly to start
				// the fetch.
				refreshLayout.post(new Runnable()
				{
					@Override
					public void run()
					{
						refreshLayout.setRefreshing(true);
						refreshListener.onRefresh();
					}
				});
			}

			mineButton = (Button) findViewById(R.id.btnMine);
			// The mine tab shows the list again, shows the empty-shelf tip only when no books are
			// saved, rebinds the rows and recolors the tab.
			mineButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Stat.getInstance().addKey("UI.Click.ActBookShelf.MineTab");

					bookList.setVisibility(View.VISIBLE);
                    findViewById(R.id.layoutEmptyShelf).setVisibility(!AppMain.getInstance().queryBooks(false, null).isEmpty() ? View.GONE : View.VISIBLE);
					adapter.notifyDataSetChanged();

					// Reads color index 9 of the Palette styleable, falling back to 0xFFFF8080;
					// the array is recycled as soon as the color is read.
					TypedArray ta = obtainStyledAttributes(R.styleable.Palette);
					int primaryColor = ta.getColor(9, 0xFFFF8080);
					ta.recycle();

					mineButton.setTextColor(primaryColor);
				}
			});

			// The same palette color is applied at startup, so the mine tab is highlighted before
			// any click.
			TypedArray ta = obtainStyledAttributes(R.styleable.Palette);
			int primaryColor = ta.getColor(9, 0xFFFF8080);
			ta.recycle();

			mineButton.setTextColor(primaryColor);

			// The direction is chosen from the label text: if it reads "select all", every book is
			// selected and the label flips to "select none"; otherwise every book is cleared and
			// it flips back. exitSelectMode resets the label, so each new select session starts
			// with "select all".
			findViewById(R.id.vToolSelectAll).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					AppMain appMain = AppMain.getInstance();
					boolean selectAll = ((TextView) findViewById(R.id.tvToolSelectAll)).getText().toString().compareTo(appMain.getString(R.string.label_batch_select_all)) == 0;
					for(BookItem item : adapter.books)
					{
						item.selected = selectAll;
					}
					adapter.notifyDataSetChanged();
					((TextView) findViewById(R.id.tvToolSelectAll)).setText(selectAll ? R.string.label_batch_select_none : R.string.label_batch_select_all);
				}
			});

			findViewById(R.id.vToolCache).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The selected items are copied before exitSelectMode clears every selected
					// flag, so the thread still sees the chosen books.
					final ArrayList<BookItem> list = new ArrayList<>();
					for(BookItem item : adapter.books)
					{
						if(item.selected)
						{
							list.add(item);
						}
					}

					if(list.isEmpty())
					{
						AppCommon.showToastRes(R.string.toast_select_book_first);
					}
					else
					{
						// A batch starts only when the network check passes and no batch thread is
						// running. Otherwise the click just leaves select mode, and the selection
						// is lost.
						if(NetworkUtil.checkNetwork(true) && cacheThread == null)
						{
							cacheThread = new PriorityThread("CacheSelectBooksRequestThread")
							{
								@Override
								public void run()
								{
									final AppMain appMain = AppMain.getInstance();

									for(BookItem item : list)
									{
										appMain.cacheBook(item.book.name, item.book.author, -1, -1);
									}

									// Clearing the field at the end of the loop lets the next
									// batch start.
									cacheThread = null;
								}
							};
							cacheThread.start();
						}
						exitSelectMode(true);
					}
				}
			});

			findViewById(R.id.vToolDelete).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Stat.getInstance().addKey("UI.Click.ActBookShelf.ToolbarDeleteSelect");

					// The selected books are collected first so the dialog can show their count
					// and up to three covers.
					final ArrayList<AppCommon.BookInfo> list = new ArrayList<>();
					for(BookItem item : adapter.books)
					{
						if(item.selected)
						{
							list.add(item.book);
						}
					}

					if(list.isEmpty())
					{
						AppCommon.showToastRes(R.string.toast_select_book_first);
					}
					else
					{
						final Dialog dialog = new Dialog(ActBookShelf.this, R.style.DialogThemeDefault);
						final View deleteDialogView = LayoutInflater.from(ActBookShelf.this).inflate(R.layout.dialog_notice_deletebooks, null);

						// 设置三张封面
						ImageView imgBookCover1 = (ImageView) deleteDialogView.findViewById(R.id.imgBookCover1);
						// Each cover slot is filled only when that many books are selected, using
						// the default cover for a book without a bitmap. With two selected, slot
						// three is hidden.
						if(list.size() > 0)
							imgBookCover1.setImageBitmap(list.get(0).cover == null ? BitmapFactory.decodeResource(getResources(), R.mipmap.ic_default_novel_cover) : list.get(0).cover);
						else
							imgBookCover1.setVisibility(View.GONE);

						ImageView imgBookCover2 = (ImageView) deleteDialogView.findViewById(R.id.imgBookCover2);
						if(list.size() > 1)
							imgBookCover2.setImageBitmap(list.get(1).cover == null ? BitmapFactory.decodeResource(getResources(), R.mipmap.ic_default_novel_cover) : list.get(1).cover);
						else
							imgBookCover2.setVisibility(View.GONE);

						ImageView imgBookCover3 = (ImageView) deleteDialogView.findViewById(R.id.imgBookCover3);
						if(list.size() > 2)
							imgBookCover3.setImageBitmap(list.get(2).cover == null ? BitmapFactory.decodeResource(getResources(), R.mipmap.ic_default_novel_cover) : list.get(2).cover);
						else
							imgBookCover3.setVisibility(View.GONE);

						// 设置提示字样
						TextView tvTip = (TextView) deleteDialogView.findViewById(R.id.tvTipsText);
						// The tip string is a format pattern that receives the number of selected
						// books.
						String deleteText = AppMain.getInstance().getResources().getString(R.string.label_tips_booklistdelete);
						String showText = String.format(deleteText, list.size());
						tvTip.setText(showText);


						deleteDialogView.findViewById(R.id.btnDelete).setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								Stat.getInstance().addKey("UI.Click.ActBookShelf.ToolbarDeleteSelectConfirm");

								final AppMain appMain = AppMain.getInstance();

								// A local thread class gathers the deleted books and clears their
								// caches one by one when started, so that work stays off the click
								// handler.
								class BatchDeleteThread extends PriorityThread
								{
									private ArrayList<AppCommon.BookInfo> books = new ArrayList<>();

									public BatchDeleteThread()
									{
										super("ThreadBatchDeleteCache");
									}

									@Override
									public void run()
									{
										AppMain appMain = AppMain.getInstance();
										for(AppCommon.BookInfo book : books)
										{
											appMain.clearBookCache(book);
										}
									}
								}

								BatchDeleteThread cacheDeleteThread = new BatchDeleteThread();
								// The adapter's selected flags are read again at confirm time.
								// Each selected book is deleted at once, while its cache is only
								// queued on the thread.
								for(BookItem item : adapter.books)
								{
									if(item.selected)
									{
										appMain.deleteBook(item.book);
										cacheDeleteThread.books.add(item.book);
									}
								}

								// The cache thread starts only when the checkbox is checked;
								// otherwise the queued books are dropped and their caches stay.
								if (((CheckBox) deleteDialogView.findViewById(R.id.cbtnState)).isChecked())
									cacheDeleteThread.start();

								// exitSelectMode is told not to notify because reloadBooks
								// rebuilds the list and notifies the adapter itself.
								exitSelectMode(false);
								reloadBooks();
								dialog.dismiss();
							}
						});

						deleteDialogView.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								Stat.getInstance().addKey("UI.Click.ActBookShelf.ToolbarDeleteSelectCancel");

								dialog.dismiss();
							}
						});

						// Tapping the whole cache row toggles the checkbox. The search starts at
						// the tapped view, so cbtnState has to sit inside layoutDeleteCache.
						deleteDialogView.findViewById(R.id.layoutDeleteCache).setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								CheckBox checkBox = (CheckBox) v.findViewById(R.id.cbtnState);
								checkBox.setChecked(!checkBox.isChecked());
							}
						});

						dialog.setContentView(deleteDialogView);
						dialog.show();
					}
				}
			});

			findViewById(R.id.vToolExit).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					exitSelectMode(true);
				}
			});

			// Each "cacheBookComplete" broadcast reloads the books so the rows pick up the new
			// cache state.
			cacheCompleteReceiver = new BroadcastReceiver()
			{
				@Override
				public void onReceive(Context context, Intent intent)
				{
					reloadBooks();
					adapter.notifyDataSetChanged();
				}
			};
			libUpdateReceiver = new BroadcastReceiver()
			{
				@Override
				public void onReceive(Context context, Intent intent)
				{
				}
			};
			// Both actions are plain strings registered for this activity's lifetime, and
			// onDestroy unregisters them.
			registerReceiver(cacheCompleteReceiver, new IntentFilter("cacheBookComplete"));
			registerReceiver(libUpdateReceiver, new IntentFilter("clientBookLibUpdateComplete"));

			// The welcome screen appears once: the pending flag is cleared right after the screen
			// is started.
			if(AppMain.getInstance().isWelcomePending())
			{
				startActivityForResult(new Intent(this, ActWelcome.class), 1);
				AppMain.getInstance().setWelcomePending(false);
				exitSelectMode(true);
			}
		}
	}

	/**
	 * Created on first use and reused afterwards, so repeated calls never stack popups.
	 */
	ChooseSexPopup sexPopup = null;

	/**
	 * Shows the choose-sex popup centered on the given view, but only while the "userChooseSex"
	 * preference is false and the popup is not already showing.
	 */
	public void showChooseSexPopupWindow(View view)
	{
		if(sexPopup == null)
			sexPopup = new ChooseSexPopup(this);
		if(!PrefsStore.getInstance().getBoolean("userChooseSex", false) && !sexPopup.isShowing())
			sexPopup.showAtLocation(view, Gravity.CENTER, 0, 0);
	}

	/**
	 * Builds and shows the main menu: one group with update, settings and feedback, and a second
	 * group with about. Dismissing it re-syncs the new-version badge.
	 */
	private void showMenu()
	{
		Stat.getInstance().addKey("UI.Click.ActBookShelf.MenuShow");

		TypedArray ta = obtainStyledAttributes(R.styleable.Palette);
		// Palette color index 2 is the menu background, with 0xFFFF8080 when the attribute is
		// missing.
		int menuBackgroundColor = ta.getColor(2, 0xFFFF8080);
		ta.recycle();

		MenuBuilder builder = new MenuBuilder();

		builder.activity = this;
		builder.listener = new MenuItemListener()
		{
			@Override
			public void onItemClick(Dialog dialog, int resId)
			{
				// Items are told apart by their string resource ids. The share case stays in the
				// switch even though no share item is added below.
				switch(resId)
				{
					case R.string.menu_setting:
					{
						Stat.getInstance().addKey("UI.Click.ActBookShelf.Menu.Setting");

						Intent intent = new Intent(ActBookShelf.this, ActSetting.class);
						startActivity(intent);
						exitSelectMode(true);
					}
					break;

					case R.string.menu_update:
					{
						// Without a network the update item does nothing except close the menu.
						if(NetworkUtil.checkNetwork(true))
						{
							Stat.getInstance().addKey("UI.Click.ActBookShelf..Update");

							AppCommon.showToastRes(R.string.toast_begin_update);
							// The new-version flag is cleared before the update starts, so the
							// dismiss listener hides the badge.
							PrefsStore.getInstance().setBoolean("UI.SelfUpdate.ExistNewVersion", false);

							// The provider looks up the current activity each time it is asked,
							// not this one, so the update flow uses whichever screen is in front
							// at that moment.
							ActivityHolder ah = new ActivityHolder();
							ah.startUpdate(new ActivityHolder.ActivityProvider()
							{
								@Override
								public Activity getActivity()
								{
									return AppMain.getInstance().getCurrentActivity();
								}
							}, true);
						}
					}
					break;

					case R.string.menu_share_software:
					{
						Stat.getInstance().addKey("UI.Click.ActBookShelf.Menu.ShareSoftware");
						ShareManager.showShareDialog(ActBookShelf.this, R.string.menu_share_software, null, null);
						exitSelectMode(true);
					}
					break;

					case R.string.menu_feedback:
					{
						Stat.getInstance().addKey("UI.Click.ActBookShelf.Menu.Feedback");

						Intent intent = new Intent(ActBookShelf.this, ActFeedback.class);
						startActivity(intent);
						exitSelectMode(true);
					}
					break;

					case R.string.menu_about:
					{
						Stat.getInstance().addKey("UI.Click.ActBookShelf.Menu.About");

						Intent intent = new Intent(ActBookShelf.this, ActAbout.class);
						startActivity(intent);
						exitSelectMode(true);
					}
					break;
				}

				// The dialog closes after every click, including ids no case handles.
				dialog.dismiss();
			}
		};
		builder.color = menuBackgroundColor;

		// The stored new-version flag is passed to the update item when it is built, so a pending
		// update is flagged in the menu.
		boolean newVersion = PrefsStore.getInstance().getBoolean("UI.SelfUpdate.ExistNewVersion", false);

		MenuGroup menuGroup = new MenuGroup();
		menuGroup.items.add(new MenuItem(R.string.menu_update, false, -1, newVersion));
		menuGroup.items.add(new MenuItem(R.string.menu_setting, false));
		menuGroup.items.add(new MenuItem(R.string.menu_feedback, false));

		builder.groups.add(menuGroup);

		menuGroup = new MenuGroup();
		menuGroup.items.add(new MenuItem(R.string.menu_about, false));

		builder.groups.add(menuGroup);

		Dialog dialog = new MenuDialog(builder);
		// The preference is read again on dismiss because the update item may have cleared it
		// while the menu was open.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				boolean newVersion = PrefsStore.getInstance().getBoolean("UI.SelfUpdate.ExistNewVersion", false);
				findViewById(R.id.ivExistNotify).setVisibility(newVersion ? View.VISIBLE : View.GONE);
			}
		});
		dialog.show();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		if(cacheCompleteReceiver != null)
		{
			unregisterReceiver(cacheCompleteReceiver);
		}
		if(libUpdateReceiver != null)
		{
			unregisterReceiver(libUpdateReceiver);
		}
		// Interrupts a running batch cache thread; this has effect only if cacheBook reacts to
		// interruption.
		if(cacheThread != null)
		{
			cacheThread.interrupt();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);

		// The branch depends on the result code, not the request code; both screens started from
		// here use request code 1.
		switch(resultCode)
		{
			case 1:
			{
				PrefsStore pref = PrefsStore.getInstance();
				AppMain appMain = AppMain.getInstance();
				// Result 1 reopens the book whose name and author are stored in preferences. If
				// queryBook finds nothing, no screen opens.
				String name = pref.getString("UI.ReadBookName", "");
				String author = pref.getString("UI.ReadBookAuthor", "");
				AppCommon.BookInfo book = appMain.queryBook(name, author, true);
				if(book != null)
				{
					Intent openIntent = new Intent(this, ActBookRead.class);
					openIntent.putExtra("BookName", book.name);
					openIntent.putExtra("BookAuthor", book.author);
					// Without read info the reader opens at chapter 0.
					openIntent.putExtra("ChapterIndex", book.detail == null ? 0 : book.detail.lastReadChapterIndex);
					openIntent.putExtra("ChapterCount", book.chapterCount);
					startActivity(openIntent);
					exitSelectMode(true);
				}
			}
			break;
			case 2:
			{
				// Result 2 rebuilds the activity, which runs onCreate again with current
				// preferences such as theme and translate.
				recreate();
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// onResume re-syncs the badge and the list, so changes made on other screens show up when
		// the user returns.
		boolean newVersion = PrefsStore.getInstance().getBoolean("UI.SelfUpdate.ExistNewVersion", false);
		findViewById(R.id.ivExistNotify).setVisibility(newVersion ? View.VISIBLE : View.GONE);

		reloadBooks();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			// In select mode, back only leaves select mode and never counts toward exiting.
			if(selectMode)
			{
				exitSelectMode(true);
			}
			else
			{
				// With a first press at t, a second press at t+800 gives dtime 800, which exits; a
				// press at t+1500 shows the toast again and starts a new one-second window.
				long time = System.currentTimeMillis();
				long dtime = time - lastBackPressTime;
				if(dtime > 1000)
				{
					AppCommon.showToastRes(R.string.toast_click_again_exit);
					lastBackPressTime = time;

					// Returning false after the first press leaves the key unconsumed.
					return false;
				}
				else
				{
					NetworkUtil.exitApp();
				}
			}
		}
		else if(keyCode == KeyEvent.KEYCODE_MENU)
		{
			showMenu();
		}
		else
		{
			return super.onKeyUp(keyCode, event);
		}

		return true;
	}

	/**
	 * Pairs a saved book with its serial state from the database and the batch-selection flag that
	 * the toolbar actions read.
	 */
	private class BookItem
	{
		private AppCommon.BookInfo book;
		private AppCommon.ReaderTheme bookState;
		private boolean selected;
	}

	/**
	 * Does nothing while a data update is pending. Otherwise it queries the books with the
	 * read-time comparator below and gives them to the adapter, which reuses covers and
	 * selections.
	 */
	final void reloadBooks()
	{
		AppMain appMain = AppMain.getInstance();
		if(!appMain.needsDataUpdate())
		{
			List<AppCommon.BookInfo> books = appMain.queryBooks(true, new Comparator<AppCommon.BookInfo>()
			{
				@Override
				public int compare(AppCommon.BookInfo lhs, AppCommon.BookInfo rhs)
				{
					return compareUpdate(lhs, rhs);
				}

				// 有阅读信息的排在前面，按数值降序
				public int compareUpdate(AppCommon.BookInfo lhs, AppCommon.BookInfo rhs)
				{
					// Books with read info sort before books without it. Among books with read
					// info, larger detail.lastReadTime comes first. Sizes 5 and 3 put the 5 first; two
					// books without read info compare equal.
					if(lhs.detail == null || rhs.detail != null)
					{
						if(lhs.detail == null && rhs.detail != null)
							return 1;
						else if(lhs.detail == null && rhs.detail == null)
						{
							return 0;
						}
						else if(lhs.detail.lastReadTime > rhs.detail.lastReadTime)
						{
							return -1;
						}
						else if(lhs.detail.lastReadTime < rhs.detail.lastReadTime)
						{
							return 1;
						}
						else
						{
							return 0;
						}
					}
					// Reached only when lhs has read info and rhs has none, so lhs sorts first.
					return -1;
				}
			});
			adapter.updateBooks(books);
		}
	}

	/**
	 * Created with the activity so onCreate can attach it before any data is loaded.
	 */
	private ActBookShelf.BookListAdapter adapter = new ActBookShelf.BookListAdapter();

	private class BookListAdapter extends BaseAdapter
	{
		/**
		 * Replaced as a whole by updateBooks; row positions, the select toggle and the toolbar
		 * actions all index this list.
		 */
		private ArrayList<BookItem> books = new ArrayList<>();

		@Override
		public int getCount()
		{
			return books.size();
		}

		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			// The position doubles as the item id, so ids are not stable across reloads.
			return position;
		}

		/**
		 * Reads the name and author from the tapped row. When translate is set they are converted
		 * back with TW2SP, because the rows show S2TWP-converted text, and then
		 * NetworkUtil.openBook opens the book.
		 */
		private OnClickListener itemClickListener = new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				TextView nameView = (TextView) v.findViewById(R.id.labelBookName);
				TextView authorView = (TextView) v.findViewById(R.id.labelBookAuthor);

				String name = translate ? TextConverter.convert(nameView.getText().toString(), com.zqc.opencc.android.lib.ConversionType.TW2SP) : nameView.getText().toString();
				String author = translate ? TextConverter.convert(authorView.getText().toString(), com.zqc.opencc.android.lib.ConversionType.TW2SP) : authorView.getText().toString();
				NetworkUtil.openBook(ActBookShelf.this, name, author);
			}
		};

		/**
		 * Vibrates for 30 ms, recovers the stored name and author from the row text as the click
		 * handler does, and builds a per-book menu. Returning true consumes the long press so no
		 * click follows.
		 */
		private OnLongClickListener itemLongClickListener = new OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View view)
			{
				((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(30);

				final TextView nameView = (TextView) view.findViewById(R.id.labelBookName);
				final TextView authorView = (TextView) view.findViewById(R.id.labelBookAuthor);
				String bookName = translate ? TextConverter.convert(nameView.getText().toString(), com.zqc.opencc.android.lib.ConversionType.TW2SP) : nameView.getText().toString();
				String bookAuthor = translate ? TextConverter.convert(authorView.getText().toString(), com.zqc.opencc.android.lib.ConversionType.TW2SP) : authorView.getText().toString();

				MenuBuilder builder = new MenuBuilder();
				builder.activity = ActBookShelf.this;
				builder.listener = new MenuItemListener()
				{
					@Override
					public void onItemClick(Dialog dialog, int resId)
					{
						// The menu closes before any action runs, so a delete dialog opened below
						// replaces it.
						dialog.dismiss();

						switch(resId)
						{
							case R.string.menu_book_cache:
							{
								Stat.getInstance().addKey("UI.Click.ActBookShelf.CacheBook");

								if(NetworkUtil.checkNetwork(true))
								{
									// Each request gets its own thread. A false result from
									// cacheBook shows the "already caching" toast.
									new PriorityThread("CacheBookRequestThread")
									{
										@Override
										public void run()
										{
											AppCommon.showToastRes(R.string.toast_book_begin_cache);
											if(!AppMain.getInstance().cacheBook(bookName, bookAuthor, -1, -1))
											{
												AppCommon.showToastRes(R.string.toast_book_is_caching);
											}
										}
									}.start();
								}
							}
							break;

							case R.string.menu_book_cache_stop:
							{
								Stat.getInstance().addKey("UI.Click.ActBookShelf.StopCacheBook");

								// Stops the book's running cache task, chosen by name and author.
								AppMain.getInstance().removeTask(bookName, bookAuthor);
							}
							break;

							case R.string.menu_book_delete:
							{
								// Confirms a single delete with the book's name, author and cover,
								// plus an optional cache-clear checkbox.
								final Dialog deleteDialog = new Dialog(ActBookShelf.this, R.style.DialogThemeDefault);
								final View deleteDialogView = LayoutInflater.from(ActBookShelf.this).inflate(R.layout.dialog_notice_deletebook, null);

								((TextView) deleteDialogView.findViewById(R.id.tvBookName)).setText(bookName);
								((TextView) deleteDialogView.findViewById(R.id.tvAuthor)).setText(bookAuthor);

								ImageView imgCover = (ImageView) deleteDialogView.findViewById(R.id.imgBookCover);
								// The cover is found by name alone, and the first matching row
								// wins. Picasso loads the server path joined to coverUrl, shows
								// the default cover until it arrives and applies CoverTransform.
								for(BookItem item : books)
								{
									if(item.book.name.equals(bookName))
									{
										Picasso.with(ActBookShelf.this)
												.load("http://statics.zhuishushenqi.com" + item.book.coverUrl)
												.placeholder(R.mipmap.ic_default_novel_cover)
												.transform(new CoverTransform())
												.into(imgCover);
										break;
									}
								}

								deleteDialogView.findViewById(R.id.btnDelete).setOnClickListener(new OnClickListener()
								{
									@Override
									public void onClick(View v)
									{
										// A bare BookInfo with only a name and author is enough
										// for deleteBook and clearBookCache.
										AppCommon.BookInfo bookInfo = new AppCommon.BookInfo();
										bookInfo.name = bookName;
										bookInfo.author = bookAuthor;

										AppMain appMain = AppMain.getInstance();
										boolean success = appMain.deleteBook(bookInfo);
										if(success)
										{
											// The cache is cleared only when the delete succeeded
											// and the checkbox is checked, and here on the click
											// thread rather than a separate one.
											if (((CheckBox) deleteDialogView.findViewById(R.id.cbtnState)).isChecked())
												appMain.clearBookCache(bookInfo);
											AppCommon.showToastRes(R.string.toast_book_delete_successfully);
										}
										else
										{
											AppCommon.showToastRes(R.string.toast_book_delete_failed);
										}

										// The list reloads whether or not the delete succeeded.
										reloadBooks();
										deleteDialog.dismiss();
									}
								});
								deleteDialogView.findViewById(R.id.btnCancel).setOnClickListener(new OnClickListener()
								{
									@Override
									public void onClick(View v)
									{
										deleteDialog.dismiss();
									}
								});
								deleteDialogView.findViewById(R.id.layoutDeleteCache).setOnClickListener(new OnClickListener()
								{
									@Override
									public void onClick(View v)
									{
										CheckBox checkBox = (CheckBox) v.findViewById(R.id.cbtnState);
										checkBox.setChecked(!checkBox.isChecked());
									}
								});

								deleteDialog.setContentView(deleteDialogView);
								deleteDialog.show();
							}
							break;

							case R.string.menu_book_brief:
							{
								AppMain appMain = AppMain.getInstance();
								// The brief screen gets the book id and cover URL from the saved
								// book, and the source only when read info exists.
								AppCommon.BookInfo bookInfo = appMain.queryBook(bookName, bookAuthor, false);
								Intent intent = new Intent(ActBookShelf.this, ActBookInfo.class);
								intent.putExtra("BookName", bookName);
								intent.putExtra("BookAuthor", bookAuthor);
								intent.putExtra("Act", ActBookShelf.class.getSimpleName());
								intent.putExtra("Z887BookID", bookInfo.bookId);
								intent.putExtra("CoverURL", bookInfo.coverUrl);

								AppCommon.BookDetail book = AppMain.getInstance().queryReadInfo(bookName, bookAuthor);
								if(book != null)
								{
									intent.putExtra("Source", book.source);
								}

								startActivity(intent);
							}
							break;

							// Preselects the pressed book before entering select mode, so the
							// first batch already holds one book.
							case R.string.menu_book_batch:
							{
								Stat.getInstance().addKey("UI.Click.ActBookShelf.BatchOperate");

								for(BookItem item : adapter.books)
								{
									// This match compares stored values with the pressed row's
									// name and author, turned back to their stored form. A null
									// author matches any author. Only the first matching book
									// is preselected.
									if(item.book.name.compareTo(bookName) == 0 && (item.book.author == null || item.book.author.compareTo(bookAuthor) == 0))
									{
										item.selected = true;
										break;
									}
								}

								// enterSelectMode notifies the adapter, which redraws the rows
								// with selectors and swaps in the select listener.
								enterSelectMode();
							}
							break;

							case R.string.menu_book_share:
							{
								Stat.getInstance().addKey("UI.Click.ActBookShelf.ShareBook");
								ShareManager.showShareDialog(ActBookShelf.this, R.string.menu_book_share, bookName, null);
							}
							break;
						}
					}
				};

				// The typed array stays open until index 27, the delete item's color, has been
				// read below, and is recycled only after that.
				TypedArray ta = obtainStyledAttributes(R.styleable.Palette);
				int menuBackgroundColor = ta.getColor(2, 0xFFFF8080);
				builder.color = menuBackgroundColor;

				MenuGroup menuGroup = new MenuGroup();
				menuGroup.items.add(new MenuItem(R.string.menu_book_brief, false));

				AppMain appMain = AppMain.getInstance();
				// A book that is caching offers "stop cache" instead of "cache"; the switch above
				// handles both.
				if(appMain.isCaching(bookName, bookAuthor))
				{
					menuGroup.items.add(new MenuItem(R.string.menu_book_cache_stop, false));
				}
				else
				{
					menuGroup.items.add(new MenuItem(R.string.menu_book_cache, false));
				}
				menuGroup.items.add(new MenuItem(R.string.menu_book_batch, false));
				menuGroup.items.add(new MenuItem(R.string.menu_book_share, false));

				builder.groups.add(menuGroup);

				menuGroup = new MenuGroup();
				menuGroup.items.add(new MenuItem(R.string.menu_book_delete, false, ta.getColor(27, 0xFFFF8080)));
				builder.groups.add(menuGroup);

				ta.recycle();

				Dialog dialog = new MenuDialog(builder);
				dialog.show();

				return true;
			}
		};

		/**
		 * Holds the row position for the select listener. getView makes a new one for every bind,
		 * so a recycled view always holds its current position.
		 */
		class ListItemHolder
		{
			int position;
		}

		/**
		 * Flips the tapped item's flag and updates its selector icon in place, without a full
		 * notifyDataSetChanged.
		 */
		private OnClickListener selectClickListener = new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ActBookShelf.BookListAdapter.ListItemHolder holder = (ActBookShelf.BookListAdapter.ListItemHolder) v.getTag();
				if(holder != null)
				{
					BookItem item = books.get(holder.position);
					item.selected = !item.selected;
					v.findViewById(R.id.vSelector).setBackgroundResource(item.selected ? R.drawable.vec_icon_checked_grey : R.drawable.vec_icon_check_grey);
				}
			}
		};

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			if(convertView == null)
			{
				convertView = LayoutInflater.from(ActBookShelf.this).inflate(R.layout.item_book, null);
			}

			ActBookShelf.BookListAdapter.ListItemHolder holder = new ActBookShelf.BookListAdapter.ListItemHolder();
			holder.position = position;
			convertView.setTag(holder);

			// Listeners are set on every bind because the same row view switches modes.
			// enterSelectMode and exitSelectMode notify the adapter, which triggers these rebinds.
			if(selectMode)
			{
				convertView.setOnClickListener(selectClickListener);
				convertView.setOnLongClickListener(null);
			}
			else
			{
				convertView.setOnClickListener(itemClickListener);
				convertView.setOnLongClickListener(itemLongClickListener);
			}

			ActBookShelf.BookItem item = books.get(position);

			// 连载状态标签
			View v = convertView.findViewById(R.id.vSelector);
			// A null or INVALID state hides the serial-state label; OVER, WRITING and NOJJ each
			// show their own text.
			if(item.bookState != null && item.bookState != AppCommon.ReaderTheme.INVALID)
			{
				TextView labelBookState = (TextView) convertView.findViewById(R.id.vBookState);
				labelBookState.setVisibility(View.VISIBLE);
				switch(item.bookState)
				{
					case OVER:
						labelBookState.setText(R.string.label_book_state_over);
						break;
					case WRITING:
						labelBookState.setText(R.string.label_book_state_writing);
						break;
					case NOJJ:
						labelBookState.setText(R.string.label_book_state_update_slow);
						break;
				}
			}
			else
			{
				convertView.findViewById(R.id.vBookState).setVisibility(View.GONE);
			}

			// The check icon reflects the item's flag only in select mode, and the selector is
			// hidden otherwise.
			if(selectMode)
			{
				v.setVisibility(View.VISIBLE);
				v.setBackgroundResource(item.selected ? R.drawable.vec_icon_checked_grey : R.drawable.vec_icon_check_grey);
			}
			else
			{
				v.setVisibility(View.GONE);
			}

			TextView nameView = (TextView) convertView.findViewById(R.id.labelBookName);
			TextView updateTimeView = (TextView) convertView.findViewById(R.id.labelUpdateTime);
			TextView newChapterView = (TextView) convertView.findViewById(R.id.labelNewChapter);
			TextView readChapterView = (TextView) convertView.findViewById(R.id.labelReadChapter);
			TextView authorView = (TextView) convertView.findViewById(R.id.labelBookAuthor);
			// 更新章节数标签
			View labelUpdateChapterCount = convertView.findViewById(R.id.labelUpdateChapterCount);
			// When translate is set, every displayed text goes through S2TWP. This is why the
			// click handlers convert back with TW2SP.
			nameView.setText(translate ? TextConverter.convert(item.book.name, com.zqc.opencc.android.lib.ConversionType.S2TWP) : item.book.name);
			// A null or empty last chapter is shown as an empty string in either mode.
			newChapterView.setText(translate ? TextConverter.convert(TextUtils.isEmpty(item.book.lastChapter) ? "" : item.book.lastChapter, com.zqc.opencc.android.lib.ConversionType.S2TWP) : TextUtils.isEmpty(item.book.lastChapter) ? "" : item.book.lastChapter);

			boolean bTimeFmted = false;
			if(!TextUtils.isEmpty(item.book.chapterListUpdateTime))
			{
				try
				{
					// The fallback below is used only when chapterListUpdateTime is empty. A formatting
					// error is printed and does not fall back.
					updateTimeView.setText(translate ? TextConverter.convert(TextFormatter.formatTimestamp(item.book.chapterListUpdateTime), com.zqc.opencc.android.lib.ConversionType.S2TWP) : TextFormatter.formatTimestamp(item.book.chapterListUpdateTime));
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				bTimeFmted = true;
			}
			if(!bTimeFmted)
			{
				// Without an update time, the row shows the "long ago" label.
				updateTimeView.setText(R.string.label_update_chapter_longlongago);
			}

			// "Not read yet" is shown when there is no read info, lastReadChapterIndex is negative or lastReadChapterName
			// is null. An empty lastReadChapterName shows a blank instead.
			if(item.book.detail == null || item.book.detail.lastReadChapterIndex < 0 || item.book.detail.lastReadChapterName == null)
			{
				readChapterView.setText(R.string.label_no_read_yet);
			}
			else
			{
				if(!TextUtils.isEmpty(item.book.detail.lastReadChapterName))
				{
					readChapterView.setText(translate ? TextConverter.convert(item.book.detail.lastReadChapterName, com.zqc.opencc.android.lib.ConversionType.S2TWP) : item.book.detail.lastReadChapterName);
				}
				else
				{
					readChapterView.setText("");
				}
			}
			authorView.setText(translate ? TextConverter.convert(item.book.author, com.zqc.opencc.android.lib.ConversionType.S2TWP) : item.book.author);

			// Refresh stores -1 or the new-chapter count in updateChapterCount, and the badge shows only
			// for a positive count.
			labelUpdateChapterCount.setVisibility(item.book.updateChapterCount <= 0 ? View.GONE : View.VISIBLE);

			BookCacheProgressView cacheProgressView = (BookCacheProgressView) convertView.findViewById(R.id.imgCachePgr);
			// The progress view gets the name and author through TW2SP when translate is set, the
			// same conversion the click handlers apply before lookups.
			cacheProgressView.setBookName(translate ? TextConverter.convert(item.book.name, com.zqc.opencc.android.lib.ConversionType.TW2SP) : item.book.name);
			cacheProgressView.setBookAuthor(translate ? TextConverter.convert(item.book.author, com.zqc.opencc.android.lib.ConversionType.TW2SP) : item.book.author);

			ImageView i = (ImageView) convertView.findViewById(R.id.imgBookCover);
			// Every bind starts a Picasso load for the row's cover, with the default cover as
			// placeholder, so recycled rows do not keep a previous book's image.
			Picasso.with(ActBookShelf.this)
					.load("http://statics.zhuishushenqi.com" + item.book.coverUrl)
					.placeholder(R.mipmap.ic_default_novel_cover)
					.transform(new CoverTransform())
					.into(i);

			return convertView;
		}

		/**
		 * Rebuilds the item list from the query result. It keeps covers and selections of books
		 * already shown and fetches each book's serial state from the book table when the
		 * BookState column exists.
		 */
		public void updateBooks(List<AppCommon.BookInfo> newBooks)
		{
			// The column index is probed once with a SELECT * cursor. It stays -1 when there is no
			// database, the query fails or the column is missing, and the per-book lookup is then
			// skipped.
			int bookStateColumn = -1;

			AppMain.DbHolder dbHolder = AppMain.getInstance().getDbHolder();
			if(dbHolder.database != null)
			{
				Cursor cursor = null;

				// The shared database lock is held around each query and released in finally, even
				// when the query throws.
				dbHolder.lock.lock();
				try
				{
					cursor = dbHolder.database.rawQuery("SELECT * FROM book", null);

					bookStateColumn = cursor.getColumnIndex("BookState");
				}
				catch(Exception ignore)
				{

				}
				finally
				{
					if(cursor != null)
					{
						cursor.close();
					}
					dbHolder.lock.unlock();
				}
			}

			ArrayList<ActBookShelf.BookItem> newBookItems = new ArrayList<>();
			for(AppCommon.BookInfo newItem : newBooks)
			{
				Bitmap cover = null;
				boolean selected = false;
				// Looks for an old item with the same name and author from the end. A match is
				// removed so duplicates match different old rows; the search stops at the first
				// match.
				for(int i = books.size() - 1; i >= 0; i--)
				{
					ActBookShelf.BookItem oldItem = books.get(i);
					if(newItem.name.compareTo(oldItem.book.name) == 0 && newItem.author.compareTo(oldItem.book.author) == 0)
					{
						cover = oldItem.book.cover;
						selected = oldItem.selected;
						books.remove(i);
						break;
					}
				}

				ActBookShelf.BookItem item = new ActBookShelf.BookItem();
				item.book = newItem;
				// The book's cover is replaced by the old item's bitmap, or by null when the book
				// is new to the list.
				item.book.cover = cover;
				item.selected = selected;

				if(bookStateColumn != -1)
				{
					dbHolder.lock.lock();

					Cursor cursor = null;
					try
					{
						String[] selectionArgs = {newItem.name};
						// The state is read from the first row whose BookName matches; the author
						// is not part of the query.
						cursor = dbHolder.database.rawQuery("SELECT * FROM book WHERE BookName=?", selectionArgs);

						if(cursor.moveToNext())
						{
							item.bookState = AppCommon.ReaderTheme.fromCode(cursor.getInt(bookStateColumn));
						}
					}
					finally
					{
						if(cursor != null)
						{
							cursor.close();
						}
						dbHolder.lock.unlock();
					}
				}
				newBookItems.add(item);
			}
			// The list is swapped in before notifying, so the views bind against the new items.
			books = newBookItems;

			notifyDataSetChanged();

			// The empty-shelf tip appears only when there are no books and the list itself is
			// visible.
			findViewById(R.id.layoutEmptyShelf).setVisibility(newBooks.isEmpty() && findViewById(R.id.lvBookList).getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
		}
	}

	SwipeRefreshLayout refreshLayout;
	/**
	 * Stops the spinner at once when no books are saved or the network check fails. Otherwise it
	 * posts the chapter refresh to the business handler.
	 */
	private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener()
	{
		@Override
		public void onRefresh()
		{
			if(AppMain.getInstance().queryBooks(false, null).isEmpty())
			{
				if(refreshLayout.isRefreshing())
				{
					refreshLayout.setRefreshing(false);
				}
			}
			else if(!NetworkUtil.checkNetwork(true))
			{
				if(refreshLayout.isRefreshing())
				{
					refreshLayout.setRefreshing(false);
				}
			}
			else
			{
				BaseAct.getBusinessHandler().post(new Runnable()
				{
					// Counts outstanding chapter-list fetches. It is set before any fetch starts,
					// and the onFinish that brings it to zero reloads the list and stops the
					// spinner.
					AtomicInteger pendingCount;

					// One task per book. run fills its fields before the fetch, and the callbacks
					// read them.
					class ChapterFetchTask extends NetworkUtil.BookSyncCallback
					{
						String    bookId;
						String    bookName;
						String    author;
						String    lastChapterTitle;
						int       storedUpdateChapterCount;
						AppCommon.BookInfo  book;

						@Override
						public void onChapterList(CachedHttpDispatcher.FetchItem item, ArrayList<Pair<String, String>> chaps, boolean fromCache)
						{
							AppMain appMain = AppMain.getInstance();

							AppCommon.BookInfo bookInfo = new AppCommon.BookInfo();
							bookInfo.name = bookName;
							bookInfo.author = author;
							bookInfo.chapterCount = -1;
							bookInfo.updateChapterCount = -1;
							bookInfo.chapterListRefreshTime = System.currentTimeMillis();
							// lastChapter holds the title of the newest chapter, or "" when the
							// list is empty.
							bookInfo.lastChapter = chaps.isEmpty() ? "" : chaps.get(chaps.size() - 1).first;
							// This first write stores the refresh time and newest title, with both
							// counts passed as -1. The full record with real counts is written
							// later from onComplete.
							appMain.updateBook(bookInfo);
							bookInfo.detail = appMain.queryReadInfo(bookName, author);
							// Books without read info get a new record with the fetched id, name,
							// author and a source taken from the fetch item's tag.
							if(bookInfo.detail == null)
							{
								bookInfo.detail = new AppCommon.BookDetail();
								bookInfo.detail.bookId = bookId;
								bookInfo.detail.name = bookName;
								bookInfo.detail.author = author;
								bookInfo.detail.source = NetworkUtil.sourceOf(item.tag);
								if(bookInfo.detail.lastReadChapterIndex > 0 && bookInfo.detail.lastReadChapterIndex < chaps.size())
								{
									bookInfo.detail.lastReadChapterName = chaps.get(bookInfo.detail.lastReadChapterIndex).first;
								}
								appMain.insertReadInfo(bookInfo.detail);
							}
							else
							{
								// Existing read info gets a source only when it has none, so a
								// stored source is never overwritten.
								if(TextUtils.isEmpty(bookInfo.detail.source))
								{
									bookInfo.detail.source = NetworkUtil.sourceOf(item.tag);
									appMain.updateReadInfo(bookInfo.detail);
								}
							}

							// New-chapter count: the list is scanned from the end for the title
							// recorded at the previous refresh. With 120 chapters and that title
							// at index 114, updateChapterCount becomes 120 - 114 - 1 = 5. If the title is
							// not found, it stays -1.
							int chapterCount = chaps.size();
							// The result is kept in the book field so the deferred onComplete and
							// the second fetch's callback update the same record.
							book = new AppCommon.BookInfo();
							book.name = bookName;
							book.author = author;
							book.chapterCount = chapterCount;
							book.updateChapterCount = -1;
							book.chapterListRefreshTime = System.currentTimeMillis();
							book.lastChapter = chaps.isEmpty() ? "" : chaps.get(chapterCount - 1).first;

							// 从上次记录的最新章节之后的章节数
							for(int i = chapterCount - 1; i >= 0; i--)
							{
								if(lastChapterTitle.compareTo(chaps.get(i).first) == 0)
								{
									book.updateChapterCount = chapterCount - i - 1;
									break;
								}
							}
							// storedUpdateChapterCount comes from the previous refresh, so the count
							// never drops below it. With no match and a stored -1, it stays -1 and
							// the row badge stays hidden.
							book.updateChapterCount = Math.max(storedUpdateChapterCount, book.updateChapterCount);

							postTask(new AppCommon.CompletionListener()
							{
								@Override
								public void onComplete()
								{
									AppMain appMain = AppMain.getInstance();
									// Only a changed count calls onBookUpdated and markPending;
									// updateBook runs either way.
									if(book.updateChapterCount != storedUpdateChapterCount)
									{
										appMain.onBookUpdated(bookName, author);
										appMain.markPending(bookName, author);
									}

									appMain.updateBook(book);
								}
							});

							// The start time is used to report the info request's round trip in
							// the stat key.
							final long begin = System.currentTimeMillis();
							// A second request reads the book's "updated" field into chapterListUpdateTime,
							// which the row formats as a timestamp. The list is reloaded only when
							// that field is non-empty.
							AppMain.getInstance().getCacheManager().fetch(new CachedHttpDispatcher.FetchItem(String.format("api.zhuishushenqi.com/book/%s", bookId)), new CachedHttpDispatcher.Callback()
							{
								@Override
								public boolean onData(CachedHttpDispatcher.FetchItem[] items, int index, NetworkPolicy.ResultCode state, byte[] data, boolean fromCache)
								{
									boolean success = true;
									long end = System.currentTimeMillis();
									Stat.getInstance().addKey(String.format("book_info ip %s RTime %s", PrefsStore.getInstance().getString("Helper.getNetIp()", "127.0.0.1"), end - begin));
									String updated = "";
									try
									{
										// The body is parsed as UTF-8 JSON. A parse error or
										// missing field leaves updated empty, so neither the store
										// nor the reload runs.
										JSONObject object = new JSONObject(new String(data, "utf-8"));
										updated = object.getString("updated");
									}
									catch(Exception e)
									{
										e.printStackTrace();
									}
									finally
									{
										if(!TextUtils.isEmpty(updated))
										{
											book.chapterListUpdateTime = updated;
											AppMain.getInstance().updateBook(book);

											postTask(new AppCommon.CompletionListener()
											{
												@Override
												public void onComplete()
												{
													reloadBooks();
												}
											});
										}
									}

									// Returns false whenever the result code is not SUCCESS, even
									// if the body was usable.
									if(state != NetworkPolicy.ResultCode.SUCCESS)
									{
										success = false;
									}
									return success;
								}
							}, false, true, true, -1, NetworkPolicy.Priority.NORMAL);
						}

						@Override
						public void onFinish()
						{
							// Only the call that brings the counter to zero finishes the refresh.
							// With three books, the third onFinish reloads the list and stops the
							// spinner.
							if(pendingCount.decrementAndGet() == 0)
							{
								postTask(new AppCommon.CompletionListener()
								{
									@Override
									public void onComplete()
									{
										reloadBooks();

										refreshLayout.post(new Runnable()
										{
											@Override
											public void run()
											{
												if(refreshLayout.isRefreshing())
												{
													refreshLayout.setRefreshing(false);
												}
												// The "refresh complete" toast appears only when the
												// network check still passes.
												if(NetworkUtil.checkNetwork(true))
												{
													AppCommon.showToastRes(R.string.toast_refresh_complete);
												}
											}
										});
									}
								});
							}
						}
					}

					@Override
					public void run()
					{
						try
						{
							// Fixed once, so every book is judged against the same moment.
							final long now = System.currentTimeMillis();
							AppMain appMain = AppMain.getInstance();
							List<AppCommon.BookInfo> books = appMain.queryBooks(false, null);
							// Iterating backwards lets remove(i) drop a book without shifting the
							// indices still to be visited.
							for(int i = books.size() - 1; i >= 0; i--)
							{
								AppCommon.BookInfo book = books.get(i);
								// Books refreshed within the last hour (3,600,000 ms) that already
								// have chapterListUpdateTime are skipped. A book refreshed 30 minutes ago is
								// left out; one refreshed 2 hours ago is fetched.
								if(now - book.chapterListRefreshTime < DateUtils.HOUR_IN_MILLIS
										&& !TextUtils.isEmpty(book.chapterListUpdateTime))
								{
									books.remove(i);
								}
							}
							// With nothing to fetch, the thread waits one second and then stops
							// the spinner and shows the toast through postTask.
							if(books.isEmpty())
							{
								try
								{
									Thread.sleep(1000);
								}
								catch(Exception e)
								{
								}
								postTask(new AppCommon.CompletionListener()
								{
									@Override
									public void onComplete()
									{
										refreshLayout.post(new Runnable()
										{
											@Override
											public void run()
											{
												if(refreshLayout.isRefreshing())
												{
													refreshLayout.setRefreshing(false);
												}
												if(NetworkUtil.checkNetwork(false))
												{
													AppCommon.showToastRes(R.string.toast_refresh_complete);
												}
											}
										});
									}
								});
							}
							else
							{
								appMain = AppMain.getInstance();
								// The counter is set to the number of books before the loop starts
								// any fetch.
								pendingCount = new AtomicInteger(books.size());
								for(final AppCommon.BookInfo book : books)
								{
									AppCommon.BookDetail info = appMain.queryReadInfo(book.name, book.author);
									ChapterFetchTask task = new ChapterFetchTask();
									// A book without read info yet is fetched by the id its row keeps
									task.bookId = info != null ? info.bookId : book.bookId;
									task.bookName = book.name;
									task.author = book.author;
									task.lastChapterTitle = book.lastChapter;
									// onChapterList uses the stored new-chapter count as its lower bound.
									task.storedUpdateChapterCount = book.updateChapterCount;
									// The fetch reports to the task, whose onChapterList and
									// onFinish drive the steps above.
									NetworkUtil.fetchChapterList(task.bookId, book.name, book.author, task, true, false, NetworkPolicy.Priority.HIGH);
								}
							}
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
					}
				});
			}
		}
	};

	/**
	 * Turns on select mode and shows the toolbar. The notify rebinds every row with selectors and
	 * the select listener.
	 */
	private void enterSelectMode()
	{
		selectMode = true;

		findViewById(R.id.layoutBottmToolbar).setVisibility(View.VISIBLE);

		adapter.notifyDataSetChanged();
	}

	/**
	 * Clears every selection, leaves select mode, resets the select-all label and hides the
	 * toolbar. Pass refresh as false only when the caller reloads the list anyway.
	 */
	public void exitSelectMode(boolean refresh)
	{
		for(BookItem item : adapter.books)
		{
			item.selected = false;
		}
		selectMode = false;
		if(refresh)
		{
			adapter.notifyDataSetChanged();
		}
		((TextView) findViewById(R.id.tvToolSelectAll)).setText(R.string.label_batch_select_all);

		findViewById(R.id.layoutBottmToolbar).setVisibility(View.GONE);
	}
}
