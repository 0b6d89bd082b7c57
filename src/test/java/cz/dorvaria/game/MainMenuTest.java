/*
 * Tests the main menu's lesson list, stars, speaker, volume keys and statistics buttons, using
 * shipped or inline game data loaded by startMainMenu. row() builds a row straight from the
 * adapter. status() turns the row's status bitmap back into a drawable name such as status_3star,
 * so tests compare names and not ids. After a score or statistics result is saved, the tests start
 * a new menu and check the state through its rows and buttons. RegimeTest and RemoteApiTest import
 * row and status.
 */
package cz.dorvaria.game;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

public class MainMenuTest extends AppTestBase {

    static View row(MainMenuActivity menu, int pos) {
        ListView list = menu.findViewById(R.id.list_lessons);
        // The adapter builds the row with no view to reuse, so this also works for rows that are
        // not on screen.
        return list.getAdapter().getView(pos, null, list);
    }

    static String text(View row) {
        return ((TextView) row.findViewById(R.id.lesson_name)).getText().toString();
    }

    static String status(View row) {
        Bitmap b = ((BitmapDrawable) ((ImageView) row.findViewById(R.id.lesson_status)).getDrawable()).getBitmap();
        // Maps the bitmap's source resource id to its entry name, for example "status_locked".
        return row.getResources().getResourceEntryName(shadowOf(b).getCreatedFromResId());
    }

    /** Clicks the speaker of the shown row `pos`; the screen's player must play `asset`. */
    static void assertSpeakerPlays(Activity a, ListView list, int pos, String asset) throws Exception {
        // Each asset file descriptor becomes a string carrying its offset. The player's data
        // source can then be compared with one built from the asset's own start offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // getChildAt counts only the shown children, so the first visible position is subtracted
        // from the adapter position.
        list.getChildAt(pos - list.getFirstVisiblePosition()).findViewById(R.id.lesson_speak).performClick();
        MediaPlayer mp = ReflectionHelpers.getField(a, "mMediaPlayer");
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(mp).getState());
        assertEquals(DataSource.toDataSource("asset@" + a.getAssets().openFd(asset).getStartOffset()),
                shadowOf(mp).getDataSource());
    }

    @Test
    public void listsTheShippedLessons() throws Exception {
        MainMenuActivity menu = startMainMenu();
        ListView list = menu.findViewById(R.id.list_lessons);
        String[] names = {"BARVY", "ZVÍŘATA", "NEPRAVIDELNÁ SLOVESA", "VĚTY", "OVOCE", "RODINA"};
        // There are six shipped lessons. The first five start at zero stars and the sixth is
        // locked.
        assertEquals(6, list.getAdapter().getCount());
        for (int i = 0; i < 6; i++) {
            View row = row(menu, i);
            assertEquals(names[i], text(row));
            assertEquals(i < 5 ? "status_0star" : "status_locked", status(row));
            Bitmap pic = ((BitmapDrawable) ((ImageView) row.findViewById(R.id.lesson_image)).getDrawable()).getBitmap();
            assertNotNull("asset picture, not missing_square", shadowOf(pic).getCreatedFromStream());
        }
        assertSpeakerPlays(menu, list, 1, "snd/lesson_2.wav");

        AudioManager am = (AudioManager) menu.getSystemService(Context.AUDIO_SERVICE);
        // The volume starts at 5. One up key makes it 6 and two down keys make it 4, so each
        // handled press moves one step.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        assertTrue(menu.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals(6, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        menu.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        menu.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(4, am.getStreamVolume(AudioManager.STREAM_MUSIC));

        menu.findViewById(R.id.btn_info).performClick();
        nextIntent(menu, GameInfoActivity.class);
    }

    @Test
    public void savedScoreShowsAsStarsAndOnlyAHigherOneReplacesIt() {
        startMainMenu();
        // Saving 1 shows one star on the second row, and a later 3 replaces it. The 2 after that
        // does not, and the first row stays at zero stars.
        MainMenuActivity.saveScoreIfBetterThanCurrent(0, 1, 1);
        assertEquals("status_1star", status(row(startMainMenu(), 1)));
        MainMenuActivity.saveScoreIfBetterThanCurrent(0, 1, 3);
        assertEquals("status_3star", status(row(startMainMenu(), 1)));
        MainMenuActivity.saveScoreIfBetterThanCurrent(0, 1, 2);
        MainMenuActivity menu = startMainMenu();
        assertEquals("status_3star", status(row(menu, 1)));
        assertEquals("status_0star", status(row(menu, 0)));
    }

    @Test
    public void statisticsButtonsShowOnceResultsAreStored() {
        MainMenuActivity menu = startMainMenu();
        // Both buttons are hidden while no test results are stored.
        assertFalse(menu.findViewById(R.id.btn_stat_list).isShown());
        assertFalse(menu.findViewById(R.id.btn_fixing).isShown());
        StatisticsDbAdapter db = new StatisticsDbAdapter(menu);
        // After one stored result the list button shows. The fixing button shows only after the
        // second store, whose answers differ and whose third argument is true.
        db.storeTestResults(Arrays.asList(new UserAnswer("red", "red", false, 900)), 1, 0, 900, false);
        menu = startMainMenu();
        assertTrue(menu.findViewById(R.id.btn_stat_list).isShown());
        assertFalse("no failed answer yet", menu.findViewById(R.id.btn_fixing).isShown());
        db.storeTestResults(Arrays.asList(new UserAnswer("red", "blue", true, 900)), 1, 1, 900, false);
        menu = startMainMenu();
        assertTrue(menu.findViewById(R.id.btn_fixing).isShown());
        menu.findViewById(R.id.btn_stat_list).performClick();
        nextIntent(menu, StatListActivity.class);
    }

    @Test
    public void identifyGameShowsLessonNamesAndNoStatisticsWhenDisabled() {
        // The results are stored before the menu exists, so the hidden buttons come from
        // statistics_enabled='0' and not from an empty database.
        new StatisticsDbAdapter(RuntimeEnvironment.getApplication()).storeTestResults(
                Arrays.asList(new UserAnswer("dog", "cat", true, 900)), 1, 1, 900, false);
        MainMenuActivity menu = startMainMenu("<game><app id='3' statistics_enabled='0'><lsn id='1'>"
                + "<nm>Dog</nm><dsc>Pes</dsc><pic>/img/dog.png</pic><eve id='1'><nm>pes</nm></eve></lsn></app></game>");
        // The lesson name is shown in upper case.
        assertEquals("DOG", text(row(menu, 0)));
        assertEquals(View.GONE, menu.findViewById(R.id.btn_stat_list).getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.btn_fixing).getVisibility());
    }
}
