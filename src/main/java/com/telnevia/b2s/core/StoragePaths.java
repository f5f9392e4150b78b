/*
 * Builds File objects and path strings under one folder named "b2s", placed on external storage
 * when it is mounted and otherwise in the app's internal files directory. Every getter goes
 * through getRootDir, which checks the mount state again on each call, so the same call can
 * resolve under a different parent if that state changes. Most getters only compose paths;
 * getRootDir, getLogDir, getH5RecordDir, getAiRecordDir, getAiCourseDir, getAiCourseFile,
 * getOrCreateChildDir, getAiLogDir, getAiUtilDir and createImageFile also create directories.
 * Per-user paths insert the current user id from PrefKeys.UserSession. The class also checks
 * downloaded task folders, keeping the last JSON it read in the shared field cachedJson, and reads
 * JSON fields and small config files with fallbacks.
 */
package com.telnevia.b2s.core;

import android.os.Environment;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.telnevia.b2s.bean.task.SentenceBean;
import com.telnevia.b2s.home.store.PrefKeys;
import com.gardenor.afast.log.Logger;

import java.io.File;
import java.util.ArrayList;

import app.frame.JsonWrapper;
import org.telrofen.AsrUtils;

/**
 * 存储路径工具类
 */
public class StoragePaths{

    /**
     * Values 0 to 4; the AI output name helpers further down build their "0_" to "4_" prefixes
     * from string literals, not from these constants.
     */
    public static final int AI_LOG_TYPE_0 = 0;
    public static final int AI_LOG_TYPE_1 = 1;
    public static final int AI_LOG_TYPE_2 = 2;
    public static final int AI_LOG_TYPE_3 = 3;
    public static final int AI_LOG_TYPE_4 = 4;
    private static final String SEPARATOR = "_";

