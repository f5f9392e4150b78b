/*
 * Merges several AdapterGroups into one list. itemIds is the row order, and each entry packs a
 * 1-based group number in the high 32 bits and a position within that group below. getItem,
 * getView, getItemViewType and onItemClick decode a row's id to find its group and hand the
 * position on. Groups append ids through getItemIds, and replaceItemId swaps single rows.
 */
package app.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import java.util.ArrayList;

public class CompositeAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
	protected ArrayList<Long> itemIds = new ArrayList<Long>(8);
	protected ArrayList<AdapterGroup> groups = new ArrayList<AdapterGroup>(8);

    /**
     * Stays null until initScrollListeners runs, which returns this for chaining.
     */
    public ScrollListenerList scrollListeners;

    public CompositeAdapter initScrollListeners(){
        scrollListeners = new ScrollListenerList();
        return this;
    }

	@Override
	public int getCount() {
		return itemIds.size();
	}

	@Override
	public Object getItem(int position) {
		long id = getItemId(position);
		// Group numbers start at 1, so a high half of 0 decodes to -1 and returns null.
		int index = (int)(id >> 32) - 1;
		if (index < 0 || index >= groups.size()) { return null; }

		AdapterGroup group = groups.get(index);
		
		// The int cast keeps the low 32 bits, the row's position inside its group.
		position = (int)(id & ~(0L));
		if(position < 0){ return null; }
		
		return group.getItem(position);
	}

	public ArrayList<Long> getItemIds() {
		// Returns the live list, so groups that add ids through it change the rows directly.
		return itemIds;
	}

	@Override
	public long getItemId(int position) {
		return itemIds.get(position);
	}

	@Override
	public int getViewTypeCount() {
		// Each group is its own view type, so a recycled convertView always comes from the same
		// group.
		return groups.size();
	}

	@Override
	public int getItemViewType(int position) {
		return (int)(getItemId(position) >> 32) - 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		long id = getItemId(position);
		AdapterGroup group = groups.get((int)(id >> 32) - 1);
		return group.getView((int)(id & ~(0L)), convertView, parent);
	}

	public void clearItems() {
		// Passes false, so groups that check the flag, like DrawableGroup, keep their items.
		for(AdapterGroup group : groups){ group.clearItems(false); }
		itemIds.clear();
	}

	public static long makeItemId(int groupIndex,
			                      int itemIndex){
		// e.g. makeItemId(1, 3) gives 0x100000003.
		return ((long)groupIndex << 32) | itemIndex; 
	}
	
	public static void appendItemIds(ArrayList<Long> itemIds,
			                              int groupId,
			                              int startIndex,
			                              int endIndex){
		// endIndex acts as a count: start 2 and count 3 add positions 2, 3 and 4.
		endIndex += startIndex;
		while (startIndex < endIndex) {
			itemIds.add(((long)groupId << 32) | startIndex);
			++startIndex;
		}
	}

	public CompositeAdapter addGroup(AdapterGroup group) {
		group.adapter = this;
		groups.add(group);
        // Set after the add, so the numbering is 1-based; call this before the group makes any
        // ids.
        group.groupIndex = groups.size();
		return this;
	}

	public ArrayList<AdapterGroup> getGroups() {
		return groups;
	}

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The id is the one getItemId gave for the clicked row, and ids outside any group are
        // ignored.
        int groupIndex = (int)(id >> 32) - 1;
        if(groupIndex < 0 || groupIndex >= groups.size()){
            return;
        }

        AdapterGroup group = groups.get(groupIndex);
        group.onItemClick(parent, view, (int) (id & ~(0L)));
    }
	
	public boolean replaceItemId(Long fromItemId, Long toItemId){
		// Only the first equal id is replaced; notifyDataSetChanged is left to the caller.
		int index = itemIds.indexOf(fromItemId);
		if(index != -1){ 
			itemIds.set(index, toItemId); 
			return true; 
		} else {
			return false;
		}
	}
}
