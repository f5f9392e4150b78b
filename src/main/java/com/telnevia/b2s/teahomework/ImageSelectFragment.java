/*
 * Shows the device's images in a 4-column grid and lets the user select some, possibly on top of
 * images already picked earlier. A MediaStore cursor loader fills allImages and a single "全部照片"
 * folder, sorted newest first. The loader runs again on every resume and on event 19001. Selection
 * and count changes come back through imageSelectCallback. The selection leaves as JSON through
 * sendEvent with REQUEST_PREVIEW or REQUEST_OK, and the page then closes. The camera path checks
 * permission, writes the photo to a temp file through a FileProvider URI, then adds the file to
 * the gallery so the next load lists it.
 */
package com.telnevia.b2s.teahomework;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telnevia.b2s.R;
import com.telnevia.b2s.homework.ImageFolderAdapter;
import com.telnevia.b2s.homework.ImagePickerAdapter;
import com.telnevia.b2s.bean.teacherhomework.HomeworkImageBean;
import com.telnevia.b2s.bean.teacherhomework.ImageFolderBean;
import com.telnevia.b2s.core.BaseTitleFragment;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.teahomework.widget.ImageFolderView;
import com.telnevia.b2s.teahomework.widget.adapter.SpacingItemDecoration;
import com.telnevia.b2s.util.PermissionUtil;
import com.telnevia.b2s.view.CustomButton;
import com.gardenor.afast.utils.FileProviderUtils;
import app.frame.JsonWrapper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 图片选择界面
 */