    /**
     * 是否已挂载sd卡
     * @return
     */
    public static boolean isExternalStorageMounted() {
        // Only the fully mounted state counts; a card mounted read-only falls through to internal
        // storage.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return true;
        }
        return false;
    }

    public static File getRootDir(){
        File rootDir,parent;
        // Re-evaluated on every call: if the card is unmounted between two calls, the second call
        // resolves to filesDir/b2s instead of externalStorage/b2s.
        if (isExternalStorageMounted() == true) {
            parent = Environment.getExternalStorageDirectory();
        } else {
            // Needs MainApplication.onCreate to have set the static instance first; before that,
            // getAppContext returns null and this call throws.
            parent = MainApplication.getAppContext().getFilesDir();
        }
        rootDir = new File(parent, "b2s");
        // The result of mkdirs is not checked, so the root is returned even when it could not be
        // created.
        if (rootDir.exists() != true) {
            rootDir.mkdirs();
        }

        return rootDir;
    }

    /**
     * 创建.nomedia文件
     */
    public static void createNoMediaMarker(){
    	// A ".nomedia" file in the root keeps the media scanner out of the whole tree; it is
    	// written only when absent, so an existing marker is never rewritten.
    	File marker=new File(getRootDir(),NOMEDIA_FILE);
    	if(!marker.exists()){
    		AsrUtils.writeFile(marker.getAbsolutePath(), "b2s");
    	}
    }
    
    //.nomedia文件（创建避免被MediaScanner扫描）
    public static final String NOMEDIA_FILE = ".nomedia";
    
    /**
     * 项目存储根目录下的文件
     * @return
     */
    public static File getRootChild(String path){
        return new File(getRootDir(),path);
    }
    
    /**
     * 暂存图片目录
     * @return
     */
    public static File getTempImageDir(){
        // This directory is not created here, so callers must create it before writing;
        // getTempImageFile and getTempImageChild give the same File for the same name.
        return new File(getRootDir(),"tempImage");
    }
    
    /**
     * 临时图片存放文件
     * @return
     */
    public static File getTempImageFile(String name){
        return new File(getTempImageDir(),name);
    }

    
    /**
     * 暂存图片目录下的文件
     * @return
     */
    public static File getTempImageChild(String name){
        return new File(getTempImageDir(),name);
    }

    //根目录
    public static String getRootPath(){
        return getRootDir().getAbsolutePath();
    }

    //下载的目录
    public static File getDownloadDir(){
        return new File(getRootDir(),"download");
    }

    // 课堂目录
    public static File getClassroomDir(){
        return new File(getRootDir(),"无忧课堂");
    }

    //下载的目录
    public static String getDownloadPath(){
        return getDownloadDir().getAbsolutePath();
    }

    //下载目录下的某个文件
    public static File getDownloadFile(String name){
        return new File(getDownloadDir(),name);
    }

    //下载目录下的某个文件
    public static String getDownloadFilePath(String name){
        return getDownloadFile(name).getAbsolutePath();
    }
    
    //pdf文件夹
    public static File getPdfDir(){
        return new File(getRootDir(),"pdf");
    }
    
    //pdf下面文件名
    public static File getPdfFile(String name){
        return new File(getPdfDir(),name);
    }

    
    //aac文件夹
    public static File getAacDir(){
        return new File(getRootDir(),"aac");
    }
    
    //video文件夹
    public static File getVideoDir(){
        return new File(getRootDir(),"video");
    }


   //拷贝过去语料目录
    public static File getDicDir(){
        return new File(getRootDir(),"dic");
    }


    //拷贝过去语料目录
    public static String getDicPath(){
        return getDicDir().getAbsolutePath();
    }

    /**
     * 拷贝过去语料文件
     * @param name
     * @return
     */
    public static File getDicFile(String name){
        return new File(getDicDir(),name);
    }

    /**
     * 拷贝过去语料文件
     * @param name
     * @return
     */
    public  static String getDicFilePath(String name){
        return getDicFile(name).getAbsolutePath();
    }


    //任务目录
    public static File getTaskDir(){
        return new File(getRootDir(),"task");
    }

    //任务目录
    public static String getTaskPath(){
        return getTaskDir().getAbsolutePath();
    }

    /**
     * 任务目录下的文件
     * @param name
     * @return
     */
    public static File getTaskFile(String name){
        // Resolves to root/task/<name>, the same folder that isTaskValid, isDicValid and
        // getTaskSubFile look into.
        return getChildFile(getTaskDir(),name);
    }

    public static File getChildFile(File dir, String name){
        return new File(dir, name);
    }

    public static String getTaskFilePath(String name){
        return getTaskFile(name).getAbsolutePath();
    }

    //放置日志
    public static File getLogDir(){
        File file =new File(getRootDir(),"log");
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }

    public static String getLogPath(){
        return getLogDir().getAbsolutePath();
    }

    public static File getLogFile(String path){
        return new File(getLogDir(), path);
    }

    public static String getLogFilePath(String path){
        return getLogFile(path).getAbsolutePath();
    }

    //H5录音目录
    public static File getH5RecordDir(){
        File file = new File(getRootDir(),"H5Record");
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }

    public static File getH5RecordFile(String path){
        return new File(getH5RecordDir(), path);
    }

    public static String getH5RecordFilePath(String path){
        return getH5RecordFile(path).getAbsolutePath();
    }

    //AI录音目录
    public static File getAiRecordDir(){
        File file = new File(getRootDir(),"AIRecord");
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }

    public static File getAiRecordFile(String path){
        return new File(getAiRecordDir(), path);
    }

    public static String getAiRecordFilePath(String path){
        return getAiRecordFile(path).getAbsolutePath();
    }


    //picbooks文件夹
    public static File getPicbooksDir(){
        return new File(getRootDir(),"picbooks");
    }

    //picbooks下面文件名
    public static File getPicbookFile(String name){
        return new File(getPicbooksDir(),name);
    }

    /**
     * 用户绘本目录下当前用户的文件
     * @param name
     * @return
     */
    public static File getPicbookSessionFile(String name){
    	// Example: name "p1" with current user "u9" gives root/users/picbooks/p1/u9, because the
    	// picbooks folder sits under the shared users folder and the user id is appended last.
    	File dir=getUserPicbookFile(name);
    	return new File(dir,PrefKeys.UserSession.getUserId());
    }
    
    //文件名picbooks全路径
    public static String getPicbookPath(String name){
        return getPicbookFile(name).getAbsolutePath();
    }

    //文件夹picbooks
    public static File getUserPicbooksDir(){
        return new File(getUsersDir(),"picbooks");
    }

    //下面文件名picbooks
    public static String getUserPicbookPath(String name){
        return getUserPicbookFile(name).getAbsolutePath();
    }

    //下面文件名picbooks
    public static File getUserPicbookFile(String name){
        return new File(getUserPicbooksDir(),name);
    }

    //aacfileinpath
    public static File getAacFileIn(File dir, String fileName) {
        // Appends the extension itself: dir "x" and name "lesson1" give x/lesson1.aac.
        return new File(dir, fileName + ".aac");
    }

    //文件名dic全路径
    public static String getAnswersDicPath(String name) {
        // Example: name "a1" gives root/appraisal/a1/answers.dic.
        return getAppraisalFilePath(name, "answers.dic");
    }


    /**
     * 结伴评测用户缓存下的文件
     * @param id
     * @param name
     * @return
     */
    public static File getAppraisalCacheFile(String id, String name){
        File userDir = getAppraisalCacheForUser(id);
        return new File(userDir, name);
    }
    
    //结伴评测中间缓存文件夹
    public static File getAppraisalCacheDir(){
        return new File(getRootDir(),"appraisalCache");
    }
    
    //结伴评测中间缓存文件夹+用户id
    public static File getAppraisalCacheForUser(String userId){
        // Both ids end up in the path: id "42" with session user "u9" gives
        // root/appraisalCache/u9/42.
        return getAppraisalCacheChild(getAppraisalCacheUserDir(),userId);
    }

    public static File getAppraisalCacheChild(File dir, String name){
        return new File(dir, name);
    }

    //结伴评测中间缓存文件夹+用户id
    public static File getAppraisalCacheUserDir(){
        // The user id is a path segment, and File(File, String) throws NullPointerException on a
        // null child, so a user id must be set before this and the other per-user getters are
        // called.
        return new File(getAppraisalCacheDir(),PrefKeys.UserSession.getUserId());
    }
    
    //游戏相关的资源路径
    public static File getGameDir(){
        return new File(getRootDir(),"game");
    }

    public static File getGameFile(String path){
        return getResourceFile(getGameDir(),path);
    }

    public static File getChildEntry(File dir, String name){
        return new File(dir, name);
    }
    
    //评测资源路径
    public static File getAppraisalDir(){
        return new File(getRootDir(),"appraisal");
    }
    
    //评测文件路径
    public static File getAppraisalFile(String path){
        return getResourceFile(getAppraisalDir(),path);
    }
    
    //评测文件路径
    public static String getAppraisalFilePath(String name, String path){
        File file = new File(getAppraisalFile(name),path);
        return file.getAbsolutePath();
    }

    public static File getResourceFile(File dir, String name){
        return new File(dir, name);
    }
    
    //任务目录下的文件
    public static File getTaskSubFile(String taskId, String path){
        return new File(getTaskFile(taskId),path);
    }
    
    //pk任务目录下的文件
    public static File getPkTaskSubFile(String taskId, String path){
        return new File(getPkTaskFile(taskId),path);
    }
    
    //pk任务目录
    public static File getPkTaskFile(String taskId){
        return getPkTaskChild(getPkTaskDir(),taskId);
    }

    public static File getPkTaskChild(File dir, String name){
        return new File(dir, name);
    }
    
    //pk任务目录全路径
    public static String getPkTaskFilePath(String taskId){
        return getPkTaskFile(taskId).getAbsolutePath();
    }
    
    //pkTask目录
    public static File getPkTaskDir(){
        return new File(getRootDir(),"pkTask");
    }
    
    //pkTask全路径
    public static String getPkTaskPath(){
        return getPkTaskDir().getAbsolutePath();
    }
    
    //当前用户目录
    public static File getUserDir(){
        // Parent of acAudio, classTask, homework and getUserChildFile; for user "u9" it is
        // root/users/u9.
        return new File(getUsersDir(), PrefKeys.UserSession.getUserId());
    }
    
    //当前用户目录的全路径
    public static String getUserPath(){
        return getUserDir().getAbsolutePath();
    }
    
    //当前用户目录下的文件
    public static File getUserChildFile(String child, String fileName){
        File file = getChildFile(getUserDir(), child);
        // Example: child "notes" and fileName "a.txt" give root/users/u9/notes/a.txt; neither
        // folder is created.
        file = new File(file, fileName);
        return file;
    }
    

    
    //当前用户目录下文件的全路径
    public static String getUserChildFilePath(String child, String fileName){
        return getUserChildFile(child, fileName).getAbsolutePath();
    }
    
    public static File getCacheFileDir(){
        return new File(getRootDir(),"cacheFile");
    }
    
    public static File getCacheDir(){
        return new File(getRootDir(),"cache");
    }


    /**
     * 返回课件目录
     */
    public static File getAiCourseDir() {
        File file = new File(getRootDir(), "AICourse");
        if (!file.exists()) {
            file.mkdirs();
        }

        return file;
    }

    /**
     * 返回课件目录的全路径
     */
    public static String getAiCoursePath() {
        return getAiCourseDir().getAbsolutePath();
    }

    /**
     * 课件下相应课程的全路径
     */
    public static File getAiCourseFile(String path) {
        // Creates the course folder on each call, so getAiCourseSubFile and getAiCourseLeafFile
        // make sure only this first level exists, not path2 or path3.
        return getOrCreateChildDir(getAiCourseDir(), path);
    }

    /**
     * 课件下相应课程的扩展文件夹
     */
    public static File getAiCourseSubFile(String path1, String path2) {
        return new File(getAiCourseFile(path1), path2);
    }

    /**
     * 课件下扩展文件夹内的文件
     */
    public static File getAiCourseLeafFile(String path1, String path2, String path3) {
        return new File(getAiCourseSubFile(path1, path2), path3);
    }

    /**
     * 目录下的子目录，不存在时创建
     */
    public static File getOrCreateChildDir(File dir, String path) {
        // Example: dir root/AICourse and path "c1/unit2" create both levels, because mkdirs builds
        // any missing parents.
        File file = new File(dir, path);
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }

    /**
     * 课件下相应课程的全路径
     */
    public static String getAiCourseFilePath(String path) {
        return getAiCourseFile(path).getAbsolutePath();
    }
    
    /**
     * 绘本文件夹
     */
    public static File getGiftPicbookDir(){
    	return new File(getRootDir(),"giftpicbook");
    }
    
    /**
     * 绘本文件夹下面文件名
     */
    public static File getGiftPicbookFile(String name){
        return new File(getGiftPicbookDir(),name);
    }


    /**
     * 拷贝过去语料文件
     * @param name
     * @return
     */
    public static String getTaskAnswersDicPath(String name){
    	// The same answers.dic that validateZipPackage requires inside root/task/<name>.
    	File dic = getTaskSubFile(name, "answers.dic");
        return dic.getAbsolutePath();
    }
    
    /**
     * 拷贝过去语料文件
     * @param name
     * @return
     */
    public static String getTaskDicPath(String name){
    	// The name is used twice: "t7" gives root/task/t7/t7.dic, the file isDicValid checks.
    	File dic = getTaskSubFile(name, name+".dic");
        return dic.getAbsolutePath();
    }
    
    //acAudioPath
    
    public static File getAcAudioDir(){
        return new File(getUserDir(),"acAudio");
    }
    
    /**
     * acAudio的全路径
     */
    public static String getAcAudioPath(){
        return getAcAudioDir().getAbsolutePath();
    }
    
    /**
     * 班级任务目录
     */
    public static File getClassTaskDir(){
        return new File(getUserDir(),"classTask");
    }
    
    /**
     * 班级任务下路径
     */
    public static File getClassTaskFile(String classId){
        return new File(getClassTaskDir(),classId);
    }
    
    public static File getClassTaskDicFile(String classId){
        // classId is used twice: "c3" gives root/users/<user>/classTask/c3/c3.dic.
        return new File(getClassTaskFile(classId),classId + ".dic");
    }
    
    /**
     * 班级任务下路径全路径
     */
    public static String getClassTaskPath(String classId){
        return getClassTaskFile(classId).getAbsolutePath();
    }
    
    //放置上传的用户图像
    public static File getHomeworkPicUploadDir(){
        return new File(getRootDir(),"homeworkPicTempUpload");
    }
    
    public static File getHomeworkPicUploadFile(String id){
        return new File(getHomeworkPicUploadDir(), id);
    }
    
    
    //放置上传的用户语音
    public static File getHomeworkWordUploadDir(){
        return new File(getRootDir(),"homeworkWordTempUpload");
    }
    
    public static File getHomeworkWordUploadFile(String id){
        return new File(getHomeworkWordUploadDir(), id);
    }
    
    /**
     * 获取班级作业目录
     * @return
     */
    public static File getHomeworkDir(){
        return new File(getUserDir(),"homework");
    }
    
    public static File getHomeworkFile(String name){
        return new File(getHomeworkDir(), name);
    }
 // 创建暂时文件
    public static File createImageFile() {
        File file = new File(getRootDir(),"image");
        if(!file.exists()){
            // A single-level mkdir is enough because getRootDir has just tried to create the root.
            file.mkdir();
        }
        // The name comes from the millisecond clock, so two calls in the same millisecond return
        // the same File; only the path is made, not the file.
        String pic = "IMG_"+String.valueOf(System.currentTimeMillis())+".jpg";
        return new File(file, pic);
    }




    // AI记录名，前缀2_
    public static String getAiOutputType2Path(String name) {
        // Returns a bare name such as "2_abc", not joined to any directory, because
        // getAiLogFileName returns its argument unchanged.
        return getAiLogFileName("2_"+name);
    }

    public static File getUsersDir() {
        return new File(getRootDir(),"users");
    }

    public static File getTaskCacheDir() {
        return new File(getRootDir(),"taskCache");
    }

    public static File getTaskCacheFile(String file) {
        return new File( getTaskCacheDir(),file);
    }

    public static String getUsersPath() {
        return getUsersDir().getAbsolutePath();
    }


    /**
     * 返回每百分之课件目录
     */
    public static File getHundredClassDir() {
        return new File(getRootDir(), "hundredClass");
    }

    /**
     * 百分比课件下课程文件
     */
    public static File getHundredClassFile(String name) {
        return new File(getHundredClassDir(), name);
    }

    /**
     * 返回AI记录的目录
     */
    public static File getAiLogDir() {
        File file = new File(getRootDir(), "AILog");
        if (!file.exists()) {
            file.mkdirs();
        }

        return file;
    }

    /**
     * 返回根目录下的一个文件
     */
    public static File getRootEntry(String path) {
        return new File(getRootDir(), path);
    }

    /**
     * 返回AI记录目录下的一个文件
     */
    public static File getAiLogFile(String path) {
        return new File(getAiLogDir(), path);
    }

    /**
     * 返回AI记录目录下的路径的字符串
     */
    public static String getAiLogFilePath(String path) {
        return getAiLogFile(path).getAbsolutePath();
    }

    public static boolean hasAllFiles(File dir, String[] names) {
        // Null or empty names count as complete; otherwise the first missing entry returns false.
        // Example: names {"a.png","b.mp3"} with only a.png present give false.
        if(names!=null&&names.length!=0){
            for(int i=0;i<names.length;i++){
                File temp=new File(dir, names[i]);
                if(!temp.exists()){
                    return false;
                }
            }
            return true;
        }else{
            return true;//无任何附件时返回true
        }
    }

    public static boolean isTaskCacheValid(String taskId){
    	File dir=StoragePaths.getPkTaskFile(taskId);
    	// The same package check as isTaskValid, applied to root/pkTask/<taskId> instead of
    	// root/task/<taskId>.
    	return validateZipPackage(dir);
    }

    public static boolean isTaskValid(String taskId) {
    	File dir=StoragePaths.getTaskFile(taskId);
    	return validateZipPackage(dir);
    }

    public static String readPkTaskAnswers(String taskId){
    	File diskZip=StoragePaths.getPkTaskFile(taskId);
    	// Returns null when either the folder or answers.json is missing, and unlike
    	// validateZipPackage it does not check the dic, images or audio.
    	if (diskZip.exists()) {
            File answerJson = new File(diskZip, "answers.json");
            if (!answerJson.exists()) {
                Logger.e("检查zip>> answers.json 文件不存在");
                return null;
            }
            // The file length is cast to int as the read size for AsrUtils.readFile.
            return AsrUtils.readFile(answerJson.getAbsolutePath(), (int) answerJson.length());
		}else{
			return null;
		}
    }
    
    /**
     * Holds the JSON text read by the last validateZipPackage call that got past both file checks,
     * even if that call then returned false; every such call overwrites it for all callers.
     */
    public static String cachedJson;
    public static boolean validateZipPackage(File diskZip){
    	// Checks in a fixed order and stops at the first failure: folder, answers.json,
    	// answers.dic, then the picture and audio of each listed sentence.
    	if (diskZip.exists()) {
            File answerJson = new File(diskZip, "answers.json");
            if (!answerJson.exists()) {
                Logger.e("检查zip>> answers.json 文件不存在");
                return false;
            }
            File dic = new File(diskZip, "answers.dic");

            //判断dic是否存在
            if (!dic.exists()) {
                Logger.e("检查zip>> answers.dic 文件不存在");
                return false;
            }
            
            cachedJson = AsrUtils.readFile(answerJson.getAbsolutePath(), (int) answerJson.length());

            try {
                // Empty JSON skips the per-entry checks and leads to false at the final return.
                if(!TextUtils.isEmpty(cachedJson)){
                    ArrayList<SentenceBean> list = JsonWrapper.parseList(cachedJson, SentenceBean.class);
                    if(list == null) {
                        return false;
                    }
                    for(SentenceBean bean : list) {
                        if(bean == null) {
                            return false;
                        }

                        //判断json中的图片存在
                        File pic = new File(diskZip, bean.pic);
                        if (!pic.exists()) {
                            Logger.e("检查zip图片>> " + bean.pic + " 文件不存在");
                            return false;
                        }

                        //判断json中的音频存在
                        File MP3 = new File(diskZip, bean.voice);
                        if (!MP3.exists()) {
                            Logger.e("检查zipMP3文件>> " + bean.voice + " 文件不存在");
                            return false;
                        }
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
                return false;
            }
            // A non-empty list of zero entries, such as "[]", passes with no file checks, so the
            // package counts as valid.
            return !TextUtils.isEmpty(cachedJson);
        }
        else{  //目录不存在
        	return false;
        }
    }

    public static boolean isDicValid(String taskId) {
    	File diskZip=StoragePaths.getTaskFile(taskId);
    	if (diskZip.exists()) {

            //判断dic是否存在
            File dic = new File(diskZip, taskId + ".dic");
            if (!dic.exists()) {
                Logger.e("检查Dic >> " + taskId + ".dic 文件不存在");
                return false;
            } else if (dic.length() == 0) {
                Logger.e("检查Dic >> " + taskId + ".dic 文件存在,但大小为0kb");
                return false;
            }
            return true;
        } else {//目录不存在
            return false;
        }
    }

    
    public static File getAiUtilDir(){
    	 // Created on demand; input.txt and output.txt below sit in this folder but are not
    	 // created.
    	 File file = new File(StoragePaths.getRootDir(),"AIUtil");
         if(!file.exists()){
             file.mkdirs();
         }
         
         return file;
    }
    
    public static File getAiInputFile(){
    	return new File(getAiUtilDir(),"input.txt");
    }
    
    public static File getAiOutputFile(){
    	return new File(getAiUtilDir(),"output.txt");
    }
    
    public static String getAiOutput0Path(String name) {
        return getAiLogFileName("0_"+name);
    }

    public static String getAiOutput4Path(String name) {
        return getAiLogFileName("4_"+name);
    }

    public static String getAiOutput3Path(String name) {
        return getAiLogFileName("3_"+name);
    }

    public static String getJsonString(String json, String field, String def){
    	// Null JSON, a parse error or a missing or null field all yield def; for example {"a":1}
    	// with field "b" and def "x" gives "x".
    	if (json == null) {
			return def;
		}
        try {
			JSONObject jso = JSON.parseObject(json);
			String value = jso.getString(field);
			
			return value != null ? value : def;
		} catch (Exception e) {
			e.printStackTrace();
			return def;
		}
    }
    
    public static boolean getJsonBoolean(String json, String field, boolean def){
        if (json == null) {
            return def;
        }
        try {
            JSONObject jso = JSON.parseObject(json);
			// Unlike getJsonString, it checks containsKey, so only a missing key yields def; a
			// present key goes through fastjson's primitive getter.
			return jso.containsKey(field) ? jso.getBooleanValue(field) : def;
		} catch (Exception e) {
			e.printStackTrace();
			return def;
		}
    }

    public static int getJsonInt(String json, String field, int def) {
        if (json == null) {
            return def;
        }
        try {
            JSONObject jso = JSON.parseObject(json);
            // Same rule as getJsonBoolean: {"n":5} with field "n" gives 5, and {} gives def.
            return jso.containsKey(field) ? jso.getIntValue(field) : def;
		} catch (Exception e) {
			e.printStackTrace();
			return def;
		}
    }
    
    public static long getJsonLong(String json, String field, long def) {
        if (json == null) {
            return def;
        }
        try {
            JSONObject jso = JSON.parseObject(json);
            // Same pattern for long values; a parse exception, such as a non-numeric value that
            // cannot be converted, returns def.
            return jso.containsKey(field) ? jso.getLongValue(field) : def;
		} catch (Exception e) {
			e.printStackTrace();
			return def;
		}
    }

    public static String readB2sConfig(){
    	// b2s.cfg is read from the current root, so it follows the external or internal choice of
    	// getRootDir.
    	String helloString = AsrUtils.readFile(getRootPath()+ "/b2s.cfg",2048);
    	if(helloString == null) {
    		return null;
    	}
    	helloString = helloString.trim();
    	// Trimmed text of 6 characters or fewer counts as no config: "abcdef" gives null and
    	// "abcdefg" is returned.
    	return helloString.length() > 6 ? helloString : null;
    }
    
    public static String readConfigFile(String absolutePath){
    	// Same read, trim and length rule as readB2sConfig, but for any absolute path.
    	String helloString = AsrUtils.readFile(absolutePath, 2048);
    	if(helloString == null) {
    		return null;
    	}
        helloString = helloString.trim();
        return helloString.length() > 6 ? helloString : null;
    }
    
  //writeFile
    public static boolean writeFile(String text, String absolutePath){
    	boolean result = true;
    	Logger.i("writeFile >>> " + absolutePath);
		// The initial true is always replaced by the result of AsrUtils.writeFile.
		result = AsrUtils.writeFile(absolutePath, text);
		
    	return result;
    }

    /**
     * 递归删除目录或文件
     * @param dir
     */
    public static boolean deleteDir(File dir) {
        // Children are deleted first because File.delete fails on a non-empty directory.
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i=0; i<children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                // Stops at the first child that cannot be deleted, leaving later children and this
                // folder in place, and reports false.
                if (!success) {
                    return false;
                }
            }
        }
        // 目录此时为空，可以删除
        if (dir.delete()) {
            Logger.i("delDir >>> 目录已删除 dir=" +dir.getAbsolutePath());
            return true;
        } else {
            Logger.i("delDir >>> 目录删除失败 dir=" +dir.getAbsolutePath());

            return false;
        }
    }
    public static String getDeviceCfgPath() {
        return getRootPath() + "/device.cfg";
    }
    // 根目录上一级目录下的device.cfg路径
    public static String getParentDeviceCfgPath() {
        // The parent of the root is either the external storage directory or the app's files
        // directory, depending on the mount check at that moment.
        return getRootDir().getParentFile().getAbsolutePath() + "/device.cfg";
    }

    public static void deleteFile(String fileName) {
        File file = new File(fileName);
        if (file != null && file.exists()) {
            // The result of delete is ignored, so a failed delete is not reported.
            file.delete();
        }

    }

    public static String readTrimmedConfig(String path){
        String content = AsrUtils.readFile(path, 2048);
        if (content == null) {
            return null;
        }
        content = content.trim();
        // Same 6-character threshold as readB2sConfig and readConfigFile.
        return content.length() > 6 ? content : null;
    }

    // AI记录文件名，原样返回
    public static String getAiLogFileName(String name) {
        // Returns the name unchanged; the getAiOutput helpers rely on this to return their
        // prefixed names.
        return name;
    }
}
