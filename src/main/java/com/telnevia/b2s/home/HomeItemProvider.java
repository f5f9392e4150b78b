/*
 * Supplies the home screen's item list for the current user session. When clearOtherData is set,
 * buildItems adds one empty placeholder and getItemType reports TYPE_SINGLE. Otherwise it adds
 * five store items in a fixed order and getItemType reports TYPE_FULL. The user id comes from
 * PrefKeys.UserSession.
 */
package com.telnevia.b2s.home;

import com.telnevia.b2s.home.data.AccountMsgStore;
import com.telnevia.b2s.home.data.HomeStore;
import com.telnevia.b2s.home.data.ProgressStore;
import com.telnevia.b2s.home.data.SentenceStore;
import com.telnevia.b2s.home.data.TaskStore;
import com.telnevia.b2s.home.store.PrefKeys;

import java.util.ArrayList;

import z.data.BaseItems;
import z.data.Session;
import app.frame.ViewHelper;

public class HomeItemProvider extends Session implements ViewHelper {

    public static final int TYPE_SINGLE = 1;
    /**
     * Shifting 1 left by two gives 4, which keeps this value distinct from TYPE_SINGLE.
     */
    public static final int TYPE_FULL = TYPE_SINGLE << 2;

    @Override
    protected String getUserId() {
        return PrefKeys.UserSession.getUserId();
    }

    /**
     * 创建item
     */
    @Override
    protected void buildItems(ArrayList<Item> results, boolean clearOtherData) {
        // Items are appended in this order, after whatever results already holds.
        if (clearOtherData) {
            results.add(new BaseItems.Empty());
        } else {
            results.add(new HomeStore.Item()); //用户信息展示
            results.add(new SentenceStore.Item());//经典句展示
            results.add(new AccountMsgStore.Item()); //账户消息展示
            results.add(new ProgressStore.Item()); //课程进度展示
            results.add(new TaskStore.Item()); //每日任务列表
        }
    }

    @Override
    protected int getItemType(boolean clearOtherData) {
        // Must agree with buildItems, because the same flag chooses between the one-item list and
        // the five-item list.
        return clearOtherData ? TYPE_SINGLE : TYPE_FULL;
    }
}
