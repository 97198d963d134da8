package com.belrarex.utils;

import com.belrarex.ui.NavigationDrawerAdapter;

/**
 * Holds a position, a count and a drawer section. All fields are public and can be changed.
 */
public class ItemInfo {
	
	public int position;
	public int count;
	public NavigationDrawerAdapter.DrawerSection icon;
	
	public ItemInfo(int position, int count, NavigationDrawerAdapter.DrawerSection icon) {
		this.position = position;
		this.count = count;
		this.icon=icon;
	}

	public int getCount() {
		return count;
	}

	public int getPosition() {
		return position;
	}
	
	public NavigationDrawerAdapter.DrawerSection getIcon() {
		return icon;
	}
}
