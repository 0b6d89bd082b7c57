/*
 * Groups lessons under one top-level menu entry, keeping them in insertion order for index lookup
 * from the two-level menu.
 */
package cz.dorvaria.game;

import java.util.ArrayList;

public class LessonTop
{
    boolean locked = false;
    boolean menuLev2 = false;
    String name;
    String description;
    String picture;
    String sound;
    int id;
    int score;

    private ArrayList<Lesson> mLessons = new ArrayList<>();


    public LessonTop()
    {
    }
    public void addLesson(Lesson lesson)
    {
        mLessons.add(lesson);
    }
    Lesson getLesson(int idx)
    {
        return mLessons.get(idx);
    }
    int getLessonCount()
    {
        return mLessons.size();
    }
}
