/*
 * Drives the app's main screen: a navigation drawer listing sources and their sections, a
 * ViewPager with one page per category, and action-bar search, share and sort items. Choosing a
 * drawer child calls getCategoriesOfTorrentType, which asks the parser chosen through
 * DataContainer for the category list. For group 3 that parser reads HTML rendered by a hidden
 * WebView. The parser reports back through the IPublishResultListener callbacks.
 * publishResultCategoryHTML builds the pages and loads page 0. publishResultFeedXML fills one
 * page, indexed by its request code, and updates the sort menu. catFeedItems,
 * catDetailPagerAdapter, the categoriesReceiving flag and the static webView and shareMenuItem
 * carry state between these steps.
 */
package com.dorvaza.xtremetorrentfinder.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.text.InputType;
import android.text.Selection;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.actionbarsherlock.widget.ShareActionProvider;
import com.dorvaza.xtremetorrentfinder.R;
import com.dorvaza.xtremetorrentfinder.XtremeTorrentFinderApplication;
import com.dorvaza.xtremetorrentfinder.activity.FilePickerActivity;
import com.dorvaza.xtremetorrentfinder.adapter.CatDetailPagerAdapter;
import com.dorvaza.xtremetorrentfinder.adapter.TorrentTypesExpandableAdapter;
import com.dorvaza.xtremetorrentfinder.bean.TorrentType;
import com.dorvaza.xtremetorrentfinder.datacontainer.DataContainer;
import com.dorvaza.xtremetorrentfinder.util.DataUtil;
import com.dorvaza.xtremetorrentfinder.util.DownloadFileUtility;
import com.cymetec.frpd.bo.FeedItem;
import com.cymetec.frpd.bo.ResponseStatus;
import com.cymetec.frpd.parser.ExtraTorrentParser;
import com.cymetec.frpd.parser.helper.IPublishResultListener;
import com.cymetec.frpd.parser.helper.MyJavaScriptInterface;
import com.cymetec.frpd.parser.helper.PublishResultHelper;
import com.cymetec.frpd.parser.helper.SortBy;
import com.cymetec.frpd.parser.helper.TorrentFeedBO;
import com.cymetec.frpd.utils.Logger;
import com.sherlock.navigationdrawer.compat.SherlockActionBarDrawerToggle;

import java.util.ArrayList;
import java.util.List;

/**
 * Registered with PublishResultHelper in onCreateView, so parser results arrive in
 * publishResultCategoryHTML and publishResultFeedXML.
 */
public class MainFragment extends SherlockFragment implements IPublishResultListener {
	/**
	 * Request code for the file picker started from drawer group 4; onActivityResult acts only on
	 * results carrying this code.
	 */
	public final static int ACTIVITY_LOAD_FILES = 2000;
	TorrentTypesExpandableAdapter leftMenuListAdapter;
	ViewPager catDetailPager;
	CatDetailPagerAdapter catDetailPagerAdapter;
	private ExpandableListView leftMenuListView;
	private ArrayList<TorrentType> leftMenuTorrentType;
	private DrawerLayout mDrawerLayout;
	private SherlockActionBarDrawerToggle mDrawerToggle;
	private ActionBarHelper mActionBarHelper;
	SearchView searchView;
	MenuItem searchViewMenuItem;
	private MenuItem sortByDate;
	private MenuItem sortByLeachers;
	private MenuItem sortByPeers;
	private MenuItem sortBySeeders;
	private MenuItem sortBySize;
	Menu mainMenu;
	private static final String SHARED_FILE_NAME = "shared.png";
	/**
	 * A progress layout inside this fragment's own view, shown and hidden by changing its
	 * visibility, not a separate dialog.
	 */
	private LinearLayout getCategoriesWaitDialog = null;
	/**
	 * Taken from the last element of each feed result and indexed with the SortBy.INDEX_*
	 * constants by the sort menu items; it stays null until the first feed result arrives.
	 */
	List<SortBy> mSortByList = null;
	private TextView mContent;
	MenuItem groupItem;
	/**
	 * Set true when a category request starts and cleared when a feed result arrives or no
	 * categories exist; while true, drawer child clicks only close the drawer.
	 */
	private boolean categoriesReceiving;
	/**
	 * One FeedItem per pager page; a page's position is its index here and also the request code
	 * passed to the parser for that page.
	 */
	List<FeedItem> catFeedItems;
	/**
	 * Static and shared by every load that goes through the WebView; the JavaScript interface
	 * named HTMLOUT is re-registered before each such load.
	 */
	public static WebView webView;
	/**
	 * Static so the pager listener can reach the share item as MainFragment.shareMenuItem; it is
	 * null until onCreateOptionsMenu runs.
	 */
	public static MenuItem shareMenuItem;
	/**
	 * Lets the interstitial be requested only on the first page selection after the fragment is
	 * created.
	 */
	public boolean firstLoad = true;
	AdFragment adFragment;

	/***
	 * Returns new instance of MainFragment
	 */
	public static MainFragment newInstance() {
		MainFragment fragment = new MainFragment();
		return fragment;
	}

