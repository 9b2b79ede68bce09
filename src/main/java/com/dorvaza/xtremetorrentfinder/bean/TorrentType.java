/*
 * Holds one torrent category for display. Its name and icon resource id are set by the
 * constructor, while its list of child entries and its url stay null until their setters are
 * called. Each child is a TorrentTypeChild with its own name, url and resource id.
 */
package com.dorvaza.xtremetorrentfinder.bean;

import java.util.ArrayList;

public class TorrentType {

	String torrentTypeName;
	ArrayList<TorrentTypeChild> items;
	String url;
	public int iconRes;
	
	public TorrentType(String torrentTypeName,int resid) {
		this.torrentTypeName = torrentTypeName;
		this.iconRes = resid;
	}
	public int getIconRes() {
		return this.iconRes;
	}

	public ArrayList<TorrentTypeChild> getItems() {
		return this.items;
	}

	public String getTorrentTypeName() {
		return this.torrentTypeName;
	}

	public String getUrl() {
		return this.url;
	}

	public void setIconRes(int iconRes) {
		this.iconRes = iconRes;
	}

	public void setItems(ArrayList<TorrentTypeChild> items) {
		this.items = items;
	}

	public void setTorrentTypeName(String torrentTypeName) {
		this.torrentTypeName = torrentTypeName;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
