/*
 * Group of Drawables, each shown as the background of a plain View. addDrawable creates the list
 * on first use and supports chaining. clearItems keeps the drawables unless it is passed true.
 */
package app.adapter;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import java.util.ArrayList;

/**
 * 纯Drawables
 */
public class DrawableGroup extends AdapterGroup<Drawable> {
	public DrawableGroup addDrawable(Drawable drawable) {
		if (items == null) { items = new ArrayList<Drawable>(8); }
		items.add(drawable);
		return this;
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position) { }
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// A new View is made only when nothing is recycled; otherwise the old one is reused.
			convertView = new View(parent.getContext());
		}
		// Any position out of range falls back to the first drawable, so at least one must have
		// been added.
		convertView.setBackgroundDrawable((position >= 0 && position < items.size()) ? items.get(position) : items.get(0));
		
		return convertView;
	}
	
	/**
	 * CompositeAdapter.clearItems passes false, so the drawables survive clearing the adapter.
	 */
	@Override
	public void clearItems(boolean removeCotroller){
		// 不要移除背景图片
		if(!removeCotroller){ return; }
		
		// Only a true flag reaches the base clear.
		super.clearItems(removeCotroller);
	}

}
