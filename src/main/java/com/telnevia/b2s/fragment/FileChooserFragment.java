/*
 * Hosts a web page whose chrome client shows page titles, asks the user about location requests
 * and answers the page's file inputs with a system image picker. Every file request stores the
 * page's callback in one of two fields, launches the picker under REQUEST_PICK_FILE, and
 * onActivityResult later returns the choice (or null) through that callback and clears the field.
 * The array callback takes precedence over the single one when both are set. The client is only
 * attached once initWebView has run the parent setup and then installed it.
 */
package com.telnevia.b2s.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import com.tencent.smtt.export.external.interfaces.GeolocationPermissionsCallback;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;

import com.telnevia.b2s.account.PhotoPicker;
import com.telnevia.b2s.pay.WebFragment;

import java.io.File;

/**
 * WebView组件，解决H5图片选择问题
 *
 */
public class FileChooserFragment extends WebFragment {
    public static final int REQUEST_BASE = 4500;
    private static final int REQUEST_PICK_FILE = 1;

    /**
     * Pending single-Uri callback from the openFileChooser overloads; it is answered and set to
     * null once the picker returns.
     */
    private ValueCallback<Uri> uploadMessage;
    /**
     * Pending multi-Uri callback from onShowFileChooser; handleMultiFileResult answers and clears
     * it.
     */
    private ValueCallback<Uri[]> uploadMessageArray;

    WebChromeClient chromeClient = new WebChromeClient() {

        @Override
        public void onRequestFocus(WebView view) {
            super.onRequestFocus(view);
            view.requestFocus();
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {

            super.onReceivedTitle(view, title);
            // The page title replaces the title bar text and is kept in pageTitle only when the
            // bit with value 2 is set in featureFlags.
            if ((featureFlags & 2) == 2) {
                setTitleText(title);
                pageTitle = title;
            }

        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissionsCallback callback) {
            Activity activity = getActivity();
            // With no activity there is nothing to show a dialog on, so the request is denied at
            // once.
            if (activity == null) {
                callback.invoke(origin, false, false);
                return;
            }
            // Allow, deny and back-cancel each invoke the callback exactly once; the final false
            // asks that the choice not be remembered, so the page prompts again next time.
            new AlertDialog.Builder(activity)
                    .setMessage(origin + " 请求获取您的位置信息")
                    .setPositiveButton("允许", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            callback.invoke(origin, true, false);
                        }
                    })
                    .setNegativeButton("拒绝", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            callback.invoke(origin, false, false);
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            callback.invoke(origin, false, false);
                        }
                    })
                    .show();
        }

        // Returning true takes ownership of filePathCallback, so it must later receive a value or
        // null. fileChooserParams is ignored and an image picker always opens.
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, final FileChooserParams fileChooserParams) {

            uploadMessageArray = filePathCallback;
            pickImage();
            return true;
        }

        // Single-Uri chooser path; accept type and capture hints in the other overloads are
        // ignored as well, so every request opens the image picker.
        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            uploadMessage = uploadMsg;
            pickImage();
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
            uploadMessage = uploadMsg;
            pickImage();
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            uploadMessage = uploadMsg;
            pickImage();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void initWebView() {
        super.initWebView();
        try {
            webView.setWebChromeClient(chromeClient);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 启动照片选择
     */
    private void pickImage() {
        Intent intent = new Intent();

        // Below KitKat, and on KitKat when the maker is unknown or not vivo, the media-store
        // picker is used; a KitKat vivo device (SDK 19, maker "vivo") and any SDK above 19 get the
        // document picker instead.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT && (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT || Build.MANUFACTURER == null || Build.MANUFACTURER.compareToIgnoreCase("vivo") != 0)) {
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            intent.setAction(Intent.ACTION_PICK);
        } else {
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
        }

        // The answer arrives in onActivityResult under REQUEST_PICK_FILE.
        startForResult(intent, REQUEST_PICK_FILE);
    }

    /**
     * 照片选中 回调
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (getActivity() == null) {
            return;
        }
        log("onActivityResult 111111");
        if (requestCode == REQUEST_PICK_FILE && resultCode == getActivity().RESULT_OK) {
            // A result with no pending callback has nobody to deliver to.
            if (uploadMessage == null && uploadMessageArray == null) {
                return;
            }

            String fileName = null;
            Uri result = null;

            try {
                // Resolves the returned content Uri to a file path; any exception leaves result
                // null, which sends null to the single callback below.
                fileName = PhotoPicker.getRealPathFromUri(getActivity().getContentResolver(), data.getData());
                result = Uri.parse(fileName);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The array callback uses the raw Uris from the intent, not the resolved path.
            if (uploadMessageArray != null) {
                handleMultiFileResult(requestCode, resultCode, data);
            } else if (uploadMessage != null) {
                if (result != null) {
                    try {
                        // The path is rewrapped as a file Uri; clearing in finally lets the page
                        // open the chooser again even if delivery throws.
                        result = Uri.fromFile(new File(fileName));
                        uploadMessage.onReceiveValue(result);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        uploadMessage = null;
                    }
                } else {
                    try {
                        uploadMessage.onReceiveValue(null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        uploadMessage = null;
                    }
                }
            }
        } else if (requestCode == REQUEST_PICK_FILE) {
            // 取消选择时也需回调，否则网页无法再次选择文件
            if (uploadMessageArray != null) {
                handleMultiFileResult(requestCode, resultCode, data);
            } else if (uploadMessage != null) {
                uploadMessage.onReceiveValue(null);
                uploadMessage = null;
            }
        }
    }

    /**
     * 多选文件回调
     */
    @TargetApi(1)
    private void handleMultiFileResult(int requestCode, int resultCode, Intent data) {
        // Only a picker result with a pending array callback is handled here; cancel results reach
        // this too and end as null.
        if (requestCode == REQUEST_PICK_FILE && uploadMessageArray != null) {
            try {
                log("onActivityResultAboveL 2222222");
                Uri[] results = null;

                if (resultCode == Activity.RESULT_OK) {

                    String dataString = data.getDataString();
                    ClipData clipData;
                    // ClipData is read only above SDK 15 and collects every picked item in order.
                    if (Build.VERSION.SDK_INT > 15) {
                        clipData = data.getClipData();
                        if (clipData != null) {
                            results = new Uri[clipData.getItemCount()];
                            for (int i = 0; i < clipData.getItemCount(); i++) {
                                ClipData.Item item = clipData.getItemAt(i);
                                results[i] = item.getUri();
                            }
                        }
                    }

                    // A non-null data string replaces any ClipData list, so an intent carrying
                    // three clip items and a data Uri delivers just the one data Uri.
                    if (dataString != null) {
                        results = new Uri[]{Uri.parse(dataString)};
                    }
                }

                // Null is delivered on cancel or when the intent had no Uri, which ends the page's
                // pending file request.
                if (results != null) {
                    try {
                        uploadMessageArray.onReceiveValue(results);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        uploadMessageArray = null;
                    }
                } else {
                    try {
                        uploadMessageArray.onReceiveValue(null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        uploadMessageArray = null;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
