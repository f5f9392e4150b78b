/*
 * Lets the user pick images from the device's MediaStore, browse them by folder, preview the
 * choice, or take a new photo with the camera. A CursorLoader queries all external images newest
 * first. bindCursor turns the rows into HomeworkImageBean items and groups them into
 * ImageFolderBean folders, with an "all photos" folder first. The ImagePickerAdapter reports
 * selection changes into mSelectedImages and count changes into the preview button's state.
 * Choosing a folder swaps the grid's items, and confirming returns the selection under
 * EXTRA_RESULT. The camera path checks the CAMERA permission, has the camera write into a
 * FileProvider URI, and registers the saved photo with the media store on return.
 */
package com.telnevia.b2s.teahomework;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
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
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.telnevia.b2s.R;
import com.telnevia.b2s.activity.SecondAct;
import com.telnevia.b2s.homework.ImageFolderAdapter;
import com.telnevia.b2s.homework.ImagePickerAdapter;
import com.telnevia.b2s.bean.teacherhomework.HomeworkImageBean;
import com.telnevia.b2s.bean.teacherhomework.ImageFolderBean;
import com.telnevia.b2s.core.ListConstants;
import com.telnevia.b2s.teahomework.widget.ImageFolderView;
import com.telnevia.b2s.teahomework.widget.adapter.SpacingItemDecoration;
import com.telnevia.b2s.util.StatusBarUtil;
import com.telnevia.b2s.view.CustomButton;
import com.gardenor.afast.utils.FileProviderUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.frame.BaseAct;
import app.frame.JsonWrapper;

