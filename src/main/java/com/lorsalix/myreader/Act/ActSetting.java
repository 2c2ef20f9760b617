/*
 * Builds a settings screen as a grid of rows described by a list of SettingItem entries, which
 * SettingAdapter inflates and fills from values in PrefsStore. Every tap goes to one shared
 * listener. It toggles or picks a value, writes it back to PrefsStore, updates the row and logs a
 * Stat key. Two cache jobs, optimize and reset, run on CacheTask threads held in static fields, so
 * a running job outlives this activity instance. onCreate reattaches those jobs, onDestroy
 * detaches them, and finish refuses to close the screen while either field is set.
 */
package com.lorsalix.myreader.Act;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorsalix.myreader.AppCommon;
import com.lorsalix.myreader.AppMain;
import com.lorsalix.myreader.NetworkUtil;
import com.lorsalix.myreader.UIExt.PaletteRadioButton;
import com.lorsalix.myreader.account.AccountManager;
import com.lorsalix.myreader.dialog.MenuDialog;
import com.lorsalix.myreader.dialog.NoticeDialog;
import com.lorsalix.myreader.cache.NetworkPolicy;
import com.lorsalix.myreader.cache.TimeBasedCache;
import com.lorsalix.myreader.stat.ActivityHolder;
import com.lorsalix.myreader.stat.PrefsStore;
import com.lorsalix.myreader.stat.PriorityThread;
import com.lorsalix.myreader.stat.Stat;
import com.lorsalix.myreader2.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class ActSetting extends BaseAct {

	/**
	 * Row model in display order; it is filled once in onCreate and read by SettingAdapter by
	 * position.
	 */
	private ArrayList<SettingItem> settingItems = new ArrayList<>();

	/**
	 * Static so that a job started by one instance is still seen by a later instance, for example
	 * after recreate; each field is non-null from the moment its job is created until that job's
	 * run() sets it back to null at the very end.
	 */
	static CacheTask cacheResetTask;
	static CacheTask cacheOptimizeTask;

	public ActSetting() {
		super(ActSetting.class.getName());
	}

	/**
	 * Background cache job that reports back through `activity`. The field starts as the creating
	 * instance, onCreate points it at the newest instance, and onDestroy clears it. run(), and each
	 * task it posts, must check it for null before touching any views.
	 */
	class CacheTask extends PriorityThread {

		/**
		 * Activity that receives the job's UI callbacks; onDestroy can set it to null from the UI
		 * thread while the job runs, so each reader checks it right before use.
		 */
		protected BaseAct activity;

		public CacheTask(String name) {
			super(name);

			// Defaults to the instance that created the task; onCreate of any later instance
			// overwrites it.
			activity = ActSetting.this;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_setting);

		// Points any surviving job at this instance before the views are built, so its later
		// postTask callback hides this screen's loading view rather than a destroyed one.
		if (cacheResetTask != null) {
			cacheResetTask.activity = this;
		}

		if (cacheOptimizeTask != null) {
			cacheOptimizeTask.activity = this;
		}

		// Row order here is the order on screen; LABEL rows act as section headers, and the theme
		// picker passes -1 because it has no title string.
		settingItems.add(new SettingItem(ItemType.LABEL, R.string.setting_label_base));
		settingItems.add(new SettingItem(ItemType.THEME_PICKER, -1));
		settingItems.add(new SettingItem(ItemType.SWITCH, R.string.setting_switch_opentranslate));
		settingItems.add(new SettingItem(ItemType.SWITCH, R.string.setting_switch_accnetworkonlywifi));
		settingItems.add(new SettingItem(ItemType.SWITCH, R.string.setting_switch_autocacheunderwifi));
		settingItems.add(new SettingItem(ItemType.ITEM, R.string.menu_update));
		settingItems.add(new SettingItem(ItemType.ITEM, R.string.setting_item_optimizecache));
		settingItems.add(new SettingItem(ItemType.ITEM, R.string.setting_item_resetcache));

		settingItems.add(new SettingItem(ItemType.LABEL, R.string.setting_label_reading_habit));
		settingItems.add(new SettingItem(ItemType.SELECTOR, R.string.setting_switch_clickarea));
		settingItems.add(new SettingItem(ItemType.SELECTOR, R.string.setting_switch_turnpageani));
		settingItems.add(new SettingItem(ItemType.SWITCH, R.string.setting_switch_volturnpage));
		settingItems.add(new SettingItem(ItemType.SWITCH, R.string.setting_switch_hide_systembar));
		settingItems.add(new SettingItem(ItemType.SWITCH, R.string.setting_switch_horizontal_screen_read));
		settingItems.add(new SettingItem(ItemType.SWITCH, R.string.setting_switch_show_battery_percent));

		// Statistics and developer rows are listed only if debug mode is on when the screen is
		// built; toggling debug mode below does not add or remove them until the list is rebuilt.
		if( AppCommon.debugMode ) {
			settingItems.add(new SettingItem(ItemType.ITEM, R.string.setting_item_statistics));
			settingItems.add(new SettingItem(ItemType.LABEL, R.string.setting_label_developer));
			settingItems.add(new SettingItem(ItemType.SWITCH, R.string.setting_switch_debugmode));
			settingItems.add(new SettingItem(ItemType.SWITCH, R.string.setting_switch_perfmode));
		}

		TextView tvTitle = (TextView)findViewById(R.id.labelCaption);
		if( tvTitle != null ) {
			String caption = getResources().getString(R.string.act_setting_name);
			tvTitle.setText(caption);
		}

		// The shared loading overlay starts hidden, along with its failure tips, and is shown
		// again only for a running cache job.
		findViewById(R.id.loading).setVisibility(View.GONE);
		findViewById(R.id.loading).findViewById(R.id.layout_request_fail_tips).setVisibility(View.GONE);

		GridView gvItems = (GridView)findViewById(R.id.gvItems);
		// The adapter reads settingItems directly, so the list is complete before it is attached.
		gvItems.setAdapter(new SettingAdapter());

		LinearLayout capLayout = (LinearLayout)findViewById(R.id.caption);
        super.adjustBlankView(capLayout);

		// If a job is still running from an earlier instance, the overlay reappears with that
		// job's label; when both fields are set the optimize label wins because its branch is
		// checked first.
		if( cacheOptimizeTask != null || cacheResetTask != null ) {
			findViewById(R.id.loading).setVisibility(View.VISIBLE);
            TextView tvLoading = (TextView)findViewById(R.id.loading).findViewById(R.id.tvLoading);
            tvLoading.setGravity(Gravity.CENTER);
            if( cacheOptimizeTask != null ) {
                tvLoading.setText(R.string.setting_item_optimizecache);
            } else if( cacheResetTask != null ) {
                tvLoading.setText(R.string.setting_item_resetcache);
            }
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Results for request codes 1 and 2 rebuild the whole screen with recreate(); any other
		// code only reaches the base class.
		switch( requestCode ) {
			case 1:
			case 2: {
				recreate();
				break;
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Detaches first, so the job stops posting UI work to this instance, then interrupts the
		// thread; the static field is left for the job itself to clear.
		if( cacheResetTask != null ) {
			cacheResetTask.activity = null;
			cacheResetTask.interrupt();
		}
		if( cacheOptimizeTask != null ) {
			cacheOptimizeTask.activity = null;
			cacheOptimizeTask.interrupt();
		}

		super.onDestroy();
	}

	@Override
	public void finish() {
		// While a cache job runs, the screen stays open and only a toast appears; reset is
		// reported ahead of optimize if both are set.
		if( cacheResetTask != null ) {
			AppCommon.showToastRes(R.string.toast_cache_reset_hadbegan);
		} else if( cacheOptimizeTask != null ) {
			AppCommon.showToastRes(R.string.toast_cache_optimize_hadbegan);
		} else {
			super.finish();
		}
	}

	/**
	 * Builds a throwaway theme from the given style and reads the Palette attribute at index 16
	 * from it, so each button shows a color from its own theme rather than the current one;
	 * 0xFFFF8080 is used when the attribute is missing, and the TypedArray is recycled after the
	 * single read.
	 */
	private void applyPaletteColor(PaletteRadioButton btn, int themeId) {
		Resources.Theme theme = getResources().newTheme();
		theme.applyStyle(themeId, true);
		TypedArray ta = theme.obtainStyledAttributes(R.styleable.Palette);
		btn.setPaletteColor(ta.getColor(16, 0xFFFF8080));
		ta.recycle();
	}

	class SettingAdapter extends BaseAdapter {
		private SettingAdapter() {}

		@Override
		public int getCount() { return settingItems.size();	}
		/**
		 * Returns null, so code that needs the row object reads settingItems or the view tag
		 * instead.
		 */
		@Override
		public Object getItem(int position) { return null; }
		@Override
		public long getItemId(int position) { return position; }

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SettingItem item = settingItems.get(position);
			View convert;
			if( convertView != null && convertView.getTag() == item.type ) {
				convert = convertView;
			}
			else {
				// Each type has its own layout; any type not listed falls back to the label
				// layout.
				if( item.type == ItemType.LABEL ) {
					convert = LayoutInflater.from(ActSetting.this).inflate(R.layout.item_setting_label, null);
				}
				else if( item.type == ItemType.SWITCH ) {
					convert = LayoutInflater.from(ActSetting.this).inflate(R.layout.item_setting_switch, null);
				}
				else if( item.type == ItemType.ITEM ) {
					convert = LayoutInflater.from(ActSetting.this).inflate(R.layout.item_setting_item, null);
				}
				else if( item.type == ItemType.NEXT ) {
					convert = LayoutInflater.from(ActSetting.this).inflate(R.layout.item_setting_next, null);
				}
				else if( item.type == ItemType.SELECTOR ) {
					convert = LayoutInflater.from(ActSetting.this).inflate(R.layout.item_setting_selector, null);
				}
				else if( item.type == ItemType.THEME_PICKER ) {
					convert = LayoutInflater.from(ActSetting.this).inflate(R.layout.item_setting_theme_picker, null);
				}
				else {
					convert = LayoutInflater.from(ActSetting.this).inflate(R.layout.item_setting_label, null);
				}
			}

			// The click listener sits on the SettingLayout child, and setTag stores the row's
			// SettingItem; itemClickListener casts the clicked view's tag back to SettingItem.
			convert.findViewById(R.id.SettingLayout).setOnClickListener(itemClickListener);
			convert.setTag(item);

			if( item.titleResId != -1 ) {
				TextView tvTitle = (TextView)convert.findViewById(R.id.labelName);
				tvTitle.setText(getResources().getString(item.titleResId));
			}

			if( item.type == ItemType.LABEL ) {

			}
			else if( item.type == ItemType.SWITCH ) {
				// Each switch reads its key with the same default the click handler uses, so a
				// missing key shows the state the first tap will invert; for example
				// UI.HideSystemBar defaults to true both here and in the toggle.
				PrefsStore prefs = PrefsStore.getInstance();
				switch( item.titleResId ) {
					case R.string.setting_switch_opentranslate: {
						((CheckBox)convert.findViewById(R.id.cbtnState)).setChecked(prefs.getBoolean("UI.Translate", false));
						break;
					}
					case R.string.setting_switch_autocacheunderwifi: {
						((CheckBox)convert.findViewById(R.id.cbtnState)).setChecked(prefs.getBoolean("UI.CacheUnderWifi", true));
						break;
					}
					case R.string.setting_switch_accnetworkonlywifi: {
						((CheckBox)convert.findViewById(R.id.cbtnState)).setChecked(prefs.getBoolean("UI.AcceNetworkOnlyWifi", false));
						break;
					}
					case R.string.setting_switch_volturnpage: {
						// Volume turning is stored as an int and only 1 counts as on, so the
						// default 0 and a stored 2 both show unchecked.
						boolean checked = (prefs.getInt("UI.VolumeTurnPage", 0)==1);
						((CheckBox)convert.findViewById(R.id.cbtnState)).setChecked(checked);
						break;
					}
					case R.string.setting_switch_hide_systembar: {
						((CheckBox)convert.findViewById(R.id.cbtnState)).setChecked(prefs.getBoolean("UI.HideSystemBar", true));
						break;
					}
					case R.string.setting_switch_horizontal_screen_read: {
						((CheckBox)convert.findViewById(R.id.cbtnState)).setChecked(prefs.getBoolean("UI.HorizontalScreenRead", false));
						break;
					}
					case R.string.setting_switch_show_battery_percent: {
						((CheckBox)convert.findViewById(R.id.cbtnState)).setChecked(prefs.getBoolean("UI.ShowBatteryPercent", false));
						break;
					}
				}
			}
			else if( item.type == ItemType.ITEM ) {
				switch( item.titleResId ) {
					case R.string.menu_update: {
						// The badge shows while UI.SelfUpdate.ExistNewVersion is true; tapping the
						// update row clears both the flag and the badge.
						boolean bExistNewVersion = PrefsStore.getInstance().getBoolean("UI.SelfUpdate.ExistNewVersion", false);
						convert.findViewById(R.id.ivExistNotify).setVisibility(bExistNewVersion?View.VISIBLE:View.GONE);
						break;
					}
				}
			}
			else if( item.type == ItemType.NEXT ) {
				// NEXT rows: the account row shows the signed-in account name, or the no-login
				// label when AccountManager reports no sign-in.
				switch( item.titleResId ) {
					case R.string.setting_next_my_account: {
						AccountManager am = AccountManager.getInstance();
						if( am.isSignedIn() ) {
							((TextView)convert.findViewById(R.id.label)).setText(am.getAccount());
						}
						else {
							((TextView)convert.findViewById(R.id.label)).setText(R.string.label_no_login);
						}
						break;
					}
					case R.string.setting_next_my_read_history: {

						// Collects every profile entry and sorts by updatedAt descending, so index
						// 0 is the latest; for example updatedAt values 100, 300, 200 sort to 300,
						// 200, 100 and the group of the 300 item is shown. With no profile or no
						// entries, the no-read-yet text is used.
						ArrayList<AccountManager.ProfileItem> profileItems = new ArrayList<>();
						AccountManager.Profile profile = AccountManager.getInstance().getProfile();
						if( null != profile ) {
							for( Map.Entry<String, AccountManager.ProfileItem> entry :
									profile.getEntries().entrySet() ) {
								profileItems.add(entry.getValue());
							}
							// most recently updated first
							Collections.sort(profileItems, new Comparator() {
								public int compare(Object o1, Object o2) {
									return compareItems((AccountManager.ProfileItem)o1, (AccountManager.ProfileItem)o2);
								}
								public int compareItems(AccountManager.ProfileItem item1, AccountManager.ProfileItem item2) {
									if( item1.updatedAt > item2.updatedAt ) return -1;
									else if( item1.updatedAt < item2.updatedAt ) return 1;
									return 0;
								}
							});
						}

						String stringToShow;
						if (profileItems.isEmpty()) {
							stringToShow = getString(R.string.label_no_read_yet);
						} else {
							AccountManager.ProfileItem lastSourceItem = profileItems.get(0);
							stringToShow = String.format("%s", lastSourceItem.group);
							// The group string is passed as the single argument of the
							// label_last_read format string.
							stringToShow = String.format(getString(R.string.label_last_read), stringToShow);
						}
						((TextView)convert.findViewById(R.id.label)).setText(stringToShow);
						break;
					}
				}
			}
			else if( item.type == ItemType.SELECTOR ) {
				PrefsStore prefs = PrefsStore.getInstance();
				switch( item.titleResId ) {
					case R.string.setting_switch_turnpageani: {
						// The stored style name is compared with each ScrollMode name; an empty or
						// unknown value falls back to the older UI.TurnPageAni boolean, where true
						// shows horizontal and false shows horizontal without animation.
						String stringCfg = prefs.getString("UI.TurnPageStyle", "");
						if( stringCfg.compareTo(AppCommon.ScrollMode.HORIZONTAL.toString()) == 0 ) {
							((TextView)convert.findViewById(R.id.labelSelect)).setText(R.string.setting_switch_turnpageani_h);
						}
						else if( stringCfg.compareTo(AppCommon.ScrollMode.HORIZONTAL_NO_ANI.toString()) == 0 ) {
							((TextView)convert.findViewById(R.id.labelSelect)).setText(R.string.setting_switch_turnpageani_h_noani);
						}
						else if( stringCfg.compareTo(AppCommon.ScrollMode.HORIZONTAL_SCROLL.toString()) == 0 ) {
							((TextView)convert.findViewById(R.id.labelSelect)).setText(R.string.setting_switch_turnpageani_h_scroll);
						}
						else if( stringCfg.compareTo(AppCommon.ScrollMode.VERTICAL.toString()) == 0 ) {
							((TextView)convert.findViewById(R.id.labelSelect)).setText(R.string.setting_switch_turnpageani_v);
						}
						else if( prefs.getBoolean("UI.TurnPageAni", true) == true ) {
							((TextView)convert.findViewById(R.id.labelSelect)).setText(R.string.setting_switch_turnpageani_h);
						}
						else {
							((TextView)convert.findViewById(R.id.labelSelect)).setText(R.string.setting_switch_turnpageani_h_noani);
						}
						break;
					}
					case R.string.setting_switch_clickarea: {
						// Same pattern for click areas: the stored TouchArea name is matched
						// first, then the older UI.LeftHandClick boolean, with right-hand as the
						// final default.
						String stringCfg = prefs.getString("UI.ClickAreaHabit", "");
						if( stringCfg.compareTo(AppCommon.TouchArea.RIGHT_HAND.toString()) == 0 ) {
							((TextView)convert.findViewById(R.id.labelSelect)).setText(R.string.setting_switch_righthandclick);
						}
						else if( stringCfg.compareTo(AppCommon.TouchArea.LEFT_HAND.toString()) == 0 ) {
							((TextView)convert.findViewById(R.id.labelSelect)).setText(R.string.setting_switch_lefthandclick);
						}
						else if( stringCfg.compareTo(AppCommon.TouchArea.ALL_AREA_NEXT.toString()) == 0 ) {
							((TextView)convert.findViewById(R.id.labelSelect)).setText(R.string.setting_switch_all_area_next);
						}
						else if( prefs.getBoolean("UI.LeftHandClick", false) == true ) {
							((TextView)convert.findViewById(R.id.labelSelect)).setText(R.string.setting_switch_lefthandclick);
						}
						else {
							((TextView)convert.findViewById(R.id.labelSelect)).setText(R.string.setting_switch_righthandclick);
						}
						break;
					}
				}
			}
			else if( item.type == ItemType.THEME_PICKER ) {
				// Each palette button writes one number to both UI.CurrentTheme and
				// UI.LastNotNightTheme, stamps UI.SelectTheme with the current time, logs a Stat
				// key and restarts the activity; the buttons default, 4, 5 and 7 write 0, 5, 6 and
				// 8.
				PaletteRadioButton btnDefault = (PaletteRadioButton)convert.findViewById(R.id.btnThemeDefault);
				btnDefault.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						Stat.getInstance().addKey("UI.Click.ActSetting.ThemeDefault");
						PrefsStore prefs = PrefsStore.getInstance();
						prefs.setInt("UI.CurrentTheme", 0);
						prefs.setInt("UI.LastNotNightTheme", 0);
						prefs.setLong("UI.SelectTheme", System.currentTimeMillis());
						NetworkUtil.restartActivity(ActSetting.this);
					}
				});

				PaletteRadioButton btnTheme4 = (PaletteRadioButton)convert.findViewById(R.id.btnTheme4);
				btnTheme4.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
                        Stat.getInstance().addKey("UI.Click.ActSetting.Theme4");
                        PrefsStore prefs = PrefsStore.getInstance();
						prefs.setInt("UI.CurrentTheme", 5);
                        prefs.setInt("UI.LastNotNightTheme", 5);
                        prefs.setLong("UI.SelectTheme", System.currentTimeMillis());
						NetworkUtil.restartActivity(ActSetting.this);
					}
				});

				PaletteRadioButton btnTheme5 = (PaletteRadioButton)convert.findViewById(R.id.btnTheme5);
				btnTheme5.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						Stat.getInstance().addKey("UI.Click.ActSetting.Theme5");
						PrefsStore prefs = PrefsStore.getInstance();
						prefs.setInt("UI.CurrentTheme", 6);
                        prefs.setInt("UI.LastNotNightTheme", 6);
                        prefs.setLong("UI.SelectTheme", System.currentTimeMillis());
                        NetworkUtil.restartActivity(ActSetting.this);
					}
				});

                PaletteRadioButton btnTheme7 = (PaletteRadioButton)convert.findViewById(R.id.btnTheme7);
                btnTheme7.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        Stat.getInstance().addKey("UI.Click.ActSetting.Theme7");
                        PrefsStore prefs = PrefsStore.getInstance();
                        prefs.setInt("UI.CurrentTheme", 8);
                        prefs.setInt("UI.LastNotNightTheme", 8);
                        prefs.setLong("UI.SelectTheme", System.currentTimeMillis());
                        NetworkUtil.restartActivity(ActSetting.this);
                    }
                });

				// One marker view is shown for the stored theme number; any number other than 0,
				// 5, 6 or 8 leaves all four markers hidden.
				int nSelectTheme = PrefsStore.getInstance().getInt("UI.CurrentTheme", 0);
				convert.findViewById(R.id.vThemeDefault).setVisibility(nSelectTheme==0?View.VISIBLE:View.GONE);
				convert.findViewById(R.id.vTheme4).setVisibility(nSelectTheme==5?View.VISIBLE:View.GONE);
				convert.findViewById(R.id.vTheme5).setVisibility(nSelectTheme==6?View.VISIBLE:View.GONE);
                convert.findViewById(R.id.vTheme7).setVisibility(nSelectTheme==8?View.VISIBLE:View.GONE);

				applyPaletteColor(btnDefault, R.style.AppThemeDefault);
				applyPaletteColor(btnTheme4, R.style.AppTheme4);
				applyPaletteColor(btnTheme5, R.style.AppTheme5);
                applyPaletteColor(btnTheme7, R.style.AppTheme7);

			}

			return convert;
		}

		private View.OnClickListener itemClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dispatch is by the tag's titleResId, so each row's behavior is tied to its title
				// string resource, not to its position in the list.
				final SettingItem item = (SettingItem)v.getTag();

				if( item.titleResId == R.string.setting_switch_opentranslate ) {
					PrefsStore prefs = PrefsStore.getInstance();
					// Toggles from the stored value rather than the checkbox, so row and
					// preference stay in step; the language code is then re-read from the flag
					// just written ("my" when on, "zh" when off) before restartWithLanguage is
					// called.
					boolean newChecked = !prefs.getBoolean("UI.Translate", false);
					prefs.setBoolean("UI.Translate", newChecked);
					((CheckBox)v.findViewById(R.id.cbtnState)).setChecked(newChecked);
					prefs.setString("UI.Language", prefs.getBoolean("UI.Translate", false) ? "my" : "zh");
					restartWithLanguage();
				}
				else if( item.titleResId == R.string.setting_switch_autocacheunderwifi ) {
					PrefsStore prefs = PrefsStore.getInstance();
					boolean newChecked = !prefs.getBoolean("UI.CacheUnderWifi", true);
					if( newChecked ) {
						Stat.getInstance().addKey("UI.Click.Check.ActSetting.CacheUnderWifi");
					}
					else {
						Stat.getInstance().addKey("UI.Click.Uncheck.ActSetting.CacheUnderWifi");
					}
					prefs.setBoolean("UI.CacheUnderWifi", newChecked);
					((CheckBox)v.findViewById(R.id.cbtnState)).setChecked(newChecked);

					// Turning this on marks every book returned by queryBooks(false, null) as
					// pending, by name and author; turning it off changes only the preference.
					if( newChecked ) {
						AppMain app = AppMain.getInstance();
						List<AppCommon.BookInfo> bis = app.queryBooks(false, null);
						for( AppCommon.BookInfo bi : bis ) {
							app.markPending(bi.name, bi.author);
						}
					}
				}
				else if( item.titleResId == R.string.setting_switch_accnetworkonlywifi ) {
					PrefsStore prefs = PrefsStore.getInstance();
					boolean newChecked = !prefs.getBoolean("UI.AcceNetworkOnlyWifi", false);
					if( newChecked ) {
						Stat.getInstance().addKey("UI.Click.Check.ActSetting.AcceNetworkOnlyWifi");
					}
					else {
						Stat.getInstance().addKey("UI.Click.Uncheck.ActSetting.AcceNetworkOnlyWifi");
					}
					prefs.setBoolean("UI.AcceNetworkOnlyWifi", newChecked);
					((CheckBox)v.findViewById(R.id.cbtnState)).setChecked(newChecked);
					// The new value is also passed to NetworkPolicy.setWifiOnly, in addition to
					// being stored in PrefsStore.
					NetworkPolicy.setWifiOnly(newChecked);
				}
				else if( item.titleResId == R.string.setting_switch_clickarea ) {
					Stat.getInstance().addKey("UI.Click.Check.ActSetting.ClickArea");

					// The menu text color comes from Palette index 2 of the current theme, with
					// 0xFFFF8080 if it is unset; the array is recycled right after.
					TypedArray ta = obtainStyledAttributes(R.styleable.Palette);
					int nWordsColor = ta.getColor(2, 0xFFFF8080);
					ta.recycle();

					final TextView tvSelect = (TextView)v.findViewById(R.id.labelSelect);
					MenuDialog.MenuBuilder builder = new MenuDialog.MenuBuilder();
					builder.activity = ActSetting.this;
					// Only the three choice resources store a value and update the row label;
					// picking the heading or cancel just dismisses the dialog.
					builder.listener = new MenuDialog.MenuItemListener() {
						@Override
						public void onItemClick(Dialog dialog, int nResId) {
							dialog.dismiss();

							PrefsStore prefs = PrefsStore.getInstance();

							switch( nResId ) {
								case R.string.setting_switch_righthandclick: {
									Stat.getInstance().addKey("UI.Click.Check.ActSetting.ClickArea.RightHand");
									prefs.setString("UI.ClickAreaHabit", AppCommon.TouchArea.RIGHT_HAND.toString());
									tvSelect.setText(nResId);
									break;
								}
								case R.string.setting_switch_lefthandclick: {
									Stat.getInstance().addKey("UI.Click.Check.ActSetting.ClickArea.LeftHand");
									prefs.setString("UI.ClickAreaHabit", AppCommon.TouchArea.LEFT_HAND.toString());
									tvSelect.setText(nResId);
									break;
								}
								case R.string.setting_switch_all_area_next: {
									Stat.getInstance().addKey("UI.Click.Check.ActSetting.ClickArea.AllAreaNext");
									prefs.setString("UI.ClickAreaHabit", AppCommon.TouchArea.ALL_AREA_NEXT.toString());
									tvSelect.setText(nResId);
									break;
								}
							}
						}
					};
					builder.color = nWordsColor;

					MenuDialog.MenuGroup group;
					group = new MenuDialog.MenuGroup();
					// The first group starts with the heading item, flagged true, followed by the
					// choices; cancel sits alone in a second group.
					group.items.add(new MenuDialog.MenuItem(R.string.setting_switch_clickarea, true));
					group.items.add(new MenuDialog.MenuItem(R.string.setting_switch_righthandclick, false));
					group.items.add(new MenuDialog.MenuItem(R.string.setting_switch_lefthandclick, false));
					group.items.add(new MenuDialog.MenuItem(R.string.setting_switch_all_area_next, false));
					builder.groups.add(group);

					group = new MenuDialog.MenuGroup();
					group.items.add(new MenuDialog.MenuItem(R.string.btn_cancel, false));
					builder.groups.add(group);

					MenuDialog dialog = new MenuDialog(builder);

					dialog.show();
				}
				else if( item.titleResId == R.string.setting_switch_turnpageani ) {
					Stat.getInstance().addKey("UI.Click.Check.ActSetting.TurnPageStyle");

					TypedArray ta = obtainStyledAttributes(R.styleable.Palette);
					int nWordsColor = ta.getColor(2, 0xFFFF8080);
					ta.recycle();

					final TextView tvSelect = (TextView)v.findViewById(R.id.labelSelect);
					MenuDialog.MenuBuilder builder = new MenuDialog.MenuBuilder();
					builder.activity = ActSetting.this;
					// Same flow as the click-area menu, with four ScrollMode choices that each
					// write their name to UI.TurnPageStyle.
					builder.listener = new MenuDialog.MenuItemListener() {
						@Override
						public void onItemClick(Dialog dialog, int nResId) {
							dialog.dismiss();

							PrefsStore prefs = PrefsStore.getInstance();

							switch( nResId ) {
								case R.string.setting_switch_turnpageani_h: {
									Stat.getInstance().addKey("UI.Click.Check.ActSetting.TurnPageStyle.Horizontal");
									prefs.setString("UI.TurnPageStyle", AppCommon.ScrollMode.HORIZONTAL.toString());
									tvSelect.setText(nResId);
									break;
								}
								case R.string.setting_switch_turnpageani_h_scroll: {
									Stat.getInstance().addKey("UI.Click.Check.ActSetting.TurnPageStyle.HorizontalScroll");
									prefs.setString("UI.TurnPageStyle", AppCommon.ScrollMode.HORIZONTAL_SCROLL.toString());
									tvSelect.setText(nResId);
									break;
								}
								case R.string.setting_switch_turnpageani_h_noani: {
									Stat.getInstance().addKey("UI.Click.Check.ActSetting.TurnPageStyle.HorizontalNoAni");
									prefs.setString("UI.TurnPageStyle", AppCommon.ScrollMode.HORIZONTAL_NO_ANI.toString());
									tvSelect.setText(nResId);
									break;
								}
								case R.string.setting_switch_turnpageani_v: {
									Stat.getInstance().addKey("UI.Click.Check.ActSetting.TurnPageStyle.Vertical");
									prefs.setString("UI.TurnPageStyle", AppCommon.ScrollMode.VERTICAL.toString());
									tvSelect.setText(nResId);
									break;
								}
							}
						}
					};
					builder.color = nWordsColor;

					MenuDialog.MenuGroup group;
					group = new MenuDialog.MenuGroup();
					group.items.add(new MenuDialog.MenuItem(R.string.setting_switch_turnpageani, true));
					group.items.add(new MenuDialog.MenuItem(R.string.setting_switch_turnpageani_v, false));
					group.items.add(new MenuDialog.MenuItem(R.string.setting_switch_turnpageani_h, false));
					group.items.add(new MenuDialog.MenuItem(R.string.setting_switch_turnpageani_h_scroll, false));
					group.items.add(new MenuDialog.MenuItem(R.string.setting_switch_turnpageani_h_noani, false));
					builder.groups.add(group);

					group = new MenuDialog.MenuGroup();
					group.items.add(new MenuDialog.MenuItem(R.string.btn_cancel, false));
					builder.groups.add(group);

					MenuDialog dialog = new MenuDialog(builder);

					dialog.show();
				}
				else if( item.titleResId == R.string.setting_switch_volturnpage ) {
					PrefsStore prefs = PrefsStore.getInstance();
					boolean oldChecked = (1 == prefs.getInt("UI.VolumeTurnPage", 0));
					boolean newChecked = !oldChecked;
					if( newChecked ) {
						Stat.getInstance().addKey("UI.Click.Check.ActSetting.VolumeTurnPage");
					}
					else {
						Stat.getInstance().addKey("UI.Click.Uncheck.ActSetting.VolumeTurnPage");
					}
					// Writes 1 for on and 2 for off, never 0, so a tapped value is explicit; for
					// example the default 0 reads as off, one tap stores 1, and a second tap
					// stores 2.
					prefs.setInt("UI.VolumeTurnPage", newChecked?1:2);
					((CheckBox)v.findViewById(R.id.cbtnState)).setChecked(newChecked);
				}
				else if( item.titleResId == R.string.setting_switch_hide_systembar ) {
					// The remaining switches share one pattern: invert the stored boolean using
					// the same default as getView, log a Check or Uncheck key, store the value,
					// then set the checkbox.
					PrefsStore prefs = PrefsStore.getInstance();
					boolean newChecked = !prefs.getBoolean("UI.HideSystemBar", true);
					if( newChecked ) {
						Stat.getInstance().addKey("UI.Click.Check.ActSetting.HideSystemBar");
					}
					else {
						Stat.getInstance().addKey("UI.Click.Uncheck.ActSetting.HideSystemBar");
					}
					prefs.setBoolean("UI.HideSystemBar", newChecked);
					((CheckBox)v.findViewById(R.id.cbtnState)).setChecked(newChecked);
				}
				else if( item.titleResId == R.string.setting_switch_horizontal_screen_read ) {
					PrefsStore prefs = PrefsStore.getInstance();
					boolean newChecked = !prefs.getBoolean("UI.HorizontalScreenRead", false);
					if( newChecked ) {
						Stat.getInstance().addKey("UI.Click.Check.ActSetting.HorizontalScreenRead");
					}
					else {
						Stat.getInstance().addKey("UI.Click.Uncheck.ActSetting.HorizontalScreenRead");
					}
					prefs.setBoolean("UI.HorizontalScreenRead", newChecked);
					((CheckBox)v.findViewById(R.id.cbtnState)).setChecked(newChecked);
				}
				else if( item.titleResId == R.string.setting_switch_show_battery_percent ) {
					PrefsStore prefs = PrefsStore.getInstance();
					boolean newChecked = !prefs.getBoolean("UI.ShowBatteryPercent", false);
					if( newChecked ) {
						Stat.getInstance().addKey("UI.Click.Check.ActSetting.ShowBatteryPercent");
					}
					else {
						Stat.getInstance().addKey("UI.Click.Uncheck.ActSetting.ShowBatteryPercent");
					}
					prefs.setBoolean("UI.ShowBatteryPercent", newChecked);
					((CheckBox)v.findViewById(R.id.cbtnState)).setChecked(newChecked);
				}
				else if( item.titleResId == R.string.menu_update ) {
					// Nothing happens unless checkNetwork(true) returns true; otherwise the badge
					// and the flag stay as they are.
					if( NetworkUtil.checkNetwork(true) ) {
						Stat.getInstance().addKey("UI.Click.ActSetting.Update");
						AppCommon.showToastRes(R.string.toast_begin_update);
						v.findViewById(R.id.ivExistNotify).setVisibility(View.GONE);
						PrefsStore.getInstance().setBoolean("UI.SelfUpdate.ExistNewVersion", false);
						// The provider returns whatever activity AppMain reports as current at the
						// time it is asked, not this one, so the update can still reach an
						// activity after this screen closes.
						new ActivityHolder().startUpdate(new ActivityHolder.ActivityProvider() {
							@Override
							public Activity getActivity() { return AppMain.getInstance().getCurrentActivity(); }
						}, true);
					}
				}
				else if( item.titleResId == R.string.setting_item_optimizecache ) {
					Stat.getInstance().addKey("UI.Click.ActSetting.OptimizeCache");

					// The config carries this activity, the dialog theme, two view ids and a
					// factory that builds the dialog body with its OK and cancel handlers.
					NoticeDialog.NoticeDialogConfig config = new NoticeDialog.NoticeDialogConfig();
					config.activity = ActSetting.this;
					config.themeRes = R.style.DialogThemeDefault;
					config.viewIds.add(R.id.layoutTitle);
					config.viewIds.add(R.id.layoutBtns);
					config.viewFactory = new NoticeDialog.NoticeViewFactory() {
						@Override
						public View createView(final NoticeDialog dialog) {

							View view = LayoutInflater.from(ActSetting.this).inflate(R.layout.dialog_notice, null);

							TextView tvNoticeText = (TextView)view.findViewById(R.id.tvNoticeText);
							tvNoticeText.setText(R.string.dlg_notice_text_optimizecache);

							Button btnOK = (Button)view.findViewById(R.id.btnOK);
							btnOK.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Stat.getInstance().addKey("UI.Click.ActSetting.OptimizeCacheConfirm");
									// OK posts the work through postTask and dismisses the dialog
									// right after posting; the posted step shows the overlay with
									// the row's title before checking for a running job.
									postTask(new AppCommon.CompletionListener() {
										@Override
										public void onComplete() {
											findViewById(R.id.loading).setVisibility(View.VISIBLE);
											TextView tvLoading = (TextView)findViewById(R.id.loading).findViewById(R.id.tvLoading);
											tvLoading.setGravity(Gravity.CENTER);
											tvLoading.setText(item.titleResId);
											// A second confirm while a job runs only shows a
											// toast; a new job is created only when the static
											// field is null.
											if( cacheOptimizeTask != null ) {
												AppCommon.showToastRes(R.string.toast_cache_optimize_hadbegan);
											}
											else {
												cacheOptimizeTask = new CacheTask("CacheOptimizeThread") {
													@Override
													public void run() {
														AppMain app = AppMain.getInstance();
														TimeBasedCache cache = app.getCacheManager().getDiskCache();
														// Measures the cache database file before and after
														// vacuum to report freed space; for example 10 MB
														// before and 6 MB after appends the free-space text
														// and a formatted 4 MB, while no shrink leaves only
														// the completion text.
														File db = new File(cache.getConfig().path);
														long dwOriginSize = db.length();
														cache.vacuum();
														long dwCurrentSize = db.length();
														// The overlay is hidden through the activity's
														// postTask, and activity is checked again inside the
														// callback because onDestroy may clear it between
														// posting and running.
														if( activity != null ) {
															activity.postTask(new AppCommon.CompletionListener() {
																@Override
																public void onComplete() {
																	if( activity != null )
																		activity.findViewById(R.id.loading).setVisibility(View.GONE);
																}
															});
														}
														String message = app.getResources().getString(R.string.toast_cache_optimize_complete);
														if( dwOriginSize > dwCurrentSize ) {
															message += app.getResources().getString(R.string.toast_freespace);
															message += AppCommon.formatFileSizeTrimmed(dwOriginSize-dwCurrentSize, true, true);
														}
														AppCommon.showToast(message);
														// Cleared last, after the toast, so finish keeps
														// refusing to close the screen until the work and
														// the message are done.
														cacheOptimizeTask = null;
													}
												};
												AppCommon.showToastRes(R.string.toast_cache_optimize_begin);
												cacheOptimizeTask.start();
											}
										}
									});
									dialog.dismiss();
								}
							});

							Button btnCancel = (Button)view.findViewById(R.id.btnCancel);
							btnCancel.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Stat.getInstance().addKey("UI.Click.ActSetting.OptimizeCacheCancel");
									dialog.dismiss();
								}
							});

							return view;
						}
					};
					NoticeDialog dialog = new NoticeDialog(config);

					dialog.show();
				}
				else if( item.titleResId == R.string.setting_item_resetcache ) {
					Stat.getInstance().addKey("UI.Click.ActSetting.ResetCache");
					// Unlike optimize, this confirmation is a plain Dialog built by hand with the
					// dangerous-notice layout.
					final Dialog dialog = new Dialog(ActSetting.this, R.style.DialogThemeDefault);
					View view = LayoutInflater.from(ActSetting.this).inflate(R.layout.dialog_notice_dangerous, null);

					TextView tvNoticeText = (TextView)view.findViewById(R.id.tvNoticeText);
					tvNoticeText.setText(R.string.dlg_notice_text_resetcache);

					Button btnOK = (Button)view.findViewById(R.id.btnOK);
					btnOK.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Stat.getInstance().addKey("UI.Click.ActSetting.ResetCacheOK");
							postTask(new AppCommon.CompletionListener() {
								@Override
								public void onComplete() {
									findViewById(R.id.loading).setVisibility(View.VISIBLE);
									TextView tvLoading = (TextView)findViewById(R.id.loading).findViewById(R.id.tvLoading);
									tvLoading.setGravity(Gravity.CENTER);
									tvLoading.setText(item.titleResId);
									if( cacheResetTask != null ) {
										AppCommon.showToastRes(R.string.toast_cache_reset_hadbegan);
									}
									else {
										// Same lifecycle as the optimize job: reattached by
										// onCreate, detached by onDestroy, and cleared at the end
										// of run().
										cacheResetTask = new CacheTask("CacheCleanThread") {
											@Override
											public void run() {
												AppMain app = AppMain.getInstance();
												TimeBasedCache cache = app.getCacheManager().getDiskCache();
												File db = new File(cache.getConfig().path);
												long dwOriginSize = db.length();
												// Clears every cache entry and then vacuums, so the
												// reported size drop covers both the removed data
												// and the reclaimed file space.
												cache.clear();
												cache.vacuum();
												long dwCurrentSize = db.length();
												if( activity != null ) {
													activity.postTask(new AppCommon.CompletionListener() {
														@Override
														public void onComplete() {
															if( activity != null )
																activity.findViewById(R.id.loading).setVisibility(View.GONE);
														}
													});
												}
												String message = getResources().getString(R.string.toast_cache_reset_complete);
												if( dwOriginSize > dwCurrentSize ) {
													message += getResources().getString(R.string.toast_freespace);
													message += AppCommon.formatFileSizeTrimmed(dwOriginSize-dwCurrentSize, true, true);
												}
												AppCommon.showToast(message);
												cacheResetTask = null;
											}
										};
										AppCommon.showToastRes(R.string.toast_cache_reset_begin);
										cacheResetTask.start();
									}
								}
							});
							dialog.dismiss();
						}
					});

					Button btnCancel = (Button)view.findViewById(R.id.btnCancel);
					btnCancel.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Stat.getInstance().addKey("UI.Click.ActSetting.ResetCacheCancel");
							dialog.dismiss();
						}
					});

					dialog.setContentView(view);

					dialog.show();
				}
				else if( item.titleResId == R.string.setting_item_statistics ) {
					Stat.getInstance().addKey("UI.Click.ActSetting.Statistics");
					// Opens ActStatistics; this row is listed only when debug mode was on at build
					// time.
					Intent intent = new Intent(ActSetting.this, ActStatistics.class);
					startActivity(intent);
				}
				else if( item.titleResId == R.string.setting_switch_debugmode ) {
					Stat.getInstance().addKey("UI.Click.ActSetting.DebugMode");
					// The flag applies at once for this process. The "debug" file under dataDir is
					// deleted on disable, and created on enable only when testBuild is set. If
					// creating the file fails, the error is ignored and the flag stays on for this
					// run.
					if( AppCommon.debugMode ) {
						AppCommon.debugMode = false;
						File file = new File(AppCommon.dataDir+"debug");
						if( file.exists() ) {
							file.delete();
						}
						AppCommon.showToastRes(R.string.toast_debug_mode_closed);
					}
					else {
						AppCommon.debugMode = true;
						if( true == AppCommon.testBuild ) {
							File file = new File(AppCommon.dataDir + "debug");
							if( !file.exists() ) {
								try {
									FileOutputStream fout = new FileOutputStream(file);
									fout.close();
								} catch( Exception e ) {}
							}
						}
						AppCommon.showToastRes(R.string.toast_debug_mode_openned);
					}
				}
				else if( item.titleResId == R.string.setting_switch_perfmode ) {
					Stat.getInstance().addKey("UI.Click.ActSetting.PerfMode");
					// Perf mode is held in AppCommon.perfMode and mirrored by a "perf" file under
					// dataDir. Unlike debug mode, the file is always created on enable, and
					// creation errors are ignored.
					if( AppCommon.perfMode ) {
						AppCommon.perfMode = false;
						File file = new File(AppCommon.dataDir+"perf");
						if( file.exists() ) {
							file.delete();
						}
						AppCommon.showToastRes(R.string.toast_perf_mode_closed);
					}
					else {
						AppCommon.perfMode = true;
						File file = new File(AppCommon.dataDir+"perf");
						if( !file.exists() ) {
							try {
								FileOutputStream fout = new FileOutputStream(file);
								fout.close();
							} catch( Exception e ) {}
						}
						AppCommon.showToastRes( R.string.toast_perf_mode_openned );
					}
				}

			}
		};
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean result = false;

		if( keyCode == KeyEvent.KEYCODE_BACK ) {
			finish();
			result = true;
		}
		else {
			result = super.onKeyUp(keyCode, event);
		}

		return result;
	}

	/**
	 * Row kinds; getView inflates a separate layout for each and fills it with type-specific
	 * values.
	 */
	private enum ItemType {
		LABEL,
		SWITCH,
		ITEM,
		NEXT,
		SELECTOR,
		THEME_PICKER,
	};

	/**
	 * One row: its kind, and the string resource used both as the title and as the key the click
	 * listener dispatches on; -1 means no title is set.
	 */
	class SettingItem {
		public ItemType type = ItemType.LABEL;
		public int titleResId = -1;

		public SettingItem(ItemType type, int title) {
			this.type = type;
			this.titleResId = title;
		}
	};
}
