/*
 * Static helpers for the app's screens: checking for and launching another installed package,
 * turning timestamps into short day and time labels, appending styled or clickable text to a
 * SpannableStringBuilder, and probing files, the gallery, the microphone and the navigation bar.
 * The date labels are layered: getDayOffset and isSameWeek classify a timestamp,
 * formatRelativeDate and formatDayLabel pick a label from that class, and formatDisplayDate parses
 * a string and joins formatDayLabel with formatTime. Each append helper records the builder's
 * length before appending, so its span covers only the new text. Package, launch and gallery calls
 * go through MainApplication.instance, and isRecordAvailable reads the static recording fields and
 * rewrites bufferSize.
 */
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

public class AppUtils implements ViewHelper {
   /**
    * FLAG_ON and FLAG_OFF are the result values of isSameWeek. The DAY_ constants are the result
    * values of getDayOffset, with DAY_OTHER for any offset of more than one day either way.
    */
   public static final int FLAG_OFF = 0;
   public static final int FLAG_ON = 1;
   public static final int DAY_TODAY = 0;
   public static final int DAY_TOMORROW = 1;
   public static final int DAY_YESTERDAY = -1;
   public static final int DAY_OTHER = -1000;
   public static final long MILLIS_PER_DAY = 86400000L;  //一天有24×60×60×1000毫秒
   public static final String PACKAGE_NAME = "com.gardenor.telnevia";
   /**
    * Recording parameters used by isRecordAvailable. They are fixed in the static block, except
    * bufferSize, which each check overwrites with the minimum buffer size for these settings.
    */
   public static int audioSource;
   public static int sampleRate; // 44100
   public static int channelConfig;
   public static int audioFormat;
   public static int bufferSize;

   static {
      audioSource = MediaRecorder.AudioSource.MIC; //声音来源：麦克风
      sampleRate = 44100; // 采样率一般分为44100、11025、22050和8000，其中44100赫兹是CD的标准采样频率
      channelConfig = AudioFormat.CHANNEL_IN_STEREO; // 设置通道，录制  MONO 和STEREO两种，STEREO立体声，占用的空间就大一点，录制下来的声音效果比较好
      audioFormat = AudioFormat.ENCODING_PCM_16BIT;// 量化精度，一般是PCM_16BIT（16位）和PCM_8BIT（8位），位数越多，声音的质量越好
      bufferSize = 0;
   }

   /**
    * Returns 1 when the package manager knows PACKAGE_NAME and 0 otherwise. The lookup throws when
    * the package is absent; that exception is caught and leaves packageInfo null.
    */
   public static int isAppInstalled() {
      PackageInfo packageInfo = null;
      try {
         packageInfo = MainApplication.instance.getPackageManager().getPackageInfo(PACKAGE_NAME, 0);
      } catch (Exception e) {
         e.printStackTrace();
      }
      if (packageInfo == null) {
         return 0;
      }
      return 1;
   }

   /**
    * Does nothing for an empty name or for a package with no launcher activity, because
    * getLaunchIntentForPackage returns null there.
    */
   public static void launchApp(String pkgName) {
      if (TextUtils.isEmpty(pkgName)) {
         return;
      }
      Intent intent = new Intent();
      intent = MainApplication.instance.getPackageManager().getLaunchIntentForPackage(pkgName);
      if (intent == null) {
         return;
      }
      // NEW_TASK is required when an activity is started from a context that is not an Activity.
      // CLEAR_TOP and RESET_TASK_IF_NEEDED make the start reuse and reset an existing task of that
      // app.
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
      MainApplication.instance.startActivity(intent);
   }

   /**
    * Numbers days by dividing local time by MILLIS_PER_DAY, then compares the day of timestamp
    * with today's day. With a raw offset of +8 h, 23:30 and 00:30 local on consecutive nights get
    * day indexes that differ by one. Only the raw offset is added, so daylight saving time is not
    * applied.
    */
   public static int getDayOffset(long timestamp) {
      int rawOffset = Calendar.getInstance().getTimeZone().getRawOffset();
      long day = (timestamp + rawOffset) / MILLIS_PER_DAY;
      long today = (rawOffset + System.currentTimeMillis()) / MILLIS_PER_DAY;
      if (day - today == 0L) {
         return DAY_TODAY;
      }
      if (day - today == 1L) {
         return DAY_TOMORROW;
      }
      if (day - today == -1L) {
         return DAY_YESTERDAY;
      }
      return DAY_OTHER;
   }

