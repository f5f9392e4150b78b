package com.telnevia.b2s.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.telnevia.b2s.R;
import com.telnevia.b2s.bean.UserBean;
import com.telnevia.b2s.core.MainApplication;
import com.gardenor.afast.view.RecycleImageView;
import app.frame.ViewHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Static helpers for dates, text spans, bitmaps, a microphone probe, the navigation bar and the
 * gallery. Most of them catch their own exceptions and return a fallback value.
 */
public class AppUtils implements ViewHelper {
   public static final int FLAG_OFF = 0;
   public static final int FLAG_ON = 1;
   public static final int DAY_TODAY = 0;
   public static final int DAY_TOMORROW = 1;
   public static final int DAY_YESTERDAY = -1;
   public static final int DAY_OTHER = -1000;
   public static final long MILLIS_PER_DAY = 86400000L;  //一天有24×60×60×1000毫秒
   public static final String PACKAGE_NAME = "com.gardenor.telnevia";
   public static int audioSource;
   public static int sampleRate; // 44100
   public static int channelConfig;
   public static int audioFormat;
   /**
    * This is 0 until isRecordAvailable runs. Each call to isRecordAvailable overwrites it with the
    * minimum buffer size for the fields above.
    */
   public static int bufferSize;

   static {
      audioSource = MediaRecorder.AudioSource.MIC; //声音来源：麦克风
      sampleRate = 44100; // 采样率一般分为44100、11025、22050和8000，其中44100赫兹是CD的标准采样频率
      channelConfig = AudioFormat.CHANNEL_IN_STEREO; // 设置通道，录制  MONO 和STEREO两种，STEREO立体声，占用的空间就大一点，录制下来的声音效果比较好
      audioFormat = AudioFormat.ENCODING_PCM_16BIT;// 量化精度，一般是PCM_16BIT（16位）和PCM_8BIT（8位），位数越多，声音的质量越好
      bufferSize = 0;
   }

   /**
    * Returns 1 if PACKAGE_NAME is installed and 0 otherwise. Any lookup exception, including
    * not-found, also gives 0.
    */
   public static int isAppInstalled() {
      PackageInfo localPackageInfo = null;
      try {
         localPackageInfo = MainApplication.instance.getPackageManager().getPackageInfo(PACKAGE_NAME, 0);
      } catch (Exception e) {
         e.printStackTrace();
      }
      if (localPackageInfo == null) {
         return 0;
      }
      return 1;
   }

   public static void launchApp(String pkgName) {
      if (TextUtils.isEmpty(pkgName)) {
         return;
      }
      Intent localIntent = new Intent();
      localIntent = MainApplication.instance.getPackageManager().getLaunchIntentForPackage(pkgName);
      if (localIntent == null) {
         return;
      }
      // setFlags replaces any flags the launch intent already carried.
      localIntent.setFlags(337641472);
      MainApplication.instance.startActivity(localIntent);
   }

   /**
    * Both times are shifted by the zone's raw offset before dividing by the day length, so day
    * numbers change at local midnight. With an offset of 28,800,000 ms (UTC+8), the day number
    * changes at 16:00 UTC. Returns 0 for today, 1 for tomorrow, -1 for yesterday and -1000 for any
    * other day.
    */
   public static int getDayOffset(long paramLong) {
      int n = Calendar.getInstance().getTimeZone().getRawOffset();
      long l1 = (paramLong + n) / MILLIS_PER_DAY;
      long l2 = (n + System.currentTimeMillis()) / MILLIS_PER_DAY;
      if (l1 - l2 == 0L) {
         return DAY_TODAY;
      }
      if (l1 - l2 == 1L) {
         return DAY_TOMORROW;
      }
      if (l1 - l2 == -1L) {
         return DAY_YESTERDAY;
      }
      return DAY_OTHER;
   }

   /**
    * Only WEEK_OF_YEAR is compared, with weeks starting on Monday, and the year is not checked.
    * Returns FLAG_ON (1) for the same week and FLAG_OFF (0) otherwise.
    */
   public static int isSameWeek(long time1, long time2) {
      Calendar localCalendar = Calendar.getInstance();
      localCalendar.setFirstDayOfWeek(Calendar.MONDAY);
      localCalendar.setTimeInMillis(time1);
      int i = localCalendar.get(Calendar.WEEK_OF_YEAR);
      localCalendar.setTimeInMillis(time2);
      i = localCalendar.get(Calendar.WEEK_OF_YEAR) - i;
      if (i == 0) {
         return FLAG_ON;
      }
      return FLAG_OFF;
   }

