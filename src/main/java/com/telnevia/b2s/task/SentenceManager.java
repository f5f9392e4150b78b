package com.telnevia.b2s.task;

import android.text.TextUtils;

import com.telnevia.b2s.bean.task.SentenceBean;
import com.telnevia.b2s.bean.task.TaskBeans;
import com.telnevia.b2s.core.StoragePaths;
import com.telnevia.b2s.home.store.SentenceDao;
import com.telnevia.b2s.home.store.TaskCache;
import com.telnevia.b2s.net.SyncManager;

import org.telrofen.TextParser;

import java.io.File;
import java.util.ArrayList;

import app.frame.JsonWrapper;
import app.frame.SpeechRecorder;

/**
 * The words and sentences of the homework task being practised or tested (from its downloaded
 * package and the sentence table), the one shown (current index), and the learner's recordings
 * of them. Mode "test" keeps the words alone (the picture test); any other mode ("exe") keeps
 * every entry. Each mode records into its own folder under the user's folder; a recording of an
 * entry is &lt;id&gt;.aac there.
 */
public class SentenceManager {

    /** Recordings are scored up to this many seconds more than the number of words. */
    private static final int EXTRA_SECONDS = 3;

    /** One entry as the text views show it: its words, their labels and the last word scores. */
    public static class QuestionItem {
        public String[] texts;
        public String[] subTexts;
        public String[] altLabels;
        public int[] scores;
    }

    private static SentenceManager instance;

    private String taskId;
    private String mode = "exe";
    /** Every entry of the task, in order. */
    private ArrayList<SentenceBean> allSentences = new ArrayList<SentenceBean>();
    /** The entries of the mode. */
    private ArrayList<SentenceBean> sentences = new ArrayList<SentenceBean>();
    private ArrayList<QuestionItem> questions = new ArrayList<QuestionItem>();
    private int currentIndex = 0;

    public static synchronized SentenceManager getInstance() {
        if (instance == null) {
            instance = new SentenceManager();
        }
        return instance;
    }

    /**
     * True when the task's package is missing or broken, or has no entries. Otherwise the manager
     * is set to the task: its entries come from the sentence table, which is filled again from
     * the package's answers.json when it holds none of them.
     */
    public static boolean isInvalidTask(String taskId) {
        if (TextUtils.isEmpty(taskId) || !StoragePaths.isTaskValid(taskId)) {
            return true;
        }
        ArrayList<SentenceBean> list = SentenceDao.findByTask(taskId);
        if (list.isEmpty()) {
            // validateZipPackage has just read the package's answers.json
            ArrayList<SentenceBean> saved = JsonWrapper.parseList(StoragePaths.cachedJson, SentenceBean.class);
            if (saved != null) {
                for (SentenceBean bean : saved) {
                    bean.taskId = taskId;
                    SentenceDao.save(bean);
                }
            }
            list = SentenceDao.findByTask(taskId);
        }
        if (list.isEmpty()) {
            return true;
        }
        SentenceManager manager = getInstance();
        manager.setTask(TaskCache.getTask(taskId), false);
        manager.taskId = taskId;
        manager.allSentences = list;
        manager.setMode(manager.mode);
        return false;
    }

    /**
     * The task whose entries are shown; load true reads its entries from the sentence table
     * (false leaves them to setQuestions).
     */
    public void setTask(TaskBeans.TaskBean bean, boolean load) {
        taskId = bean == null ? null : bean.id;
        if (load && taskId != null) {
            allSentences = SentenceDao.findByTask(taskId);
            setMode(mode);
        }
    }

    /** "test" keeps the words of the task, any other mode every entry; back to the first one. */
    public void setMode(String mode) {
        this.mode = mode;
        ArrayList<SentenceBean> list = new ArrayList<SentenceBean>();
        for (SentenceBean bean : allSentences) {
            if (!"test".equals(mode) || bean.type == 1) {
                list.add(bean);
            }
        }
        setQuestionList(list);
    }

    /** The entries to show, in place of the task's own. */
    public void setQuestions(ArrayList<SentenceBean> list) {
        allSentences = list == null ? new ArrayList<SentenceBean>() : list;
        setQuestionList(allSentences);
    }

