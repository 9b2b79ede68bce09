/*
 * Holds one entry under a torrent category: a display name, the url it points to and a resource
 * id, all three set together by the constructor and each replaceable through its own setter.
 */
package com.dorvaza.xtremetorrentfinder.bean;

public class TorrentTypeChild {

	String torrentTypeChildName;
	String url;
	int resID;

	public TorrentTypeChild(String torrentTypeChildName, String url,
							int resId) {
		this.torrentTypeChildName = torrentTypeChildName;
		this.url = url;
		this.resID = resId;
	}

	public int getResID() {
		return this.resID;
	}

	public String getTorrentTypeChildName() {
		return this.torrentTypeChildName;
	}

	public String getUrl() {
		return this.url;
	}

	public void setResID(int resId) {
		this.resID = resId;
	}

	public void setTorrentTypeChildName(String torrentTypeChildName) {
		this.torrentTypeChildName = torrentTypeChildName;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
