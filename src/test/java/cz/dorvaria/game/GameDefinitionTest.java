/*
 * Checks how GameDefinition.loadFromXml reads app and lesson attributes, marks lessons locked, and
 * finds the next playable lesson. Each test uses small game XML built in memory. Every load goes
 * into the one shared singleton, so a field such as pronunciationMode carries over between loads
 * unless a test resets it. load passes the LoadGameDefinitionTask of a MainMenuActivity that is
 * built but never started.
 */
package cz.dorvaria.game;

import static org.junit.Assert.*;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

public class GameDefinitionTest extends AppTestBase {

    /**
     * Every test loads into this one shared instance and reads it right after its own load.
     */
    static final GameDefinition DEF = GameDefinition.getInstance();

    static GameDefinition load(String appAttrs, String body) throws Exception {
        // Wraps the given lessons in a game element and an app element with id 7 plus the given
        // attributes.
        String xml = "<game><app id=\"7\" " + appAttrs + ">" + body + "</app></game>";
        DEF.loadFromXml(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)),
                Robolectric.buildActivity(MainMenuActivity.class).get().new LoadGameDefinitionTask());
        return DEF;
    }

    /** A lesson of `cards` cards (all with dsc2 when `english`). */
    static String lsn(int id, String attrs, int cards, boolean english) {
        // The paths start with '/'. The assertions expect the loaded lesson and card fields
        // without it, for example "img/l.png".
        StringBuilder s = new StringBuilder("<lsn id=\"" + id + "\" " + attrs + "><nm>L" + id + "</nm>"
                + "<pic>/img/l.png</pic><snd>/snd/l.wav</snd>");
        for (int i = 0; i < cards; i++) {
            // Card ids run from 0, and card i is named c<i>, with English name e<i> only when
            // `english` is set.
            s.append("<eve id=\"").append(i).append("\"><pic1>/img/c.png</pic1><snd1>/snd/c.wav</snd1><nm>c")
                    .append(i).append("</nm>").append(english ? "<dsc2>e" + i + "</dsc2>" : "").append("</eve>");
        }
        return s.append("</lsn>").toString();
    }

    @Test
    public void appAttributesGiveTheDefaults() throws Exception {
        DEF.pronunciationMode = 0;  // kept by the singleton between loads
        // Lesson 901 has no games_enabled and gets 65175. Lesson 902 sets 5 and overrides the
        // app's irregular_verbs with 0.
        load("irregular_verbs=\"1\"", lsn(901, "", 1, true) + lsn(902, "games_enabled=\"5\" irregular_verbs=\"0\"", 1, true));
        assertEquals(65175, DEF.getLesson(0).games_enabled);
        assertEquals(5, DEF.getLesson(1).games_enabled);
        assertTrue(DEF.getLesson(0).irregular_verbs);
        assertFalse(DEF.getLesson(1).irregular_verbs);
        assertEquals(0, DEF.pronunciationMode);
        assertTrue(DEF.statisticsEnabled);
        assertEquals("img/l.png", DEF.getLesson(0).picture);
        assertEquals("snd/l.wav", DEF.getLesson(0).sound);
        assertEquals("img/c.png", DEF.getLesson(0).getCard(0).picture);
        assertEquals("snd/c.wav", DEF.getLesson(0).getCard(0).sound_cs);
        // When every card has dsc2, identify mode is off. In the next load, lesson 902's cards
        // lack dsc2 and it turns on.
        assertFalse(DEF.isIdentifyMode());

        // A non-numeric games_enabled falls back to 65175, and statistics_enabled "no" still
        // leaves statistics on. Only "0" turns them off, as the third load shows.
        load("games_enabled=\"x\" pronunciation=\"2\" statistics_enabled=\"no\"", lsn(901, "", 2, true) + lsn(902, "", 2, false));
        assertEquals(65175, DEF.getLesson(0).games_enabled);
        assertFalse(DEF.getLesson(0).irregular_verbs);
        assertEquals(2, DEF.pronunciationMode);
        assertTrue(DEF.statisticsEnabled);
        assertTrue(DEF.isIdentifyMode());

        load("games_enabled=\"3\" statistics_enabled=\"0\"", lsn(901, "", 1, true));
        assertEquals(3, DEF.getLesson(0).games_enabled);
        assertFalse(DEF.statisticsEnabled);
    }

    @Test
    public void nextUnlockedLessonSkipsLockedUnsuitableAndEnd() throws Exception {
        // Lesson 902 (index 1) has games_enabled 15, and lessons 903 and 905 (indices 2 and 4)
        // have four cards each.
        load("", lsn(901, "", 10, true) + lsn(902, "games_enabled=\"15\"", 10, true) + lsn(903, "", 4, true)
                + lsn(904, "", 10, true) + lsn(905, "", 4, true) + lsn(906, "", 10, true) + lsn(907, "", 10, true));
        boolean[] locked = {false, false, false, false, false, true, true};
        for (int i = 0; i < locked.length; i++) assertEquals(locked[i], DEF.getLesson(i).locked);
        // From index 0 with false, index 1 is skipped and 2 is found. With true, the four-card
        // lessons are skipped too, giving 3. From 3 with true, index 4 is skipped and the locked 5
        // and 6 are never returned, so the result is -1.
        assertEquals(2, DEF.getNextUnlockedLessonIdx(0, 0, false));
        assertEquals(3, DEF.getNextUnlockedLessonIdx(0, 0, true));
        assertEquals(4, DEF.getNextUnlockedLessonIdx(0, 3, false));
        assertEquals(-1, DEF.getNextUnlockedLessonIdx(0, 3, true));
        assertEquals(-1, DEF.getNextUnlockedLessonIdx(0, 4, false));
        assertEquals(-1, DEF.getNextUnlockedLessonIdx(0, 6, false));
    }

    @Test
    public void lessonGroupsMakeTheTwoLevelMenu() throws Exception {
        // One lesson outside any group, then a group of four lessons. getAvailableLessonIds and
        // getLessonById know only the ungrouped 911.
        load("", lsn(911, "", 1, true) + "<lsntop id=\"1\"><nm>T</nm>"
                + lsn(912, "", 10, true) + lsn(913, "games_enabled=\"1\"", 10, true) + lsn(914, "", 4, true)
                + lsn(915, "", 10, true) + "</lsntop>");
        assertTrue(DEF.twoLevelMenuEnabled);
        assertEquals(1, DEF.getLessonTopCount());
        assertEquals(4, DEF.getLessonTop(0).getLessonCount());
        assertArrayEquals(new int[] {911}, DEF.getAvailableLessonIds());
        assertNotNull(DEF.getLessonById(911));
        assertNull(DEF.getLessonById(912));
        // Indices here count within the group. From 0, lesson 913 at index 1 (games_enabled 1) is
        // skipped. The four-card 914 at index 2 is taken with false and skipped with true. Past 3
        // is the group's end, so the result is -1.
        assertEquals(2, DEF.getNextUnlockedLessonIdx(0, 0, false));
        assertEquals(3, DEF.getNextUnlockedLessonIdx(0, 0, true));
        assertEquals(-1, DEF.getNextUnlockedLessonIdx(0, 3, false));

        load("", lsn(921, "", 10, true) + lsn(922, "", 10, true)); // a game without groups after it
        // A load without groups clears the flag that the earlier load set.
        assertFalse(DEF.twoLevelMenuEnabled);
        assertEquals(1, DEF.getNextUnlockedLessonIdx(0, 0, false));
    }
}
