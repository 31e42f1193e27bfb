/*
 * Shows strings as checkable rows that can be dragged into a new order, keeping three parallel
 * caller-owned lists (labels, values and checked flags) aligned by index. The constructor attaches
 * an ItemTouchHelper to the given RecyclerView. Its callback sends each drag step to onItemMove,
 * and the start and end of a drag to the row's ItemTouchHelperViewHolder hooks, which change its
 * background. Taps toggle the checked flag in place, but the last checked row cannot be unchecked.
 * The final order and selection are read back from the public lists.
 */
package com.altero.pugpigbolt.ui.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.altero.pugpigbolt.App;

import java.util.Collections;
import java.util.List;

/**
 * Custom adapter for use with a {@link RecyclerView}. Items can be checked and reordered by long-press drag and drop.
 */
public class RecyclerSelectableOrderableListAdapter extends RecyclerView.Adapter<RecyclerSelectableOrderableListAdapter.ItemViewHolder>
{
	/**
	 * items, values and itemsChecked need equal sizes. Each reorder swaps all three at the same
	 * indices, and taps edit itemsChecked in place, so the caller's own lists always hold the
	 * current order and selection.
	 */
	public final List<String> items;
	public final List<String> values;
	public final List<Boolean> itemsChecked;
	public final String tag;
	private final Context context;
	private final ItemTouchHelper reorderTouchCallback;
	private final int textBackgroundColour;
	private final int textColour;
	private final Typeface typeFace;

	public RecyclerSelectableOrderableListAdapter(@NonNull Context context,
	                                              @NonNull RecyclerView parentRecyclerView,
	                                              @NonNull String tag,
	                                              @NonNull List<String> items,
	                                              @NonNull List<String> values,
	                                              @NonNull List<Boolean> itemsChecked,
	                                              @NonNull Typeface typeFace,
	                                              @ColorInt int textColour,
	                                              @ColorInt int textBackgroundColour)
	{
		this.context = context;
		this.tag = tag;
		this.items = items;
		this.values = values;
		this.itemsChecked = itemsChecked;
		this.textColour = textColour;
		this.typeFace = typeFace;
		this.textBackgroundColour = textBackgroundColour;

		// Attaching here makes this adapter govern dragging on the given RecyclerView. The
		// callback keeps a reference back to the adapter to apply moves.
		reorderTouchCallback = new ItemTouchHelper(new SimpleItemTouchHelperCallback(this));
		reorderTouchCallback.attachToRecyclerView(parentRecyclerView);
	}

	@NonNull
	@Override
	public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
	{
		// The platform multiple-choice row is a CheckedTextView with id text1, which
		// ItemViewHolder looks up.
		View view = LayoutInflater.from(parent.getContext())
		                          .inflate(android.R.layout.simple_list_item_multiple_choice, parent, false);

		return new ItemViewHolder(view, context,textBackgroundColour);
	}

	@Override
	public void onBindViewHolder(@NonNull ItemViewHolder holder, int position)
	{
		holder.textView.setText(items.get(position));
		holder.textView.setTextColor(textColour);
		holder.textView.setTypeface(typeFace);
		// Tint and row background come from the app theme on every bind, while text colour and
		// typeface come from the constructor.
		holder.textView.setCheckMarkTintList(ColorStateList.valueOf(App.getTheme()
		                                                               .getSettings_list_row_tint_colour()));
		holder.textView.setBackgroundColor(App.getTheme().getSettings_list_row_backgroundColour());
		// Setting the checked state on each bind overwrites whatever a recycled row showed for its
		// previous item.
		holder.textView.setChecked(itemsChecked.get(position));

		holder.textView.setOnClickListener(v ->
		                                   {
			                                   // Reads the holder's position at click time, not the
			                                   // bound position, because a drag may have moved this
			                                   // row since it was bound.
			                                   int position1 = holder.getAdapterPosition();
			                                   boolean checked = itemsChecked.get(position1);

			                                   // Checking is always allowed; unchecking only when another
			                                   // item stays checked, so at least one remains selected.
			                                   if (!checked || hasEnoughCheckedItems())
			                                   {
				                                   itemsChecked.set(position1, !checked);
				                                   holder.textView.setChecked(itemsChecked.get(position1));
			                                   }
		                                   });
	}

	/**
	 * Called by the touch helper as a drag crosses rows. Swapping all three lists at the same
	 * indices keeps each label with its value and checked flag. For example, dragging row 0 over
	 * row 1 turns [A, B] into [B, A] in every list. Returning true tells the helper the move was
	 * applied.
	 */
	boolean onItemMove(int fromPosition, int toPosition)
	{
		Collections.swap(items, fromPosition, toPosition);
		Collections.swap(values, fromPosition, toPosition);
		Collections.swap(itemsChecked, fromPosition, toPosition);
		notifyItemMoved(fromPosition, toPosition);
		return true;
	}

