/*
 * Base list screen for pickers, built in code without a layout file. onCreate stacks a clickable
 * header row over a ListView. Subclasses fill mItems and mIcons in parallel, set the header
 * through setHeadIcon and setHeadText, and handle header clicks in onClick. listAdapter draws each
 * row with the same row layout as the header.
 */
package com.dorvaza.xtremetorrentfinder.util;

import android.app.ListActivity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvaza.xtremetorrentfinder.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of named entries with icons under a header; a click on the header calls onClick.
 */
public abstract class Picker extends ListActivity implements View.OnClickListener {

	protected final List<String> mItems = new ArrayList<String>();
	protected final List<Bitmap> mIcons = new ArrayList<Bitmap>();
	private ImageView mHeadIcon;
	private TextView mHeadText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		// Inflated with root as parent but not attached, so it gets LinearLayout params before
		// addView adds it.
		View head = LayoutInflater.from(this).inflate(R.layout.left_menu_row, root, false);
		head.setOnClickListener(this);
		mHeadIcon = (ImageView) head.findViewById(R.id.row_icon);
		mHeadText = (TextView) head.findViewById(R.id.row_title);
		root.addView(head);
		ListView list = new ListView(this);
		// ListActivity looks up its list by this id; without it, setContentView fails because no
		// list view is found.
		list.setId(android.R.id.list);
		root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		setContentView(root);
	}

	/**
	 * Works only after onCreate, since mHeadIcon is null before then.
	 */
	protected void setHeadIcon(int pResId) {
		mHeadIcon.setImageResource(pResId);
	}

	protected void setHeadText(String pText) {
		mHeadText.setText(pText);
	}

	/**
	 * Rows of icon and name.
	 */
	protected static class listAdapter extends ArrayAdapter<String> {

		/**
		 * Read by the adapter's position, so it must hold a bitmap for every name, or get throws
		 * IndexOutOfBoundsException.
		 */
		private final List<Bitmap> mRowIcons;

		public listAdapter(Context pContext, List<String> pItems, List<Bitmap> pIcons) {
			super(pContext, R.layout.left_menu_row, pItems);
			mRowIcons = pIcons;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused when the list offers one; only new rows are inflated.
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.left_menu_row, parent, false);
			}
			((ImageView) convertView.findViewById(R.id.row_icon)).setImageBitmap(mRowIcons.get(position));
			((TextView) convertView.findViewById(R.id.row_title)).setText(getItem(position));
			return convertView;
		}
	}
}
