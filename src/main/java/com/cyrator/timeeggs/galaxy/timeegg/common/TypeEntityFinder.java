/*
 * Finds a TypeEntity by its tid in one static list that is built the first time a lookup needs it.
 * The list holds nine mood entries followed by nine category entries, each with a drawable and a
 * label. find is the only public entry point. It calls init, which fills the shared list once, and
 * every later call scans that same list.
 */
package com.cyrator.timeeggs.galaxy.timeegg.common;

import android.text.TextUtils;

import com.cyrator.timeeggs.galaxy.R;

import java.util.ArrayList;
import java.util.List;

public class TypeEntityFinder {
    private static List<TypeEntity> mList;

    /**
     * A null or empty tid returns null without building the list. Otherwise the list is scanned in
     * insertion order and the first entry with an equal tid is returned, and an unknown tid gives
     * null. For example, find("sad") returns the fifth entry, the one with R.drawable.ic_sad.
     */
    public static TypeEntity find(String tid) {
        if (!TextUtils.isEmpty(tid)) {
            List<TypeEntity> list = init();
            for (TypeEntity type : list) {
                if (type.getTid().equals(tid)) {
                    return type;
                }
            }
        }
        return null;
    }

    /**
     * mList being null is the only sign that the list has not been built yet. The list is filled
     * once and returned by reference.
     */
    private static List<TypeEntity> init() {
        if (mList == null) {
            mList = new ArrayList<TypeEntity>();
            // Moods are added before types, so if a tid appeared in both groups, find would return
            // the mood entry.
            initMoodsList(mList);
            initTypeList(mList);
        }
        return mList;
    }

    private static void initMoodsList(List<TypeEntity> list) {
        list.add(new TypeEntity(R.drawable.ic_happiness, "幸福", "happiness"));
        list.add(new TypeEntity(R.drawable.ic_glad, "高兴", "glad"));
        list.add(new TypeEntity(R.drawable.ic_lucky, "幸运", "lucky"));
        list.add(new TypeEntity(R.drawable.ic_angry, "愤怒", "angry"));
        list.add(new TypeEntity(R.drawable.ic_sad, "悲伤", "sad"));
        list.add(new TypeEntity(R.drawable.ic_tears, "哭泣", "tears"));
        list.add(new TypeEntity(R.drawable.ic_confused, "困惑", "confused"));
        list.add(new TypeEntity(R.drawable.ic_stressed, "紧张", "stressed"));
        list.add(new TypeEntity(R.drawable.ic_evil, "邪恶", "evil"));
    }

    private static void initTypeList(List<TypeEntity> list) {
        list.add(new TypeEntity(R.drawable.ic_work, "工作", "work"));
        list.add(new TypeEntity(R.drawable.ic_family, "家庭", "family"));
        list.add(new TypeEntity(R.drawable.ic_traveling, "旅行", "traveling"));
        list.add(new TypeEntity(R.drawable.ic_food, "食物", "food"));
        list.add(new TypeEntity(R.drawable.ic_relationship, "关系", "relationship"));
        list.add(new TypeEntity(R.drawable.ic_friends, "友谊", "friends"));
        list.add(new TypeEntity(R.drawable.ic_photo, "摄影", "photo"));
        list.add(new TypeEntity(R.drawable.ic_education, "教育", "education"));
        list.add(new TypeEntity(R.drawable.ic_exercise, "运动", "exercise"));
    }
}
