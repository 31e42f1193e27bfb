/*
 * Shows stories as numbered thumbnail rows in a RecyclerView, outlines the row at currentPosition
 * and reports taps through the onItemSelected callback. Thumbnails are fetched asynchronously from
 * the active BoltBundle and kept in an LruCache shared by every view holder, so rows that come
 * back into view reuse them. Each change of selection, whether from setItems, either
 * setCurrentPosition or a tap, calls notifyDataSetChanged, which rebinds every row so the outline
 * moves.
 */
package com.altero.pugpigbolt.ui.adapter;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.LruCache;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltBundle;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.ui.util.Display;
import com.altero.pugpigbolt.util.IRunnableWith2;

import java.util.ArrayList;
import java.util.List;

public class NavigatorAdapter extends RecyclerView.Adapter<NavigatorAdapter.ViewHolder>
{
	List<Story> items = new ArrayList<>();
	final IRunnableWith2<Story, Integer> onItemSelected;
	/**
	 * No sizeOf override, so the cache counts entries rather than bytes: it keeps the 20 most
	 * recently used thumbnails, keyed by thumbnail URL.
	 */
	final LruCache<String, Drawable> cachedDrawables = new LruCache<>(20);
	int currentPosition = 0;

	public NavigatorAdapter(IRunnableWith2<Story, Integer> onItemSelected)
	{
		this.onItemSelected = onItemSelected;
	}

	@NonNull
	@Override
	public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
	{
		return new ViewHolder(parent);
	}

	@Override
	public void onBindViewHolder(@NonNull ViewHolder holder, int position)
	{
		holder.onBind(items.get(position), position);
	}

	@Override
	public int getItemCount()
	{
		return items.size();
	}

	/**
	 * Stores the caller's list by reference, not a copy, so the caller's later edits to it reach
	 * the rows only after another notify.
	 */
	public void setItems(List<Story> items, int currentPosition)
	{
		this.items = items;
		this.currentPosition = currentPosition;
		notifyDataSetChanged();
	}

	public void setCurrentPosition(int currentPosition)
	{
		this.currentPosition = currentPosition;
		notifyDataSetChanged();
	}

	/**
	 * Looks the story up by absolute URL. If it is null or not in the list, currentPosition is
	 * left as it was and nothing is redrawn.
	 */
	public void setCurrentPosition(Story current)
	{
		if (current != null) {
			String currentURI = current.getAbsoluteUrl();
			for (int i = 0; i < items.size(); i++) {
				if (currentURI.equals(items.get(i).getAbsoluteUrl())) {
					this.currentPosition = i;
					notifyDataSetChanged();
					break;
				}
			}
		}
	}

	public int getCurrentPosition()
	{
		return currentPosition;
	}

	class ViewHolder extends RecyclerView.ViewHolder
	{
		final BoltTheme.FontStyle titleFontStyle = App.getTheme().getNavigator_title_fontstyle();
		final TextView title = itemView.findViewById(R.id.title_label);
		final ImageView image;
		final ImageView placeHolderImage;
		final FrameLayout selectedHighlight;

		public ViewHolder(ViewGroup parent)
		{
			super(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_navigator_item, parent, false));

			title.setTypeface(App.getTheme().getNavigator_title_font());
			title.setTextColor(App.getTheme().getNavigator_title_text_colour());
			titleFontStyle.apply(title, 12);

			image = itemView.findViewById(R.id.image);
			placeHolderImage = itemView.findViewById(R.id.placeholder_image);
			selectedHighlight = itemView.findViewById(R.id.selected_highlight);
		}

		public void onBind(Story item, int position)
		{
			// Example: with currentPosition 2, only the third row gets the outlined background.
			// Every other row gets null, which clears an outline left behind by a recycled row.
			boolean isSelected = position == currentPosition;
			GradientDrawable selectedBackground = null;

			if (isSelected) {
				selectedBackground = new GradientDrawable();
				selectedBackground.setShape(GradientDrawable.RECTANGLE);
				// The outline uses a stroke of Display.dpToPixels(3) in the theme's selected tint
				// colour and has no fill.
				selectedBackground.setStroke(Display.dpToPixels(3), App.getTheme().getNavigator_selected_tint_colour());
			}

			// Rows are labelled with 1-based numbers, so position 0 shows "1", after the theme
			// font style's text transform.
			title.setText(titleFontStyle.transform(Integer.toString(position + 1)));
			selectedHighlight.setBackground(selectedBackground);
			placeHolderImage.setImageDrawable(App.getTheme().getNavigator_placeholder_image());

			String thumbNailURL = item.getThumbnailUrl();
			Drawable cachedDrawable = getCachedDrawable(thumbNailURL);
			if (cachedDrawable == null) {
				// The tag records which URL this ImageView wants now. The load callback compares
				// against it, so a recycled row never shows a thumbnail fetched for an earlier
				// item.
				image.setTag(thumbNailURL);
				// Cleared so a recycled row does not keep showing the previous item's thumbnail
				// while the new one loads.
				image.setImageDrawable(null);
				if (!TextUtils.isEmpty(thumbNailURL)) {
					// Posted so the request runs after layout, when getWidth and getHeight give
					// the view's real size to pass to the bundle.
					image.post(() -> {
						BoltBundle.activeBundle.getBitmapDrawable(thumbNailURL, new Size(image.getWidth(), image.getHeight()), drawable -> {
							if (thumbNailURL.equals(image.getTag())) {
								// A null result leaves the image empty and is not cached, so the
								// next bind tries the load again.
								if (drawable != null) {
									image.setImageDrawable(drawable);
									putCachedDrawable(thumbNailURL, drawable);
								}
							}
						});
					});
				}
			}
			else {
				// The tag is updated here too, so a load still pending for another URL cannot
				// overwrite this cached image.
				image.setTag(thumbNailURL);
				image.setImageDrawable(cachedDrawable);
			}
			if (onItemSelected != null) {
				// Position is captured at bind time. setCurrentPosition calls
				// notifyDataSetChanged, which rebinds every row, so each captured position is
				// renewed after every selection.
				itemView.setOnClickListener(v -> {
					onItemSelected.run(item, position);
					setCurrentPosition(position);
				});
			}
		}
	}

	/**
	 * Both cache accessors lock the adapter instance, so writes from the load callback and reads
	 * from binding are serialized.
	 */
	private synchronized void putCachedDrawable(String urlString, Drawable drawable)
	{
		cachedDrawables.put(urlString, drawable);
	}

	private synchronized Drawable getCachedDrawable(String urlString)
	{
		return cachedDrawables.get(urlString);
	}
}
