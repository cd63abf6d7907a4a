/*
 * Keeps a static per-diary queue of upload tasks and decides which one runs next. tasks maps a
 * diary's local id to its ordered task list, and currentRunRecipeId names the diary being worked
 * on, with 0 for none; both change under the tasks lock. upload adds a task and tries to start
 * one; taskDone, reached from Task.UploadResult on success, removes the finished task and tries
 * again; removeTasks drops a whole diary. Each call starts at most one task, so several image
 * tasks of one diary can be running at the same time.
 */
package com.cyveren.yummydiary.upload.model;

import com.cyveren.lib.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class UploadQueue {

    private static HashMap<Long, ArrayList<Task>> tasks = new HashMap<Long, ArrayList<Task>>();
    private static long currentRunRecipeId = 0;

    public static final int STATE_DEFAULT = 0;

    public static final int STATE_UPLOADING = 1;

    public static final int STATE_SUCCESS = 2;

    public static final int STATE_FAILED = 3;

    /**
     * 0 means "no diary" in currentRunRecipeId, so it is never reported as uploading; both fields
     * are read without the lock.
     */
    public static boolean isUploading(long locId) {
        if (locId == 0) {
            return false;
        }
        return (currentRunRecipeId == locId) || tasks.get(locId) != null;
    }

    public static ArrayList<Long> getUploadDiariesId() {
        ArrayList<Long> diaryIds = new ArrayList<Long>();
        synchronized (tasks) {
            Set<Long> keys = tasks.keySet();
            for (Long key : keys) {
                diaryIds.add(key);
            }
        }
        return diaryIds;
    }

    /**
     * Resets currentRunRecipeId whatever diary it named, not only when it equals recipeId.
     */
    public static void removeTasks(long recipeId) {
        synchronized (tasks) {
            tasks.remove(recipeId);
            currentRunRecipeId = 0;
        }
    }

    public static void upload(Task task) {
        add(task);
        synchronized (tasks) {
            Task t = findNext();
            if (t != null) {
                currentRunRecipeId = t.diaryLocalId;
                t.start();
            }
        }
    }

    private static void add(Task t) {
        t.onAddInQueue();
        synchronized (tasks) {
            ArrayList<Task> list = tasks.get(t.diaryLocalId);
            if (list == null) {
                list = new ArrayList<Task>();
                tasks.put(t.diaryLocalId, list);
            }
            // UploadDiaryTask always goes at the end, and any other task goes just before a
            // trailing UploadDiaryTask: [img1, diary] plus img2 gives [img1, img2, diary].
            if (list.size() == 0) {
                list.add(t);
            } else if (t instanceof UploadDiaryTask) {
                list.add(t);
            } else {
                Task last = list.get(list.size() - 1);
                if (last instanceof UploadDiaryTask) {
                    list.add(list.size() - 1, t);
                } else {
                    list.add(t);
                }
            }
        }
    }

    // Only the first non-empty task list is examined
    private static Task findNext() {
        synchronized (tasks) {
            Task task;
            // A HashMap's iteration order is unspecified, so the diary picked first need not be
            // the one added first.
            if (currentRunRecipeId == 0) {
                for (Map.Entry<Long, ArrayList<Task>> entry : tasks.entrySet()) {
                    ArrayList<Task> ts = entry.getValue();
                    if (ts.isEmpty())
                        continue;
                    for (int i = 0; i < ts.size(); i++) {
                        task = ts.get(i);
                        if (!task.running) {
                            if (task.getDraft() == null) {
                                // A task whose draft is gone is dropped, and i-- keeps the loop on
                                // the element that slid into this slot.
                                ts.remove(i--);
                                continue;
                            } else if (!task.running) {
                                currentRunRecipeId = entry.getKey();
                                if (task instanceof UploadDiaryTask) {
                                    // A trailing UploadDiaryTask in a list that still holds other
                                    // tasks is held back by returning null, yet currentRunRecipeId
                                    // is already set. For [img(running), diary] this gives null;
                                    // once taskDone removes img, [diary] yields the diary task.
                                    if (ts.size() > 1 && i == ts.size() - 1) {
                                        task = null;
                                    }
                                }
                                return task;
                            }
                        }
                    }
                    return null;
                }
            } else {
                ArrayList<Task> ts = tasks.get(currentRunRecipeId);
                if (ts == null || ts.isEmpty()) {
                    // The stale id is cleared, but nothing is searched in this call; it falls
                    // through to return null.
                    currentRunRecipeId = 0;
                } else {
                    // The scan starts over from the map's first non-empty list, which need not be
                    // the current diary's list.
                    for (Map.Entry<Long, ArrayList<Task>> entry : tasks.entrySet()) {
                        ts = entry.getValue();
                        if (ts.isEmpty())
                            continue;
                        for (int i = 0; i < ts.size(); i++) {
                            task = ts.get(i);
                            if (!task.running) {
                                if (task.getDraft() == null) {
                                    ts.remove(i--);
                                    if (ts.isEmpty() && entry.getKey() == currentRunRecipeId) {
                                        currentRunRecipeId = 0;
                                    }
                                    continue;
                                } else if (!task.running) {
                                    currentRunRecipeId = entry.getKey();
                                    if (task instanceof UploadDiaryTask) {
                                        if (ts.size() > 1 && i == ts.size() - 1) {
                                            task = null;
                                        }
                                    }
                                    return task;
                                }
                            }
                        }
                        return null;
                    }
                }
            }
            return null;
        }
    }

    public static void taskDone(Task task) {
        synchronized (tasks) {
            // If the list empties, removeTasks deletes it and resets currentRunRecipeId, so
            // findNext takes its id-0 branch; otherwise it takes the other branch.
            ArrayList<Task> ts = tasks.get(task.diaryLocalId);
            if (ts != null) {
                ts.remove(task);
                if (ts.isEmpty()) {
                    removeTasks(task.diaryLocalId);
                }
            }
            // Runs while the lock is still held, and whatever task it finds is started here.
            Task t = findNext();
            if (t != null) {
                Logger.e("findNext : " + t);
                currentRunRecipeId = t.diaryLocalId;
                t.start();
            }
        }
    }
}