	/***
	 * Returns list of fragments to initialize adapter for view pager
	 * 
	 * @return List of Fragments
	 */
	private List<Fragment> getFragments() {

		List<Fragment> fragments = new ArrayList<Fragment>();
		return fragments;
	}

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A retained instance keeps fields such as catFeedItems and the pager adapter across
		// configuration changes, while onCreateView still rebuilds the views; setHasOptionsMenu is
		// required for onCreateOptionsMenu to be called.
		setRetainInstance(true);
		setHasOptionsMenu(true);

		// Built with the application context rather than the activity.
		webView = new WebView(getActivity().getApplicationContext());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override public void onPageFinished(WebView view, String url) {
				Log.i("Util", "onPageFinished : ");
				// After every page load, evaluates a javascript: URL that reads the html element's
				// inner HTML, wraps it in html tags and passes it to the processHTML method of the
				// object registered under the name HTMLOUT.
				webView.loadUrl("javascript:window.HTMLOUT.processHTML('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
			}
		});
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_main_layout, container, false);

		// Looked up in the child fragment manager; it can be null, which the interstitial code
		// checks for.
		adFragment = (AdFragment) getChildFragmentManager().findFragmentById(R.id.adFragment);

		Log.i(getClass().getSimpleName(), "if(Constants.EnableAds){ : true");
		view.findViewById(R.id.adFragment).setVisibility(View.VISIBLE);

		mDrawerLayout = (DrawerLayout) view.findViewById(R.id.drawer_layout);
		leftMenuListView = (ExpandableListView) view.findViewById(R.id.left_menu_expand_list);

		DataUtil.copyPrivateRawResuorceToPubliclyAccessibleFile(getActivity(), SHARED_FILE_NAME);

		getCategoriesWaitDialog = (LinearLayout) view.findViewById(R.id.progress_bar_layout);

		mDrawerLayout.setDrawerListener(new DemoDrawerListener());
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
		// The adapter's group positions drive hard-coded cases below: groups 0 to 3 are sources, 4
		// loads a file, 5 holds film-alert actions and 6 opens a store link.
		leftMenuListAdapter = new TorrentTypesExpandableAdapter(getActivity().getApplicationContext(), DataUtil.getListItems(getActivity().getApplicationContext()));
		leftMenuListView.setAdapter(leftMenuListAdapter);
		// Restores the drawer selection: a selected child (anything but -1) expands its group and
		// selects that child, otherwise only the group is selected. onDrawerStateChanged repeats
		// this.
		if (leftMenuListAdapter.getSelectedChild() != -1) {
			leftMenuListView.expandGroup(leftMenuListAdapter.getSelectedGroup());
			leftMenuListView.setSelectedChild(leftMenuListAdapter.getSelectedGroup(), leftMenuListAdapter.getSelectedChild(), true);
		} else {
			leftMenuListView.setSelectedGroup(leftMenuListAdapter.getSelectedGroup());
		}
		leftMenuListView.setOnChildClickListener(new DrawerChildItemClickListener());
		leftMenuListView.setOnGroupClickListener(new DrawerGroupItemClickListener());
		// A cache colour hint of 0 is transparent; scrolling cache and scroll container are turned
		// off for the drawer list.
		leftMenuListView.setCacheColorHint(0);
		leftMenuListView.setScrollingCacheEnabled(false);
		leftMenuListView.setScrollContainer(false);
		leftMenuListView.setFastScrollEnabled(true);
		leftMenuListView.setSmoothScrollbarEnabled(true);
		// ActionBarHelper reads the activity's action bar in its constructor, so it can only be
		// created once the fragment is attached.
		mActionBarHelper = createActionBarHelper();
		mActionBarHelper.init();
		// From here on, parser results for any request are delivered to this fragment's
		// publishResult methods.
		PublishResultHelper.getInstance().addPublishListener(this);
		catDetailPager = (ViewPager) view.findViewById(R.id.viewpager);
		catDetailPager.setPageMarginDrawable(R.drawable.grey_border_inset_lr);
		catDetailPager.setPageMargin(getResources().getDimensionPixelSize(R.dimen.page_margin_width));

		// Loads a page's torrents lazily on selection and keeps the share intent and search filter
		// in step with the visible page.
		catDetailPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			private int currentPage;

			public final int getCurrentPage() {
				return currentPage;
			}

			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			public void onPageSelected(int position) {
				if (XtremeTorrentFinderApplication.DEBUG)
					Logger.i("onPageSelected      position=" + position);

				// Fetches only when the page fragment has no items yet. For example, the first
				// visit to page 2 triggers a load, but returning to page 2 after its list is
				// filled does not.
				if (catDetailPagerAdapter.getFragments().get(position).getFeedBOItems() == null || catDetailPagerAdapter.getFragments().get(position).getFeedBOItems().size() <= 0) {
					getTorrentsOfSelectedCategory(position);
				}

				// After recording the position, the share intent is pointed at the selected
				// category's title and URL, using the pager position as the index into
				// catFeedItems.
				currentPage = position;
				((ShareActionProvider) MainFragment.shareMenuItem.getActionProvider()).setShareIntent(DataUtil.createShareIntent(getActivity(), catFeedItems.get(position).getTitle(), catFeedItems.get(position).getURL()));

				// interstitial is shown only once, on the first page selection
				if(firstLoad){
					// The flag is cleared before the null check, so a missing adFragment also
					// means no later interstitial attempt.
					firstLoad = false;
					if (adFragment != null) {
						adFragment.displayInterstitial();
					}
				}
			}

			public void onPageScrollStateChanged(int state) {
				Logger.i("onPageScrolledStateChanged Called" + state);

				// Any scroll state change collapses the search view and clears the current page's
				// filter with an empty string, so a query does not stay applied while paging.
				searchViewMenuItem.collapseActionView();

				// clears the searchview filter
				catDetailPagerAdapter.getFragments().get(catDetailPager.getCurrentItem()).filterOnSearchCriteria("");

			}
		});

		// Initial load: when the drawer list has items, the categories of group 0, child 0 are
		// requested.
		if (DataUtil.getListItems(getActivity().getApplicationContext()) != null && DataUtil.getListItems(getActivity().getApplicationContext()).size() > 0) {
			getCategoriesOfTorrentType(0, 0);
		}

		// The toggle is created after the drawer layout is found; syncState aligns the drawer
		// indicator with the drawer's current open or closed state.
		mDrawerToggle = new SherlockActionBarDrawerToggle(this.getActivity(), mDrawerLayout, R.drawable.ic_drawer_light, R.string.drawer_open, R.string.drawer_close);
		mDrawerToggle.syncState();

		return view;

	}

	/**
	 * Removes every page fragment of the current adapter, each through its own FragmentManager in
	 * its own transaction, before a new category set replaces them.
	 */
	private void destroyPreviousFragmentsFromBackStack() {
		if (catDetailPagerAdapter != null)
			if (catDetailPagerAdapter.getFragments() != null) {
				if (XtremeTorrentFinderApplication.DEBUG)
					Log.i(getClass().getSimpleName(), "before --- setCategoriesFragmentsList------adapterOftorrentsOfCategory.getFragments().size()" + catDetailPagerAdapter.getFragments());
				for (Fragment fragment : catDetailPagerAdapter.getFragments()) {
					FragmentManager manager = fragment.getFragmentManager();
					FragmentTransaction trans = manager.beginTransaction();
					trans.remove(fragment);
					trans.commit();
				}
			}
	}

	/**
	 * Null check because the layout reference is only set in onCreateView.
	 */
	private void showGetCategoriesWaitDialog() {
		if (getCategoriesWaitDialog != null)
			getCategoriesWaitDialog.setVisibility(View.VISIBLE);
	}

	private void hideGetCategoriesWaitDialog() {
		if (getCategoriesWaitDialog != null) {
			getCategoriesWaitDialog.setVisibility(View.GONE);
		}
	}

	@Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Inflates with the activity's support menu inflater, not the one passed in. It keeps the
		// menu for setGroupState, and keeps the search and share items for the pager listener and
		// the result callbacks.
		MenuInflater menuInflater = ((SherlockFragmentActivity)getActivity()).getSupportMenuInflater();
		menuInflater.inflate(R.menu.activity_home, menu);
		mainMenu = menu;
		searchViewMenuItem = menu.findItem(R.id.search);
		shareMenuItem = menu.findItem(R.id.share);
		searchView = (SearchView) searchViewMenuItem.getActionView();

		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			// Filters the current page on every keystroke; with no adapter or no pages nothing
			// happens.
			public boolean onQueryTextChange(String newText) {
				Logger.i("onQueryTextChange==" + newText);
				if (catDetailPagerAdapter != null && catDetailPagerAdapter.getCount() > 0) {
					catDetailPagerAdapter.getFragments().get(catDetailPager.getCurrentItem()).filterOnSearchCriteria(newText);
				}

				return true;
			}

			// Submitting drops focus from the search field and applies the same filter; with no
			// pages it shows a no-items toast instead.
			public boolean onQueryTextSubmit(String query) {
				searchView.clearFocus();
				Logger.i("onQueryTextSubmit" + query);
				if (catDetailPagerAdapter != null && catDetailPagerAdapter.getCount() > 0) {
					catDetailPagerAdapter.getFragments().get(catDetailPager.getCurrentItem()).filterOnSearchCriteria(query);

				} else {
					Toast.makeText(getActivity(), getActivity().getString(R.string.no_item_found_text), Toast.LENGTH_LONG).show();
				}

				return true;
			}
		});

		searchView.setOnCloseListener(new SearchView.OnCloseListener() {

			public boolean onClose() {
				if (XtremeTorrentFinderApplication.DEBUG) {
					Log.w(getClass().getSimpleName(), "onClose: ");
				}
				// Returning false leaves SearchView's default close behaviour in place.
				return false;
			}
		});

		((ShareActionProvider) shareMenuItem.getActionProvider()).setShareIntent(DataUtil.createShareIntent(getActivity(), "Share Test", "Share Url"));
		((ShareActionProvider) shareMenuItem.getActionProvider()).setShareHistoryFileName(null);

		// Before this, the share provider gets a placeholder intent that category and page loads
		// later replace, and a null history file name, which keeps no share history.
		super.onCreateOptionsMenu(menu, menuInflater);
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {

		// Pass the event to ActionBarDrawerToggle, if it returns
		// true, then it has handled the app icon touch event
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		if (XtremeTorrentFinderApplication.DEBUG) {
			Log.i(getClass().getName(), "menu item clicked =" + item.getTitle());
		}
		// Each sort item is checked and reloads the current page from the URL stored at its SortBy
		// index. mSortByList is set by feed results, and setGroupState makes the sort group
		// visible only when that list is non-empty.
		switch (item.getItemId()) {

			case R.id.sort_by_date:
				item.setChecked(true);
				getTorrentsOfSelectedCategoryWithUrl(mSortByList.get(SortBy.INDEX_DATE).sortByUrl);

				break;
			case R.id.sort_by_peers:
				item.setChecked(true);
				getTorrentsOfSelectedCategoryWithUrl(mSortByList.get(SortBy.INDEX_PEERS).sortByUrl);
				break;
			case R.id.sort_by_seeders:
				item.setChecked(true);
				getTorrentsOfSelectedCategoryWithUrl(mSortByList.get(SortBy.INDEX_SEEDERS).sortByUrl);
				break;
			case R.id.sort_by_leechers:
				item.setChecked(true);
				getTorrentsOfSelectedCategoryWithUrl(mSortByList.get(SortBy.INDEX_LEECHERS).sortByUrl);
				break;
			case R.id.sort_by_size:
				item.setChecked(true);
				getTorrentsOfSelectedCategoryWithUrl(mSortByList.get(SortBy.INDEX_Size).sortByUrl);
				break;
			default:
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Forwards the change so the drawer toggle can update its indicator.
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	/**
	 * Shows the saved film names, read from one comma-separated string. For example "A,B" lists A
	 * and B; tapping B and choosing the single remove option calls
	 * removeFilmInFilmAlertServiceString("B").
	 */
	private void showAddedFilms() {

		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

		alert.setTitle(getString(R.string.added_films_text));

		String filmAlertServiceString = DataUtil.getFilmAlertServiceString();
		final String[] filmAlertServiceStringItems;
		// A null value, an empty string or a single space counts as no films and shows a message
		// instead of a list.
		if (filmAlertServiceString != null && !filmAlertServiceString.equalsIgnoreCase("") && !filmAlertServiceString.equalsIgnoreCase(" ")) {
			filmAlertServiceStringItems = filmAlertServiceString.split(",");
			alert.setItems(filmAlertServiceStringItems, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, final int filmItemPosition) {

					AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
					alert.setTitle(getString(R.string.select_text));

					alert.setItems(new String[] { getString(R.string.remove_from_list_text) }, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Index 0 is the only option offered, the remove entry.
							if (which == 0) {
								DataUtil.removeFilmInFilmAlertServiceString(filmAlertServiceStringItems[filmItemPosition]);
							}
							dialog.dismiss();
						}
					});

					AlertDialog alertDialog = alert.create();
					alertDialog.show();

				}
			});
		} else {
			alert.setMessage(getString(R.string.no_film_added_text));
		}
		alert.setPositiveButton("OK", null);

		final AlertDialog alertDialog = alert.create();
		alertDialog.show();

	}

	/**
	 * Asks for a film name in an EditText and saves it through DataUtil when OK is pressed with
	 * non-empty text.
	 */
	private void showFilmNameEnterDialog() {

		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

		alert.setTitle(getString(R.string.enter_text));
		alert.setMessage(getString(R.string.enter_film_name_message_text));

		LinearLayout layout = new LinearLayout(getActivity());
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER_HORIZONTAL);
		layout.setPadding(30, 5, 25, 5);

		// Set an EditText view to get user input
		final EditText input = new EditText(getActivity());
		input.setInputType(InputType.TYPE_CLASS_TEXT);
		layout.addView(input);

		alert.setView(layout);
		alert.setPositiveButton("OK", null);

		alert.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		});

		final AlertDialog alertDialog = alert.create();
		alertDialog.show();
		// The positive listener is replaced after show() because getButton returns null before the
		// dialog is shown. Without the replacement, the default handler would close the dialog
		// even on blank input.
		Button theButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
		theButton.setOnClickListener(new View.OnClickListener() {

			@Override public void onClick(View v) {
				// getEditableText().toString() is not null, so only the empty check matters. An
				// exception from saving is ignored and the dialog still closes.
				if (input.getEditableText().toString() != null && !input.getEditableText().toString().equalsIgnoreCase("")) {
					try {

						DataUtil.addFilmInFilmAlertServiceString(input.getEditableText().toString());
					} catch (Exception e) {
					}
					alertDialog.dismiss();
				} else {
					input.setError("Field cannot be left blank.");
				}
			}
		});

	}

	/**
	 * Edits the scheduler time and the close-with-app flag, then restarts the service after a
	 * valid save.
	 */
	private void showSchedulerTimeDialog() {

		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

		alert.setTitle(getString(R.string.enter_text));
		alert.setMessage(getString(R.string.enter_scheduler_time_text));

		LinearLayout layout = new LinearLayout(getActivity());
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER_HORIZONTAL);
		layout.setPadding(30, 5, 25, 5);

		// Set an EditText view to get user input
		final EditText input = new EditText(getActivity());
		// Pre-filled with the stored time, with the cursor placed at the end of the text.
		input.setText(DataUtil.getSchedulerTime() + "");
		input.setInputType(InputType.TYPE_CLASS_NUMBER);
		Selection.setSelection(input.getEditableText(), input.getText().toString().length());

		final CheckBox checkBox = new CheckBox(getActivity());
		checkBox.setChecked(DataUtil.getIsCloseWithApp());
		checkBox.setText(getString(R.string.close_with_the_app_text));
		checkBox.setTextColor(getResources().getColor(R.color.title_main_color));

		layout.addView(input);
		layout.addView(checkBox);
		alert.setView(layout);
		alert.setPositiveButton("OK", null);

		alert.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		});

		final AlertDialog alertDialog = alert.create();
		alertDialog.show();
		Button theButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
		theButton.setOnClickListener(new View.OnClickListener() {

			@Override public void onClick(View v) {
				if (input.getEditableText().toString() != null && !input.getEditableText().toString().equalsIgnoreCase("")) {
					try {
						// The checkbox value is saved before parsing, so if parsing fails (for
						// example "99999999999", which exceeds int range) the flag is already
						// stored while the dialog shows the error and stays open.
						DataUtil.setIsCloseWithApp(checkBox.isChecked());
						DataUtil.addSchedulerTime(Integer.parseInt(input.getEditableText().toString()));
					} catch (Exception e) {
						input.setError("Enter a smaller number.");
						return;
					}
					alertDialog.dismiss();

					// The service is stopped and started again only after both values are saved.
					DataUtil.stopService();
					DataUtil.startServiceIntent();
				} else {
					input.setError("Field cannot be left blank.");
				}
			}
		});

	}

	/*
	 * Drawer listener to handle for onDrawerOpen , onDrawerClosed, onDrawerSlide and onDrawre Statechanged
	 */
	private class DemoDrawerListener implements DrawerLayout.DrawerListener {
		/**
		 * Forwards each drawer event to the toggle; open and close also switch the action-bar
		 * title through ActionBarHelper.
		 */
		@Override public void onDrawerOpened(View drawerView) {
			mDrawerToggle.onDrawerOpened(drawerView);
			mActionBarHelper.onDrawerOpened();
		}

		@Override public void onDrawerClosed(View drawerView) {
			mDrawerToggle.onDrawerClosed(drawerView);
			mActionBarHelper.onDrawerClosed();
		}

		@Override public void onDrawerSlide(View drawerView, float slideOffset) {
			mDrawerToggle.onDrawerSlide(drawerView, slideOffset);
		}

		/**
		 * On every state change, all groups are expanded and the stored selection is restored, as
		 * in onCreateView.
		 */
		@Override public void onDrawerStateChanged(int newState) {
			mDrawerToggle.onDrawerStateChanged(newState);

			for (int i = 0; i < leftMenuListAdapter.getGroupCount(); i++) {
				leftMenuListView.expandGroup(i);

			}
			if (leftMenuListAdapter.getSelectedChild() != -1) {
				leftMenuListView.expandGroup(leftMenuListAdapter.getSelectedGroup());
				leftMenuListView.setSelectedChild(leftMenuListAdapter.getSelectedGroup(), leftMenuListAdapter.getSelectedChild(), true);
			} else {
				leftMenuListView.setSelectedGroup(leftMenuListAdapter.getSelectedGroup());
			}
		}
	}

	/*
	 * OnItemChildClickListner for torrent type items in nav drawer
	 */
	private class DrawerChildItemClickListener implements ExpandableListView.OnChildClickListener {

		/**
		 * Sets a logo for groups 0 to 3 and the launcher icon otherwise, then records the
		 * selection in the adapter before branching, so group 3 also becomes the selected entry.
		 */
		@Override public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
			if (groupPosition == 0) {
				mActionBarHelper.mActionBar.setLogo(R.drawable.pirate_bay);
			} else if (groupPosition == 1) {
				mActionBarHelper.mActionBar.setLogo(R.drawable.otorrents);

			} else if (groupPosition == 2) {
				mActionBarHelper.mActionBar.setLogo(R.drawable.logo_yts);

			} else if (groupPosition == 3) {
				mActionBarHelper.mActionBar.setLogo(R.drawable.extra_torrents4);

			} else {
				mActionBarHelper.mActionBar.setLogo(R.drawable.ic_launcher);
			}

			leftMenuListAdapter.setSelectedChild(childPosition);
			leftMenuListAdapter.setSelectedGroup(groupPosition);
			if (groupPosition == 0 || groupPosition == 1 || groupPosition == 2 || groupPosition == 3) {
				if (groupPosition == 3) {
					// Group 3 shows the upgrade prompt and returns true, marking the click as
					// handled without loading any categories.
					new AlertDialog.Builder(getActivity()).setTitle("Go with Pro!").setIcon(R.drawable.ic_launcher).setMessage("For enabling this and other options, you have to upgrade to our pro version.Ads free experience and much more features available in that version also. Dou you want to download?").setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

						@Override public void onClick(DialogInterface dialog, final int whichButton) {
							dialog.dismiss();
						}
					}).setNeutralButton("Go Pro", new DialogInterface.OnClickListener() {

						@Override public void onClick(DialogInterface dialog, final int whichButton) {
							Intent i = new Intent(Intent.ACTION_VIEW);
							i.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.example.proapp"));
							startActivity(i);
							dialog.dismiss();
						}
					}).show();
					return true;

				} else {
					// Groups 0 to 2 set the selected type. Unless a category request is pending,
					// the title is stored, the drawer closed, the old pages removed and the new
					// categories requested.
					DataContainer.selectedTorrentsType = groupPosition;
					if (!categoriesReceiving) {
						mActionBarHelper.setTitle(DataUtil.getListItems(getActivity().getApplicationContext()).get(groupPosition).getItems().get(childPosition).getTorrentTypeChildName());

						mDrawerLayout.closeDrawer(leftMenuListView);
						destroyPreviousFragmentsFromBackStack();
						getCategoriesOfTorrentType(groupPosition, childPosition);

					} else {

						// While categories are still arriving, the click only closes the drawer,
						// so a second request is not started.
						mDrawerLayout.closeDrawer(leftMenuListView);
					}

				}

			}
			else if (groupPosition == 5) {

				// Group 5 children: 0 asks for a film name, 1 lists saved films with the drawer
				// left open, and 2 edits the scheduler time.
				if (childPosition == 0) {

					showFilmNameEnterDialog();
					mDrawerLayout.closeDrawer(leftMenuListView);
				} else if (childPosition == 1) {

					showAddedFilms();
				}
				if (childPosition == 2) {
					showSchedulerTimeDialog();
					mDrawerLayout.closeDrawer(leftMenuListView);

				}
			}
			return false;
		}
	}

	/*
	 * OnGroupClickListener for torrent type groups in nav drawer
	 */
	private class DrawerGroupItemClickListener implements ExpandableListView.OnGroupClickListener {

		/**
		 * Acts only on groups without children: group 4 opens the .torrent file picker when
		 * external storage is writable, and group 6 opens a store listing. Returning false lets
		 * the list do its normal expand and collapse.
		 */
		@Override public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {

			if (leftMenuListAdapter.getGroup(groupPosition).getItems() == null || leftMenuListAdapter.getGroup(groupPosition).getItems().size() <= 0) {
				if (groupPosition == 4) {
					String[] filters = { ".torrent" };
					if (DownloadFileUtility.externalStorageAvailableForWrite()) {
						Intent intent = new Intent(getActivity(), FilePickerActivity.class);
						intent.putExtra("filters", filters);
						startActivityForResult(intent, ACTIVITY_LOAD_FILES);
					} else {
						Toast.makeText(getActivity(), getActivity().getString(R.string.sd_card_not_available), Toast.LENGTH_LONG).show();
					}
					mDrawerLayout.closeDrawer(leftMenuListView);
					// clicked on load btn

				} else if (groupPosition == 6) {

					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse("https://play.google.com/store/apps/developer?id=Example+Dev"));
					startActivity(i);

				}

			}
			return false;
		}
	}

	/**
	 * Holds the action bar, the content title (mTitle) and the title shown while the drawer is
	 * open (mDrawerTitle).
	 */
	private class ActionBarHelper {

		private final ActionBar mActionBar;
		private CharSequence mDrawerTitle;
		private CharSequence mTitle;

		ActionBarHelper() {
			// The cast requires the host activity to be a SherlockFragmentActivity.
			mActionBar = ((SherlockFragmentActivity) getActivity()).getSupportActionBar();
		}

		public void init() {
			mActionBar.setDisplayHomeAsUpEnabled(true);
			mActionBar.setHomeButtonEnabled(true);
			// Both titles start as the activity's title.
			mTitle = mDrawerTitle = getActivity().getTitle();
		}

		/**
		 * When the drawer is closed we restore the action bar state reflecting the specific content in view.
		 */
		public void onDrawerClosed() {
			mActionBar.setTitle(mTitle);
		}

		public void onDrawerOpened() {
			mActionBar.setTitle(mDrawerTitle);
		}

		/**
		 * Only stores the title; it appears when onDrawerClosed runs. A child click calls this and
		 * then closes the drawer, so the new title shows once the close callback fires.
		 */
		public void setTitle(String title) {
			mTitle = title;
		}
	}

	private ActionBarHelper createActionBarHelper() {
		return new ActionBarHelper();
	}

	/**
	 * The setters below only replace the stored references; they do not attach listeners or
	 * adapters to the new objects.
	 */
	public ViewPager getCatDetailPager() {
		return catDetailPager;
	}

	public void setCatDetailPager(ViewPager catDetailPager) {
		this.catDetailPager = catDetailPager;
	}

	public CatDetailPagerAdapter getCatDetailPagerAdapter() {
		return catDetailPagerAdapter;
	}

	public void setCatDetailPagerAdapter(CatDetailPagerAdapter catDetailPagerAdapter) {
		this.catDetailPagerAdapter = catDetailPagerAdapter;
	}

	public ExpandableListView getLeftMenuListView() {
		return leftMenuListView;
	}

	public void setLeftMenuListView(ExpandableListView leftMenuListView) {
		this.leftMenuListView = leftMenuListView;
	}

	public ActionBarHelper getmActionBar() {
		return mActionBarHelper;
	}

	public void setmActionBar(ActionBarHelper mActionBar) {
		this.mActionBarHelper = mActionBar;
	}

	public DrawerLayout getmDrawerLayout() {
		return mDrawerLayout;
	}

	public void setmDrawerLayout(DrawerLayout mDrawerLayout) {
		this.mDrawerLayout = mDrawerLayout;
	}

	public SherlockActionBarDrawerToggle getmDrawerToggle() {
		return mDrawerToggle;
	}

	public void setmDrawerToggle(SherlockActionBarDrawerToggle mDrawerToggle) {
		this.mDrawerToggle = mDrawerToggle;
	}

	public TorrentTypesExpandableAdapter getLeftMenuListAdapter() {
		return leftMenuListAdapter;
	}

	public void setLeftMenuListAdapter(TorrentTypesExpandableAdapter leftMenuListAdapter) {
		this.leftMenuListAdapter = leftMenuListAdapter;
	}

	/**
	 * Creates a new pager adapter on the activity's support fragment manager for the given
	 * categories.
	 */
	private void setCatFragments(List<FeedItem> mResultList) {

		catFeedItems = mResultList;
		catDetailPagerAdapter = new CatDetailPagerAdapter(((SherlockFragmentActivity) getActivity()).getSupportFragmentManager(), catFeedItems);

		catDetailPager.setAdapter(catDetailPagerAdapter);
		// Keeping as many offscreen pages as categories keeps every page fragment alive; with 12
		// categories the limit is 12. An empty list gives 0, which ViewPager treats as its default
		// of 1.
		catDetailPager.setOffscreenPageLimit(catFeedItems.size());

	}

	/**
	 * Requests the category list of a drawer child. The parser's isUrlDownloadingDataInProcess
	 * check skips the request when that URL is already being fetched. Any exception is logged, and
	 * categoriesReceiving keeps whatever value it had.
	 */
	private void getCategoriesOfTorrentType(int groupPosition, int childPosition) {

		try {
			String url = leftMenuListAdapter.getChild(groupPosition, childPosition).getUrl();

			if (XtremeTorrentFinderApplication.DEBUG)
				Logger.i("cat Url=" + url);

			if (!DataContainer.getSelectedParser(getActivity()).isUrlDownloadingDataInProcess(url)) {
				categoriesReceiving = true;
				showGetCategoriesWaitDialog();
				// Group 3 pages are read from HTML rendered by the WebView. The interface is
				// registered before loadUrl because JavaScript sees newly added interfaces only
				// after the next page load.
				if (groupPosition == 3) {
					// this source is parsed from the HTML rendered by the WebView
					webView.addJavascriptInterface(new MyJavaScriptInterface() {
						// Called from the WebView's JavaScript bridge thread, not the UI thread.
						// It hands the rendered HTML to the parser and then parses the category
						// list with the child position as request code.
						@Override @JavascriptInterface public void processHTML(String html) {
							Log.i("Util", "url : " + url);

							Log.i("Util", "processHTML : ");
							Log.i("Util", "loadedHtmlString : " + html);

							try {
								((ExtraTorrentParser) DataContainer.getSelectedParser(getActivity())).setWebViewLoadedHtml(html);
								DataContainer.getSelectedParser(getActivity()).parseMainCategory(childPosition, url);
							} catch (Exception e) {
								e.printStackTrace();
							}

						}

					}, "HTMLOUT");
					webView.loadUrl(url);

				} else {
					// Other sources are fetched and parsed by the selected parser directly.
					DataContainer.getSelectedParser(getActivity()).parseMainCategory(childPosition, url);
				}

				if (shareMenuItem != null && leftMenuListAdapter != null) {
					((ShareActionProvider) shareMenuItem.getActionProvider()).setShareIntent(DataUtil.createShareIntent(getActivity(), leftMenuListAdapter.getChild(groupPosition, childPosition).getTorrentTypeChildName(), url));

				}
			}
		} catch (Exception e) {
			Logger.log(getClass().getCanonicalName(), e);
		}

	}

	/**
	 * Loads the torrent list of one page and shows that page's progress indicator. URLs containing
	 * ".xml" are parsed as a feed. Other URLs are parsed as HTML, through the WebView when the
	 * selected type is 3. The page position is the request code that publishResultFeedXML uses to
	 * find the page.
	 */
	private void getTorrentsOfSelectedCategory(final int categoryPosition) {
		try {
			if (catDetailPagerAdapter != null && catDetailPagerAdapter.getCount() > 0) {
				catDetailPagerAdapter.getFragments().get(categoryPosition).showTorrentItemsProgressDialog();
				if (catFeedItems.get(categoryPosition).getURL().contains(".xml")) {
					DataContainer.getSelectedParser(getActivity()).parseTorrentFeed(categoryPosition, catFeedItems.get(categoryPosition).getURL());
				} else {
					if (DataContainer.selectedTorrentsType == 3) {
						webView.addJavascriptInterface(new MyJavaScriptInterface() {
							@Override @JavascriptInterface public void processHTML(String html) {

								Log.i("Util", "processHTML : ");
								try {
									((ExtraTorrentParser) DataContainer.getSelectedParser(getActivity())).setWebViewLoadedHtml(html);
									DataContainer.getSelectedParser(getActivity()).parseHTMLTorrents(categoryPosition, catFeedItems.get(categoryPosition).getURL());
								} catch (Exception e) {
									e.printStackTrace();
								}

							}

						}, "HTMLOUT");
						webView.loadUrl(catFeedItems.get(categoryPosition).getURL());

					} else {
						DataContainer.getSelectedParser(getActivity()).parseHTMLTorrents(categoryPosition, catFeedItems.get(categoryPosition).getURL());

					}

				}

				((ShareActionProvider) shareMenuItem.getActionProvider()).setShareIntent(DataUtil.createShareIntent(getActivity(), catFeedItems.get(categoryPosition).getTitle(), catFeedItems.get(categoryPosition).getURL()));
			} else {
				// With no pages there is nothing to load, so the pending flag is cleared and a
				// toast is shown.
				categoriesReceiving = false;
				Toast.makeText(getActivity(), "No categories exist.", Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			Logger.log(Logger.DebugLevel.WARNING, "", e);
		}
	}

	/**
	 * Reloads the current page from a sort URL with the same ".xml" rule. The share intent still
	 * uses the category's own URL, not the sort URL.
	 */
	private void getTorrentsOfSelectedCategoryWithUrl(String Url) {
		try {
			if (Url.contains(".xml")) {
				DataContainer.getSelectedParser(getActivity()).parseTorrentFeed(catDetailPager.getCurrentItem(), Url);
			} else {
				DataContainer.getSelectedParser(getActivity()).parseHTMLTorrents(catDetailPager.getCurrentItem(), Url);
			}

			((ShareActionProvider) shareMenuItem.getActionProvider()).setShareIntent(DataUtil.createShareIntent(getActivity(), catFeedItems.get(catDetailPager.getCurrentItem()).getTitle(), catFeedItems.get(catDetailPager.getCurrentItem()).getURL()));
		} catch (Exception e) {
			Logger.log(Logger.DebugLevel.WARNING, "", e);
		}

	}

	/**
	 * Hides the progress layout, builds the pages and loads page 0 explicitly, because setting an
	 * adapter does not fire onPageSelected for the first page. A null or empty result ends in a
	 * caught and logged exception.
	 */
	@Override public void publishResultCategoryHTML(int requestCode, ResponseStatus pStatus, List<FeedItem> mResultList) {
		try {
			if (XtremeTorrentFinderApplication.DEBUG)
				Logger.i("result received publishResultCategoryHTML mResultList.size()=" + mResultList.size());
			hideGetCategoriesWaitDialog();
			setCatFragments(mResultList);
			getTorrentsOfSelectedCategory(0);
		} catch (NullPointerException npe) {
			Logger.log(Logger.DebugLevel.WARNING, "", npe);
		} catch (IndexOutOfBoundsException ioe) {
			Logger.log(Logger.DebugLevel.WARNING, "", ioe);
		}

	}

	/**
	 * Fills the page at index requestCode: ends a pull-to-refresh if one is running, passes the
	 * items to the page, clears the pending flag and hides the page's progress indicator. The sort
	 * options come from the last item. An empty list makes get(-1) throw, which is caught, so the
	 * sort group and search view keep their previous state.
	 */
	@Override public void publishResultFeedXML(int requestCode, ResponseStatus pStatus, List<TorrentFeedBO> mResultList) {
		try {
			if (XtremeTorrentFinderApplication.DEBUG)
				Logger.i("publishResultFeedXML******selectedCategory==" + requestCode + "    pItem.size()+=" + mResultList.size());
			if (XtremeTorrentFinderApplication.DEBUG) {
				if (mResultList != null && mResultList.size() > 0)
					Logger.i("publishResultFeedXML******selectedCategory==" + requestCode + "    first item()+=" + mResultList.get(0).title);
			}

			if (catDetailPagerAdapter.getFragments().get(requestCode).isRefreshLoading()) {
				catDetailPagerAdapter.getFragments().get(requestCode).completeRefreshListViewLoading();
			}
			catDetailPagerAdapter.getFragments().get(requestCode).updateAdapter(mResultList);
			categoriesReceiving = false;
			catDetailPagerAdapter.getFragments().get(requestCode).hideTorrentItemsProgressDialog();
			mSortByList = mResultList.get(mResultList.size() - 1).sortByList;
			setGroupState();
			if (searchViewMenuItem != null) {
				searchViewMenuItem.collapseActionView();
			}
		} catch (NullPointerException npe) {
			Logger.log(Logger.DebugLevel.WARNING, "", npe);
		} catch (IndexOutOfBoundsException ioe) {
			Logger.log(Logger.DebugLevel.WARNING, "", ioe);

		}

	}

	/**
	 * True only for a non-null, non-empty sort list.
	 */
	private boolean isSortByAvailable() {
		if (mSortByList != null && mSortByList.size() > 0)
			return true;
		else
			return false;
	}

	/**
	 * Shows the sort menu group only when sort options exist and hides it otherwise.
	 */
	private void setGroupState() {

		if (isSortByAvailable()) {
			mainMenu.setGroupVisible(R.id.sort_by_group, true);

		} else {
			mainMenu.setGroupVisible(R.id.sort_by_group, false);

		}

	}

	/**
	 * Calls shareFileWithNfc only when DataUtil reports NFC support on the device.
	 */
	private void shareFileIfNfcProvided() {

		if (DataUtil.isNfcSupportedOnThisMobile(getActivity())) {

			shareFileWithNfc();
		}

	}

	/**
	 * Marked for API level 10; NfcAdapter.getDefaultAdapter(Context) returns null on devices
	 * without NFC.
	 */
	@TargetApi(10) private void shareFileWithNfc() {
		NfcAdapter.getDefaultAdapter(getActivity());
	}

	/**
	 * Acts only on successful results from the file picker: it reads the "path" extra and logs it
	 * in debug builds. Every result is then passed to super.
	 */
	@Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK && requestCode == ACTIVITY_LOAD_FILES) {
			if (data.getExtras() != null) {
				String filePath = data.getStringExtra("path");
				if (XtremeTorrentFinderApplication.DEBUG) {
					Log.i(getClass().getSimpleName(), "onActivityResult --- path : " + filePath);
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

}
