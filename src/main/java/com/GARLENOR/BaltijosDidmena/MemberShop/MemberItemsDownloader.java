/*
 * Downloads the products in a batch that are not yet cached and counts each reply. It notifies its
 * delegate once every started request has answered.
 */
package com.GARLENOR.BaltijosDidmena.MemberShop;

import org.json.JSONObject;

public class MemberItemsDownloader implements MemberItemDataSourceDelegate {
	MemberItemsDataSourceDelegate delegate = null;
	protected int itemsToDownload = 0;
	protected int itemsDownloaded = 0;
	protected int itemsNotDownloaded = 0;

	/**
	 * Returns the number of requests started. When all ids are cached that number is 0, isComplete
	 * holds as 0 <= 0, and the delegate is notified before this returns. The counters are never
	 * reset, so each instance serves one batch.
	 */
	public int downloadItems(String[] items, MemberAPI api, MemberItemsDataSourceDelegate delegate) {
		this.delegate = delegate;
		for (String oxid : items) {
			if (MemberItemDataSource.item(oxid) == null) {
				itemsToDownload++;
				MemberItemDataSource.downloadItem(oxid, api, this);
			}
		}
		if (isComplete()) {
			returnToDelegate();
		}
		return itemsToDownload;
	}

	@Override
	public void itemDataReceived(String oxid, JSONObject item) {
		itemsDownloaded++;
		if (isComplete()) {
			returnToDelegate();
		}
	}

	@Override
	public void itemDataNotReceived(String oxid) {
		itemsNotDownloaded++;
		if (isComplete()) {
			returnToDelegate();
		}
	}

	protected boolean isComplete() {
		return (itemsToDownload <= itemsDownloaded + itemsNotDownloaded);
	}

	protected void returnToDelegate() {
		if (delegate != null) {
			// Example: 3 requests with 2 successes and 1 failure produce itemsNotReceived after
			// the third reply.
			if (itemsToDownload == itemsDownloaded) {
				delegate.itemsReceived();
			} else {
				delegate.itemsNotReceived();
			}
		}
	}
}