   public static int isSameWeek(long time1, long time2) {
      Calendar calendar = Calendar.getInstance();
      // Set before either time is applied, so both week numbers are computed with Monday as the
      // first day. A Sunday therefore counts with the Monday before it.
      calendar.setFirstDayOfWeek(Calendar.MONDAY);
      calendar.setTimeInMillis(time1);
      int i = calendar.get(Calendar.WEEK_OF_YEAR);
      calendar.setTimeInMillis(time2);
      i = calendar.get(Calendar.WEEK_OF_YEAR) - i;
      if (i == 0) {
         return FLAG_ON;
      }
      return FLAG_OFF;
   }

   /**
    * Returns a new, filtered bitmap scaled by the two factors about the top-left corner; a null
    * input gives null. Factors of 0.5f and 0.5f turn a 200×100 bitmap into 100×50.
    */
   public static Bitmap scaleBitmap(Bitmap bitmap, float scaleX, float scaleY) {
      if (bitmap == null) {
         return null;
      }
      Matrix matrix = new Matrix();
      matrix.postScale(scaleX, scaleY);
      return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
   }

   /**
    * DAY_TODAY gets the today label and DAY_TOMORROW the tomorrow label. Otherwise the weekday
    * name is used when the time is in the current Monday-based week and less than seven days away,
    * else month and day as MM月dd日. Yesterday has no label of its own and goes through the weekday
    * test, so a time two days ago in this week gives its weekday name and the same time last week
    * gives its date.
    */
   public static String formatRelativeDate(long timestamp) {
      Calendar calendar = Calendar.getInstance();
      int i = isSameWeek(System.currentTimeMillis() + 2L, timestamp);
      int m = getDayOffset(timestamp);
      String str = "";
      if (m == DAY_TODAY) {
         str = "今天";
      } else if (m == DAY_TOMORROW) {
         str = "明天";
      } else {
         calendar.setTimeInMillis(timestamp);
         if (i == FLAG_ON && Math.abs(timestamp - System.currentTimeMillis()) < 7 * MILLIS_PER_DAY) {
            str = (String) DateFormat.format("EE", calendar);
         } else {
            str = (String) DateFormat.format("MM月dd日", calendar);
         }
      }
      return str;

   }

   /**
    * Returns the today label for today, otherwise MM.dd followed by the weekday name. Unlike
    * formatRelativeDate, it has no tomorrow label.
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
    * Gives 24-hour hours and minutes in the default time zone, so 9:05 pm becomes 21:05.
    */
   public static String formatTime(long time) {
      Date date = new Date();
      date.setTime(time);
      return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(date);
   }

   /**
    * Gives the range intBeg..intEnd a relative text size; 1.5f draws that range at one and a half
    * times the view's size. Flag 18 is SPAN_INCLUSIVE_INCLUSIVE. If setSpan rejects the range, the
    * exception is printed and the text is returned without the span.
    */
   public static SpannableString setRelativeSize(String text, int intBeg, int intEnd, float proportion) {
      SpannableString spannable = new SpannableString(text);
      try {
         spannable.setSpan(new RelativeSizeSpan(proportion), intBeg, intEnd, 18);
         return spannable;
      } catch (Exception e) {
         e.printStackTrace();
      }
      return spannable;
   }

   /**
    * textColor becomes the span's text colour and tag becomes its tag, matching
    * ClickTagSpan's (listener, tagValue, textColor) order. Flag 33 is SPAN_EXCLUSIVE_EXCLUSIVE, so
    * the span covers only the newly appended text and text appended later does not inherit it.
    */
   public static SpannableStringBuilder appendClickable(SpannableStringBuilder builder, View.OnClickListener listener, String text, int textColor, int tag) {
      int i = builder.length();
      builder.append(text);
      ClickTagSpan span = new ClickTagSpan(listener, tag, textColor);
      // The colour has already gone into the span, so textColor can be reused as the end index.
      // Moving this line above the constructor would pass the length as the colour.
      textColor = builder.length();
      builder.setSpan(span, i, textColor, 33);
      return builder;
   }

