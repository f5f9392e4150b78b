/*
 * Collects pictures for an exercise submission and uploads them. The grid starts from the already
 * uploaded picture URLs in the "data" argument, or it opens the picker at once. Picked pictures
 * arrive as JSON through events 17801 and 17802, and a "+" placeholder bean is kept last while
 * fewer than 9 items exist. On confirm, a background CompressTask writes each new picture into the
 * upload directory and zips them. It then posts ACTION_ZIP_DONE, whose handler calls
 * submitHomework to send the id, a pics JSON list and the archive. A successful upload broadcasts
 * refresh events, deletes the upload directory and closes the page.
 */
package com.telnevia.b2s.teahomework;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.homework.PreviewImageAdapter;
import com.telnevia.b2s.bean.teacherhomework.HomeworkImageBean;
import com.telnevia.b2s.bean.teacherhomework.HomeworkUploadPicBean;
import com.telnevia.b2s.config.ApiUrls;
import com.telnevia.b2s.core.BaseTitleFragment;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.core.StoragePaths;
import com.telnevia.b2s.net.BaseResponse;
import com.telnevia.b2s.net.HttpRequest;
import com.telnevia.b2s.view.MeasureGridView;
import com.gardenor.afast.utils.BitmapUtils;
import com.gardenor.afast.utils.NetUtil;
import com.gardenor.afast.utils.ZipUtil;
import app.frame.JsonWrapper;
import app.frame.PageHost.IntentBuilder;
import app.frame.ViewHelper;

import java.io.File;
import java.util.ArrayList;

