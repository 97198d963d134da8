/*
 * Feeds a RecyclerView navigation drawer in which position 0 is an account header and every other
 * position is an ItemInfo row for one drawer section. The header shows the stored account's names
 * and email. When the account has a company and AppConfig.hideCompanyLogo is off, it also shows a
 * logo file from app storage. Rows are highlighted when their section equals selectedSection.
 * Tapping a row tags the view with its section, updates the selection, rebinds everything and
 * notifies the hosting Activity through OnDrawerItemSelectedListener, and setSelectedSection()
 * lets the host move the highlight directly.
 */
package com.belrarex.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.belrarex.AppConfig;
import com.belrarex.cache.SessionStore;
import com.belrarex.model.ItemDetails;
import com.belrarex.utils.AppUtils;
import com.belrarex.utils.ItemInfo;
import com.belrarex.utils.MyTextView;
import com.pandasecurity.clouddrive.R;

import java.io.File;
import java.util.ArrayList;

public class NavigationDrawerAdapter extends
		RecyclerView.Adapter<NavigationDrawerAdapter.NavigationViewHolder> {

	/**
	 * The values match the positions that sectionForPosition() maps from.
	 */
	public enum DrawerSection {
		FILES(0), FAVORITES(1), SEARCH(2), SETTINGS(3);

		private int value;

		private DrawerSection(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	private Context context;
	private OnDrawerItemSelectedListener listener;
	/**
	 * getItemCount() counts the whole list, but index 0 is never read because the header takes
	 * that slot; every other element must be an ItemInfo.
	 */
	private ArrayList items;
	private DrawerSection selectedSection = DrawerSection.FILES;

	public NavigationDrawerAdapter(Context context, ArrayList items) {
		this.context = context;

		this.items = items;

		// An Activity host must implement the listener or construction fails. Any other context
		// leaves listener null, so taps then only tag the view.
		if (context instanceof Activity) {
			Activity activity = (Activity) context;
			try {
				listener = (OnDrawerItemSelectedListener) activity;
			} catch (ClassCastException e) {
				throw new ClassCastException(activity.toString()
						+ " must implement OnDrawerItemSelectedListener");
			}
		}
	}
	
	/**
	 * Positions 1-3 map to their sections; any other value, including the header's 0, yields
	 * FILES.
	 */
	public static DrawerSection sectionForPosition(int position){
		DrawerSection section;
		
		switch (position) {
		case 1:
			section = DrawerSection.FAVORITES;
			break;
		case 2:
			section = DrawerSection.SEARCH;
			break;
		case 3:
			section = DrawerSection.SETTINGS;
			break;
		default:
			section = DrawerSection.FILES;
			break;
		}
		
		return section;
	}

	@Override
	public NavigationViewHolder onCreateViewHolder(ViewGroup viewGroup,
			int viewType) {
		return createItemViewHolder(viewGroup, viewType);
	}

	@Override
	public void onBindViewHolder(NavigationViewHolder viewHolder, int position) {
		bindItemView(viewHolder, position);
	}

	@Override
	public int getItemViewType(int position) {
		// Type 0 is the header and 1 a navigation row; createItemViewHolder() and the holder
		// constructor rely on these values.
		return isHeaderPosition(position) ? 0 : 1;
	}

	private boolean isHeaderPosition(int position) {
		return position == 0;
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	public NavigationViewHolder createItemViewHolder(ViewGroup group, int viewType) {
		NavigationViewHolder viewHolder = null;
		View view;

		if (viewType == 0) {
			view = LayoutInflater.from(group.getContext()).inflate(
					R.layout.navigation_drawer_header, group, false);
			viewHolder = new NavigationViewHolder(view, viewType);
		} else {
			view = LayoutInflater.from(group.getContext()).inflate(
					R.layout.navigation_drawer_item, group, false);
			viewHolder = new NavigationViewHolder(view, viewType);
		}

		return viewHolder;
	}

	public void bindItemView(NavigationViewHolder holder, int position) {
		if (holder.viewType == 0) {
			ItemDetails item = SessionStore.getAccount(context);
			if (item != null) {
				holder.nameView.setText(item.getFirstName());
				holder.lastNameView.setText(item.getLastName());
				holder.emailView.setText(item.getEmail());

				// The logo needs a non-empty company, the config flag off and the file present;
				// otherwise the header's logo view is left as it is.
				if (!"".equalsIgnoreCase(item.getCompany())
						&& !AppConfig.hideCompanyLogo) {
					File storage = AppUtils.getStorageDirectory(context);
					File dire = new File(storage, "panda/.Company_logo");
					File imageFile = new File(dire, "androidcompanywatermark.png");
					if (imageFile.exists()) {
						Drawable d = Drawable.createFromPath(imageFile.getAbsolutePath());

						holder.logoView.setImageDrawable(d);
					}

				}

			}
		} else {
			ItemInfo navItem = (ItemInfo) items.get(position);

			// Selection is recomputed on every bind so that recycled views do not keep a stale
			// highlight.
			if (selectedSection == navItem.getSection()) {
				holder.itemView.setSelected(true);
			} else {
				holder.itemView.setSelected(false);
			}

			holder.titleView.setText(navItem.getTitleId());
			holder.iconView.setImageResource(navItem.getIconId());

			// Applies the drawer tint to every row icon.
			holder.iconView.setColorFilter(ContextCompat
					.getColor(context, R.color.tint_navigation_drawer));
		}
	}

	public class NavigationViewHolder extends RecyclerView.ViewHolder implements
			View.OnClickListener {

		private int viewType;
		private MyTextView titleView;
		private ImageView iconView;

		private ImageView logoView;
		private MyTextView nameView;
		private MyTextView lastNameView;
		private MyTextView emailView;

		public NavigationViewHolder(View view, int viewType) {
			super(view);

			// Only the views for the given type are looked up, so the other type's fields stay
			// null; only rows, not the header, receive clicks.
			if (viewType == 0) {
				this.viewType = 0;
				

				logoView = view.findViewById(R.id.navigation_company_logo);
				nameView = view
						.findViewById(R.id.navigation_edittext_name);
				lastNameView = view
						.findViewById(R.id.navigation_edittext_lastname);
				emailView = view
						.findViewById(R.id.navigation_edittext_email);
			} else {
				this.viewType = 1;

				titleView = view
						.findViewById(R.id.navigation_drawer_item_text);
				iconView = view
						.findViewById(R.id.navigation_drawer_item_icon);

				view.setOnClickListener(this);
			}
		}

		@Override
		public void onClick(View v) {

			int position = getAdapterPosition();

			// getAdapterPosition() returns NO_POSITION (-1) while the adapter is updating, and the
			// range check drops such taps.
			if (position >= 0 && position < items.size()) {
				v.setTag(((ItemInfo) items.get(position)).getSection());

				// Rebinding before notifying means the highlight already reflects the tap when the
				// listener runs.
				if (listener != null) {
					selectedSection = ((ItemInfo) items.get(position)).getSection();
					notifyDataSetChanged();
					
					listener.onDrawerItemSelected(v);
				}
			}
		}
	}

	public static interface OnDrawerItemSelectedListener {
		void onDrawerItemSelected(View view);
	}

	/**
	 * Rebinds every row so the highlight moves without a tap.
	 */
	public void setSelectedSection(DrawerSection section) {
		this.selectedSection = section;
		notifyDataSetChanged();
	}
}
