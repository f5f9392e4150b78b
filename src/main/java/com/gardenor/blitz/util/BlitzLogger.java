/*
 * Wraps one shared LogPrinter behind static methods. init can attach a console adapter that
 * filters by a minimum priority, enableLogWrite attaches a file adapter that accepts every
 * priority, and deInit clears all adapters. The log, d, e, i, v, w, wtf, json and xml methods all
 * forward to that same printer, so what they output depends on which adapters were registered
 * beforehand.
 */
package com.gardenor.blitz.util;

import com.logger.core.AndroidLogAdapter;
import com.logger.core.DiskFormatStrategy;
import com.logger.core.DiskLogAdapter;
import com.logger.core.LogPrinter;
import com.logger.core.PrettyFormatStrategy;

/**
 * 日志
 */
public class BlitzLogger {
    /**
     * Created eagerly when the class loads, so getInstance never returns null and every static
     * call shares one LogPrinter.
     */
    private static final BlitzLogger ourInstance = new BlitzLogger();

    static BlitzLogger getInstance() {
        return ourInstance;
    }

    private static final String TAG = "ACME";

    private LogPrinter logger;
    private int logLevel = 3;

    private BlitzLogger() {
        logger = new LogPrinter();
    }

    /*
     * Description：进行log输出的配置
     * Params：
     *      level 输出Log的级别：高于或等于level的日志进行输出
     *      console 是否进行控制台输出。true：添加控制台输出；false：不添加控制台输出
     */
    private void createLogger(int level, boolean console) {
        this.logLevel = level;   //设置可以进行输出的日志等级

        // When console is false, only the level is stored and no adapter is added, so the level
        // alone filters nothing here.
        if (!console) {
            return; //不添加控制台输出
        }

        PrettyFormatStrategy formatStrategy = PrettyFormatStrategy.newBuilder()
                .methodCount(3)    //显示的方法行数
                .showThreadInfo(true) //显示线程信息
                .methodOffset(1)      //方法偏移量
                .tag(TAG)         //日志的tag
                .build();

        // Each call with console true registers one more adapter. The filter uses the level
        // parameter captured here, so level 4 passes priorities 4 and above and drops 3.
        logger.addAdapter(new AndroidLogAdapter(formatStrategy) {
            @Override
            public boolean isLoggable(int priority, String tag) {
                return priority >= level;
            }
        });
    }

    /*
     * Description：关闭log输出
     */
    private void destoryLogger() {
        // Removes console and file adapters alike, so init or enableLogWrite must be called again
        // before output is routed anywhere.
        logger.clearLogAdapters();
    }

    /*
     * Description：增加log到文件功能
     * Params：
     *      path    生成的文件路径，必须非空
     *      filename    生成的文件名，必须非空
     */
    private void enableLogWriteInternal(String path, String filename) {
        // A null or empty path or filename returns silently, and no file adapter is added.
        if (path == null || path.isEmpty() || filename == null || filename.isEmpty()) {
            return;
        }

        DiskFormatStrategy formatStrategy = DiskFormatStrategy.newBuilder()
                .tag(TAG)
                .path(path)
                .fileName(filename)
                .build();

        logger().addAdapter(new DiskLogAdapter(formatStrategy) {
            @Override
            public boolean isLoggable(int priority, String tag) {
                // Returning true writes every priority to the file, regardless of the level passed
                // to init.
                return true;
            }
        });
    }


    private static LogPrinter logger() {
        return getInstance().logger;
    }

    /*----以下为接口----*/

    /*--初始化接口--*/
    public static void init(int level, boolean console) {
        getInstance().createLogger(level, console);
    }

    public static void deInit() {
        getInstance().destoryLogger();
    }

    public static void enableLogWrite(String path, String filename) {
        getInstance().enableLogWriteInternal(path, filename);
    }

    /*--行为接口--*/
    public static void log(int priority, String tag, String message) {
        log(priority, tag, message, null);
    }

    public static void log(int priority, String tag, String message, Throwable throwable) {
        logger().log(priority, tag, message, throwable);
    }

    public static void d(String message, Object... args) {
        logger().d(message, args);
    }

    public static void d(Object object) {
        logger().d(object);
    }

    public static void e(String message, Object... args) {
        // Passes null as the throwable, so this overload shares the throwable-first call used by
        // the next method.
        logger().e(null, message, args);
    }

    public static void e(Throwable throwable, String message, Object... args) {
        logger().e(throwable, message, args);
    }

    public static void i(String message, Object... args) {
        logger().i(message, args);
    }

    public static void v(String message, Object... args) {
        logger().v(message, args);
    }

    public static void w(String message, Object... args) {
        logger().w(message, args);
    }

    public static void wtf(String message, Object... args) {
        logger().wtf(message, args);
    }

    public static void json(String json) {
        logger().json(json);
    }

    public static void xml(String xml) {
        logger().xml(xml);
    }
}
