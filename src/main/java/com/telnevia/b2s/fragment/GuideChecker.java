package com.telnevia.b2s.fragment;

import com.telnevia.b2s.bean.UserBean;

import z.store.ConfigStore.PrefsStore;

/**
 * The guide of the course page (ForeignTeacherFragment), checked each time its list is shown and
 * when a guide closes: a student outside the system who has not finished the multi-class guide
 * (MultiGuideFragment, key_multi_guide) is shown it once per run of the app.
 */
class GuideChecker {

	private static boolean multiGuideShown;

	static void check(ForeignTeacherFragment page) {
		if (multiGuideShown || !UserBean.isOutSideSystem()) {
			return;
		}
		if (PrefsStore.getBoolean(ForeignTeacherFragment.KEY_MULTI_GUIDE, ForeignTeacherFragment.KEY_MULTI_GUIDE)) {
			return;
		}
		multiGuideShown = true;
		page.checkMultiGuide();
	}
}
