/*
 * Inflates the account permission-check layout only on the first onCreateView call and keeps it in
 * rootView, so later calls return the same view; its init methods are empty and every click is
 * passed to the base class.
 */
package com.telnevia.b2s.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telnevia.b2s.R;
import com.telnevia.b2s.core.BaseTitleFragment;
import com.telnevia.b2s.core.ListConstants;

public class AccountCheckFragment extends BaseTitleFragment implements ListConstants {
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.frag_acc_check_permissions, null);

			initViews();
			
			initData();
		}
		
		return rootView;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		}
		
		super.onClick(v);
	}
	
	private void initViews() {
		
	}
	private void initData() {
		
	}
}
