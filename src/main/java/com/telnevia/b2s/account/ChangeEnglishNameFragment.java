/*
 * Lets the user pick or type an English name: it shows the name and sex passed as arguments,
 * fetches suggested boy and girl names, and lays each one out as a tappable label. Tapping a label
 * highlights it and copies its English part into the input; tapping the boy or girl area
 * re-renders from the cached response without a request, and the refresh button refetches.
 * Confirming posts the trimmed input as the nickName setting, then broadcasts it as a
 * REQUEST_SAVE_NAME event and closes. selectedIndex, currentSex, bean and nameLabels are shared by
 * rendering, clicks and responses.
 */
package com.telnevia.b2s.account;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.telnevia.b2s.config.ApiUrls;
import com.telnevia.b2s.R;
import com.telnevia.b2s.bean.account.EnglishNameBean;
import com.telnevia.b2s.core.BaseTitleFragment;
import com.telnevia.b2s.net.ApiCodes;
import com.telnevia.b2s.net.BaseResponse;
import com.telnevia.b2s.net.HttpRequest;
import com.telnevia.b2s.net.HttpRequest.HttpCallback;
import com.telnevia.b2s.util.AppUtils;
import com.telnevia.b2s.view.CustomTextView;
import com.telnevia.b2s.view.FlowLabelLayout;
import com.gardenor.afast.utils.DimensionPixelUtil;

import app.frame.ClickThrottle;
import app.frame.Logger2;

import java.util.LinkedList;
import java.util.List;

/**
 * Change English name
 */
public class ChangeEnglishNameFragment extends BaseTitleFragment implements HttpCallback, ApiCodes {

    
    /**
     * Serves as the page name, the visible title and the category for every Logger2.onEvent call
     * on this page.
     */
    public static final String PAGE_TITLE = "修改英文名";
    public static final int REQUEST_TIMEOUT_MS = 3500;
    /**
     * onClick returns at once while isFastClick reports true, so rapid repeat taps are dropped
     * before any branch runs.
     */
    private ClickThrottle clickGuard = new ClickThrottle();
    // girl
    public static final int SEX_GIRL = 0;
    // boy
    public static final int SEX_BOY = 1;

    /**
     * Argument keys read in initData; with no argument bundle engName stays empty and initialSex
     * stays 0, which is SEX_GIRL, so the girl side is shown.
     */
    public static final String ARG_ENG_NAME = "engName";
    public static final String ARG_ENG_NAME_SEX = "engNameSex";

    /**
     * Event code broadcast after a successful save with arg 0 and the saved name;
     * ChangeRealNameFragment sends the same code with arg 1.
     */
    public static final int REQUEST_SAVE_NAME = 3503;
    /**
     * Request codes set on each HttpRequest; onHttpOK and onHttpError compare the returned code
     * against them to tell a save from a fetch.
     */
    private static final int REQUEST_SET_NICK_NAME = 3501;
    private static final int REQUEST_FETCH_NAMES = 3502;

    
    
    private int initialSex;
    private EditText nameInput;

    
    
    
    private TextView girlNameView;

    private View labelBackground;

    // boy and girl photos
    private ImageView boyPhoto;
    private ImageView girlPhoto;
    // boy and girl selection marks
    private ImageView boySelIcon;
    private ImageView girlSelIcon;

    private FlowLabelLayout labelLayout;

    private String engName = "";
    /**
     * Last successful suggestion response, holding both the man and woman lists; showSexNames
     * returns early while it is null, so switching sex does nothing before the first fetch
     * succeeds.
     */
    EnglishNameBean bean = null;
    // name label views
    private List<CustomTextView> nameLabels = null;
    // index of the selected name label
    private int selectedIndex = -1;

    private TextView changeButton;

    /**
     * Decides label and button colours and which of the two lists a fetch displays; it is changed
     * only by applySex.
     */
    private int currentSex = SEX_BOY;

