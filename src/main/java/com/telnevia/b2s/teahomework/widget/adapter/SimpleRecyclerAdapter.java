/*
 * Base RecyclerView adapter whose subclasses only fill a row in convert. Rows use either one fixed
 * layout or, when a ViewTypeResolver is given, the layout id the resolver returns for each item;
 * getItemViewType passes that id to onCreateViewHolder as the view type. Binding also attaches the
 * optional click listener.
 */
package com.telnevia.b2s.teahomework.widget.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public abstract class SimpleRecyclerAdapter<T> extends RecyclerView.Adapter {
	private List<T>			items;
	private LayoutInflater			inflater;
	private int	layoutRes;
	private OnItemClickListener clickListener;
	private ViewTypeResolver<T> typeResolver;

	public SimpleRecyclerAdapter(Context context, List<T> items, int layoutRes) {
		this.items = items;
		this.layoutRes = layoutRes;
		this.inflater = LayoutInflater.from(context);
	}

	public SimpleRecyclerAdapter(Context context, List<T> items, ViewTypeResolver<T> typeResolver) {
		// In this mode -1 is never inflated, because createItemViewHolder replaces it with the
		// view type.
		this(context, items, -1);
		this.typeResolver = typeResolver;
	}

	// With a type resolver, the view type is the layout resource to inflate
	@NonNull
	public ItemViewHolder createItemViewHolder(@NonNull ViewGroup parent, int viewType) {
		if (typeResolver != null) {
			layoutRes = viewType;
		}
		View view = inflater.inflate(layoutRes, parent, false);
		return new ItemViewHolder(view);
	}

	@Override
	public int getItemViewType(int position) {
		if (typeResolver != null) {
			// The resolver must return a layout resource id, since that id is inflated directly.
			return typeResolver.resolveType(items.get(position));
		}
		return super.getItemViewType(position);
	}

	protected abstract void convert(ItemViewHolder holder, T item, int position);

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	public void bindItem(@NonNull ItemViewHolder holder, int position){
		this.convert(holder, items.get(position), position);
		if (clickListener != null) {
			// A new listener is set on every bind so the reported position matches the item just
			// bound; a listener set later reaches only rows bound afterwards.
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					clickListener.onItemClick(position);
				}
			});
		}
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		this.clickListener = listener;
	}

	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
		bindItem((ItemViewHolder) holder, position);
	}

	@NonNull
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		return createItemViewHolder(parent, viewType);
	}
}
