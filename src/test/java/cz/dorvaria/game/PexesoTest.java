/*
 * Tests the memory game: pairs are found, tries are counted and the score screen follows, and the
 * verb variant plays past-tense sounds. cards() reads the views row by row. Two views are mates
 * when they hold the same tag object, compared by identity. click() passes one second of
 * main-looper time after each tap, so flips and turn-backs have run before the next check.
 */
package cz.dorvaria.game;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PexesoTest extends AppTestBase {

    /** Opens a game from the menu: lesson row, game button, the tap animation, the game screen. */
    static <T extends Activity> T startGame(int lessonIdx, int buttonId, Class<T> game) {
        GameSelectionActivity sel = GameSelectionTest.select(startMainMenu(), lessonIdx);
        GameSelectionTest.tap(sel, buttonId);
        // After the tap animation on the selection screen, returns the game screen it starts.
        return next(sel, game);
    }

    static void pass(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static List<ImageView> cards(PexesoActivity p) {
        ViewGroup table = p.findViewById(R.id.tbl_cards);
        List<ImageView> cards = new ArrayList<>();
        for (int r = 0; r < table.getChildCount(); r++) {
            ViewGroup row = (ViewGroup)table.getChildAt(r);
            for (int i = 0; i < row.getChildCount(); i++) cards.add((ImageView)row.getChildAt(i));
        }
        return cards;
    }

    static ImageView mate(List<ImageView> cards, ImageView c) {
        // Compares tags by identity and skips the card itself. Any card that has no mate fails the
        // test.
        for (ImageView o : cards) if (o != c && o.getTag() == c.getTag()) return o;
        throw new AssertionError();
    }

    static void click(View v) {
        v.performClick();
        pass(1000);
    }

    static int image(ImageView v) {
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void pairsAreFoundAndTheScoreFollows() {
        PexesoActivity p = startGame(0, R.id.btn_game_pexeso, PexesoActivity.class);
        List<ImageView> cards = cards(p);
        assertEquals(20, cards.size());
        Set<Object> tags = new HashSet<>();
        for (ImageView c : cards) tags.add(mate(cards, c).getTag());
        // Each mate's tag goes into the set, so ten distinct tags means every card has exactly one
        // other card with the same tag.
        assertEquals(10, tags.size());  // 20 cards, each with its mate: 10 pairs
        assertTrue(GameDefinition.getInstance().getLesson(0).mShuffleCards.containsAll(tags));
        // b is card 1, unless card 1 is a's mate; then it is card 2. Only two cards carry each
        // tag, so b is never a's mate.
        ImageView a = cards.get(0), b = cards.get(0).getTag() == cards.get(1).getTag() ? cards.get(2) : cards.get(1);
        click(a);
        assertNotEquals(R.drawable.pexeso_back, image(a));
        // Clicking a and then b is a miss, counted as try 1.
        click(b);
        TextView tries = p.findViewById(R.id.nr_tries);
        assertEquals("1", tries.getText().toString());
        // a completes its pair, making try 2. Both cards stay face up and unclickable, while b can
        // still be clicked.
        click(mate(cards, a));  // a miss turns back on the next click
        assertEquals(R.drawable.pexeso_back, image(a));
        assertEquals(R.drawable.pexeso_back, image(b));
        click(a);
        assertEquals("2", tries.getText().toString());
        assertFalse(a.isClickable() || mate(cards, a).isClickable());
        assertTrue(b.isClickable());
        // A matched pair becomes unclickable, so each remaining pair is clicked once, in order,
        // for one try each.
        for (ImageView c : cards) {
            if (c.isClickable()) {
                click(c);
                click(mate(cards, c));
            }
        }
        Intent score = nextIntent(p, ScoreActivity.class);
        // The 11 tries are the miss, the pair of a and one try for each of the nine other pairs.
        assertEquals(11, score.getIntExtra(ScoreActivity.NR_TURNS, 0));
        assertEquals(PexesoActivity.class, score.getSerializableExtra(ScoreActivity.GAME_TYPE));
        assertEquals(0, score.getIntExtra("lesson_idx", -1));
    }

    @Test
    public void pastTensePexesoPlaysThePastForms() {
        PexesoActivity p = startGame(2, R.id.btn_game_pexeso2, PexesoActivity.class);
        ImageView tense = p.findViewById(R.id.tense_indicator);
        assertEquals(View.VISIBLE, tense.getVisibility());
        assertEquals(R.drawable.verb_past, image(tense));
        List<String> sounds = new ArrayList<>();
        // The field is replaced directly, and only requests through
        // enqueueSoundWhichCanBeInterrupted are recorded.
        p.mSoundPlayer = new SoundPlayer(p) {  // records what the cards queue
            @Override public void enqueueSoundWhichCanBeInterrupted(String path) {
                sounds.add(path);
                super.enqueueSoundWhichCanBeInterrupted(path);
            }
        };
        ImageView card = cards(p).get(0);
        card.performClick();
        // One tap on the first card queues exactly one sound, the past form of that card.
        assertEquals(List.of(((Card)card.getTag()).sound_en_past), sounds);
        assertTrue(((Card)card.getTag()).sound_en_past.endsWith("_past.wav"));
    }
}
