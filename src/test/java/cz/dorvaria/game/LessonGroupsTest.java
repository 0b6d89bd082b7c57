/*
 * Checks the two-level menu built from lsntop groups. The main menu lists the groups, and a group
 * opens SublessonSelectionActivity with its lessons. A lesson then opens the game selection
 * carrying both the group index and the lesson index, and the back path from a game keeps them.
 * The file also covers a group left with no lessons, and the volume keys, which on each of four
 * screens must move the music stream one step.
 */
package cz.dorvaria.game;

import static cz.dorvaria.game.MainMenuTest.assertSpeakerPlays;
import static cz.dorvaria.game.MainMenuTest.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LessonGroupsTest extends AppTestBase {

    /**
     * An irregular-verb card with all its forms. %d takes the card id, so the Go lesson gets two
     * such cards, with ids 1 and 2.
     */
    static final String VERB = "<eve id='%d'><pic1>/img/go.png</pic1><nm>jít</nm><dsc0>šel</dsc0><dsc2>go</dsc2><dsc3>went</dsc3><dsc4>gone</dsc4></eve>";
    /**
     * Two groups: the first holds one lesson and the second holds three. Of those three, only Do
     * has a sound of its own, and Go is the irregular-verb lesson.
     */
    static final String XML = "<game><app id='9'>"
            + "<lsntop id='1'><nm>Zvířata</nm><dsc>a</dsc><pic>/img/lesson_2.png</pic><snd>/snd/lesson_2.wav</snd>"
            + "<lsn id='11'><nm>Pets</nm></lsn></lsntop>"
            + "<lsntop id='2'><nm>Slovesa</nm><dsc>b</dsc><pic>/img/lesson_3.png</pic><snd>/snd/lesson_3.wav</snd>"
            + "<lsn id='21'><nm>Be</nm></lsn><lsn id='22'><nm>Do</nm><snd>/snd/lesson_4.wav</snd></lsn>"
            + "<lsn id='23' irregular_verbs='1'><nm>Go</nm>" + String.format(VERB, 1) + String.format(VERB, 2)
            + "</lsn></lsntop></app></game>";

    @Test
    public void groupsListTheirLessonsAndBackKeepsTheGroup() throws Exception {
        MainMenuActivity menu = startMainMenu(XML);
        ListView groups = menu.findViewById(R.id.list_lessons);
        assertEquals(2, groups.getAdapter().getCount());
        // Group names are expected in upper case in the list.
        assertEquals("SLOVESA", text(groups.getAdapter().getView(1, null, groups)));
        // The row's speaker is expected to play the group's sound with the leading '/' of its path
        // dropped.
        assertSpeakerPlays(menu, groups, 1, "snd/lesson_3.wav");

        clickRow(groups, 1);
        SublessonSelectionActivity sub = next(menu, SublessonSelectionActivity.class);
        // The group's index, 1, travels as LESSONTOP_IDX.
        assertEquals(1, sub.getIntent().getIntExtra(MainMenuActivity.LESSONTOP_IDX, -1));
        ListView lessons = sub.findViewById(R.id.list_sublessons);
        assertEquals(3, lessons.getAdapter().getCount());
        assertEquals("GO", text(lessons.getAdapter().getView(2, null, lessons)));
        assertSpeakerPlays(sub, lessons, 1, "snd/lesson_4.wav");

        clickRow(lessons, 2);
        GameSelectionActivity selection = next(sub, GameSelectionActivity.class);
        // LESSON_IDX is the index within the group, 2 for Go, and it travels alongside the group
        // index.
        assertEquals(2, selection.getIntent().getIntExtra(MainMenuActivity.LESSON_IDX, -1));
        assertEquals(1, selection.getIntent().getIntExtra(MainMenuActivity.LESSONTOP_IDX, -1));
        assertEquals("Go", ((TextView) selection.findViewById(R.id.lesson_name)).getText().toString());

        selection.findViewById(R.id.btn_game_listing).performClick();
        // One second lets the tap animation end, so the listing screen gets started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ListingVerbsActivity listing = next(selection, ListingVerbsActivity.class);
        listing.onBackPressed();
        // Back from the listing sends the game selection again with the same lesson index and
        // group index.
        Intent back = nextIntent(listing, GameSelectionActivity.class);
        assertEquals(2, back.getIntExtra(MainMenuActivity.LESSON_IDX, -1));
        assertEquals(1, back.getIntExtra(MainMenuActivity.LESSONTOP_IDX, -1));

        // Back from the lesson list of a group goes to the main menu.
        sub.onBackPressed();
        nextIntent(sub, MainMenuActivity.class);
    }

    @Test
    public void anEmptyGroupSendsTheMainMenuAndEnds() {
        // Removing the first group's only lesson leaves that group empty.
        MainMenuActivity menu = startMainMenu(XML.replace("<lsn id='11'><nm>Pets</nm></lsn>", ""));
        clickRow(menu.findViewById(R.id.list_lessons), 0);
        Intent intent = nextIntent(menu, SublessonSelectionActivity.class);
        // As the system does, a screen that finishes in onCreate is destroyed without being resumed.
        SublessonSelectionActivity sub = Robolectric.buildActivity(SublessonSelectionActivity.class, intent).create().destroy().get();
        assertTrue(sub.isFinishing());
        // The empty group returns to the main menu with FLAG_ACTIVITY_CLEAR_TOP as its only flag.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, nextIntent(sub, MainMenuActivity.class).getFlags());
    }

    @Test
    public void volumeKeysTurnTheMusicStreamUpAndDown() {
        MainMenuActivity menu = startMainMenu(XML);
        clickRow(menu.findViewById(R.id.list_lessons), 1);
        SublessonSelectionActivity sub = next(menu, SublessonSelectionActivity.class);
        clickRow(sub.findViewById(R.id.list_sublessons), 0);
        // The same key checks run on the main menu, the group's lesson list, the game selection,
        // and a score screen built by ScoreTest.score.
        for (Activity a : new Activity[] {menu, sub, next(sub, GameSelectionActivity.class), ScoreTest.score(0, null, 1, 0, 0)}) {
            AudioManager audio = (AudioManager) a.getSystemService(Context.AUDIO_SERVICE);
            // Starting at 5, one up gives 6 and two downs give 4, so each key moves the stream one
            // step and each handler returns true.
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
            assertTrue(a.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
            assertEquals(a.getLocalClassName(), 6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
            assertTrue(a.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
            assertTrue(a.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
            assertEquals(a.getLocalClassName(), 4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        }
    }
}
