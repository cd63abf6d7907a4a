/*
 * Runs one network step of uploading a locally saved diary draft, found by diaryLocalId and driven
 * by UploadQueue. UploadQueue calls start, which marks the task running and hands off to onStart,
 * where the subclass sends its request with an UploadResult as callback. On success UploadResult
 * runs onReceive, clears running and reports to UploadQueue.taskDone so the next task can start.
 * On failure it clears running and calls onException, which leaves requeueing or giving up to the
 * subclass.
 */
package com.cyveren.yummydiary.upload.model;

import android.content.Context;
import android.content.Intent;

import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.util.Logger;
import com.cyveren.webapi.bean.Bean;
import com.cyveren.yummydiary.bean.Diaries;
import com.cyveren.yummydiary.repository.DiaryDraftRepository;

public abstract class Task {

    protected long taskId;
    /**
     * True from start until UploadResult reports back; UploadQueue.findNext passes over running
     * tasks.
     */
    protected boolean running;
    protected long diaryLocalId;
    protected Context context;

    public Task(Context context, long diaryLocalId) {
        this.diaryLocalId = diaryLocalId;
        this.context = context;
        taskId = System.currentTimeMillis();
    }

    public abstract long getUniqueId();

    public abstract int getUploadState();

    /**
     * Reads the draft from the repository on every call, so it sees what other tasks of the same
     * diary have saved; it yields null once the draft is gone.
     */
    protected Diaries.Diary getDraft() {
        DiaryDraftRepository bdb = DiaryDraftRepository.getInstance(context);
        return bdb.getDiary(diaryLocalId);
    }

    // 增加到队列中
    public void onAddInQueue() {
        Diaries.Diary diary = getDraft();
        Intent intent = new Intent("com.cyveren.yummydiary.Intent.ACTION_UPLOAD_START");
        intent.putExtra("diary_detail", diary);
        context.sendBroadcast(intent);
    }

    public void start() {
        running = true;
        onStart();
    }

    public abstract boolean onStart();

    public abstract void onReceive(final Bean bean);

    public abstract void onException(Exception e);

    public class UploadResult extends Protocol.OnJsonProtocolResult {

        public UploadResult() {
            super(getBeanClass());
        }

        @Override
        public void onResult(Bean bean) {
            Logger.e("upload========= UploadResult  onResult()");
            // One result at a time: the image tasks of a diary run together and each reads the
            // draft, sets its own URL and saves it, so two at once would save over each other.
            synchronized (Task.class) {
                Task.this.onReceive(bean);
            }
            Task.this.running = false;
            UploadQueue.taskDone(Task.this);
        }

        @Override
        public void onException(Exception e) {
            Logger.e("upload========= UploadResult  Exception()");
            Task.this.running = false;
            Task.this.onException(e);
        }
    }

    public abstract Class<? extends Bean> getBeanClass();
}