	@Override
	public int getItemCount()
	{
		return items.size();
	}

	/* ---------------- Private Methods ------------------------ */

	/**
	 * Determine whether we have enough selected items in the list already.
	 *
	 * @return if there are already 2 or more selected items
	 */
	private boolean hasEnoughCheckedItems()
	{
		int checkedCount = 0;
		// Stops at the second checked flag found. [true, false, true] returns true at index 2,
		// while [false, true] ends with a count of 1 and returns false, so the click handler
		// refuses to uncheck that only checked item.
		for (Boolean item : itemsChecked)
		{
			if (item)
			{
				checkedCount++;

				if (checkedCount > 1)
				{
					return true;
				}
			}
		}

		return false;
	}

	/* ---------------- Classes & Interfaces ------------------------ */

	public interface ItemTouchHelperViewHolder
	{
		/**
		 * Called when the {@link ItemTouchHelper} first registers an item as being moved or swiped.
		 */
		void onItemSelected();
		/**
		 * Called when the {@link ItemTouchHelper} has completed the move or swipe, and the active
		 * item state should be cleared.
		 */
		void onItemClear();
	}

	/**
	 * Links ItemTouchHelper to the adapter: a long press starts a vertical drag, swiping is off,
	 * and each move is passed to onItemMove.
	 */
	public static class SimpleItemTouchHelperCallback extends ItemTouchHelper.Callback
	{
		private final RecyclerSelectableOrderableListAdapter mAdapter;

		SimpleItemTouchHelperCallback(RecyclerSelectableOrderableListAdapter adapter)
		{
			mAdapter = adapter;
		}

		@Override
		public boolean isLongPressDragEnabled()
		{
			return true;
		}

		@Override
		public boolean isItemViewSwipeEnabled()
		{
			return false;
		}

		@Override
		public int getMovementFlags(RecyclerView recyclerView,
									RecyclerView.ViewHolder viewHolder)
		{
			// Only up and down drags are allowed, and swipe flags of 0 mean a row can never be
			// swiped away.
			final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
			final int swipeFlags = 0;
			return makeMovementFlags(dragFlags, swipeFlags);
		}

		@Override
		public boolean onMove(RecyclerView recyclerView,
							  RecyclerView.ViewHolder source,
							  RecyclerView.ViewHolder target)
		{
			// Moves are only allowed between rows of the same view type. This adapter does not
			// override getItemViewType, so every row has the same type and any two rows can swap.
			if (source.getItemViewType() != target.getItemViewType())
			{
				return false;
			}

			return mAdapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
		}

		@Override
		public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction)
		{
			// Not supported
		}

		@Override
		public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState)
		{
			// With swiping off, any non-idle state here is a drag starting, so the row is told to
			// show its drag highlight.
			if (actionState != ItemTouchHelper.ACTION_STATE_IDLE)
			{
				if (viewHolder instanceof ItemTouchHelperViewHolder)
				{
					ItemTouchHelperViewHolder itemViewHolder = (ItemTouchHelperViewHolder) viewHolder;
					itemViewHolder.onItemSelected();
				}
			}

			super.onSelectedChanged(viewHolder, actionState);
		}

		@Override
		public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder)
		{
			// Runs once the drag is over, so the row puts back its normal background.
			super.clearView(recyclerView, viewHolder);

			if (viewHolder instanceof ItemTouchHelperViewHolder)
			{
				ItemTouchHelperViewHolder itemViewHolder = (ItemTouchHelperViewHolder) viewHolder;
				itemViewHolder.onItemClear();
			}
		}
	}

	/**
	 * Each row resolves the theme's selectableItemBackground once and keeps the resource id, which
	 * onItemClear reapplies after a drag.
	 */
	static class ItemViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder
	{
		final CheckedTextView textView;
		final int backgroundResourceId;
		final int textBackgroundColour;

		ItemViewHolder(@NonNull View itemView, @NonNull Context context, @ColorInt int textBackgroundColour)
		{
			super(itemView);

			textView = itemView.findViewById(android.R.id.text1);

			TypedValue outValue = new TypedValue();
			context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
			backgroundResourceId = outValue.resourceId;
			textView.setBackgroundResource(backgroundResourceId);
			textView.setClickable(true);
			textView.setFocusable(true);

			this.textBackgroundColour = textBackgroundColour;
		}

		@Override
		public void onItemSelected()
		{
			// The drag highlight is the row background colour at alpha 200 out of 255, so it is
			// slightly see-through.
			itemView.setBackgroundColor(Color.argb(200, Color.red(textBackgroundColour), Color.green(
			  textBackgroundColour), Color.blue(textBackgroundColour)));
		}

		@Override
		public void onItemClear()
		{
			itemView.setBackgroundResource(backgroundResourceId);
			itemView.setBackgroundColor(textBackgroundColour);
		}
	}
}
