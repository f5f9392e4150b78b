/*
 * A group holds one kind of row for a CompositeAdapter and gives each row a long id, with its
 * groupIndex in the high 32 bits and its position in items in the low bits. addItem, addItems and
 * addItemRange work out ids from the current items.size(), so each id points at the slot the item
 * will fill. The id list is owned by the caller, and with a divider id, ids come out as item,
 * divider, item, divider. items must be non-null before any add method runs. Subclasses supply
 * getView and onItemClick.
 */
package app.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import java.util.ArrayList;

/**
 * adapter中的分组
 */
public class AdapterGroup<T> {

	public ArrayList<T> items;
    public CompositeAdapter adapter;
    /**
     * Set to groups.size() by CompositeAdapter.addGroup, so the first group gets 1 and the adapter
     * subtracts 1 when it decodes.
     */
    public int groupIndex;//adpater内部的groupIndex，CompositeAdapter用它填充itemViewType和itemId
	
	public Object getItem(int position){
		// A position past the end, or a null list, yields null and not an exception.
		if(items != null && position < items.size()){ 
			return items.get(position);
		} else {
			return null;
		}
	}
	
	public long getItemId(int position){
		return CompositeAdapter.makeItemId(groupIndex, position);
	}
	
	/**
	 * The base version ignores the flag; DrawableGroup uses it to keep its items.
	 */
	public void clearItems(boolean removeCotroller){
		if(this.items != null){ items.clear(); }
	}
	
	public long addItem(T item) {
		// The id is taken before the add, so it names the new item's index; e.g. groupIndex 2 with
		// 3 items gives (2 << 32) | 3.
		long itemId = this.getItemId(items.size());
        this.items.add(item);
		return itemId;
	}

	public void addItems( ArrayList<Long> itemIds, ArrayList<T> userInfos, Long deviderId){
		addItems(itemIds, userInfos, deviderId, false);
	}
	
	public void addItems( ArrayList<Long> itemIds, ArrayList<T> userInfos, Long deviderId, boolean isLastDevider){
		if(userInfos == null || userInfos.size() == 0){ return; }
		
		// Ids run on from the current size, so items added earlier keep their positions and ids.
		int startSize = this.items.size();
		if(deviderId != null){
			for(T userInfo : userInfos){
				itemIds.add(this.getItemId(startSize));
				itemIds.add(deviderId);
                ++startSize;
			}
			// remove(int) drops the last entry, the trailing divider, so the list ends on an item.
			if(isLastDevider){ itemIds.remove(itemIds.size() - 1); }
		} else {
			for(T userInfo : userInfos){
				itemIds.add(this.getItemId(startSize));
                ++startSize;
			}
		}

		// Items are appended only after the ids, matching the positions startSize counted.
		this.items.addAll(userInfos);
	}
	
	/**
	 * Copies userInfos from startIndex up to, but not including, endIndex, after capping endIndex
	 * at size().
	 */
	public void addItemRange( ArrayList<Long> itemIds, ArrayList<T> userInfos, Long deviderId, boolean isLastDevider, int startIndex, int endIndex){
		// Returns before capping, so an empty or reversed range adds nothing; e.g. start 2, end 9
		// over 5 items copies indices 2 to 4.
		if(userInfos == null || userInfos.size() == 0 || endIndex <= startIndex){ return; }
		
		if (endIndex > userInfos.size()) {
			endIndex = userInfos.size();
        }

		int startSize = this.items.size();
		if(deviderId != null){
			while(startIndex < endIndex){
				itemIds.add(this.getItemId(startSize));
				itemIds.add(deviderId);
				this.items.add(userInfos.get(startIndex));
				++startIndex;
                ++startSize;
			}
			if(isLastDevider){ itemIds.remove(itemIds.size() - 1); }
		} else {
			while(startIndex < endIndex){
				itemIds.add(this.getItemId(startSize));
				this.items.add(userInfos.get(startIndex));
				++startIndex;
                ++startSize;
			}
		}
	}

	
	/**
	 * Default rows do nothing on click and have no view; subclasses override.
	 */
	public void onItemClick(AdapterView<?> adapterView, View view, int position){}
	
	public View getView(int position, View convertView, ViewGroup parent) {return null;}
}
