/*
 * Resolves a distribution channel string. It tries, in order, a static in-memory cache, a value
 * saved in the default SharedPreferences, and the name of an entry under META-INF/ in the
 * installed APK. A saved value is only used while the package versionCode matches the one stored
 * with it, so after an upgrade the APK is scanned again and the result saved again. The channel is
 * the part of the APK entry name that follows its first underscore.
 */
package com.telnevia.b2s.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ChannelUtil {

    private static final String CHANNEL_KEY = "cztchannel";          //渠道
    private static final String CHANNEL_VERSION_KEY = "cztchannel_version";//版本号

    /**
     * Once it holds a non-empty value, that value is returned for the rest of the process. The
     * caller's default is never cached.
     */
    private static String cachedChannel;


    public static String getChannel(Context context) {
        return getChannelOrDefault(context, "");
    }

    /**
     * 获取渠道名
     *
     * @param context 上下文
     * @param def     默认值
     * @return 渠道号
     */
    public static String getChannelOrDefault(Context context, String def) {
        if (!TextUtils.isEmpty(cachedChannel)) {
            return cachedChannel;
        }

        cachedChannel = readSavedChannel(context);
        if (!TextUtils.isEmpty(cachedChannel)) {
            return cachedChannel;
        }

        cachedChannel = readChannelFromApk(context, CHANNEL_KEY);
        if (!TextUtils.isEmpty(cachedChannel)) {
            saveChannel(context, cachedChannel);
            return cachedChannel;
        }

        // On failure cachedChannel is left as "", so the next call repeats both the preference
        // lookup and the APK scan.
        return def;
    }

    /**
     * 从apk中获取安装包渠道
     *
     * @param context 上下文
     * @param channel 渠道
     * @return 渠道名字
     */
    private static String readChannelFromApk(Context context, String channel) {
        //从apk包中获取
        ApplicationInfo appinfo = context.getApplicationInfo();
        String sourceDir = appinfo.sourceDir;
        //注意这里：默认放在meta-inf/里， 所以需要再拼接一下
        String key = "META-INF/" + channel;
        String ret = "";
        ZipFile zipfile = null;
        try {
            zipfile = new ZipFile(sourceDir);
            Enumeration<?> entries = zipfile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = ((ZipEntry) entries.nextElement());
                String entryName = entry.getName();
                if (entryName.startsWith(key)) {
                    ret = entryName;
                    break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (zipfile != null) {
                try {
                    zipfile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // For example, "META-INF/cztchannel_abc_1" yields "abc_1". A name with no underscore, or
        // with only a trailing one such as "META-INF/cztchannel_", splits into one element, so the
        // result is "".
        String[] split = ret.split("_");
        String channelNumber = "";
        if (split != null && split.length >= 2) {
            channelNumber = ret.substring(split[0].length() + 1);
        }
        return channelNumber;
    }

    /**
     * 保存渠道信息到sp中
     */
    private static void saveChannel(Context context, String channel) {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.putString(CHANNEL_KEY, channel);
        // When the version lookup fails, -1 is stored, and readSavedChannel then ignores the saved
        // channel.
        edit.putInt(CHANNEL_VERSION_KEY, getSavedVersionCode(context));
        edit.commit();
    }

    /**
     * 读取渠道信息
     */
    private static String readSavedChannel(Context context) {
        // 1检查保存的版本
        // 2返回sp中的数据
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns "" when the current version is unknown, when no version was saved, or when the
        // saved version differs. Any of these sends the caller on to the APK scan.
        int currentVersionCode = getSavedVersionCode(context);
        if (currentVersionCode == -1) {
            return "";
        }

        int lastVersionCode = sp.getInt(CHANNEL_VERSION_KEY, -1);
        if (lastVersionCode == -1) {
            return "";
        }

        // 版本不同,不使用sp
        if (currentVersionCode != lastVersionCode) {
            return "";
        }

        return sp.getString(CHANNEL_KEY, "");
    }

    /**
     * 读取当前安装包的版本号，失败时返回-1
     */
    private static int getSavedVersionCode(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return -1;
    }
}
