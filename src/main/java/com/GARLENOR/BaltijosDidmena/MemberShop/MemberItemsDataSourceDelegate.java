/*
 * Callbacks telling whether every product in a batch download arrived.
 */
package com.GARLENOR.BaltijosDidmena.MemberShop;

public interface MemberItemsDataSourceDelegate {
	void itemsReceived();
	void itemsNotReceived();
}
