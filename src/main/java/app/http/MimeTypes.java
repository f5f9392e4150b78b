/*
 * Guesses a MIME type from the text after a file name's last dot, with application/octet-stream
 * for anything outside a fixed table of three-letter extensions.
 */
package app.http;

public class MimeTypes {

    /**
     * Only static helpers; no instances.
     */
    private MimeTypes() {
    }

    /**
     * 根据文件名取得扩展名
     */
    public static String getExtension(final String fileName) {
        if (fileName != null && fileName.length() > 0) {
            final int i = fileName.lastIndexOf('.');
            // The dot must exist and not be last: "a.tar.gz" gives "gz", while "name." and "name"
            // give "". A dot in a directory part also counts, so "dir.v2/readme" gives
            // "v2/readme".
            if (i > -1 && i < (fileName.length() - 1)) {
                return fileName.substring(i + 1);
            }
        }
        return "";
    }

    /**
     * 根据扩展名取得mime-type
     *
     * @param extension 扩展名
     * @return the mime type
     */
    public static String getMimeTypeByExtension(final String extension) {
        // Only three-letter extensions are compared, ignoring case, so "PNG" maps to image/png
        // while "jpeg", "html" and "docx" fall through to application/octet-stream; getExtension
        // never passes null here.
        if (extension.length() == 3) {
            if (extension.compareToIgnoreCase("bmp") == 0) {
                return "application/x-bmp";
            }
            if (extension.compareToIgnoreCase("avi") == 0) {
                return "video/avi";
            }
            if (extension.compareToIgnoreCase("doc") == 0 || extension.compareToIgnoreCase("dot") == 0) {
                return "application/msword";
            }
            if (extension.compareToIgnoreCase("exe") == 0) {
                return "application/x-msdownload";
            }
            if (extension.compareToIgnoreCase("xml") == 0) {
                return "text/xml";
            }
            if (extension.compareToIgnoreCase("gif") == 0) {
                return "image/gif";
            }
            if (extension.compareToIgnoreCase("htm") == 0) {
                return "text/html";
            }
            if (extension.compareToIgnoreCase("ico") == 0) {
                return "image/x-icon";
            }
            if (extension.compareToIgnoreCase("jpe") == 0 || extension.compareToIgnoreCase("jpg") == 0) {
                return "image/jpeg";
            }
            if (extension.compareToIgnoreCase("mp3") == 0) {
                return "audio/mp3";
            }
            if (extension.compareToIgnoreCase("mp4") == 0) {
                return "video/mp4";
            }
            if (extension.compareToIgnoreCase("pdf") == 0) {
                return "application/pdf";
            }
            if (extension.compareToIgnoreCase("png") == 0) {
                return "image/png";
            }
            if (extension.compareToIgnoreCase("ppt") == 0) {
                return "application/vnd.ms-powerpoint";
            }
            if (extension.compareToIgnoreCase("txt") == 0) {
                return "text/plain";
            }
            if (extension.compareToIgnoreCase("wav") == 0) {
                return "audio/wav";
            }
            if (extension.compareToIgnoreCase("wma") == 0) {
                return "audio/x-ms-wma";
            }
            if (extension.compareToIgnoreCase("wmv") == 0) {
                return "video/x-ms-wmv";
            }
            if (extension.compareToIgnoreCase("xls") == 0) {
                return "application/vnd.ms-excel";
            }
            if (extension.compareToIgnoreCase("xml") == 0) {
                return "text/xml";
            }
            if (extension.compareToIgnoreCase("apk") == 0) {
                return "application/vnd.android.package-archive";
            }
        }
        //以上的不匹配，则返回一个通用的mime-type
        return "application/octet-stream";
    }

    public static String getMimeType(String url) {
        // The whole URL is taken as a file name, so a query stays in the extension: "pic.png?w=1"
        // yields "png?w=1", which is longer than three letters and maps to
        // application/octet-stream.
        return getMimeTypeByExtension(getExtension(url));
    }
}