   /**
    * The factors multiply width and height. For example, a 200x100 bitmap with 0.5 and 2 becomes
    * 100x200. A null bitmap returns null.
    */
   public static Bitmap scaleBitmap(Bitmap bitmap, float paramFloat1, float paramFloat2) {
      if (bitmap == null) {
         return null;
      }
      Matrix localMatrix = new Matrix();
      localMatrix.postScale(paramFloat1, paramFloat2);
      return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), localMatrix, true);
   }

   /**
    * Gives a label for today and for tomorrow. Any other day, yesterday included, shows the
    * weekday name if it falls in the current week and "MM月dd日" if it does not.
    */
   public static String formatRelativeDate(long timestamp) {
      Calendar localCalendar = Calendar.getInstance();
      int i = isSameWeek(System.currentTimeMillis() + 2L, timestamp);
      int m = getDayOffset(timestamp);
      String str = "";
      if (m == DAY_TODAY) {
         str = "今天";
      } else if (m == DAY_TOMORROW) {
         str = "明天";
      } else {
         localCalendar.setTimeInMillis(timestamp);
         if (i == FLAG_ON && Math.abs(timestamp - System.currentTimeMillis()) < 7 * MILLIS_PER_DAY) {
            str = (String) DateFormat.format("EE", localCalendar);
         } else {
            str = (String) DateFormat.format("MM月dd日", localCalendar);
         }
      }
      return str;

   }

   /**
    * Today gives a fixed label. Any other day is formatted as "MM.dd" plus a space and the
    * abbreviated weekday in the default locale.
    */
   public static String formatDayLabel(long timestamp) {
      Calendar calendar = Calendar.getInstance();
      if (getDayOffset(timestamp) == DAY_TODAY) {
         return "今天";
      }
      calendar.setTimeInMillis(timestamp);

      String week = (String) DateFormat.format("EE", calendar);
      String day = (String) DateFormat.format("MM.dd", calendar);
      return day + " " + week;
   }

   /**
    * Turns a "yyyy-MM-dd HH:mm:ss" time into the day label and the hour, e.g. "今天 09:30" or
    * "06.08 周六 09:30".
    */
   public static String formatDisplayDate(String dateTime) {
      long time = TimeFormatter.parseTime(dateTime, "yyyy-MM-dd HH:mm:ss");
      return formatDayLabel(time) + " " + formatTime(time);
   }

   /**
    * Gives a 24-hour "HH:mm" in the default time zone. A new formatter on every call means no
    * SimpleDateFormat instance is shared between callers.
    */
   public static String formatTime(long paramLong) {
      Date localDate = new Date();
      localDate.setTime(paramLong);
      return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(localDate);
   }

   /**
    * Flag 18 is Spanned.SPAN_INCLUSIVE_INCLUSIVE. If the indices are out of range, setSpan throws;
    * the exception is caught and the string is returned without a span.
    */
   public static SpannableString setRelativeSize(String paramString, int intBeg, int intEnd, float paramFloat) {
      SpannableString localSpannableString = new SpannableString(paramString);
      try {
         localSpannableString.setSpan(new RelativeSizeSpan(paramFloat), intBeg, intEnd, 18);
         return localSpannableString;
      } catch (Exception localException) {
         localException.printStackTrace();
      }
      return localSpannableString;
   }

   /**
    * paramInt1 becomes the span's text colour and paramInt2 becomes its tag, matching
    * ClickTagSpan's (listener, tagValue, textColor) order. Flag 33 is SPAN_EXCLUSIVE_EXCLUSIVE, so
    * the span covers only the newly appended text and text appended later does not inherit it.
    */
   public static SpannableStringBuilder appendClickable(SpannableStringBuilder builder, View.OnClickListener paramOnClickListener, String paramString, int paramInt1, int paramInt2) {
      int i = builder.length();
      builder.append(paramString);
      ClickTagSpan localClickTagSpan = new ClickTagSpan(paramOnClickListener, paramInt2, paramInt1);
      // The colour has already gone into the span, so paramInt1 can be reused as the end index.
      // Moving this line above the constructor would pass the length as the colour.
      paramInt1 = builder.length();
      builder.setSpan(localClickTagSpan, i, paramInt1, 33);
      return builder;
   }

   /**
    * Like the other append helpers, this spans only the appended range [old length, new length)
    * and returns the same builder so calls can be chained.
    */
   public static SpannableStringBuilder appendColor(SpannableStringBuilder builder, String text, int color) {
      int paramLength = builder.length();
      builder.append(text);
      ForegroundColorSpan localForegroundColorSpan = new ForegroundColorSpan(color);
      int i = builder.length();
      builder.setSpan(localForegroundColorSpan, paramLength, i, 33);
      return builder;
   }

   public static SpannableStringBuilder appendRelativeSize(SpannableStringBuilder builder, String paramString, float paramFloat) {
      int i = builder.length();
      builder.append(paramString);
      RelativeSizeSpan localRelativeSizeSpan = new RelativeSizeSpan(paramFloat);
      int j = builder.length();
      builder.setSpan(localRelativeSizeSpan, i, j, 33);
      return builder;
   }

   public static SpannableStringBuilder appendRelativeSizeColor(SpannableStringBuilder builder, String paramString, float paramFloat, int paramInt) {
      int i = builder.length();
      builder.append(paramString);
      RelativeSizeSpan localRelativeSizeSpan = new RelativeSizeSpan(paramFloat);
      int j = builder.length();
      builder.setSpan(localRelativeSizeSpan, i, j, 33);
      ForegroundColorSpan localForegroundColorSpan = new ForegroundColorSpan(paramInt);
      // Both spans cover the same range. The colour is read before paramInt is overwritten with
      // the end index.
      paramInt = builder.length();
      builder.setSpan(localForegroundColorSpan, i, paramInt, 33);
      return builder;
   }

   public static SpannableStringBuilder appendLink(SpannableStringBuilder builder, String text, String url) {
      int i = builder.length();
      builder.append(text);
      URLSpan localURLSpan = new URLSpan(url);
      int j = builder.length();
      builder.setSpan(localURLSpan, i, j, 33);
      return builder;
   }

   public static SpannableStringBuilder appendLinkColor(SpannableStringBuilder builder, String paramString1, String paramString2, int paramInt) {
      int i = builder.length();
      builder.append(paramString1);
      URLSpan localURLSpan = new URLSpan(paramString2);
      int j = builder.length();
      builder.setSpan(localURLSpan, i, j, 33);
      ForegroundColorSpan localForegroundColorSpan = new ForegroundColorSpan(paramInt);
      // The colour is read into the span before paramInt is reused as the end index.
      paramInt = builder.length();
      builder.setSpan(localForegroundColorSpan, i, paramInt, 33);
      return builder;
   }

   public static SpannableStringBuilder appendStyle(SpannableStringBuilder builder, String paramString, int paramInt) {
      int i = builder.length();
      builder.append(paramString);
      StyleSpan localStyleSpan = new StyleSpan(paramInt);
      // The style is read into the span before paramInt is reused as the end index.
      paramInt = builder.length();
      builder.setSpan(localStyleSpan, i, paramInt, 33);
      return builder;
   }

   public static SpannableString setForegroundColor(String text, int intBeg, int intEnd, int paramInt) {
      SpannableString localSpannableString = new SpannableString(text);
      try {
         localSpannableString.setSpan(new ForegroundColorSpan(paramInt), intBeg, intEnd, 18);
         return localSpannableString;
      } catch (Exception localException) {
         localException.printStackTrace();
      }
      return localSpannableString;
   }

   /**
    * Returns the whole file, an empty array for an empty file, or null if opening or reading
    * fails. The file is read in 1024-byte chunks until read returns -1.
    */
   public static byte[] readFileBytes(String paramString) {
      byte[] result = null;
      BufferedInputStream localBufferedInputStream = null;
      try {
         localBufferedInputStream = new BufferedInputStream(new FileInputStream(paramString));
         ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
         byte[] arrayOfByte = new byte[1024];
         int i = -1;
         boolean b = true;
         do {
            i = localBufferedInputStream.read(arrayOfByte);
            if (i == -1) {
               break;
            }
            localByteArrayOutputStream.write(arrayOfByte, 0, i);
         } while (b);
         localBufferedInputStream.close();
         result = localByteArrayOutputStream.toByteArray();
      } catch (Exception localException) {
         localException.printStackTrace();
      } finally {
         if (localBufferedInputStream != null) {
            try {
               localBufferedInputStream.close();
            } catch (Exception e) {
               e.printStackTrace();
            }
         }
      }
      return result;
   }

   /**
    * A null or empty message is shown as "成功". Gravity 17 is Gravity.CENTER.
    */
   public static void showToast(String cont) {
      View localView = View.inflate(DensityUtil.context, R.layout.toast_square, null);

      TextView localTextView = (TextView) localView.findViewById(R.id.tv_toast_cont);
      if (TextUtils.isEmpty(cont)) {
         cont = "成功";
      }
      localTextView.setText(cont);

      Toast localToast = new Toast(DensityUtil.context);
      localToast.setGravity(17, 0, 0);
      localToast.setView(localView);
      localToast.setDuration(Toast.LENGTH_SHORT);
      localToast.show();
   }

   /**
    * Probes the microphone by starting a real recording at the minimum buffer size. State 3 is
    * RECORDSTATE_RECORDING. If startRecording throws IllegalStateException, the state is not 3, so
    * the method returns false. The recorder is released on both paths.
    */
   public static boolean isRecordAvailable() {
      boolean bool = false;
      bufferSize = 0;
      bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
      // 最小缓冲区
      AudioRecord localAudioRecord = new AudioRecord(audioSource, sampleRate, channelConfig, audioFormat, bufferSize);
      try {
         localAudioRecord.startRecording();
      } catch (IllegalStateException localIlle) {
         localIlle.printStackTrace();
      }
      if (localAudioRecord.getRecordingState() != 3) {
         localAudioRecord.release();
         return false;
      }
      localAudioRecord.stop();
      localAudioRecord.release();
      bool = true;
      return bool;
   }

   public static boolean hasNavigationBar(Context paramContext) {
      Resources localResources = paramContext.getResources();
      // If the framework has no such resource, the id is 0 and the starting value of false is
      // kept.
      int i = localResources.getIdentifier("config_showNavigationBar", "bool", "android");
      boolean bool1 = false;
      if (i > 0) {
         bool1 = localResources.getBoolean(i);
      }
      // SystemProperties is a hidden class, so it is reached by reflection. "qemu.hw.mainkeys"
      // overrides the resource value: "1" means no navigation bar and "0" means there is one. Any
      // other value, or a reflection failure, keeps the resource value.
      try {
         Class localClass = Class.forName("android.os.SystemProperties");
         Method localMethod = localClass.getMethod("get", new Class[]{String.class});
         // get is static, so the receiver passed to invoke is ignored.
         String str = (String) localMethod.invoke(localClass, new Object[]{"qemu.hw.mainkeys"});
         if ("1".equals(str)) {
            bool1 = false;
         } else if ("0".equals(str)) {
            bool1 = true;
         }
      } catch (Throwable localThrowable) {
         localThrowable.printStackTrace();
      }
      return bool1;
   }

   /**
    * A null bean still calls init, with an empty path.
    */
   public static void loadAvatar(RecycleImageView recycleImageView, UserBean.AvatarBean paramAvatarBean, DisplayImageOptions options) {
      String path;
      if (paramAvatarBean == null) {
         path = "";
      } else {
         path = paramAvatarBean.path;
      }
      recycleImageView.init(path, options);
   }

   /**
    * Always drops exactly the last four characters, which assumes a three-letter extension. For
    * example, "/a/b/song.mp3" gives "song". A name shorter than four characters after the last '/'
    * makes substring throw.
    */
   public static String getFileNameWithoutExt(String filepath) {
      if (TextUtils.isEmpty(filepath)) {
         return "";
      }
      int i = filepath.trim().length();
      int j = filepath.lastIndexOf('/');
      return filepath.substring(j + 1, i - 4);
   }

   /**
    * Registers an existing file with MediaStore by its path as a JPEG and returns the new content
    * URI as a string. It returns "" if insert throws or returns null, because the
    * NullPointerException is caught.
    */
   public static String insertImageToGallery(File file) {
      String path = "";
      try {
         ContentValues localContentValues = new ContentValues();
         localContentValues.put("_data", file.getAbsolutePath());
         localContentValues.put("mime_type", "image/jpeg");
         path = MainApplication.instance.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, localContentValues).toString();
         return path;
      } catch (Exception localException) {
         localException.printStackTrace();
      }
      return path;
   }
}