public class ImageSelectFragment extends BaseTitleFragment implements
    ImagePickerAdapter.CameraClickListener, ListConstants,
    ImageFolderView.FolderSelectListener {

  /**
   * Codes start at 17800: REQUEST_OK is 17801, REQUEST_PREVIEW 17802, REQUEST_BACK 17803 and
   * LOADER_ID 17804. The first three are sent as event "what" values.
   */
  public static final int REQUEST_PREVIEW_BASE = 17800;
  public static final int REQUEST_OK = REQUEST_PREVIEW_BASE + 1;// 完成请求代码 返回 事件响应
  public static final int REQUEST_PREVIEW = REQUEST_PREVIEW_BASE + 2;// 图片预览界面请求码
  public static final int REQUEST_BACK = REQUEST_PREVIEW_BASE + 3;// 返回
  public static final int LOADER_ID = REQUEST_PREVIEW_BASE + 4;
  public static final String EXTRA_RESULT = "EXTRA_RESULT";
  public static final String ALREADY_COUNT = "already_count";
  // 类型
  public static final int TYPE_NORMAL = 0;
  public static final int TYPE_OTHER = 1;
  /**
   * updateConfirmButton enables the button only for totals from 1 to 9, and its label shows a
   * fixed "/9".
   */
  public static final int MAX_SELECT_COUNT = 9;// 最多选择图片的个数
  private static final int REQUEST_CODE_PERMISSION = 88;// 权限申请请求码
  private static final int REQUEST_CODE_CAPTURE = 99;
  private ImagePickerAdapter imageAdapter;
  private ImageFolderAdapter folderAdapter;
  /**
   * Set by openCamera and read after the capture returns, in onActivityResult and
   * addImageToGallery.
   */
  private Uri photoUri;// 拍照的uri
  private File photoFile;
  /**
   * Read from the ALREADY_COUNT argument. It is added to the adapter's count for the button label
   * and passed to the adapter as setExistingCount.
   */
  private int alreadyCount;// 前一个界面已经选择的图片个数
  // 视图
  private RecyclerView imageRecyclerView;
  private TextView folderNameView;
  private CustomButton previewButton;
  private ImageFolderView folderView;
  // 数据
  private boolean showCamera = false;
  private List<HomeworkImageBean> selectedImages = new ArrayList<>();
  private List<HomeworkImageBean> allImages = new ArrayList<>();// 所有的图片
  private List<ImageFolderBean> folders = new ArrayList<>();
  private int type = TYPE_NORMAL;
  // / 图片的选择事件
  private ImagePickerAdapter.SelectionListener imageSelectCallback = new ImagePickerAdapter
      .SelectionListener() {
    @Override
    public void onCountChanged(int count) {
      // For example, 2 images picked earlier plus 3 selected here gives a label of "下一步(5/9)".
      updateConfirmButton(count + ImageSelectFragment.this.alreadyCount);
    }

    @Override
    public void onSelectionChanged(List<HomeworkImageBean> list) {
      // Replaces the reference with the adapter's list. That list is what gets serialized on exit
      // and pruned after each load.
      selectedImages = list;
    }
  };
  private
  LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks =
      new LoaderManager.LoaderCallbacks() {
        // The columns are read by position: 0 path, 1 display name, 2 date added (also the sort
        // key), 3 id, 4 thumbnail magic, 5 bucket name.
        private final String[] projection = new String[] {
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media.DATE_ADDED,
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.MINI_THUMB_MAGIC,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME};

        @Override
        @NonNull
        public Loader<Cursor> onCreateLoader(int i, @Nullable Bundle bundle) {
          // Queries all external images with no filter, newest DATE_ADDED first.
          return new CursorLoader(rootView.getContext(),
              MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
              projection, null, null,
              projection[2] + " DESC");
        }

        @Override
        public void onLoadFinished(@NonNull Loader loader, Object data) {
          populateFolders(loader, (Cursor) data);
        }

        @Override
        public void onLoaderReset(@NonNull Loader loader) {

        }

        public void populateFolders(@NonNull Loader<Cursor> cursorLoader,
                                    Cursor cursor) {
          // A null cursor leaves the previous images and folders unchanged.
          if (cursor != null) {
            ArrayList<HomeworkImageBean> images = new ArrayList<>();
            if (showCamera) {
              images.add(new HomeworkImageBean());
            }
            // Rebuilt on every load: the folder list is cleared and holds only the "全部照片" entry,
            // with an empty path, which receives every image.
            folders.clear();
            ImageFolderBean folderItem = new ImageFolderBean();
            folderItem.setName("全部照片");
            folderItem.setPath("");
            folders.add(folderItem);
            if (cursor.getCount() > 0) {
              // The do/while sits behind the count check, so moveToFirst always has a row to land
              // on.
              cursor.moveToFirst();
              do {
                String path = cursor.getString(
                    cursor.getColumnIndexOrThrow(projection[0]));
                String name = cursor.getString(
                    cursor.getColumnIndexOrThrow(projection[1]));
                long dateTime = cursor.getLong(
                    cursor.getColumnIndexOrThrow(projection[2]));
                int id = cursor.getInt(
                    cursor.getColumnIndexOrThrow(projection[3]));
                String thumbPath = cursor.getString(
                    cursor.getColumnIndexOrThrow(projection[4]));
                String dirName = cursor.getString(
                    cursor.getColumnIndexOrThrow(projection[5]));
                HomeworkImageBean imageBean = new HomeworkImageBean();
                imageBean.setPath(path);
                imageBean.setName(name);
                imageBean.setDate(dateTime);
                imageBean.setId(id);
                imageBean.setThumbPath(thumbPath);
                imageBean.setFolderName(dirName);
                images.add(imageBean);
                // 与已选择的图片比较（结果未使用）
                if (selectedImages.size() > 0) {
                  for (HomeworkImageBean thin : selectedImages) {
                    thin.getPath().equals(imageBean.getPath());
                  }
                }
              }
              while (cursor.moveToNext());
            }
            // 展示图片
            showImages(images);
            folderItem.getImages().addAll(images);
            // 设置图片文件夹
            {
              // The cover is the first real image, skipping the camera slot when present, or null
              // when there are no images.
              folderItem.setAlbumPath(showCamera ?
                  (images.size() > 1 ? images.get(1).getPath() : null) :
                  (images.size() > 0 ? images.get(0).getPath() : null));
            }
            showFolders();
            // 检测不存在的图片
            if (selectedImages.size() > 0) {
              List<HomeworkImageBean> list = new ArrayList<>();
              for (HomeworkImageBean item : selectedImages) {
                File file = new File(item.getPath());
                if (!file.exists()) {
                  list.add(item);
                }
              }
              selectedImages.removeAll(list);
            }
          }
        }
      };

  @Override
  public View onCreateView(LayoutInflater inflater,
                           ViewGroup container,
                           Bundle savedInstanceState) {
    // The view is built and set up only once and then reused.
    if (rootView == null) {
      rootView = inflater.inflate(R.layout.activity_select_image, null);
      initViews();
      initData();
    }
    return rootView;
  }

  protected void initViews() {
    imageRecyclerView = (RecyclerView) findView(R.id.mRvImage);
    previewButton = (CustomButton) findView(R.id.mBtnPreview);
    folderView = (ImageFolderView) findView(R.id.mImageFolderView);
    folderNameView = (TextView) findView(R.id.mTvPhoto);
  }

  private void initData() {
    registerEvent(19001);
    Bundle bundle = getArguments();
    if (bundle != null) {
      type = bundle.getInt("type", TYPE_NORMAL);
      alreadyCount = bundle.getInt(ALREADY_COUNT, 0);
    } // if
    updateConfirmButton(alreadyCount);
    // A 4-column vertical grid with 1dp spacing between cells.
    imageRecyclerView.setLayoutManager(
        new GridLayoutManager(rootView.getContext(), 4, GridLayoutManager.VERTICAL,
            false));
    imageRecyclerView.addItemDecoration(
        new SpacingItemDecoration(DensityUtil.dpToPx(1.0F)));
    // 初始化文件夹
    folderView.setListener(this);
    // 初始化图片列表
    getActivity().getSupportLoaderManager()
        .initLoader(LOADER_ID, null, loaderCallbacks);
    // 检测应用程序权限
    PermissionUtil.checkFragmentPermissions(this, new
        int[] {18930});
  }

  @Override
  public void onResume() {
    super.onResume();
    // Restarting on every resume also runs right after the first initLoader, and it picks up
    // images added while the page was in the background, such as a new photo.
    reloadImages();
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.mBtnPreview: {
        // 选择的图片数
        if (selectedImages.size() == 0) {
          showToast("请至少选择一张图片");
        } else {
          // 进入下一步
          sendEvent(REQUEST_PREVIEW, 0,
              JsonWrapper.toJsonString(selectedImages));
          // 关闭当前界面
          close(false);
        } // if
        break;
      }
      case R.id.tv_back:
        cancelAndClose();
        break;
      case R.id.tv_ok:
        // Unlike preview, this sends the selection even when it is empty.
        sendEvent(REQUEST_OK, 0,
            JsonWrapper.toJsonString(selectedImages));
        // 关闭当前界面
        close(false);
        break;
      case R.id.mTvPhoto:
        // Toggles the folder popup.
        if (folderView.isShowing()) {
          folderView.hide();
        } else {
          folderView.show();
        }
        break;
      default:
        super.onClick(v);
    } // switch
  }

  @Override
  public boolean onBackPressed() {
    cancelAndClose();
    // Returns true to consume the back press after the event has been sent and the page closed.
    return true;
  }

  private void cancelAndClose() {
    // Only TYPE_NORMAL sends REQUEST_BACK, with null data; other types just close.
    if (type == TYPE_NORMAL) {
      sendEvent(REQUEST_BACK, 0, null);
    }
    // 关闭当前界面
    close(false);
  }

  private void showFolders() {
    // The adapter is created on the first load. Later loads change the same folders list in place,
    // so notifying is enough.
    if (folderAdapter == null) {
      folderAdapter = new ImageFolderAdapter(rootView.getContext(), folders,
          R.layout.item_list_folder);
      folderView.setAdapter(folderAdapter);
    } else {
      folderAdapter.notifyDataSetChanged();
    } // if
  }

  private void showImages(ArrayList<HomeworkImageBean> images) {
    allImages.clear();
    allImages.addAll(images);
    if (imageAdapter == null) {
      // The adapter holds the allImages and selectedImages lists given at creation. Later calls
      // refill allImages in place and then notify, and the listeners are set again on every call.
      imageAdapter = new ImagePickerAdapter(this, allImages, selectedImages);
      imageRecyclerView.setAdapter(imageAdapter);
    } else {
      imageAdapter.notifyDataSetChanged();
    } // if
    imageAdapter.setExistingCount(alreadyCount);
    imageAdapter.setSelectionListener(imageSelectCallback);
    imageAdapter.setCameraClickListener(this);
  }

  private void updateConfirmButton(int itemCount) {
    // A total above 9 changes only the label; the colours and clickability keep their previous
    // state.
    if (itemCount == 0) {
      previewButton.setTextColor(getResources().getColor(R.color.gray_999999));
      previewButton.setBackgroundResource(R.drawable.selector_gray_btn);
      previewButton.setClickable(false);
    }
    else if (itemCount > 0 && itemCount <= MAX_SELECT_COUNT) {
      previewButton.setTextColor(getResources().getColor(R.color.white));
      previewButton.setClickable(true);
      previewButton.setBackgroundResource(R.drawable.selector_yellow_btn);
    } // if
    previewButton.setText(String.format("下一步(%d/9) ",
        itemCount));
  }

  @Override
  public void onDismiss() {

  }

  @Override
  public void onShow() {

  }

  @Override
  public void onSelectFolder(ImageFolderView view, ImageFolderBean bean) {
    // Shows the chosen folder's images, scrolls back to the top and puts the folder name in the
    // title.
    showImages(bean.getImages());
    imageRecyclerView.scrollToPosition(0);
    folderNameView.setText(bean.getName());
  }

  /** 启动相机 */
  @Override
  public void onCameraClick() {
    // Opens the camera if permission is already granted. Otherwise it asks with code 88, and the
    // answer comes to onRequestPermissionsResult.
    if (ContextCompat.checkSelfPermission(getActivity(),
        Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
      openCamera();
    } else {
      ActivityCompat.requestPermissions(getActivity(),
          new String[] {Manifest.permission.CAMERA},
          REQUEST_CODE_PERMISSION);
    } // if
  }

  /** 检测相机权限申请的结果 */
  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         @NonNull String[] permissions,
                                         @NonNull int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    if (requestCode == REQUEST_CODE_PERMISSION) {
      // On grant the camera opens; on denial or an empty result the same request is made again.
      if (grantResults.length > 0 && grantResults[0] == PackageManager
          .PERMISSION_GRANTED) {
        openCamera();
      } else { // 相机权限被拒绝
        ActivityCompat.requestPermissions(getActivity(),
            new String[] {Manifest.permission.CAMERA},
            REQUEST_CODE_PERMISSION);
      }
    }
  }

  // 打开相机
  private void openCamera() {
    if (rootView == null) return;
    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    // Goes ahead only if some app can handle the capture intent and the temp file was created;
    // otherwise nothing is launched.
    if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
      // 创建图片文件
      photoFile = createImageFile();
      if (photoFile != null) {
        Log.i("take photo", photoFile.getAbsolutePath());
        // A FileProvider content URI lets the camera app write to this app's file. With
        // EXTRA_OUTPUT the full image goes to that file rather than into the result intent.
        photoUri = FileProviderUtils.getUriForFile(
            rootView.getContext(), photoFile);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        startActivityForResult(intent, REQUEST_CODE_CAPTURE);
      } // if
    } // if
  }

  // 处理拍照返回的数据
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    Activity activity = getActivity();
    // Only a capture with RESULT_OK is handled; a cancelled capture does nothing here.
    if (resultCode == Activity.RESULT_OK) {
      if (requestCode == REQUEST_CODE_CAPTURE) {
        // 添加图片到图库
        addImageToGallery();
        try {
          // Reopens the written photo through its URI and decodes it; the bitmap is only logged,
          // and the stream is closed when it is not null.
          InputStream in = activity.getContentResolver().openInputStream(photoUri);
          Bitmap bitmap = BitmapFactory.decodeStream(in);
          if (in != null) {
            in.close();
          }
          Log.i("take photo", "" + bitmap);
        }
        catch (IOException e) {
          e.printStackTrace();
        }
      } // if
    }
  }

  // 创建图片文件
  private File createImageFile() {
    // 命名图片文件
    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss",
        Locale.CHINA)
        .format(new Date());
    // createTempFile adds random digits between this prefix and ".jpg", so two photos taken in the
    // same second get different names.
    String imageFileName = "IMG_" + timeStamp + "_";
    // The app's own external Pictures folder. If it is null, File.createTempFile falls back to the
    // default temp folder.
    File storageDir = getActivity().getExternalFilesDir(Environment
        .DIRECTORY_PICTURES);
    File imageFile = null;
    try {
      imageFile = File.createTempFile(imageFileName, ".jpg", storageDir);
    } catch (IOException e) {
      e.printStackTrace();
    }
    return imageFile;
  }

  // 添加到图库
  private void addImageToGallery() {
    try {
      // A FileNotFoundException is printed, and the scan broadcast below is still sent.
      MediaStore.Images.Media.insertImage(getActivity().getContentResolver(),
          photoFile.getAbsolutePath(), photoFile.getName(), null);
    }
    catch (FileNotFoundException e) {
      e.printStackTrace();
    }
    // 更新图库
    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
        Uri.fromFile(photoFile));
    getActivity().sendBroadcast(intent);
  }

  @Override
  public void onMessage(int what, int arg1, Object obj) {
    switch (what) {
      // Event 19001, registered in initData, reloads the images.
      case 19001:
        this.reloadImages();
        break;
      default:
        super.onMessage(what, arg1, obj);
    } // switch
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // 取消图片的加载
    getActivity().getSupportLoaderManager().destroyLoader(LOADER_ID);
  }

  // 刷新图片的显示
  private void reloadImages() {
    log("异步加载图片 >>>");
    // restartLoader drops the previous loader and queries again, which ends in populateFolders.
    getActivity().getSupportLoaderManager().restartLoader(LOADER_ID, null,
        loaderCallbacks);
  }
}
