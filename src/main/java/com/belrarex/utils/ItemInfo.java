package com.belrarex.utils;

import com.belrarex.ui.NavigationDrawerAdapter;

/**
 * A drawer entry: its title string, its icon drawable and its section. All fields are public and can
 * be changed.
 */
public class ItemInfo {
	
	public int titleId;
	public int iconId;
	public NavigationDrawerAdapter.DrawerSection section;
	
	public ItemInfo(int titleId, int iconId, NavigationDrawerAdapter.DrawerSection section) {
		this.titleId = titleId;
		this.iconId = iconId;
		this.section=section;
	}

	public int getIconId() {
		return iconId;
	}

	public int getTitleId() {
		return titleId;
	}
	
	public NavigationDrawerAdapter.DrawerSection getSection() {
		return section;
	}
}