public class HomeworkPicSelectFragment extends BaseTitleFragment implements
		ListConstants, HttpRequest.HttpCallback {
	public static final int 		ACTION_LOAD_PICS 				= 18000;
	/** 删除 **/
	public static final int 		ACTION_DELETE_PIC 				= 18001;
	/** 退出提示确认 **/
	public static final int 		ACTION_EXIT_CONFIRM 			= 18002;
	/** 压缩完成 **/
	public static final int 		ACTION_ZIP_DONE 				= 18003;
	/** 上传 **/
	public static final int 		ACTION_UPLOAD 					= 18004;
	/** 刷新作业列表 **/
	public static final int 		ACTION_REFRESH_HOMEWORK 		= 18005;
	
	private MeasureGridView 			picGrid;
	private PreviewImageAdapter 		picAdapter;
	/**
	 * Real pictures come first and the placeholder, when present, is last; the adapter is given
	 * this same list.
	 */
	private ArrayList<HomeworkImageBean>picList 						= new ArrayList<HomeworkImageBean>();
	/**
	 * Reset at the start of each compression run; it stays null when the run had no new pictures
	 * or the zip step failed.
	 */
	private File 						zipFile;
	private String 						homeworkId;
	/** 防止多次点击 **/
	private boolean 					submitting 						= false;
	/** 加号占位图 **/
	private HomeworkImageBean 			addButtonBean;
	
	@Override
	public View onCreateView(LayoutInflater inflater,
							 ViewGroup container,
							 Bundle savedInstanceState) {
		if (rootView != null) {
			return rootView;
		}
		
		rootView = inflater.inflate(R.layout.frag_homework_exercise_select_pic, null);
		initViews();
		initData();
		return rootView;
	}

	private void initViews() {
		picGrid = findView(R.id.mGvPic);
		ViewHelper.ViewUtil.setClickListener(rootView, R.id.mBtnConfirm, this);
	}
	
	private void initData() {
		Bundle data = getArguments();
		if (data != null) {
			this.homeworkId = data.getString("id");
			// type 1 opens the picker immediately with already_count 0 and adds no pictures from
			// "data". Even so, "data" must be non-empty, because the check below closes the page
			// before this branch is reached.
			int type = data.getInt("type", 0);
			String str = data.getString("data");
			if (TextUtils.isEmpty(str)) {
				close(false);
				return;
			}
			// Each string becomes an already uploaded picture bean (type 2, picUrl set) in
			// addPicBeans.
			ArrayList<String> complete = JsonWrapper.parseList(str, String.class);
			// Registered before the picker can open so its results are received: 17801 (完成) and
			// 17802 (下一步) carry new picture JSON and 17803 closes this page.
			registerEvent(17801);
			registerEvent(17802);
			registerEvent(17803);
			
			if (type == 1) {
				new IntentBuilder(this, new ImageSelectFragment())
					.put("already_count", 0)
					.put("type", 0)
					.start();
			} else {
				addPicBeans(complete);
				ensureAddButton();
			} 
			
			// The adapter is set up after picList is filled, so the first render already includes
			// the initial pictures and placeholder.
			picAdapter = new PreviewImageAdapter(this);
			picGrid.setOnItemClickListener(new PicItemClickListener());
			picGrid.setAdapter(picAdapter);
			picAdapter.setBeans(picList);
		} else {
			close(false);
		}
	}
	
	/**
	 * A null list adds nothing. Each URL keeps its order and is marked type 2, which compressPics
	 * skips and getUploadPicInfo reports as not new.
	 */
	private void addPicBeans(ArrayList<String> urls) {
		int lens = 0;
		if (urls != null) {
			lens = urls.size();
		}
		
		HomeworkImageBean bean;
		for (int i=0; i<lens; i++) {
			bean = new HomeworkImageBean();
			bean.type = 2;
			bean.picUrl = urls.get(i);
			picList.add(bean);
		}
	}
	
	/**
	 * 确保添加图像占位图在最后一位
	 */
	private void ensureAddButton() {
		// Adds the placeholder only when fewer than 9 items exist and none is present. Example: 8
		// pictures gives 9 items with the placeholder, while 9 pictures gives none. The drawable
		// id is stored in its id field and index -1 marks it.
		if (picList.size() < 9 && addButtonBean == null) {
			addButtonBean = new HomeworkImageBean();
			addButtonBean.id = R.drawable.ic_homework_selecte_default;
			addButtonBean.type = 1;
			addButtonBean.index = -1;
			addButtonBean.isSelect = false;
			picList.add(addButtonBean);
		}
	}

	@Override
	public boolean onHttpOK(String json, BaseResponse BaseResponse) {
		hideLoading();
		
		switch (BaseResponse.code) {
		case ACTION_UPLOAD:
			// 17602 is HomeworkListInfoFragment's refresh action, so the list page reloads.
			// ACTION_REFRESH_HOMEWORK and 15501 go to whichever pages registered them.
			sendEvent(ACTION_REFRESH_HOMEWORK, 0, null);
			sendEvent(17602, 0, null);
			sendEvent(15501, 0, null);
			//提交成功后清空本地上传文件
			File uploadDir = StoragePaths.getHomeworkPicUploadDir();
			// Files written for this submission are no longer needed once it is accepted.
			StoragePaths.deleteDir(uploadDir);
			showToast("提交成功");
			close(false);
			break;
		}
		return false;
	}

	@Override
	public void onHttpError(int code, int action, String message, Throwable e) {
		hideLoading();
		switch (code) {
		case ACTION_UPLOAD:
			// A server message is shown as is; only an empty one is replaced by the fixed retry
			// text.
			if (TextUtils.isEmpty(message)) {
				message = "上传失败，请重新尝试";
			}
			showToast(message);
			break;
		}
	}

	@Override
	public void onMessage(int action, int value, Object data) {
		switch (action) {
		case 17801:
		case 17802:	//加载新的图片
			// The data must be a String holding a JSON list of HomeworkImageBean.
			String json = (String) data;
			log("handleAction >>> " + "json=" + json);
			ArrayList<HomeworkImageBean> newBeans = JsonWrapper.parseList(json, HomeworkImageBean.class);
			// The placeholder is removed before appending, so it stays last. This relies on it
			// being the final element whenever addButtonBean is set.
			if (addButtonBean != null) {
				try {
					picList.remove(picList.size() - 1);	//去掉加号占位
					addButtonBean = null;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			picList.addAll(newBeans);
			ensureAddButton();
			if (picAdapter != null) {
				picAdapter.notifyDataSetChanged();
			}
			break;
		case 17803:
			close(false);
			break;
		case ACTION_DELETE_PIC:
			// value is an index into picList. After the removal, a placeholder is added back if
			// the list dropped below 9 items without one.
			picList.remove(value);
			ensureAddButton();
			picAdapter.setBeans(picList);
			break;
		case ACTION_ZIP_DONE:
			// A nonzero value means compression failed. submitting was already cleared in
			// compressPics, so confirm can be tapped again.
			if (value != 0) {
				hideLoading();
				showToast("图片压缩失败，请重新尝试");
				break;
			}
			submitHomework();
			break;
		default:
			super.onMessage(action, value, data);
			break;
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left:
			showExitDialog();
			break;
		case R.id.mBtnCancel:
			dismissDialog(ACTION_EXIT_CONFIRM);
			break;
		case R.id.mBtnOk:
			close(false);
			break;
		case R.id.mBtnConfirm:
			// The flag is set below and cleared at the end of compressPics, so it blocks repeated
			// taps only while compression runs.
			if (submitting) {
				return;
			}
			
			// An empty list, or one holding only the placeholder, means there is nothing to
			// submit.
			if (picList.size() == 0 
				|| (picList.size() == 1&& picList.get(0) == addButtonBean)) {
				showToast("请选择要提交的图片");
			} else {
				submitting = true;
				showLoading(true);
				// Image decoding and zipping run off the UI thread; the result returns through
				// ACTION_ZIP_DONE.
				new Thread(new CompressTask()).start();
			}
			break;
		default:
			super.onClick(v);
			break;
		}
	}
	
	
	/**
	 * Each bean that is neither the placeholder (type 1) nor already uploaded (type 2) is saved
	 * under homeworkId + "_" + its picList index plus the extension from bean.name, or ".jpg".
	 * Example: id "h7", index 3 and name "IMG.png" give "h7_3.png". With no new pictures, no
	 * archive is built and success is reported, so only the pics list is sent.
	 */
	private void compressPics() {
		boolean isZip = false;
		boolean zipFailed = false;
		zipFile = null;
		ArrayList<String> newNames = new ArrayList<String>();
		File uploadDir = StoragePaths.getHomeworkPicUploadDir();
		if (!uploadDir.exists()) {
			uploadDir.mkdirs();
		}
		
		for (int i=0; i<picList.size(); i++) {
			HomeworkImageBean bean = picList.get(i);
			if (bean == null) {
				continue;
			}
			if (bean.type == 1 || bean.type == 2) {	//占位图 已上传的图
				continue;
			}
			
			File input = new File(bean.path);
			String fileType = ".jpg";
			String name;
			
			name = homeworkId + "_" + String.valueOf(i);
			if (!TextUtils.isEmpty(bean.name)) {
				try {
					// A name without a dot gives index -1 and substring throws; the exception is
					// caught, so ".jpg" remains.
					int index = bean.name.lastIndexOf(".");
					fileType = bean.name.substring(index, bean.name.length());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}			
			// The stored name is read later by getUploadPicInfo, so the server list and the
			// archive entries match.
			bean.newFileName = name + fileType;
			newNames.add(bean.newFileName);
			
			log("fileType >>> " + bean.newFileName);
			
			BitmapUtils.saveBitmap2Local(StoragePaths.
					getHomeworkPicUploadFile(bean.newFileName), 
					BitmapUtils.getSmallBitmap(input.getPath()), 90);
			isZip = true;
		}
		
		if (isZip) {
			// Any earlier archive is deleted first, so an old file cannot pass the exists() check
			// below.
			zipFile = new File(StoragePaths.getRootDir(), "homework.zip");
			if (zipFile.exists()) {
				zipFile.delete();
			}
			
			File dir = StoragePaths.getHomeworkPicUploadDir();
			
			try {
				// Only the names written in this run are passed, not the whole directory listing.
				ZipUtil.zip(zipFile, dir, newNames.toArray(new String[newNames.size()]));
			} catch (Exception e) {
				e.printStackTrace();
				zipFailed = true;
			}
			
			// An exception or a missing archive both count as failure; zipFile is then nulled so
			// no archive is attached.
			if (!zipFailed && zipFile.exists()) {
				log("压缩成功 >>>");
			} else {
				log("压缩失败 >>>");
				zipFailed = true;
				zipFile = null;
			}
		}
		
		submitting = false;
		// Value 0 means success and 1 means failure; onMessage receives it as ACTION_ZIP_DONE.
		sendMessage(ACTION_ZIP_DONE, zipFailed ? 1 : 0, null, 0);
	}
	
	private void submitHomework() {
		// When offline, the loading shown since confirm is hidden and nothing is sent.
		if (!NetUtil.checkNet(rootView.getContext())) {
			showToast("网络异常，请检查你的网络状况");
			hideLoading();
			return;
		}
		
		showLoading(true);
		HttpRequest httpRequest = new HttpRequest();
		httpRequest.setCallback(this);
		httpRequest.setRequestCode(ACTION_UPLOAD).addParam("id", this.homeworkId)
									.addParam("pics", getUploadPicInfo())
									.setUrl(ApiUrls.HOMEWORK_DEST_EXERCISES_SUBMIT_URL);
		
		// zipFile is reset on each compression, so it is null unless this run produced an archive.
		if (zipFile != null) {
			// If attaching the archive throws, the error is printed and the request is still sent
			// without the file.
			try {
				httpRequest.getParams().putFile("file", zipFile);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		httpRequest.send(this);
	}
	
	/**
	 * 封装图片信息，新上传区分开
	 */
	public String getUploadPicInfo() {
		// Skips the placeholder and keeps picList order. Entries without picUrl report newFileName
		// with isNew 1; the rest report picUrl with isNew 0. Example: [uploaded "a", new saved as
		// "h7_1.jpg", placeholder] yields two entries, ("a", 0) and ("h7_1.jpg", 1).
		int lens = picList == null ? 0 : picList.size();
		HomeworkImageBean bean;
		HomeworkUploadPicBean uploadBean;
		
		ArrayList<HomeworkUploadPicBean> beans = new ArrayList<HomeworkUploadPicBean>();
		
		for (int i=0; i<lens; i++) {
			bean = picList.get(i);
			if (bean == null || bean.type == 1) {	//过滤占位图
				continue;
			}
			
			uploadBean = new HomeworkUploadPicBean();
			if (TextUtils.isEmpty(bean.picUrl)) {	//新上传图片
				uploadBean.name = bean.newFileName;
				uploadBean.isNew = 1;
			} else {
				uploadBean.name = bean.picUrl;
				uploadBean.isNew = 0;
			}
			beans.add(uploadBean);
		}
		
		log("getUploadPicInfo >>> " + JsonWrapper.toJsonString(beans));
		return JsonWrapper.toJsonString(beans);
	}
	
	@Override
	public boolean onBackPressed() {
		showExitDialog();
		// Returning true consumes the back key; leaving the page goes through the dialog's ok
		// button instead.
		return true;
	}
	
	protected void showExitDialog() {
		if (rootView == null) {
			return;
		}
		
		android.view.View dialogView = View.inflate(rootView.getContext(), R.layout.dialog_homework_work_exit, null);
		ViewHelper.ViewUtil.setText(dialogView, R.id.mTvTitle, "努力完成吧");
		ViewHelper.ViewUtil.setText(dialogView, R.id.mTvContent, "作业还没有提交哦，确定要离开么？");
		// The dialog is registered under ACTION_EXIT_CONFIRM, the same id the cancel button
		// dismisses.
		showDialog(ACTION_EXIT_CONFIRM, dialogView, false, R.style.NormalDialog);
	}
	
	/**
	 * 图片选择点击每一景
	 */
	private class PicItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			HomeworkImageBean bean = picList.get(position);
			if (bean == null) {
				return;
			}
			
			// Each real picture's index is set to its 1-based position, and their count, without
			// the placeholder, is passed as already_count. Example: 3 pictures plus placeholder
			// give indexes 1 to 3 and already_count 3.
			if (bean.type == 1) {	//加号
				int lens = picList.size();
				if (addButtonBean != null) {
					lens -= 1;
				}
				for (int i=0; i<lens; i++) {
					bean = picList.get(i);
					if (bean != null) {
						bean.index = i+1;
					}
				}
				
				new IntentBuilder(HomeworkPicSelectFragment.this, new ImageSelectFragment())
					.put("already_count", lens)
					.put("type", 1)
					.start();
			} else {	//大图预览
				// The preview gets a copy without the placeholder. Since the placeholder is last,
				// a real picture's position is the same index in the copy, and it is passed as
				// "id".
				ArrayList<HomeworkImageBean> beans = new ArrayList<HomeworkImageBean>();
				beans.addAll(picList);
				
				try {
					if (addButtonBean != null) {
						beans.remove(beans.size() - 1);	//去掉占位图
					}
					new IntentBuilder(HomeworkPicSelectFragment.this, new ImagePreviewFragment())
						.put("data", JsonWrapper.toJsonString(beans))
						.put("id", position)
						.start();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	private class CompressTask implements Runnable {
		@Override
		public void run() {
			// Locking on the class object makes compression runs wait for each other, even across
			// fragment instances that share the upload directory.
			synchronized (HomeworkPicSelectFragment.class) {
				compressPics();
			}
		}
	}
}
