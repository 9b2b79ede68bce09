/*
 * Binds torrent results to list rows and filters them by title. items is the list shown and also
 * the one handed to ArrayAdapter, while arraylist keeps a full copy that filter rebuilds items
 * from; setItems replaces both. getView fills a row only from what a TorrentFeedBO already holds,
 * and updateView, called separately with a row and its item, either reveals the detail fields or
 * first fetches them in the background. The shared static DataContainer.selectedTorrentsType picks
 * the label beside the rating value.
 */
package com.dorvaza.xtremetorrentfinder.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Html;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvaza.xtremetorrentfinder.R;
import com.dorvaza.xtremetorrentfinder.datacontainer.DataContainer;
import com.cymetec.frpd.parser.helper.TorrentFeedBO;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CustomTorrentsListAdapter extends ArrayAdapter<TorrentFeedBO> {

	private int mLayoutId;
	private Context mContext;
	List<TorrentFeedBO> items;

	/**
	 * Unfiltered copy of the items; filter reads from it and writes to items, so clearing items
	 * never loses entries.
	 */
	private ArrayList<TorrentFeedBO> arraylist;

	public CustomTorrentsListAdapter(Context context, int layoutId,
			int textViewResourceId, List<TorrentFeedBO> objects) {
		super(context, textViewResourceId, objects);
		this.mContext = context;
		this.mLayoutId = layoutId;
		this.items = objects;
		arraylist = new ArrayList<TorrentFeedBO>();
		// Copies the elements rather than keeping the reference, since filter clears items and
		// must still have the originals to restore.
		arraylist.addAll(items);
	}

	public int getCount() {
		return items.size();
	}

	public List<TorrentFeedBO> getItems() {
		return items;
	}

	// Getter For item
	public TorrentFeedBO getItem(int index) {
		return items.get(index);
	}

	/**
	 * Swaps the shown list and resets the unfiltered copy to match; it does not call
	 * notifyDataSetChanged, so the caller must for the list to redraw.
	 */
	public void setItems(List<TorrentFeedBO> items) {
		this.items = items;
		arraylist.clear();
		arraylist.addAll(items);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View v = convertView;
		final View itemView;
		// Inflates only when the list offers no recycled row; a recycled row keeps its old texts
		// until each is overwritten below.
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) this.mContext
					.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(mLayoutId, null);
		}
		itemView = v;
		final TorrentFeedBO torrentItem = getItem(position);
		TextView title = (TextView) itemView.findViewById(R.id.torrent_title);
		if (title != null) {
			title.setText(torrentItem.title);
		}
		TextView rating = (TextView) itemView
				.findViewById(R.id.torrent_rating_value);
		if (rating != null) {
			rating.setText(torrentItem.rating);
		}

		// Type 2 labels the value "Rating:", type 3 "Added:"; any other value leaves the label as
		// inflated or as a recycled row last set it.
		if(DataContainer.selectedTorrentsType==2){
			TextView cat = (TextView) itemView.findViewById(R.id.torrent_rating);
			cat.setText("Rating:");
		}else if(DataContainer.selectedTorrentsType==3){
			TextView cat = (TextView) itemView.findViewById(R.id.torrent_rating);
			cat.setText("Added:");
		}
		TextView torrenWebsiteLinkValue = (TextView) itemView
				.findViewById(R.id.torrent_website_link_value);
		torrenWebsiteLinkValue.setAutoLinkMask(Linkify.WEB_URLS);

		// Tapping the link text opens torrentItem.link with an ACTION_VIEW intent, so the system
		// picks the app that handles that URI.
		torrenWebsiteLinkValue.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(torrentItem.link));
				mContext.startActivity(i);
			}
		});
		if (torrenWebsiteLinkValue != null) {
			torrenWebsiteLinkValue.setText(Html.fromHtml("<a href='"
					+ torrentItem.link + "'>Click</a>"));
		}
		TextView date = (TextView) itemView.findViewById(R.id.torrent_date);
		// A row with no pubDate hides the date view rather than showing stale text from a recycled
		// row.
		if (date != null && torrentItem.pubDate != null) {
			date.setText(torrentItem.pubDate);
			date.setVisibility(View.VISIBLE);
		} else {
			date.setVisibility(View.GONE);
		}
		TextView size = (TextView) itemView
				.findViewById(R.id.torrent_size_value);
		if (size != null) {
			size.setText(torrentItem.sizeUnit);
		}
		TextView seeders = (TextView) itemView
				.findViewById(R.id.torrent_seeders_value);
		if (seeders != null) {
			seeders.setText(torrentItem.seeds);
		}
		TextView leechers = (TextView) itemView
				.findViewById(R.id.torrent_leechers_value);
		if (leechers != null) {
			leechers.setText(torrentItem.leachers);
		}

		// The toolbar is hidden and given a -50 bottom margin each time a row is bound, so
		// recycled rows always start collapsed.
		final View toolbar = v.findViewById(R.id.toolbar);
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) toolbar.getLayoutParams();
		layoutParams.bottomMargin = -50;
		toolbar.setVisibility(View.GONE);
		return itemView;
	}

	/**
	 * Expects itemView to be a row already bound by getView and torrentItem to be the item shown
	 * in it. A null or empty sizeUnit is taken to mean the details were never loaded, so a fetch
	 * starts; otherwise the *_dialog views are simply swapped for the value views.
	 */
	public void updateView(final TorrentFeedBO torrentItem, final View itemView,
			final int position) {
		if (torrentItem.sizeUnit == null
				|| torrentItem.sizeUnit.equalsIgnoreCase("")) {
			// Details not loaded yet: fetch them in the background
			AsyncTask<String, Integer, String> detailsTask = new AsyncTask<String, Integer, String>() {

				@Override
				protected void onPreExecute() {

				}

				@Override
				protected String doInBackground(String... params) {
					String result = "";
					try {
						// The parser fills in the tapped item itself; the list, which filter may
						// change meanwhile on the UI thread, is not touched here. On IOException the
						// item stays as it was and result is still "".
						DataContainer
								.getSelectedParser(mContext)
								.parseHTML_MenuOfVerifiedTorrentsDetails(torrentItem);
					} catch (IOException e) {
					}
					return result;
				}

				@Override
				protected void onProgressUpdate(Integer... values) {
					super.onProgressUpdate(values[0]);
				}

				@Override
				protected void onPostExecute(final String result) {
					// Runs on the UI thread, so views can be changed here; the *_dialog views are
					// hidden and the values shown even when the fetch failed.
					itemView.findViewById(R.id.torrent_size_value_dialog)
							.setVisibility(View.GONE);
					itemView.findViewById(R.id.torrent_size_value)
							.setVisibility(View.VISIBLE);
					itemView.findViewById(R.id.torrent_seeders_dialog)
							.setVisibility(View.GONE);
					itemView.findViewById(R.id.torrent_seeders_value)
							.setVisibility(View.VISIBLE);
					itemView.findViewById(R.id.torrent_leechers_dialog)
							.setVisibility(View.GONE);
					itemView.findViewById(R.id.torrent_leechers_value)
							.setVisibility(View.VISIBLE);
					// These fields are read from torrentItem, which doInBackground filled in.
					TextView date = (TextView) itemView
							.findViewById(R.id.torrent_date);
					if (date != null) {
							date.setText(torrentItem.pubDate);
					}
					 if(torrentItem.sizeUnit == null && torrentItem.pubDate != null && torrentItem.pubDate.contains(",")){
							// Size is taken from the second comma-separated part of pubDate:
							// "Added 2d, Size 1.4 GB" gives "1.4 GB". A pubDate with no comma
							// leaves the size empty.
							torrentItem.sizeUnit = torrentItem.pubDate.split(",")[1].replace("Size", "").trim();
					 }
					TextView size = (TextView) itemView
							.findViewById(R.id.torrent_size_value);
					if (size != null) {
						size.setText(torrentItem.sizeUnit);
					}
					TextView seeders = (TextView) itemView
							.findViewById(R.id.torrent_seeders_value);
					if (seeders != null) {
						seeders.setText(torrentItem.seeds);
					}
					TextView leechers = (TextView) itemView
							.findViewById(R.id.torrent_leechers_value);
					if (leechers != null) {
						leechers.setText(torrentItem.leachers);
					}
				}

				@Override
				protected void onCancelled() {

				}
			};
			detailsTask.execute("");
		} else {
			itemView.findViewById(R.id.torrent_size_value_dialog)
					.setVisibility(View.GONE);
			itemView.findViewById(R.id.torrent_size_value)
					.setVisibility(View.VISIBLE);
			itemView.findViewById(R.id.torrent_seeders_dialog)
					.setVisibility(View.GONE);
			itemView.findViewById(R.id.torrent_seeders_value)
					.setVisibility(View.VISIBLE);
			itemView.findViewById(R.id.torrent_leechers_dialog)
					.setVisibility(View.GONE);
			itemView.findViewById(R.id.torrent_leechers_value)
					.setVisibility(View.VISIBLE);
		}
	}

	// Filters the items by title, case-insensitively
	public void filter(String charText) {
		// charText must not be null. Lower-casing both sides with the default locale makes the
		// match case-insensitive: with titles "Ubuntu ISO" and "Debian", filter("iso") leaves only
		// "Ubuntu ISO", and filter("") restores both.
		charText = charText.toLowerCase(Locale.getDefault());
		// Clears the list shared with ArrayAdapter in place, then refills it from arraylist, so
		// order follows the unfiltered copy.
		items.clear();
		if (charText.length() == 0) {
			items.addAll(arraylist);
		} else {
			for (TorrentFeedBO wp : arraylist) {
				if (wp.title.toLowerCase(Locale.getDefault()).contains(
						charText)) {
					items.add(wp);
				}
			}
		}
		notifyDataSetChanged();
	}
}
