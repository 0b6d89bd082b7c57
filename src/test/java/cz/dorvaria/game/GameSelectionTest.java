/*
 * Opens a lesson's game selection from the main menu and checks which game buttons it shows and
 * what screen and extras each tap sends. shown encodes the buttons' visibility as a digit string
 * in the order of BUTTONS. tap idles the main looper for one second so that the tap animation ends
 * before the next screen's intent is read; a bare click has started nothing yet at that point.
 */
package cz.dorvaria.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.Test;

import java.time.Duration;

/** The game selection of a lesson, reached from the main menu. */
public class GameSelectionTest extends AppTestBase {

    /**
     * This order fixes the digits that shown returns. The last entry is the help question mark.
     */
    static final int[] BUTTONS = {R.id.btn_game_listing, R.id.btn_game_pronounce, R.id.btn_game_pronounce2,
            R.id.btn_game_identify, R.id.btn_game_identify2, R.id.btn_game_pexeso, R.id.btn_game_pexeso2,
            R.id.help_questionmark};

    static GameSelectionActivity select(MainMenuActivity menu, int row) {
        clickRow(menu.findViewById(R.id.list_lessons), row);
        return next(menu, GameSelectionActivity.class);
    }

    /** Taps a button and lets its tap animation run to its end. */
    static void tap(Activity selection, int button) {
        selection.findViewById(button).performClick();
        // Runs the main-thread work due within the next second, which includes the end of the tap
        // animation that starts the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static Intent open(MainMenuActivity menu, int row, int button, Class<? extends Activity> screen) {
        GameSelectionActivity s = select(menu, row);
        tap(s, button);
        return nextIntent(s, screen);
    }

    /** One digit per button of BUTTONS: 1 shown, 0 hidden. */
    static String shown(Activity a) {
        StringBuilder sb = new StringBuilder();
        for (int id : BUTTONS) sb.append(a.findViewById(id).getVisibility() == View.VISIBLE ? 1 : 0);
        return sb.toString();
    }

    @Test
    public void buttonsFollowGameBitsCardCountAndTheory() {
        MainMenuActivity menu = startMainMenu();
        //           listing, pronounce, pronounce2, identify, identify2, pexeso, pexeso2, ?
        assertEquals("11010101", shown(select(menu, 0))); // Colours: default games, theory
        assertEquals("11010100", shown(select(menu, 1))); // Animals: no theory
        assertEquals("11011111", shown(select(menu, 2))); // irregular verbs: games 63
        assertEquals("11000000", shown(select(menu, 3))); // sentences: games 259
        assertEquals("11010000", shown(select(menu, 4))); // Fruit: only 4 cards, no pexeso
    }

    @Test
    public void pronunciationZeroAndFewerThanTenCardsHideTheirGames() {
        // Games 127 with pronunciation 0 and only nine cards: listing, identify and identify2
        // stay, while both pronounce buttons, both pexeso buttons and the help mark are hidden,
        // giving "10011000".
        StringBuilder xml = new StringBuilder("<game><app id='1' pronunciation='0'><lsn id='1' games_enabled='127'><nm>L</nm><dsc>D</dsc><pic>img/red.png</pic>");
        for (int i = 1; i <= 9; i++) xml.append("<eve id='" + i + "'><nm>c" + i + "</nm><dsc2>e" + i + "</dsc2></eve>");
        assertEquals("10011000", shown(select(startMainMenu(xml + "</lsn></app></game>"), 0)));
    }

    @Test
    public void eachButtonOpensItsScreenOnceAfterTheTapAnimation() {
        MainMenuActivity menu = startMainMenu();
        GameSelectionActivity s = select(menu, 0);
        // The listing click has started nothing yet. The pexeso click and the identify tap that
        // follow it still yield only the listing screen, and no second intent.
        s.findViewById(R.id.btn_game_listing).performClick();
        assertNull(shadowOf(s).peekNextStartedActivity());
        s.findViewById(R.id.btn_game_pexeso).performClick();
        tap(s, R.id.btn_game_identify);
        Intent i = nextIntent(s, ListingActivity.class);
        assertFalse(i.hasExtra("PRONOUNCE"));
        assertEquals(0, i.getIntExtra("lesson_idx", -1));
        assertNull(shadowOf(s).getNextStartedActivity());
        tap(s, R.id.btn_game_pexeso); // the same screen, back from the game
        nextIntent(s, PexesoActivity.class);

        // open selects the row again each time, so each button is tried on a new selection screen.
        i = open(menu, 0, R.id.btn_game_pronounce, ListingActivity.class);
        assertEquals(1, i.getIntExtra("PRONOUNCE", 0));
        assertEquals(3, i.getIntExtra("PRONOUNCEMODE", 0));
        assertFalse(open(menu, 0, R.id.btn_game_identify, GameActivity.class).hasExtra("USE_PAST_TENSE"));
        assertFalse(open(menu, 0, R.id.btn_game_pexeso, PexesoActivity.class).hasExtra("USE_PAST_TENSE"));
        // The irregular-verb lesson (row 2) lists in ListingVerbsActivity, and the sentences
        // lesson (row 3) pronounces in ListingLogo2Activity.
        assertEquals(2, open(menu, 2, R.id.btn_game_listing, ListingVerbsActivity.class).getIntExtra("lesson_idx", -1));
        assertTrue(open(menu, 2, R.id.btn_game_identify2, GameActivity.class).getBooleanExtra("USE_PAST_TENSE", false));
        assertTrue(open(menu, 2, R.id.btn_game_pexeso2, PexesoActivity.class).getBooleanExtra("USE_PAST_TENSE", false));
        assertEquals(1, open(menu, 3, R.id.btn_game_pronounce, ListingLogo2Activity.class).getIntExtra("PRONOUNCE", 0));

        s = select(menu, 1);
        // Back from the selection returns to the main menu.
        s.onBackPressed();
        nextIntent(s, MainMenuActivity.class);
    }
}