    private void setQuestionList(ArrayList<SentenceBean> list) {
        sentences = list;
        questions = new ArrayList<QuestionItem>();
        for (int i = 0; i < list.size(); i++) {
            questions.add(null);
        }
        currentIndex = 0;
    }

    public ArrayList<SentenceBean> getSentences() {
        return sentences;
    }

    public int getCount() {
        return sentences == null ? 0 : sentences.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    /** The entry shown, or null. */
    public SentenceBean getCurrent() {
        if (currentIndex < 0 || currentIndex >= getCount()) {
            return null;
        }
        return sentences.get(currentIndex);
    }

    /** The words of the entry shown (with the scores of its last recording), or null. */
    public QuestionItem getQuestion() {
        SentenceBean bean = getCurrent();
        if (bean == null) {
            return null;
        }
        QuestionItem item = questions.get(currentIndex);
        if (item == null) {
            item = new QuestionItem();
            TextParser parser = new TextParser();
            parser.parse(bean.en == null ? "" : bean.en);
            item.texts = parser.getWords();
            item.subTexts = parser.getLabels();
            item.altLabels = parser.getAltLabels();
            if (bean.extra != null && bean.extra.exeArr != null && bean.extra.exeArr.length == item.texts.length) {
                item.scores = bean.extra.exeArr;
            }
            questions.set(currentIndex, item);
        }
        return item;
    }

    /** The entry's own sound, in the task's package. */
    public String getSentenceAudioPath() {
        SentenceBean bean = getCurrent();
        if (bean == null || taskId == null) {
            return null;
        }
        return StoragePaths.getTaskSubFile(taskId, bean.voice).getAbsolutePath();
    }

    /** The folder of the learner's recordings of the task in this mode. */
    public File getSourceDir() {
        return new File(getOutputDir(), mode);
    }

    /** The folder that holds the recordings' folders (and what is made of them to upload). */
    public File getOutputDir() {
        return StoragePaths.getUserChildFile("taskRecord", String.valueOf(taskId));
    }

    /** The learner's recording of the entry shown, or null when no entry is shown. */
    public File getCacheFile() {
        SentenceBean bean = getCurrent();
        if (bean == null) {
            return null;
        }
        return new File(getSourceDir(), bean.id + ".aac");
    }

    public String getWordAudioPath() {
        File file = getCacheFile();
        return file == null ? null : file.getAbsolutePath();
    }

    /**
     * Records the learner reading the entry shown into its recording and scores it against the
     * entry's words; the result goes to callback.
     */
    public void startRecording(SpeechRecorder.RecordCallback callback) {
        QuestionItem item = getQuestion();
        File file = getCacheFile();
        if (item == null || file == null) {
            callback.onResult(-1, 0, null, new int[0]);
            return;
        }
        file.getParentFile().mkdirs();
        SpeechRecorder.start(item.texts, item.altLabels, callback, file.getAbsolutePath(),
                item.texts.length + EXTRA_SECONDS, 1000);
    }

    /**
     * The stars of a scored recording of the entry shown: above 84 three, above 69 two, above 49
     * one. With SentenceBean.TPass a word read below 50 costs a star; TEasy costs none. The word
     * scores are kept for the entry; a better result than the entry's stars is saved to the
     * sentence table and queued for upload.
     */
    public int evaluate(double score, int[] scores, int passType) {
        int star = score > 84 ? 3 : (score > 69 ? 2 : (score > 49 ? 1 : 0));
        if (passType == SentenceBean.TPass && star > 0 && scores != null) {
            for (int i = 0; i < scores.length; i++) {
                if (scores[i] < 50) {
                    star--;
                    break;
                }
            }
        }
        SentenceBean bean = getCurrent();
        if (bean == null) {
            return star;
        }
        QuestionItem item = getQuestion();
        item.scores = scores;
        bean.setExeScore((int) score, scores);
        if (star > bean.star) {
            bean.star = star;
            SyncManager.recordLearnStars(bean.id, star, bean.taskId);
        }
        SentenceDao.save(bean);
        return star;
    }
}
