/*
 * Saves a task inside a batch, stores its content separately by id, reads both back as one bean,
 * then updates the stars and checks the content survives the update.
 */
package com.telnevia.b2s.home.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.telnevia.b2s.bean.task.TaskBeans;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.frame.ViewHelper;
import z.data.Session;

@RunWith(RobolectricTestRunner.class)
public class TaskCacheTest {

    @Test
    public void savedTaskIsReadBackAndItsContentAndStarsUpdated() {
        ViewHelper.DensityUtil.context = RuntimeEnvironment.getApplication();
        // The id must not be stored yet, or the later reads would not prove this save.
        assertNull(TaskCache.getTask("t9"));
        TaskBeans.TaskBean task = new TaskBeans.TaskBean();
        task.id = "t9";
        task.myStar = 2;
        Session.beginBatch();
        TaskCache.save(task);
        Session.endBatch();

        TaskBeans.WXContent content = new TaskBeans.WXContent();
        content.answer = new TaskBeans.Answer();
        content.answer.user = "cat";
        TaskCache.saveContent("t9", content);
        TaskBeans.TaskBean read = TaskCache.getTask("t9");
        assertEquals(2, read.myStar);
        assertEquals("cat", read.weixinContent.answer.user);

        read.myStar = 5;
        // Raising the stars from 2 to 5 through update keeps the content saved apart: "cat" is
        // still read back.
        TaskCache.update(read);
        assertEquals(5, TaskCache.getTask("t9").myStar);
        assertEquals("cat", TaskCache.getTask("t9").weixinContent.answer.user);
    }
}
