/*
 * Lists strings as tappable rows and reports the tapped position to an OnChoiceSelectedListener.
 * The three-argument constructor adds radio-button mode with an initial selection. In that mode a
 * tap unchecks the previously selected row's button through the RecyclerView saved on attach,
 * checks its own, and then records the new position.
 */
package com.belrarex.ui;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.belrarex.utils.MyTextView;
import com.pandasecurity.clouddrive.R;

public class SingleChoiceAdapter extends RecyclerView.Adapter<SingleChoiceAdapter.ChoiceViewHolder> {

	private String[] items;
	private OnChoiceSelectedListener listener;
	/**
	 * Saved in onAttachedToRecyclerView() for clearChecked(), which looks up the previously
	 * selected row's holder through it.
	 */
	private RecyclerView recyclerView;
	private boolean showRadio = false;
	/**
	 * Defaults to 0 with the two-argument constructor.
	 */
	private int selectedPosition;

	public SingleChoiceAdapter(OnChoiceSelectedListener listener, String[] items) {
		this.items = items;
		this.listener = listener;
	}
	
	public SingleChoiceAdapter(OnChoiceSelectedListener listener, String[] items, int selectedPosition) {
		this.items = items;
		this.selectedPosition = selectedPosition;
		this.listener = listener;
		this.showRadio = true;
	}

	@Override
	public ChoiceViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		return createItemViewHolder(viewGroup, viewType);
	}

	@Override
	public void onBindViewHolder(ChoiceViewHolder viewHolder, int position) {
		bindItem(viewHolder, position);
	}

	@Override
	public int getItemCount() {
		return items.length;
	}

	@Override
	public void onAttachedToRecyclerView(RecyclerView recyclerView) {
		super.onAttachedToRecyclerView(recyclerView);
		this.recyclerView = recyclerView;
	}

	public ChoiceViewHolder createItemViewHolder(ViewGroup group, int viewType) {
		ChoiceViewHolder viewHolder = null;
		View view;

		view = LayoutInflater.from(group.getContext()).inflate(
				R.layout.dialog_single_choice_item, group, false);
		viewHolder = new ChoiceViewHolder(view);

		return viewHolder;
	}

	public void bindItem(ChoiceViewHolder holder, int position) {
		
		String description = items [position];
		holder.descriptionView.setText(description);
		if(showRadio){
			holder.radioButton.setVisibility(View.VISIBLE);
			
			// The checked state is set from selectedPosition on every bind, so recycled rows show
			// the right choice.
			holder.radioButton.setChecked(selectedPosition == position);
		}
	}

	public class ChoiceViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

		private MyTextView descriptionView;
		private RadioButton radioButton;

		public ChoiceViewHolder(View view) {
			super(view);

			descriptionView = view
					.findViewById(R.id.dialog_single_description_tv);
			
			// showRadio is fixed by the constructor, so radioButton is left null when radio mode
			// is off.
			if(showRadio)
				radioButton = view.findViewById(R.id.dialog_single_radio);

			view.setOnClickListener(this);
		}

		@Override
		public void onClick(View view) {
			if(showRadio){
				// clearChecked() reads selectedPosition before it is overwritten below, so this
				// order matters.
				clearChecked();
				checkItem(this);
			}
			
			selectedPosition = this.getAdapterPosition();
			listener.onItemSelected(selectedPosition);
		}
	}
	
	private void clearChecked(){
		ChoiceViewHolder holder = (ChoiceViewHolder)recyclerView.findViewHolderForAdapterPosition(selectedPosition);
		// the previously selected row may be scrolled out of view
		if (holder != null) {
			holder.radioButton.setChecked(false);
		}
	}
	
	private void checkItem(ChoiceViewHolder holder){
		holder.radioButton.setChecked(true);
	}


	public static interface OnChoiceSelectedListener {
		void onItemSelected(int selectedPosition);
	}
}
