/*
 * Keeps a static list of open BaseActivity instances in the order they were added. Callers use it
 * to get the latest one, finish them all, or ask whether an activity of a class is still running
 * or active. Because add skips duplicates, the last element is the most recent distinct addition.
 * The list holds each activity until remove or finishAll drops it.
 */
package com.garbelor.tourist.utils;

import android.app.Activity;
import android.support.annotation.NonNull;

import com.garbelor.tourist.BaseActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class ActivityCollector {

    private static final List<BaseActivity> activities = new ArrayList<>();

    // 添加 Activity
    public static void add(@NonNull BaseActivity act) {
        if (!activities.contains(act)) {
            activities.add(act);
        }
    }

    // 移除 Activity
    public static void remove(@NonNull BaseActivity act) {
        if (activities.contains(act)) {
            activities.remove(act);
        }
    }

    // 获取顶部的(最后打开的)
    public static BaseActivity obtainTop() {
        // Returns null when the list is empty.
        return activities.size() > 0 ? activities.get(activities.size() - 1) : null;
    }

    // 结束所有Activity
    public static void finishAll() {
        Iterator<BaseActivity> i = activities.iterator();
        while (i.hasNext()) {
            BaseActivity a = i.next();
            a.finish();
            // Removing through the iterator empties the list during the loop without a
            // ConcurrentModificationException.
            i.remove();
        }
    }

    public static boolean contains(Class<?> activityClazz) {
        for (Activity activity : activities) {
            if (!activity.isFinishing()) {
                // Matching is by simple name, so same-named classes from different packages also
                // match; finishing activities are skipped.
                if (activity.getClass().getSimpleName().equals(activityClazz.getSimpleName())) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean anyActive() {
        for (BaseActivity activity : activities) {
            if (activity.isActive()) {
                return true;
            }
        }
        return false;
    }

}
