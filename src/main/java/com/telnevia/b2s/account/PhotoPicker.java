/*
 * Gets a photo from the camera or the gallery, can crop it to a square, and leaves the result in
 * imageFile. setImageFile must be called first: it sets imageFile and derives tempFile beside it,
 * and every external app is told to write into tempFile. The host starts each intent through
 * startForResult and must pass the results back to onActivityResult. That method moves tempFile
 * onto imageFile, falls back to a bitmap in the result intent, or starts the crop step.
 * showPopupMenu offers camera, album and, optionally, delete, and routes each tap through onClick.
 */
package com.telnevia.b2s.account;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.telnevia.b2s.R;
import com.telnevia.b2s.util.PermissionUtil;
import com.gardenor.afast.utils.BitmapUtils;
import com.gardenor.afast.utils.FileProviderUtils;

import app.frame.PageHost;
import app.frame.ViewHelper;

import java.io.File;

public class PhotoPicker implements View.OnClickListener, ViewHelper {

	public static final int REQUEST_PICK_BASE   = 18700;
	public static final int REQUEST_CROP_BASE   = 18701;
	/**
	 * These codes, not the two base values, are the ones sent to host.startForResult and matched
	 * in onActivityResult.
	 */
	public static final int REQUEST_CAMERA 		= 100;
	public static final int REQUEST_PICK_LEGACY = 101;
	public static final int REQUEST_CROP 		= 102;
	public static final int REQUEST_DELETE 		= 103;
	public static final int REQUEST_PICK 		= 104; // 4.4系统以上(KITKAT)选择图片

	public static final String IMAGE_FILE_NAME = "image.jpg";

	public File   imageFile;
	public File 	 tempFile;

	private PageHost host;
	private int outputWidth = 480;
	private int outputHeight = 480;
	public PopupWindow popupMenu;

	/**
	 * In the legacy gallery path, only cropMode 0 adds the 1:1 aspect and output-size extras; any
	 * other value leaves the crop shape to the gallery app.
	 */
	public int cropMode = 0;
	private   boolean cropEnabled = true;

	public PhotoPicker(PageHost host) {
		this.host = host;
	}

	public PhotoPicker setCropMode(int mode) {
		cropMode = mode;
		return this;
	}

	public PhotoPicker setCropEnabled(boolean enabled) {
		cropEnabled = enabled;
		return this;
	}

	public void setOutputSize(int w, int h) {
		outputWidth = w;
		outputHeight = h;
	}

	public void setImageFile(File outputFile) {
		imageFile = outputFile;
		if (outputFile == null) {
			tempFile = null;
		} else {
			// tempFile is the output path plus ".1", so /d/a.jpg gives /d/a.jpg.1. The parent
			// directory is created so that external apps can write there.
			tempFile = new File(outputFile.getAbsolutePath() + ".1");
			File dir = outputFile.getParentFile();
			if (dir != null && !dir.exists()) {
				dir.mkdirs();
			}
		}
	}

	public void deleteImageFile(){
		if (imageFile != null && imageFile.exists()){
			imageFile.delete();
		}
	}