   /**
    * Example: a builder holding "ab" gets "cd" appended, so the colour covers indexes 2 to 4 and
    * leaves "ab" unchanged.
    */
   public static SpannableStringBuilder appendColor(SpannableStringBuilder builder, String text, int color) {
      int start = builder.length();
      builder.append(text);
      ForegroundColorSpan colorSpan = new ForegroundColorSpan(color);
      int i = builder.length();
      builder.setSpan(colorSpan, start, i, 33);
      return builder;
   }

   public static SpannableStringBuilder appendRelativeSize(SpannableStringBuilder builder, String text, float proportion) {
      int i = builder.length();
      builder.append(text);
      RelativeSizeSpan sizeSpan = new RelativeSizeSpan(proportion);
      int j = builder.length();
      builder.setSpan(sizeSpan, i, j, 33);
      return builder;
   }

   public static SpannableStringBuilder appendRelativeSizeColor(SpannableStringBuilder builder, String text, float proportion, int color) {
      int i = builder.length();
      builder.append(text);
      RelativeSizeSpan sizeSpan = new RelativeSizeSpan(proportion);
      int j = builder.length();
      builder.setSpan(sizeSpan, i, j, 33);
      ForegroundColorSpan colorSpan = new ForegroundColorSpan(color);
      // Both spans cover the same range. The colour is read before color is overwritten with
      // the end index.
      color = builder.length();
      builder.setSpan(colorSpan, i, color, 33);
      return builder;
   }

   /**
    * The URLSpan opens url when its text is tapped in a TextView that uses a link movement method.
    */
   public static SpannableStringBuilder appendLink(SpannableStringBuilder builder, String text, String url) {
      int i = builder.length();
      builder.append(text);
      URLSpan urlSpan = new URLSpan(url);
      int j = builder.length();
      builder.setSpan(urlSpan, i, j, 33);
      return builder;
   }

   /**
    * Works like appendLink, and also adds a colour span over the same appended range.
    */
   public static SpannableStringBuilder appendLinkColor(SpannableStringBuilder builder, String text, String url, int color) {
      int i = builder.length();
      builder.append(text);
      URLSpan urlSpan = new URLSpan(url);
      int j = builder.length();
      builder.setSpan(urlSpan, i, j, 33);
      ForegroundColorSpan colorSpan = new ForegroundColorSpan(color);
      // The colour is read into the span before color is reused as the end index.
      color = builder.length();
      builder.setSpan(colorSpan, i, color, 33);
      return builder;
   }

   /**
    * style takes Typeface style values such as Typeface.BOLD or Typeface.ITALIC.
    */
   public static SpannableStringBuilder appendStyle(SpannableStringBuilder builder, String text, int style) {
      int i = builder.length();
      builder.append(text);
      StyleSpan styleSpan = new StyleSpan(style);
      // The style is read into the span before style is reused as the end index.
      style = builder.length();
      builder.setSpan(styleSpan, i, style, 33);
      return builder;
   }

   /**
    * Works like setRelativeSize but applies a colour; the same flag and the same failure handling
    * apply.
    */
   public static SpannableString setForegroundColor(String text, int intBeg, int intEnd, int color) {
      SpannableString spannable = new SpannableString(text);
      try {
         spannable.setSpan(new ForegroundColorSpan(color), intBeg, intEnd, 18);
         return spannable;
      } catch (Exception e) {
         e.printStackTrace();
      }
      return spannable;
   }

   /**
    * Reads a whole file into memory in 1 KB chunks. Returns null if the file cannot be opened or
    * read, and an empty array for an empty file.
    */
   public static byte[] readFileBytes(String path) {
      byte[] result = null;
      BufferedInputStream in = null;
      try {
         in = new BufferedInputStream(new FileInputStream(path));
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         byte[] buffer = new byte[1024];
         int i = -1;
         boolean b = true;
         // The loop ends only through the break, when read returns -1 at end of stream; b is never
         // changed.
         do {
            i = in.read(buffer);
            if (i == -1) {
               break;
            }
            out.write(buffer, 0, i);
         } while (b);
         // The finally block closes the stream again, which also covers the paths where an
         // exception skipped this close.
         in.close();
         result = out.toByteArray();
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         if (in != null) {
            try {
               in.close();
            } catch (Exception e) {
               e.printStackTrace();
            }
         }
      }
      return result;
   }