public class SelectImageActivity extends BaseAct implements ImagePickerAdapter.CameraClickListener,
        ListConstants, ImageFolderView.FolderSelectListener {

    public static final String EXTRA_RESULT = "EXTRA_RESULT";
    public static final int FID = 18100;
    public static final int IA_FINISH = 18101;
    /**
     * Upper bound for the selection count; a count above it still updates the button text but also
     * raises a toast.
     */
    public static final int MAX_SIZE = 9;

    private final static int TAKE_PHOTO = 0x63;
    private final static int PERMISSION_REQUEST_CODE = 0x58;


    private boolean mHasCamera = false;
    private RecyclerView mRvImage;
    private List<HomeworkImageBean> mSelectedImages = new ArrayList<>();
    private List<HomeworkImageBean> mImages = new ArrayList<>();
    private List<ImageFolderBean> mImageFolders = new ArrayList<>();
    private CustomButton mBtnPreview;
    private ImageFolderView mImageFolderView;
    private ImageFolderAdapter mImageFolderAdapter;
    private TextView mTvPhoto;
    private ImagePickerAdapter mImageAdapter;
    /**
     * Content URI handed to the camera as EXTRA_OUTPUT; it and takePhotoImageFile, the file behind
     * it, must survive until onActivityResult.
     */
    private Uri mImageUri;
    private File takePhotoImageFile;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity may be destroyed and recreated while the camera app is in front, so the
        // pending photo's URI and path are restored here before onActivityResult reads them.
        if (savedInstanceState != null) {
            mImageUri = savedInstanceState.getParcelable("mImageUri");
            String photoPath = savedInstanceState.getString("takePhotoImageFile");
            if (photoPath != null) {
                takePhotoImageFile = new File(photoPath);
            }
        }
        setContentView(R.layout.activity_select_image);
        initView();
        initData();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("mImageUri", mImageUri);
        if (takePhotoImageFile != null) {
            outState.putString("takePhotoImageFile", takePhotoImageFile.getAbsolutePath());
        }
    }

    protected void initView() {
        mRvImage = (RecyclerView) findViewById(R.id.mRvImage);
        mBtnPreview = (CustomButton) findViewById(R.id.mBtnPreview);
        mImageFolderView = (ImageFolderView) findViewById(R.id.mImageFolderView);
        mTvPhoto = (TextView) findViewById(R.id.mTvPhoto);
    }

    protected void initData() {

        StatusBarUtil.setStatusBarColor(this,ContextCompat.getColor(this,R.color.black_E5000000));

        // Four-column vertical grid with 1dp spacing between cells.
        mRvImage.setLayoutManager(new GridLayoutManager(this, 4, GridLayoutManager.VERTICAL, false));
        mRvImage.addItemDecoration(new SpacingItemDecoration(DensityUtil.dpToPx(1.0F)));


        // Loader id 0 starts the MediaStore query; results arrive in
        // mLoaderCallbacks.onLoadFinished, and a later delivery rebuilds the image and folder
        // lists.
        getSupportLoaderManager().initLoader(0, null, mLoaderCallbacks);

        mImageFolderView.setListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_back:
                finish();
                break;
            case R.id.tv_ok:
                Intent intent = new Intent();
                // The selected images go back to the caller as a parcelable list under
                // EXTRA_RESULT, with RESULT_OK.
                intent.putParcelableArrayListExtra(EXTRA_RESULT, (ArrayList<? extends Parcelable>) mSelectedImages);
                setResult(RESULT_OK, intent);
                finish();
                break;
            case R.id.mBtnPreview:
                // Preview needs at least one selection; the list is passed as a JSON string to the
                // screen opened with id 18000.
                if (mSelectedImages.size() == 0) {
                    showShortToast("请至少选择一张图片");
                    return;
                }
                SecondAct.gotoFrag(this, 18000, "data", JsonWrapper.toJsonString(mSelectedImages));
                break;
            case R.id.mTvPhoto:
                if (mImageFolderView.isShowing()) {
                    mImageFolderView.hide();
                } else {
                    mImageFolderView.show();
                }
                break;
            default:
                super.onClick(v);
                break;
        }
    }


    private ImagePickerAdapter.SelectionListener mOnSelectImageCountListener = new ImagePickerAdapter.SelectionListener() {
        @Override
        public void onCountChanged(int count) {
            // Example: a count of 0 greys out and disables the button. A count of 3 makes it
            // yellow and clickable, and its text shows 3/9. A count of 10 keeps the previous
            // style, shows 10/9 and toasts the limit.
            if (count == 0) {
                mBtnPreview.setTextColor(getResources().getColor(R.color.gray_999999));
                mBtnPreview.setBackgroundResource(R.drawable.selector_gray_btn);
                mBtnPreview.setClickable(false);
            } else if (count > 0 && count <= MAX_SIZE) {
                mBtnPreview.setTextColor(getResources().getColor(R.color.white));
                mBtnPreview.setClickable(true);
                mBtnPreview.setBackgroundResource(R.drawable.selector_yellow_btn);
            }

            mBtnPreview.setText(String.format("下一步(%d/9) ", count));
            if (count > MAX_SIZE) {
                showShortToast("最多选择" + MAX_SIZE + "张图片");
            }
        }

        @Override
        public void onSelectionChanged(List<HomeworkImageBean> selectedImages) {
            // Keeps the adapter's list reference, so tv_ok and preview read the current choice.
            mSelectedImages = selectedImages;
        }
    };


    private LoaderManager.LoaderCallbacks<Cursor> mLoaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {


        // Column order matters: bindCursor reads each column by its projection index, and index 2
        // (DATE_ADDED) is also the sort key.
        private final String[] projection = new String[]{
                MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.DATE_ADDED,
                MediaStore.Images.Media._ID, MediaStore.Images.Media.MINI_THUMB_MAGIC,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME};

        @Override
        public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
            bindCursor(loader, data);
        }

        @Override
        @NonNull
        public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {
            // No selection filter is applied, so every image on external storage is returned,
            // newest first.
            return new CursorLoader(SelectImageActivity.this, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, projection[2] + " DESC");
        }

        @Override
        public void onLoaderReset(@NonNull Loader<Cursor> loader) {

        }

        public void bindCursor(@NonNull Loader<Cursor> loader, Cursor cursor) {
            if (cursor != null) {
                ArrayList<HomeworkImageBean> images = new ArrayList<>();

                // When mHasCamera is set, an empty bean at position 0 stands for the camera cell.
                if (mHasCamera) {
                    images.add(new HomeworkImageBean());
                }

                // Folders are rebuilt from scratch on each load, and the "all photos" entry with
                // an empty path comes first.
                mImageFolders.clear();
                ImageFolderBean allImageFolder = new ImageFolderBean();
                allImageFolder.setName("全部照片");
                allImageFolder.setPath("");
                mImageFolders.add(allImageFolder);

                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    do {
                        String imagePath = cursor.getString(cursor.getColumnIndexOrThrow(projection[0]));
                        String imageName = cursor.getString(cursor.getColumnIndexOrThrow(projection[1]));
                        long addTime = cursor.getLong(cursor.getColumnIndexOrThrow(projection[2]));
                        int id = cursor.getInt(cursor.getColumnIndexOrThrow(projection[3]));
                        String thumbPath = cursor.getString(cursor.getColumnIndexOrThrow(projection[4]));
                        String folderName = cursor.getString(cursor.getColumnIndexOrThrow(projection[5]));

                        HomeworkImageBean image = new HomeworkImageBean();
                        image.setPath(imagePath);
                        image.setName(imageName);
                        image.setDate(addTime);
                        image.setId(id);
                        image.setThumbPath(thumbPath);
                        image.setFolderName(folderName);
                        images.add(image);

                        // A previously selected image found again by path gets back its selected
                        // flag and selection index, so a reload keeps the user's picks marked.
                        if (mSelectedImages.size() > 0) {
                            for (HomeworkImageBean contig : mSelectedImages) {
                                if (contig.getPath().equals(image.getPath())) {
                                    image.isSelect = true;
                                    image.index = contig.index;
                                }
                            }
                        }

                        File imageFile = new File(imagePath);
                        File folderFile = imageFile.getParentFile();
                        ImageFolderBean imageFolder = new ImageFolderBean();
                        imageFolder.setName(folderFile.getName());
                        imageFolder.setPath(folderFile.getAbsolutePath());

                        // Folders are matched through contains and indexOf, so grouping by parent
                        // directory depends on how ImageFolderBean defines equality. Because rows
                        // arrive newest first, the first image seen in a folder becomes its cover.
                        if (!mImageFolders.contains(imageFolder)) {
                            imageFolder.getImages().add(image);
                            imageFolder.setAlbumPath(image.getPath());
                            mImageFolders.add(imageFolder);
                        } else {
                            ImageFolderBean folder = mImageFolders.get(mImageFolders.indexOf(imageFolder));
                            folder.getImages().add(image);
                        }

                    } while (cursor.moveToNext());

                }

                // The grid starts on the all-images list, including the camera cell if there is
                // one.
                addImagesToAdapter(images);

                allImageFolder.getImages().addAll(images);
                // The cover of the all folder skips the camera cell. With the camera cell,
                // images.get(1) is the newest photo; without it, images.get(0) is. The cover is
                // null when there are no photos.
                allImageFolder.setAlbumPath(mHasCamera ? (images.size() > 1 ? images.get(1).getPath() : null) : (images.size() > 0 ? images.get(0).getPath() : null));

                // Selected images whose files no longer exist on disk are dropped from the
                // selection.
                if (mSelectedImages.size() > 0) {
                    List<HomeworkImageBean> temptList = new ArrayList<>();
                    for (HomeworkImageBean image : mSelectedImages) {
                        if (!new File(image.getPath()).exists()) {
                            temptList.add(image);
                        }
                    }
                    mSelectedImages.removeAll(temptList);
                }
            }

            // This runs even for a null cursor, passing whatever folder list is current.
            mImageFolderView.setImageFolders(mImageFolders);
            addImageFoldersToAdapter();
        }

    };

    private void addImageFoldersToAdapter() {
        if (mImageFolderAdapter== null){
            mImageFolderAdapter = new ImageFolderAdapter(this,mImageFolders,R.layout.item_list_folder);
            mImageFolderView.setAdapter(mImageFolderAdapter);
        }else {
            mImageFolderAdapter.notifyDataSetChanged();
        }
    }

    private void addImagesToAdapter(ArrayList<HomeworkImageBean> images) {
        // mImages is refilled in place because the adapter holds this list; the adapter is created
        // once and only notified after that.
        mImages.clear();
        mImages.addAll(images);

        if (mImageAdapter == null) {
            mImageAdapter = new ImagePickerAdapter(null, mImages, mSelectedImages);
            mRvImage.setAdapter(mImageAdapter);
        } else {
            mImageAdapter.notifyDataSetChanged();
        }

        // The listeners are reassigned on every call, to the same two objects.
        mImageAdapter.setSelectionListener(mOnSelectImageCountListener);
        mImageAdapter.setCameraClickListener(this);
    }


    @Override
    public void onShow() {

    }

    @Override
    public void onDismiss() {

    }

    @Override
    public void onSelectFolder(ImageFolderView view, ImageFolderBean imageFolderBean) {
        // Switching folder shows that folder's image list, scrolls back to the top and puts the
        // folder name on the label.
        addImagesToAdapter(imageFolderBean.getImages());
        mRvImage.scrollToPosition(0);
        mTvPhoto.setText(imageFolderBean.getName());
    }


    @Override
    public void onCameraClick() {

        // With CAMERA already granted, the camera opens at once; otherwise the outcome arrives in
        // onRequestPermissionsResult.
        int cameraPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);

        if (cameraPermission == PackageManager.PERMISSION_GRANTED) {
            takePhoto();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, PERMISSION_REQUEST_CODE);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode){
            case PERMISSION_REQUEST_CODE:
                if (grantResults.length>0&&grantResults[0]== PackageManager.PERMISSION_GRANTED){
                    takePhoto();
                }else {
                    // On denial, the permission is requested again only while the system still
                    // allows a rationale; the toast is shown on every denial.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, PERMISSION_REQUEST_CODE);
                    }
                    Toast.makeText(this, "需要您的相机权限!",  Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    private void takePhoto() {

        Intent takePictureInent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // The capture intent is sent only if some app can handle it and only if the target file
        // could be created.
        if (takePictureInent.resolveActivity(getPackageManager())!=null){

            takePhotoImageFile = createImageFile();

            if (takePhotoImageFile != null) {
                Log.i("take photo", takePhotoImageFile.getAbsolutePath());

                // The camera writes the full-size photo to this URI instead of returning a
                // thumbnail.
                mImageUri = FileProviderUtils.getUriForFile(this, takePhotoImageFile);


                takePictureInent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
                startActivityForResult(takePictureInent, TAKE_PHOTO);


            }
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful TAKE_PHOTO result is handled: the file is registered with the gallery,
        // then decoded from mImageUri, and the bitmap is only written to the log.
        if (resultCode == RESULT_OK && requestCode == TAKE_PHOTO) {
            galleryAddPictures();
            try {
                InputStream inputStream = getContentResolver().openInputStream(mImageUri);
                Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                if (inputStream != null) {
                    inputStream.close();
                }
                Log.i("take photo", bitmap + "");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    private File createImageFile() {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA).format(new Date());
        // The prefix is IMG_ plus the current time as yyyyMMdd_HHmmss and an underscore.
        // createTempFile appends random digits and .jpg, so two shots in the same second still get
        // distinct names. The folder is the app's own external Pictures directory, and an
        // IOException makes this return null, in which case takePhoto sends nothing.
        String imageFileName = "IMG_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = null;
        try {
            image = File.createTempFile(imageFileName, ".jpg", storageDir);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return image;
    }

    private void galleryAddPictures() {
        try {
            // insertImage copies the file into the media store under its file name; the scan
            // broadcast then asks the media scanner to index the original file too.
            MediaStore.Images.Media.insertImage(getContentResolver(), takePhotoImageFile.getAbsolutePath(), takePhotoImageFile.getName(), null);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(takePhotoImageFile)));
    }


}
