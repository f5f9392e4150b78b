/*
 * Produces a persistent device id kept in two stores: the b2s_deviceId field of a JSON config file
 * and a SharedPrefs entry. When only one store has an id, it is copied to the other. When neither
 * has one, a new id is generated and written to both config file paths. The SharedPrefs copy of a
 * new id is only made on a later call, which then finds the file alone.
 */
package com.telnevia.b2s.util;

import android.text.TextUtils;

import app.frame.JsonWrapper;
import com.telnevia.b2s.core.StoragePaths;
import com.gardenor.afast.log.Logger;

import java.util.UUID;

public class DeviceIdManager {
    public final static String DEVICE_ID_KEY = "KEY_DEVICE_ID";

    public static String getDeviceId() {
        String targetPath = StoragePaths.getDeviceCfgPath();
        //文件存储
        String b2s_did = StoragePaths.getJsonString(StoragePaths.readTrimmedConfig(targetPath), "b2s_deviceId", "");


        // 读取SP中的DId
        String did2 = null;
        try {
            did2 = SharedPrefs.getString(DEVICE_ID_KEY, DEVICE_ID_KEY);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String did = null;
        /**
         * 情况一：从本地文件读取到旧deviceId
         * 情况二：未从本地文件中读取到设备Id,只读取SP中设备Id
         */
        if (!TextUtils.isEmpty(b2s_did) && TextUtils.isEmpty(did2)) {
            did = b2s_did;
            saveDeviceId(did, 1);
        } else if (TextUtils.isEmpty(b2s_did) && !TextUtils.isEmpty(did2)) {
            did = did2;
            saveDeviceId(did2, 2);
        } else if (TextUtils.isEmpty(b2s_did) && TextUtils.isEmpty(did2)) {
            //生成新的DeviceId
            try {
                // A UUID string has 36 characters; removing its 4 dashes leaves 32.
                did = UUID.randomUUID().toString().replace("-", "");
                saveDeviceId(did, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // When either store was empty, the result is did. If generating did failed, the current
        // millisecond time as a string becomes the id and is saved as new.
        if (TextUtils.isEmpty(b2s_did) || TextUtils.isEmpty(did2)) {
            if (TextUtils.isEmpty(did)) {//以上方法执行失败时
                b2s_did = String.valueOf(System.currentTimeMillis());
                saveDeviceId(b2s_did, 0);
            } else {
                b2s_did = did;
            }
        }
        return b2s_did;
    }

    /**
     * Description：保存Id 到本地
     *
     * @param did
     * @param flag 区分DID的来源 0：新生成 1：从文件 2：从SP
     */
    private static void saveDeviceId(String did, int flag) {
        String targetPath = StoragePaths.getDeviceCfgPath();
        String targetPath2 = StoragePaths.getParentDeviceCfgPath();
        JsonWrapper jsonTree = new JsonWrapper();
        jsonTree.put("b2s_deviceId", (Object) did);
        String jsonTreeStr = jsonTree.toString();
        // Flag 0 rewrites both the device and parent config files but not SharedPrefs. Flag 1
        // writes SharedPrefs only. Flag 2 rewrites only the device config file.
        if (flag == 0) {//文件不存在 SP不存在 新生成DeviceId
            StoragePaths.deleteFile(targetPath);
            StoragePaths.deleteFile(targetPath2);

            StoragePaths.writeFile(jsonTreeStr, targetPath);
            StoragePaths.writeFile(jsonTreeStr, targetPath2);
            Logger.i("AppCommonInfo", "new jsonTree >>> " + jsonTreeStr);

        } else if (flag == 1) {//文件存在 SP不存在 写入SP
            try {
                SharedPrefs.putString(DEVICE_ID_KEY, DEVICE_ID_KEY, did);
            } catch (Exception e) {
                e.printStackTrace();
            }
            Logger.i("AppCommonInfo", "getOld b2s-->SP deviceId >>> " + did);

        } else if (flag == 2) {//文件不存在 SP存在 写入文件
            StoragePaths.deleteFile(targetPath);
            StoragePaths.writeFile(jsonTreeStr, targetPath);
            Logger.i("AppCommonInfo", "getOld SP-->b2s jsonTree >>> " + jsonTreeStr);

        }
    }

}