   /**
    * Shows a short toast with a custom layout built from DensityUtil.context. Null or empty text
    * shows the default success label instead.
    */
   public static void showToast(String cont) {
      View view = View.inflate(DensityUtil.context, R.layout.toast_square, null);

      TextView textView = (TextView) view.findViewById(R.id.tv_toast_cont);
      if (TextUtils.isEmpty(cont)) {
         cont = "成功";
      }
      textView.setText(cont);

      Toast toast = new Toast(DensityUtil.context);
      // 17 is Gravity.CENTER, so the toast sits in the middle of the screen with no offset.
      toast.setGravity(17, 0, 0);
      toast.setView(view);
      toast.setDuration(Toast.LENGTH_SHORT);
      toast.show();
   }

   /**
    * Probes the microphone by opening a recorder with the static settings and the minimum buffer
    * size, trying to start it, and releasing it either way. Returns true only when the recorder
    * actually entered the recording state.
    */
   public static boolean isRecordAvailable() {
      boolean available = false;
      bufferSize = 0;
      bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
      // 最小缓冲区
      AudioRecord audioRecord = new AudioRecord(audioSource, sampleRate, channelConfig, audioFormat, bufferSize);
      try {
         // startRecording throws IllegalStateException on a recorder that did not initialise.
         // Catching it lets the state check below report false.
         audioRecord.startRecording();
      } catch (IllegalStateException e) {
         e.printStackTrace();
      }
      // 3 is AudioRecord.RECORDSTATE_RECORDING; any other state means the microphone could not be
      // started.
      if (audioRecord.getRecordingState() != 3) {
         audioRecord.release();
         return false;
      }
      audioRecord.stop();
      audioRecord.release();
      available = true;
      return available;
   }

   /**
    * Starts from the framework bool config_showNavigationBar, or false when that resource id is
    * not found. The qemu.hw.mainkeys system property can then override that value.
    */
   public static boolean hasNavigationBar(Context context) {
      Resources resources = context.getResources();
      int i = resources.getIdentifier("config_showNavigationBar", "bool", "android");
      boolean hasBar = false;
      if (i > 0) {
         hasBar = resources.getBoolean(i);
      }
      try {
         // SystemProperties is a hidden class, so it is reached by reflection. Its get method is
         // static, so the receiver passed to invoke is ignored. Any failure is caught and the
         // resource value stands.
         Class systemProperties = Class.forName("android.os.SystemProperties");
         Method getMethod = systemProperties.getMethod("get", new Class[]{String.class});
         String str = (String) getMethod.invoke(systemProperties, new Object[]{"qemu.hw.mainkeys"});
         // A value of 1 means hardware keys are present, so there is no bar, and 0 means there are
         // none, so there is a bar. An empty or other value keeps the resource value.
         if ("1".equals(str)) {
            hasBar = false;
         } else if ("0".equals(str)) {
            hasBar = true;
         }
      } catch (Throwable e) {
         e.printStackTrace();
      }
      return hasBar;
   }

   /**
    * A null avatar passes an empty path to init rather than skipping the call.
    */
   public static void loadAvatar(RecycleImageView recycleImageView, UserBean.AvatarBean avatar, DisplayImageOptions options) {
      String path;
      if (avatar == null) {
         path = "";
      } else {
         path = avatar.path;
      }
      recycleImageView.init(path, options);
   }

   /**
    * Returns the text after the last '/' with the final four characters removed. "/a/b/song.mp3"
    * (length 13, last '/' at 4) gives substring(5, 9) = "song". A path with no '/' starts at index
    * 0, and null or empty input gives an empty string.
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
    * Registers file in the MediaStore images table as a JPEG by its path and returns the new
    * content Uri as a string. If the insert throws, the result is an empty string; a null Uri from
    * insert fails at toString and also ends up empty.
    */
   public static String insertImageToGallery(File file) {
      String path = "";
      try {
         ContentValues values = new ContentValues();
         values.put("_data", file.getAbsolutePath());
         values.put("mime_type", "image/jpeg");
         path = MainApplication.instance.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values).toString();
         return path;
      } catch (Exception e) {
         e.printStackTrace();
      }
      return path;
   }
}