	private boolean moveTempToTarget() {
		try {
			// Needs both files to be set and tempFile to exist. An existing imageFile is deleted
			// first, and true is returned once the rename has been attempted.
			if (tempFile != null && imageFile != null && tempFile.exists()) {
				if (imageFile.exists())
					imageFile.delete();
				tempFile.renameTo(imageFile);
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Returns 0 when imageFile now holds the final image. Returns 1 when the request was handled
	 * but a crop was started or nothing usable came back. Returns 2 for codes this class did not
	 * issue. resultCode is not read; success is judged by whether tempFile exists.
	 */
	public int onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_CAMERA:
				// A camera shot moved into imageFile is then cropped from imageFile back into
				// tempFile, so the final image arrives later under REQUEST_CROP.
				if (moveTempToTarget()) {
					if (cropEnabled) {
						startCrop(imageFile);
						return 1;
					}
					return 0;
				}
				return 1;

			case REQUEST_PICK_LEGACY:
				if (moveTempToTarget()) {
					return 0;
				}
				// Reached only when no output file was written; the "data" bitmap extra is then
				// saved to imageFile instead.
				if (saveThumbnail(data)) {
					return 0;
				}
				return 1;

			case REQUEST_CROP: {
				if (moveTempToTarget()) {
					return 0;
				}
				if (saveThumbnail(data)) {
					return 0;
				}
				return 1;
			}
			case REQUEST_PICK: { // 4.4以上系统KITKAT
				// The picked content URI is turned into a file path. If no such file exists on
				// disk, no crop is started and the caller still gets 1.
				if (imageFile != null && data != null) {
					String path = getRealPathFromUri(host.getActivity().getContentResolver(), data.getData());
					if (!TextUtils.isEmpty(path)){
						startCrop(new File(path));
					}
				}
				return 1;
			}
			default:
				return 2;
		}
	}

	/**
	 * 保存缩略图(太小)
	 */
	private boolean saveThumbnail(Intent data) {
		// The !tempFile.exists() check limits this to results that wrote no output file, where
		// only the small bitmap extra is available.
		if (tempFile != null && !tempFile.exists() && imageFile != null && data != null) {
			try {
				Bitmap bmp = data.getParcelableExtra("data");
				if (bmp == null){
					return false;
				}else{
					BitmapUtils.saveBitmap2Local(imageFile, bmp);
				}
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}
		return false;
	}

	public void startCamera() {
		// When the permission check returns true, the camera is not opened.
		if (PermissionUtil.checkFragmentPermissions(host, new int[]{18921}))
			return;
		// A leftover tempFile is removed so that moveTempToTarget cannot mistake an old file for
		// this capture.
		if (tempFile != null && tempFile.exists())
			tempFile.delete();
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The camera gets a FileProvider URI for tempFile, so setImageFile must have run first.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProviderUtils.getUriForFile(host.getContext(), tempFile));
		host.startForResult(intent, REQUEST_CAMERA);
	}

	@SuppressLint("InlinedApi")
	public void startPick() {
		if (PermissionUtil.checkFragmentPermissions(host, new int[]{18931}))
			return;
		if (tempFile != null && tempFile.exists())
			tempFile.delete();
		Intent intent = new Intent();
		int curRequest = REQUEST_PICK_LEGACY;

		// Android 4.4以上
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT ||
				(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT &&
						(Build.MANUFACTURER != null && (Build.MANUFACTURER.compareToIgnoreCase("vivo") == 0 ||
						Build.MANUFACTURER.compareToIgnoreCase("xiaomi") == 0)))) {

			// 小米手机Action是固定的
			if (Build.MANUFACTURER.compareToIgnoreCase("xiaomi") ==0) {
				intent.setAction(Intent.ACTION_PICK);
			}else {
				intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
			}

			intent.setType("image/*");
			curRequest = REQUEST_PICK;
		} else { // KITKAT以下
			intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile));
			intent.putExtra("crop", "true");
			intent.setAction(Intent.ACTION_PICK);
			if (cropMode == 0) {
				// aspectX aspectY 是宽高的比例
				intent.putExtra("aspectX", 1);
				intent.putExtra("aspectY", 1);
				// outputX,outputY 是剪裁图片的宽高
				intent.putExtra("outputX", outputWidth);
				intent.putExtra("outputY", outputHeight);
			}
		}
		host.startForResult(intent, curRequest);
	}

	/**
	 * 图片裁剪
	 */
	private void startCrop(File url) {
		if (tempFile != null && tempFile.exists())
			tempFile.delete();
		Intent intent = new Intent("com.android.camera.action.CROP");
		FileProviderUtils.setIntentDataAndType(host.getContext(), intent, "image/*", url, true);
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX,outputY 是剪裁图片的宽高
		intent.putExtra("outputX", outputWidth);
		intent.putExtra("outputY", outputHeight);
		// return-data false makes the crop app write to the EXTRA_OUTPUT file, so REQUEST_CROP
		// normally ends in moveTempToTarget.
		intent.putExtra("return-data", false);
		intent.putExtra("noFaceDetection", true);
		intent.putExtra("scale", true);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile));
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());

		host.startForResult(intent, REQUEST_CROP);

	}

	/**
	 * Reads the first column of the first row only, returns that path only if the file exists, and
	 * always closes the cursor.
	 */
	private static String queryPath(Cursor cursor, String[] columns) {
		try {
			if (cursor != null && cursor.moveToFirst()) {
				return checkPathExists(cursor.getString(cursor.getColumnIndex(columns[0])));
			}
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			ViewUtil.close(cursor);
		}
		return null;
	}

	private static String checkPathExists(String path) {
		try {
			if (!TextUtils.isEmpty(path)) {
				if ((new File(path)).exists()) {
					return path;
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Tries three lookups in order and returns the first path that exists on disk, or null if none
	 * does.
	 */
	public static String getRealPathFromUri(ContentResolver contentResolver, Uri uri) {
		if (uri == null) {
			return null;
		}

		String[] columns = new String[]{MediaStore.Images.Media.DATA};
		String path;

		// 以:分割，有时会有前缀
		try {
			// 取得真实的路径
			String wholeID = DocumentsContract.getDocumentId(uri);
			String[] splits = wholeID.split(":");
			if (splits != null && splits.length > 1) {
				String id = splits[1];
				Cursor cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						columns, MediaStore.Images.Media._ID + "=?", new String[]{id}, null);
				if ((path = queryPath(cursor, columns)) != null) {
					return path;
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}

		try {
			// Second try: asks the URI's own provider for the DATA column.
			Cursor cursor = contentResolver.query(uri, columns, null, null, null);
			if ((path = queryPath(cursor, columns)) != null) {
				return path;
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}

		// Last try: treats the URI path itself as a file path.
		return checkPathExists(uri.getPath());
	}

	// 弹窗选择拍照和相册
	public void showPopupMenu(boolean showDel, View view) {
		View contentView = View.inflate(host.getActivity(), R.layout.pop_photo_menu, null);
		if (showDel) {
			ViewUtil.setVisibility(contentView, R.id.tv_delete, View.VISIBLE);
			ViewUtil.setVisibility(contentView, R.id.line, View.VISIBLE);
			ViewUtil.setClickListener(contentView, R.id.tv_delete, this);
		}
		ViewUtil.setClickListener(contentView, R.id.tv_camera, this);
		ViewUtil.setClickListener(contentView, R.id.tv_album, this);
		ViewUtil.setClickListener(contentView, R.id.mRlMenu, this);
		ViewUtil.setClickListener(contentView, R.id.bt_cancle, this);
		contentView.startAnimation(AnimationUtils.loadAnimation(host.getActivity(), R.anim.fade_in));
		LinearLayout ll_popup = (LinearLayout) contentView.findViewById(R.id.ll_popup);
		ll_popup.startAnimation(AnimationUtils.loadAnimation(host.getActivity(), R.anim.push_bottom_in_yiyue));
		// The PopupWindow is built once and then reused; only its content view is inflated again
		// on each call.
		if (popupMenu == null) {
			popupMenu = new PopupWindow(host.getActivity());
			popupMenu.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
			popupMenu.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
			popupMenu.setBackgroundDrawable(new BitmapDrawable());
			popupMenu.setFocusable(true);
			popupMenu.setOutsideTouchable(true);
		}
		popupMenu.setContentView(contentView);
		// 显示PopupWindow
		popupMenu.showAtLocation(view, Gravity.BOTTOM, 0, 0);
		popupMenu.update();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.tv_camera:
				startCamera();
				if (popupMenu.isShowing())
					popupMenu.dismiss();
				break;
			case R.id.tv_album:
				startPick();
				if (popupMenu.isShowing())
					popupMenu.dismiss();
				break;
			case R.id.tv_delete:
				// Delete removes no file here; it only sends REQUEST_DELETE to the host.
				host.sendMessage(REQUEST_DELETE, 0, null, 0);
				if (popupMenu.isShowing())
					popupMenu.dismiss();
				break;
			case R.id.bt_cancle:
				if (popupMenu != null && popupMenu.isShowing()) {
					popupMenu.dismiss();
				}
				break;
			case R.id.mRlMenu:
				if (popupMenu.isShowing())
					popupMenu.dismiss();
				break;

		}
	}

}
