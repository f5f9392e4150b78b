/*
 * Runtime permission handling built on EasyPermissions around one shared instance. A caller sets
 * the current BaseAct with setActivity, then picks a permission group or a list of permission
 * types. Each is narrowed with getDeniedPermissions to what is still missing, and only that
 * remainder is requested or shown. Request results go through onRequestPermissionsResult to
 * EasyPermissions, which calls back onPermissionsGranted or onPermissionsDenied; a denial asks
 * again, or, once some permission is permanently denied, opens a dialog whose buttons lead to
 * system settings. The static helpers check grants without the instance, build the rationale text,
 * and route missing permission types to PermissionDialogFragment.
 */
package com.telnevia.b2s.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.telnevia.b2s.R;
import com.telnevia.b2s.fragment.PermissionDialogFragment;
import com.telnevia.b2s.view.CustomButton;
import com.gardenor.afast.log.Logger;
import app.frame.BaseAct;
import app.frame.PageHost;
import app.frame.JsonWrapper;
import app.frame.ViewHelper;
import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.PermissionRequest;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtil implements EasyPermissions.PermissionCallbacks, ViewHelper {
   public static final int REQUEST_CODE_PERMISSION = 15300;
   public static final int DIALOG_ID_PERMISSION = 15301;
   /**
    * groupType is compared with TYPE_DEFAULT in openAppSettings. Because 1 matches none of the
    * GROUP_ values, requestPermissionGroup(1) asks for the install permission, and its settings
    * button opens the unknown-sources page.
    */
   public static final int TYPE_DEFAULT = 1;
   public static final String FIRST_REQUEST_KEY = "isFirstRequest";
   public static final int GROUP_BASE = 0;
   public static final int GROUP_CAMERA = 2;
   public static final int GROUP_AUDIO = 3;
   public static final int GROUP_ALL = 4;
   public static final int TWO_DAYS_SECONDS = 2 * 24 * 60 * 60;
   public static int MAX_REQUEST_COUNT = 100;

   public static final String[] BASIC_PERMISSIONS = {
         Manifest.permission.READ_PHONE_STATE,
         Manifest.permission.WRITE_EXTERNAL_STORAGE,
         Manifest.permission.READ_EXTERNAL_STORAGE,
   };

   public static final String[] PHONE_PERMISSIONS = {
         Manifest.permission.READ_PHONE_STATE,
   };

   public static final String[] STORAGE_PERMISSIONS = {
         Manifest.permission.WRITE_EXTERNAL_STORAGE,
         Manifest.permission.READ_EXTERNAL_STORAGE,
   };

   public static final String[] CAMERA_PERMISSIONS = {
         Manifest.permission.CAMERA
   };

   public static final String[] AUDIO_PERMISSIONS = {
         Manifest.permission.RECORD_AUDIO,
   };

   public static final String[] ALL_PERMISSIONS = {
         Manifest.permission.READ_PHONE_STATE,
         Manifest.permission.WRITE_EXTERNAL_STORAGE,
         Manifest.permission.READ_EXTERNAL_STORAGE,
         Manifest.permission.RECORD_AUDIO,
         Manifest.permission.CAMERA,
   };
   /**
    * Created lazily by getInstance and shared by all callers, so groupType, pendingPermissions and
    * activity belong to whichever caller set them last.
    */
   private static PermissionUtil instance;
   private String[] defaultPermissions = {
         Manifest.permission.CAMERA,
         Manifest.permission.RECORD_AUDIO,
         Manifest.permission.READ_PHONE_STATE,
         Manifest.permission.WRITE_EXTERNAL_STORAGE,
         Manifest.permission.READ_EXTERNAL_STORAGE,
   };
   private String[] installPermissions = {
         Manifest.permission.REQUEST_INSTALL_PACKAGES
   };

   /**
    * groupType is the last group passed to requestPermissionGroup. pendingPermissions holds what
    * is being requested and is narrowed to the denied ones. permissionDialogView caches the
    * settings dialog layout for the current activity.
    */
   private int groupType;
   private String[] pendingPermissions;
   private BaseAct activity;
   private View permissionDialogView;

   public static PermissionUtil getInstance() {
      if (instance == null) instance = new PermissionUtil();
      return instance;
   }

   public PermissionUtil setActivity(BaseAct activity) {
      // The cached dialog view was inflated with the previous activity, so a different activity
      // discards it and showSettingsDialog inflates a new one.
      if (this.activity != activity) permissionDialogView = null;
      this.activity = activity;
      return this;
   }

   /**
    * Returns true when every permission of the group is already granted, and false after starting
    * a request for the missing ones. Example: GROUP_CAMERA with the camera granted leaves
    * getDeniedPermissions null, so nothing is shown and true is returned. Needs setActivity first,
    * because both the check and the request use the stored activity.
    */
   public boolean requestPermissionGroup(int group) {
      this.groupType = group;
      if (group == GROUP_BASE) {
         pendingPermissions = BASIC_PERMISSIONS;
      } else if (group == GROUP_CAMERA) {
         pendingPermissions = CAMERA_PERMISSIONS;
      } else if (group == GROUP_AUDIO) {
         pendingPermissions = AUDIO_PERMISSIONS;
      } else if (group == GROUP_ALL) {
         pendingPermissions = ALL_PERMISSIONS;
      } else {
         // Any other value, including TYPE_DEFAULT, selects the install permission.
         pendingPermissions = installPermissions;
      }

      pendingPermissions = getDeniedPermissions(activity, pendingPermissions);
      if (pendingPermissions != null && pendingPermissions.length > 0) {
         showPermissionDialog();
         return false;
      }
      return true;
   }

   /**
    * Maps each type to its permissions through PermissionDialogFragment and keeps the types that
    * still have a denied permission. It then opens that fragment with the types and the
    * permissions as JSON strings under "type" and "data". The denied check uses the stored
    * activity, so this returns false without doing anything until setActivity has been called.
    * Returns true only when nothing is missing.
    */
   public boolean requestMissingPermissions(BaseAct act, PageHost host, ArrayList<Integer> types) {
      if (activity == null) return false;

      ArrayList<Integer> deniedTypes = new ArrayList<>();
      ArrayList<String> deniedPermissions = new ArrayList<>();
      for (int i = 0; i < types.size(); i++) {
         int type = types.get(i);
         String[] permissions = PermissionDialogFragment.getPermissionsForCode(type);
         String[] tmpPermissions = getDeniedPermissions(activity, permissions);
         if (tmpPermissions != null && tmpPermissions.length > 0) {
            for (int j = 0; j < tmpPermissions.length; j++) {
               deniedPermissions.add(tmpPermissions[j]);
            }
            deniedTypes.add(type);
         }
      }

      if (deniedPermissions != null && deniedPermissions.size() > 0) {
         // A host opens the fragment through its own page stack; without a host, the activity
         // pushes it.
         if (host != null) {
            new PageHost.IntentBuilder(host, new PermissionDialogFragment())
                  .put("type", JsonWrapper.toJsonString(deniedTypes))
                  .put("data", JsonWrapper.toJsonString(deniedPermissions))
                  .start();
         } else if (act != null) {
            Bundle bundle = new Bundle();
            bundle.putString("type", JsonWrapper.toJsonString(deniedTypes));
            bundle.putString("data", JsonWrapper.toJsonString(deniedPermissions));
            PermissionDialogFragment fragment = new PermissionDialogFragment();
            fragment.setArguments(bundle);

            act.pushFragment(fragment, 3);
         }
         return false;
      }

      return true;
   }

   /**
    * Null or empty input keeps the current pending list and shows nothing.
    */
   public void setPendingAndShow(String[] permissions) {
      if (permissions == null || permissions.length == 0) return;
      pendingPermissions = permissions;
      showPermissionDialog();
   }

   @Override
   public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
      logPermission("所有的权限申请成功的回调 >>>");
   }

   @Override
   public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
      logPermission("权限获取失败的回调 >>>");
      // Once the user has chosen not to be asked again, a new request would be refused without a
      // prompt, so the settings dialog is shown instead. Otherwise the same pending permissions
      // are asked for again.
      if (EasyPermissions.somePermissionPermanentlyDenied(activity, perms)) {
         showSettingsDialog();
      } else {
         showPermissionDialog();
      }
   }

   /**
    * Returns true for a null activity or an empty list. Otherwise it returns whether
    * EasyPermissions reports any of the given permissions as permanently denied.
    */
   public static boolean hasPermissions(BaseAct act, String[] permissions) {
      if (act == null || permissions == null || permissions.length == 0) return true;
      List<String> permissionsList = new ArrayList<>();
      for (int i = 0; i < permissions.length; i++) {
         permissionsList.add(permissions[i]);
      }
      return EasyPermissions.somePermissionPermanentlyDenied(act, permissionsList);
   }


   public void showPermissionDialog() {
      // Uses request code 1. pendingPermissions must be non-null here, because
      // buildPermissionMessage iterates it to make the rationale.
      EasyPermissions.requestPermissions(new PermissionRequest.Builder(activity, 1, pendingPermissions).setRationale(buildPermissionMessage(pendingPermissions)).setTheme(android.R.style.Theme_Material_Light_Dialog_NoActionBar_MinWidth).build());
   }

   public void showSettingsDialog() {
      if (activity == null) return;
      // Narrowed again so the message lists only the permissions still denied at this moment.
      pendingPermissions = getDeniedPermissions(activity, pendingPermissions);
      String text = buildPermissionMessage(pendingPermissions) + "请在应用权限管理进行设置！";
      CustomButton cancelBtn = null;
      CustomButton settingBtn = null;

      if (permissionDialogView == null) {
         permissionDialogView = View.inflate(activity, R.layout.dialog_permissions, null);
      }
      if (permissionDialogView != null) {
         cancelBtn = (CustomButton) permissionDialogView.findViewById(R.id.btn_cancel);
         settingBtn = (CustomButton) permissionDialogView.findViewById(R.id.btn_setting);
      }
      // The listeners are set on every show because the view may be reused from an earlier call.
      if (cancelBtn != null) cancelBtn.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            hideSettingsDialog();
         }
      });
      if (settingBtn != null) settingBtn.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            openAppSettings();
            hideSettingsDialog();
         }
      });
      ViewHelper.ViewUtil.setText(permissionDialogView, R.id.mTvTitle, text);
      activity.showDlg(DIALOG_ID_PERMISSION, permissionDialogView, true, R.style.NormalDialog);
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
      logPermission("权限 onRequestPermissionsResult >>>");
      // This object and the activity are passed as the receivers for the results.
      EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this, activity);
   }

   @RequiresApi(api = Build.VERSION_CODES.O)
   private void openUnknownSourcesSettings() {
      // Opens the system page that controls whether this package may install other apps.
      Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName()));
      activity.startActivityForResult(intent, 1);
   }

   /**
    * Handles the same two button ids as the listeners set in showSettingsDialog, with the same
    * actions.
    */
   public void onClick(View v) {
      switch (v.getId()) {
         case R.id.btn_cancel:
            logPermission("点击取消 >>>");
            hideSettingsDialog();
            break;
         case R.id.btn_setting:
            logPermission("点击去设置 >>>");
            openAppSettings();
            hideSettingsDialog();
            break;
      }
   }

   public void openAppSettings() {
      // Install-permission requests (groupType TYPE_DEFAULT) go to the unknown-sources page, which
      // exists only from API level O, so below that level nothing opens. Every other group opens
      // this app's details page in system settings.
      if (groupType == TYPE_DEFAULT) {
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            openUnknownSourcesSettings();
         }
      } else {
         Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
         intent.setData(Uri.parse("package:" + activity.getPackageName()));
         activity.startActivity(intent);
      }
   }

   public void logPermission(String message) {
      Logger.i("PermissionUtil", message);
   }

   public void hideSettingsDialog() {
      if (activity == null) return;
      activity.hideDlg(DIALOG_ID_PERMISSION);
   }

   /**
    * Returns true when nothing is denied. That includes devices below API level M and the case
    * where the check throws.
    */
   public static boolean isGranted(Context context, String[] permissions) {
      try {
         String[] deinedPermissions = PermissionUtil.getDeniedPermissions(context, permissions);
         if (deinedPermissions == null || deinedPermissions.length <= 0) {
            return true;
         }
         return false;
      } catch (Exception ex) {
         ex.printStackTrace();
         return true;
      }
   }


   /**
    * Returns the permissions that are not granted, in input order. Returns null when none are
    * denied, when permissions is null, or below API level M, so callers test for both null and
    * length. Example: {CAMERA, RECORD_AUDIO} with only the camera granted gives {RECORD_AUDIO}.
    */
   public static String[] getDeniedPermissions(Context context, String[] permissions) {
      if (permissions == null) return null;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         ArrayList<String> deniedPermissions = new ArrayList<>();
         boolean denied = false;
         for (String p : permissions) {
            if (ContextCompat.checkSelfPermission(context, p) != PackageManager.PERMISSION_GRANTED) {
               denied = true;
               deniedPermissions.add(p);
            }
         }

         if (denied && deniedPermissions.size() > 0) {
            return deniedPermissions.toArray(new String[deniedPermissions.size()]);
         }
      }
      return null;
   }

   /**
    * Blocking dialog: back and outside taps cannot dismiss it. The negative button finishes the
    * activity, and the positive button opens this app's details page in system settings.
    */
   public static void showRationaleDialog(final Activity activity, String msg) {
      AlertDialog.Builder builder = new AlertDialog.Builder(activity);
      builder.setCancelable(false);
      builder.setMessage(msg);
      builder.setNegativeButton("算了", new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
            activity.finish();
         }
      });
      builder.setPositiveButton("去设置", new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + activity.getPackageName()));
            activity.startActivity(intent);
         }
      });
      AlertDialog alertDialog = builder.create();
      alertDialog.show();
   }

   /**
    * Appends one line per known permission, in input order, under a fixed header. Permissions
    * outside these five, such as REQUEST_INSTALL_PACKAGES, add nothing, so the result can be the
    * header alone.
    */
   public static String buildPermissionMessage(String[] permissions) {
      StringBuilder message = new StringBuilder();
      for (String p : permissions) {
         if (p.equals(Manifest.permission.CAMERA)) {
            message.append("相机权限(用于拍照，视频上课等功能);\n");
         } else if (p.equals(Manifest.permission.RECORD_AUDIO)) {
            message.append("麦克风权限(用于绘本，配音，视频上课等功能);\n");
         } else if (p.equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            message.append("读取权限(用于读取数据);\n");
         } else if (p.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            message.append("存储权限(用于存储必要信息，缓存数据);\n");
         } else if (p.equals(Manifest.permission.READ_PHONE_STATE)) {
            message.append("手机状态权限(用于收到消息通知等功能);\n");
         }
      }
      return "程序运行需要如下权限：\n" + message.toString();
   }

   /**
    * Boxes the varargs into a list, so (2, 3) becomes [2, 3].
    */
   public static ArrayList<Integer> toIntegerList(int... ints) {
      ArrayList<Integer> integers = new ArrayList<>();
      for (int i : ints) {
         integers.add(i);
      }
      return integers;
   }

   /**
    * No host means there is nothing to check and gives true. Otherwise the host's activity must be
    * a BaseAct, because it is cast to one.
    */
   public static boolean checkFragmentPermissions(PageHost host, int... types) {
      if (host == null) return true;
      return checkActivityPermissions((BaseAct) host.getActivity(), host, types);
   }

   /**
    * The result is the inverse of requestMissingPermissions. True means some permission is missing
    * and the dialog fragment was opened; false means all are granted or act is null. setActivity
    * is called first so that the stored activity used for the check is act.
    */
   public static boolean checkActivityPermissions(BaseAct act, PageHost host, int... types) {
      if (act == null) return false;
      ArrayList<Integer> permissionTypes = toIntegerList(types);
      if (!PermissionUtil.getInstance().setActivity(act).requestMissingPermissions(act, host, permissionTypes)) {
         act._log("权限检查 没有相关权限 >>>");
         return true;
      }
      return false;
   }

   /**
    * Reads each permission's flag under FIRST_REQUEST_KEY, defaulting to true. At the first one
    * still true, it stores false and returns true at once, so later permissions stay unmarked in
    * that call. Example: for two never-asked permissions A and B, the first call marks A and
    * returns true, the second marks B and returns true, and the third returns false. A storage
    * error returns false.
    */
   public static boolean isFirstRequest(String[] permissions) {
      int length = 0;
      if (permissions == null || permissions.length == 0) return false;
      length = permissions.length;
      for (int i = 0; i < length; i++) {
         try {
            boolean isFirstRequest = SharedPrefs.getBoolean(PermissionUtil.FIRST_REQUEST_KEY, permissions[i], true);
            if (isFirstRequest) {
               SharedPrefs.putBoolean(PermissionUtil.FIRST_REQUEST_KEY, permissions[i], false);
               return true;
            }
         } catch (Exception ex) {
            ex.printStackTrace();
            return false;
         }
      }
      return false;
   }
}
