/*
 * Supplies an expandable side menu of torrent types: each TorrentType is a group and its getItems
 * list holds the child rows, both drawn from the left_menu_row layout with an icon and a name. One
 * child, picked by the selectedGroup and selectedChild pair, is marked selected; both start at 0,
 * so the first child of the first group is highlighted until a setter changes them.
 */
package com.dorvaza.xtremetorrentfinder.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvaza.xtremetorrentfinder.R;
import com.dorvaza.xtremetorrentfinder.bean.TorrentType;
import com.dorvaza.xtremetorrentfinder.bean.TorrentTypeChild;

import java.util.ArrayList;

public class TorrentTypesExpandableAdapter extends BaseExpandableListAdapter {

	ArrayList<TorrentType> groups;
	Context context;
	private int selectedChild=0;
	private int selectedGroup=0;

	public TorrentTypesExpandableAdapter(Context context,
			ArrayList<TorrentType> groups) {
		this.groups = groups;
		setSelectedChildAndParent();
		this.context = context;
	}

	private void setSelectedChildAndParent() {
		
	}

	public TorrentTypeChild getChild(int groupPosition, int childPosition) {
		return groups.get(groupPosition).getItems().get(childPosition);
	}

	/**
	 * Ids are plain positions and hasStableIds reports false, so the list does not rely on ids
	 * surviving a change to groups.
	 */
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	public View getChildView(final int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.left_menu_row, null);
		}
		ImageView icon = (ImageView) convertView.findViewById(R.id.row_icon);
		icon.setImageResource(groups.get(groupPosition).getItems()
				.get(childPosition).getResID());
		TextView title = (TextView) convertView.findViewById(R.id.row_title);
		title.setText(groups.get(groupPosition).getItems().get(childPosition)
				.getTorrentTypeChildName());
		// Child rows pad their inner child_parent view by 10 pixels on the left, while group rows
		// pad the whole row.
		convertView.findViewById(R.id.child_parent).setPadding(10, 0, 0, 0);
		
		// Only the row whose group and child both match is marked; for selectedGroup 1 and
		// selectedChild 2 that is the third child of the second group. The else branch clears the
		// mark so a recycled row does not keep it.
		if(groupPosition==selectedGroup && childPosition==selectedChild){
			Log.i("AAADDADDADDADAD", "selected value group : "+selectedGroup+"   child : "+selectedChild);
			convertView.findViewById(R.id.child_parent).setSelected(true);
		}else{
			convertView.findViewById(R.id.child_parent).setSelected(false);
		}
		return convertView;
	}

	public int getChildrenCount(int groupPosition) {
		return groups.get(groupPosition).getItems().size();
	}

	public TorrentType getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	public int getGroupCount() {
		return groups.size();
	}

	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.left_menu_row, null);
		}
		ImageView icon = (ImageView) convertView.findViewById(R.id.row_icon);
		icon.setImageResource(groups.get(groupPosition).getIconRes());
		TextView title = (TextView) convertView.findViewById(R.id.row_title);
		title.setText(groups.get(groupPosition).getTorrentTypeName());
		convertView.setPadding(10, 0, 0, 0);
		return convertView;
	}

	public boolean hasStableIds() {
		return false;
	}

	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	public int getSelectedChild() {
		return selectedChild;
	}

	/**
	 * Setting either index does not redraw; the new highlight shows when rows are next bound, for
	 * example after notifyDataSetChanged.
	 */
	public void setSelectedChild(int selectedChild) {
		this.selectedChild = selectedChild;
	}

	public int getSelectedGroup() {
		return selectedGroup;
	}

	public void setSelectedGroup(int selectedGroup) {
		this.selectedGroup = selectedGroup;
	}
}
