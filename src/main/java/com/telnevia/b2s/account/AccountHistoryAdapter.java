/*
 * Holds the previously used account names for a list view. setAccounts replaces the contents and
 * redraws the list. addAccount moves a name to the front or inserts it there, and getAccounts
 * hands back the same backing list. getView inflates one row layout per recycled view and caches
 * that row's TextView in a ViewHolder stored as the view tag.
 */
package com.telnevia.b2s.account;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telnevia.b2s.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AccountHistoryAdapter extends BaseAdapter {
	private Context context;
	private List<String> accounts = new ArrayList<>(AccountCache.MAX_COUNT);

	public AccountHistoryAdapter(Context context) {
		this.context = context;
	}

	public void setAccounts(List<String> _accounts) {
		// A null argument leaves the current entries in place rather than clearing them.
		if (_accounts==null)return;
		accounts.clear();
		accounts.addAll(_accounts);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return accounts==null?0:accounts.size();
	}

	@Override
	public Object getItem(int position) {
		return accounts==null? null : accounts.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Matching uses equals and stops at the first match, so a repeated name moves to the front
	 * instead of appearing twice. The size check runs before the insert: with 11 entries and a new
	 * name, the last entry is dropped and the new one added, leaving 11. Unlike setAccounts, this
	 * method does not call notifyDataSetChanged.
	 */
	public void addAccount(String loginName){
		Iterator<String> iterator = accounts.iterator();
		while (iterator.hasNext()){
			String next = iterator.next();
			if (next.equals(loginName)) {
				iterator.remove();
				break;
			}
		}
		if (accounts.size()> AccountCache.MAX_COUNT){
			accounts.remove(accounts.size()-1);
		}
		accounts.add(0,loginName);
	}

	/**
	 * Returns the adapter's own list, so changes made through it change what the adapter shows.
	 */
	public List<String> getAccounts() {
		return accounts;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null){
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.account_history_item,parent,false);
			holder.textView = (TextView) convertView.findViewById(R.id.text);
			convertView.setTag(holder);
		}else {
			holder = (ViewHolder) convertView.getTag();
		}
		String account = accounts.get(position);
		int index = account.indexOf("");
		if (index == -1) {
			holder.textView.setText(account);
		}else {
			holder.textView.setText(account.substring(0,index));
		}
		return convertView;
	}

	private static class ViewHolder {
		public TextView textView;
	}
}