    /**
     * List shown after the latest fetch; switching sex reads from bean instead and does not update
     * this field.
     */
    List<EnglishNameBean.NameBean> list = null;
	private TextView boyNameView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built and initialised once; a later onCreateView with rootView already set
        // returns it without re-reading arguments or refetching.
        if (rootView == null) {
            
            rootView = inflater.inflate(R.layout.frg_change_english_name, null);
            
            setPageName(PAGE_TITLE);
            
            initViews();
            
            initData();
        }
        return rootView;
    }

    /**
     * Looks up every view that applySex, showNames and the click handlers touch, so it must run
     * before initData.
     */
    private void initViews() {
        resetBackground();
        setTitleText(PAGE_TITLE);
        nameInput = (EditText) findView(R.id.editTxt_english_name);

        labelBackground = findView(R.id.rl_label_bg);
        labelBackground = findView(R.id.rl_label_bg);
        changeButton = (TextView) findView(R.id.tv_change);
        boyNameView = (TextView) findView(R.id.tv_boy_name);
        girlNameView = (TextView) findView(R.id.tv_girl_name);
        boyPhoto = (ImageView) findView(R.id.iv_boy_photo);
        girlPhoto = (ImageView) findView(R.id.iv_girl_photo);
        boySelIcon = (ImageView) findView(R.id.iv_boy_sel);
        girlSelIcon = (ImageView) findView(R.id.iv_girl_sel);

        labelLayout = (FlowLabelLayout) findView(R.id.label_names);
    }

    /**
     * applySex needs the views found by initViews; it runs before the fetch so the sex colours and
     * marks are right while loading.
     */
    private void initData() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            engName = bundle.getString(ARG_ENG_NAME);
            initialSex = bundle.getInt(ARG_ENG_NAME_SEX);
        }
        applySex(initialSex);
        nameInput.setText(engName);
        fetchEnglishNames();
    }

       /**
        * Label views are reused by position from nameLabels; new ones are created only when the list
        * is longer than the cache. For example, 5 cached views and 8 names reuse views 0-4 and
        * create 3. Views are appended to labelLayout, so callers clear it first. A null list adds
        * nothing.
        */
       private void showNames(List<EnglishNameBean.NameBean> list, int sex) {
    	   // A null list hides the label area; an empty list keeps it visible but adds no labels.
    	   labelLayout.setVisibility(list == null ? View.GONE : View.VISIBLE);
        // padding
        int paddingTop = (int)DimensionPixelUtil.dip2px(getActivity(),9);
        int paddingLeft = (int)DimensionPixelUtil.dip2px(getActivity(),15);
        // realCount is how many labels this call needs, existCount how many cached views can be
        // reused.
        int realCount = list == null ? 0 : list.size();
        int existCount = nameLabels == null ? 0 : nameLabels.size();
        CustomTextView child = null;
        for (int i = 0; i < realCount; i++) {
            if (existCount > i) {
                child = nameLabels.get(i);
            } else {
                // New labels share the id tv_english_name, which routes their taps to the label
                // branch of onClick, with this fragment as listener.
                child = new CustomTextView(this.getContext());
                child.setId(R.id.tv_english_name);
                child.setPadding(paddingLeft, paddingTop, paddingLeft, paddingTop);
                child.setSingleLine();
                child.setEllipsize(TextUtils.TruncateAt.END);
                child.setOnClickListener(this);
                if (nameLabels == null) {
                    nameLabels = new LinkedList<>();
                }
                nameLabels.add(child);
            }
            // Every reused view is reset to the white background and the sex colour, which also
            // clears a highlight left from an earlier selection.
            child.setBackgroundResource(R.drawable.btn_rectangle_white);
            // Boy labels use blue 0xff1dc9f6 and all others pink 0xffff7799, the same pair
            // deselectName and applySex use.
            if (sex == SEX_BOY) {
                child.setTextColor(0xff1dc9f6);
            } else {
                child.setTextColor(0xffff7799);
            }
            EnglishNameBean.NameBean bean = list.get(i);
            // tag_first holds i, which is also the view's index in nameLabels, so deselectName can
            // find it through selectedIndex. Null entries are neither labelled nor added.
            if (bean != null) {
                child.setText(bean.en + " " + bean.zh);
                child.setTag(R.id.tag_first, i);
                child.setTag(R.id.tag_second, bean);
                labelLayout.addView(child);
            }
        }

       }

    /**
     * Restores the unselected look of the label at index using the colour of currentSex; it does
     * nothing when index is -1 or no labels exist, and otherwise expects index to be within
     * nameLabels.
     */
    private void deselectName(int index) {
        int realCount = nameLabels == null ? 0 : nameLabels.size();
        if (index == -1 || realCount == 0) {
            return;
        }
        CustomTextView child = nameLabels.get(index);
        child.setBackgroundResource(R.drawable.btn_rectangle_white);
        child.setTextColor(currentSex == SEX_BOY ? 0xff1dc9f6 : 0xffff7799);
    }

    /**
     * Sets selectedIndex to -1 without restyling the old label, so a caller that wants it restyled
     * calls deselectName first, as showSexNames does.
     */
    private void applySex(int targetSex) {
        selectedIndex = -1;
        currentSex = targetSex;
        // The literal 1 equals SEX_BOY; any other value picks the red refresh icon.
        int resId = targetSex == 1 ? R.drawable.refresh_blue : R.drawable.refresh_red;
        changeButton.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
        changeButton.setTextColor(targetSex == SEX_BOY ? 0xff1dc9f6 : 0xffff7799);
        labelBackground.setBackgroundColor(targetSex == SEX_BOY ? 0xffe1f4ff : 0xfff9e6e7);

        // selection marks
        boySelIcon.setVisibility(targetSex == SEX_BOY ? View.VISIBLE : View.INVISIBLE);
        // Each selection mark shows only for its own constant, so a sex value other than 0 or 1
        // hides both marks.
        girlSelIcon.setVisibility(targetSex == SEX_GIRL ? View.VISIBLE : View.INVISIBLE);

        // photos
        int boyPhotoResId = targetSex == SEX_BOY ? R.drawable.account_boy_photo : R.drawable.icon_boy_gray;
        int girlPhotoResId = targetSex == SEX_GIRL ? R.drawable.account_girl_photo : R.drawable.icon_girl_gray;
        boyPhoto.setImageResource(boyPhotoResId);
        girlPhoto.setImageResource(girlPhotoResId);
        // The caption of the unselected side turns grey 0xffd2d2d2.
        boyNameView.setTextColor(targetSex == SEX_BOY ? 0xff1dc9f6 : 0xffd2d2d2);
        girlNameView.setTextColor(targetSex == SEX_GIRL ? 0xffff7799 : 0xffd2d2d2);
    }

    @Override
    public void onClick(View v) {
        if(clickGuard.isFastClick())
    		return;
    	
        switch (v.getId()) {
            case R.id.tv_english_name:
            	{
            		// The tag was set to the label's position in showNames; comparing it with
            		// selectedIndex unboxes it, and tapping the already-selected label returns
            		// with no change.
            		Integer preIndex = (Integer) v.getTag(R.id.tag_first);
                
            		if (preIndex == selectedIndex) {
            			return;
            		}
            		// The old label is restyled before selectedIndex is overwritten, since
            		// deselectName locates it by that index.
            		deselectName(selectedIndex);
            		selectedIndex = preIndex;
            		// A selected label gets the filled background of the current sex and white
            		// text.
            		v.setBackgroundResource(currentSex == SEX_BOY ? R.drawable.bg_rectangle_blue_1dc9f6 :
            			R.drawable.bg_rectangle_red_ff7799);
            		((TextView) v).setTextColor(0xffffffff);
                
            		EnglishNameBean.NameBean pName = (EnglishNameBean.NameBean) v.getTag(R.id.tag_second);
            		if (pName != null) {
            			String englishName = pName.en;
            			nameInput.setText(englishName);
            			// The cursor goes to the length of the trimmed name; for an en value of
            			// "Amy " that is 3, just before the trailing space.
            			nameInput.setSelection(englishName.trim().length());
            		}
            		break;
            	}
            case R.id.editTxt_english_name:
                Logger2.onEvent(PAGE_TITLE, "输入英文名");
                log("输入英文名>>>");
                break;
            case R.id.rl_girl_name:
                Logger2.onEvent(PAGE_TITLE, "女孩英文名");
                // Sex switching re-renders from the cached bean; no request is sent.
                showSexNames(bean, SEX_GIRL);

                break;
            case R.id.rl_boy_name:
                Logger2.onEvent(PAGE_TITLE, "男孩英文名");
                showSexNames(bean, SEX_BOY);
                break;
            case R.id.tv_change:
                Logger2.onEvent(PAGE_TITLE, "换一换");
                // The highlight is cleared before refetching; the new list is drawn for currentSex
                // in onHttpOK.
                deselectName(selectedIndex);
                selectedIndex = -1;
                showLoading(true);
                fetchEnglishNames();
                break;
            case R.id.btn_ok:
                Logger2.onEvent(PAGE_TITLE, "确定");
                // The trimmed input becomes engName, which onHttpOK later sends with the save
                // event; empty input only shows a toast.
                engName = nameInput.getText().toString().trim();
                if (TextUtils.isEmpty(engName)) {
                	showToast("请输入您的英文名");
                    return;
                }
                setNickName(engName);
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    /**
     * Order matters: the old labels are removed, the old highlight is cleared while currentSex
     * still holds the old sex, applySex then switches colours and resets selectedIndex, and
     * showNames refills the layout. A null bean returns before anything changes.
     */
    private void showSexNames(EnglishNameBean bean, int sex) {
        List<EnglishNameBean.NameBean> nameList = null;
        if (bean == null) {
            return;
        }
        nameList = sex == SEX_BOY ? bean.man : bean.woman;
        labelLayout.removeAllViews();
        deselectName(selectedIndex);
        applySex(sex);
        showNames(nameList, sex);
    }

    /**
     * Saves the English name
     * @param nickName the English name to save
     */
    private void setNickName(String nickName) {
        // Sends the name as the nickName setting; the reply arrives in onHttpOK or onHttpError
        // under REQUEST_SET_NICK_NAME.
        showLoading(true);
        new HttpRequest().setCallback(this)
        	.setRequestCode(REQUEST_SET_NICK_NAME)
        	.setUrl(ApiUrls.SETTING_URL)
        	.addParam("type", "nickName")
        	.addParam("data", nickName)
        	.send(this);
    }

    /**
     * Fetches suggested English names
     */
    private void fetchEnglishNames() {
        // Loading is shown here and hidden by either response callback.
        showLoading(true);
        new HttpRequest().setCallback(this)
        	.setRequestCode(REQUEST_FETCH_NAMES)
        	.setUrl(ApiUrls.SUGGEST_NICK_NAME_URL)
        	.send(this);
    }

    @Override
    public boolean onHttpOK(String tag, BaseResponse response) {
        // response.code is matched against the request codes set when sending.
        int respCode = response.code;
        
        hideLoading();
        
        switch (respCode) {
            case REQUEST_SET_NICK_NAME:
            	
            	// Listeners receive REQUEST_SAVE_NAME with arg 0 and engName before the page
            	// closes.
            	sendEvent(REQUEST_SAVE_NAME, 0,engName);
                AppUtils.showToast("设置成功");
                
                close(true);
                break;
                
            case REQUEST_FETCH_NAMES:
                // The bean is read from the response's data field; a null result shows a toast and
                // leaves the current labels in place.
                bean = response.getBean(EnglishNameBean.class, new String[]{"data"});
                if (bean == null) {
                    showToast("获取数据失败");
                    return false;
                }
                // Only the current sex's list is drawn while bean keeps both for later switching;
                // the layout is cleared first because showNames only appends.
                list = currentSex == SEX_BOY ? bean.man : bean.woman;
                labelLayout.removeAllViews();
                showNames(list, currentSex);
                break;
            default:
                break;
        }

        return false;
    }

    @Override
    public void onHttpError(int respCode, int status, String message, Throwable throwable) {
        // Only a failed save gets a toast; a failed fetch just hides loading and keeps whatever
        // labels were shown.
        hideLoading();
        switch (respCode) {
            case REQUEST_SET_NICK_NAME:
                showToast("设置失败");
                break;
            default:
                break;
        }
    }

}
