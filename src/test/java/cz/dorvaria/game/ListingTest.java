/*
 * Robolectric tests that open the card listing screens through the main menu and the game
 * selection screen, then check the cards shown, the moves and wrapping, the sounds requested and
 * the record button. open() swaps the opened screen's sound player for a Rec by reflection, so
 * each test can compare the asset paths the screen asked for. The static fields sounds and shown
 * keep the player and controller of the most recently opened screen, and the helpers and
 * ListingVerbsTest read them from there. settle() and waitFor() advance the paused main looper,
 * and waitFor also sleeps in real time so the recording's pooled thread can run.
 */
package cz.dorvaria.game;

import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The listing of a lesson's cards, show-only and with the record button. */
public class ListingTest extends AppTestBase {

    /** The app's sound player that also notes each sound that the screen asks it for. */
    static class Rec extends SoundPlayer {
        /**
         * Holds the paths in the order they were requested, from all three enqueue methods. Each
         * override still calls super, so the real player gets every path too.
         */
        final List<String> asked = new ArrayList<>();
        Rec(Context c) { super(c); }
        @Override public void enqueueSoundWhichCanBeSkipped(String p) { asked.add(p); super.enqueueSoundWhichCanBeSkipped(p); }
        @Override public void enqueueSoundWhichCanBeInterruptedButNotSkipped(String p, boolean i) { asked.add(p); super.enqueueSoundWhichCanBeInterruptedButNotSkipped(p, i); }
        @Override public void playImmediatelyOrNever(String p) { asked.add(p); super.playImmediatelyOrNever(p); }
    }

    /**
     * This field is static so ListingVerbsTest can read the player of the screen it opened through
     * open(). Each open() replaces it, so a list only ever holds the requests of one screen.
     */
    static Rec sounds;
    /**
     * The controller of the last opened screen. The recording check uses it to pause that screen
     * while a cycle runs.
     */
    static ActivityController<?> shown;

    /** Robolectric's AudioTrack takes no 16-bit samples; this one takes them, as a device does. */
    @Implements(AudioTrack.class)
    public static class ShadowShortsAudioTrack extends ShadowAudioTrack {
        @Implementation
        protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
            // Returning size reports that every requested sample was written, so playing back the
            // recording goes on as it would on a device.
            return size;
        }
    }

    /**
     * Taps a game of a lesson and starts the listing it opens, as next() does, but with a Rec as
     * its sound player and, for the shuffled games, the lesson's cards shuffled by id, descending.
     */
    static <T extends Activity> T open(MainMenuActivity menu, int row, int button, Class<T> screen) {
        GameSelectionActivity s = GameSelectionTest.select(menu, row);
        GameSelectionTest.tap(s, button);
        // setup() runs create, start and resume with the intent that the selection screen started,
        // so the listing gets the same extras as it does in the app.
        ActivityController<T> c = Robolectric.buildActivity(screen, nextIntent(s, screen)).setup();
        shown = c;
        // The swap comes after setup, so anything the screen requests while it is being created
        // goes to its own player and is not in asked.
        ReflectionHelpers.setField(c.get(), "mSoundPlayer", sounds = new Rec(c.get()));
        // Sorting by id, descending, makes the shuffle predictable. For example, cards with ids 1,
        // 2 and 3 come out as 3, 2, 1, which is why the pronunciation2 test sees its third card
        // first. The sort runs before focus, so it only affects screens that read the list from
        // focus on.
        GameDefinition.getInstance().getLesson(row).mShuffleCards.sort((x, y) -> y.id - x.id);
        // Focus is given only after the swap and the sort, so whatever the screen does in response
        // is recorded by the Rec and sees the sorted cards.
        c.windowFocusChanged(true);
        idle();
        return c.get();
    }

    /** Lets the card fling animation end. */
    static void settle() {
        // One second of simulated main-looper time. The show-only test checks that, before this
        // wait, a click still leaves the old card on screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static void move(Activity a, int arrow) {
        // Clicks the arrow and then waits for the fling, so the next assertion sees the new card.
        a.findViewById(arrow).performClick();
        settle();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String card(Activity a) {
        // Joins both texts and the counter with single spaces, for example "modrá blue 2/10" for
        // the second card of ten.
        return text(a, R.id.text1) + " " + text(a, R.id.text2) + " " + text(a, R.id.text_count);
    }

    static int icon(Button b) {
        // getCompoundDrawables returns left, top, right and bottom, so index 3 is the bottom icon.
        // Its source resource id lets a test compare the button's state with R.drawable constants.
        return shadowOf(b.getCompoundDrawables()[3]).getCreatedFromResId();
    }

    /** Lets the main looper and the recording's background thread run until done holds. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // The deadline is 15 seconds of wall-clock time, not simulated time, because the recording
        // runs on a real thread pool. A stuck cycle fails with "timed out" instead of hanging the
        // test.
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each pass runs 100 ms of main-looper time, which delivers posted callbacks and task
            // results, then sleeps 50 ms of real time for the background thread.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }

    /**
     * A recording cycle ends, the button red again, when the microphone gives only an error code,
     * and when the screen pauses during the cycle.
     */
    static void recordingEndsOnMicrophoneErrorAndOnPause(Activity l) throws InterruptedException {
        Button record = l.findViewById(R.id.button_record);
        // Every read returns ERROR_DEAD_OBJECT, a negative code, so the recording loop gets no
        // samples and has to end on its own.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                return AudioRecord.ERROR_DEAD_OBJECT;
            }
        });
        record.performClick();
        // The screen sets mRecordingTask back to null when a cycle is over, so the helpers use it
        // as the finish signal.
        waitFor(() -> ReflectionHelpers.getField(l, "mRecordingTask") == null);
        // Clearing the source lets the second cycle read normally, so only the pause can end it.
        ShadowAudioRecord.clearSource();
        record.performClick();
        // The pause comes straight after the click, while the recording task is still running.
        shown.pause();
        waitFor(() -> ReflectionHelpers.getField(l, "mRecordingTask") == null);
        // Red is the idle icon; the pronunciation2 test also sees it once a full cycle has ended
        // normally.
        assertEquals(R.drawable.microphone_record_red, icon(record));
    }

    /** The same, on the shipped lesson `row` opened with the microphone allowed for its pronunciation game. */
    static void recordingEndsOnMicrophoneErrorAndOnPause(int row, Class<? extends Activity> screen) throws InterruptedException {
        // The permissions are granted before the menu starts, so the pronunciation game opens with
        // the record button and not the show-only fallback.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(RECORD_AUDIO, WRITE_EXTERNAL_STORAGE);
        MainMenuActivity menu = startMainMenu();
        // AsyncTask work then runs on a real thread pool instead of the paused looper, which is
        // why waitFor sleeps as well as idling.
        ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        recordingEndsOnMicrophoneErrorAndOnPause(open(menu, row, R.id.btn_game_pronounce, screen));
    }

    @Test
    public void screensWithoutGameDataSendTheMainMenuAndEnd() throws Exception {
        // With empty game data, every listed screen is expected to be finishing after create
        // alone.
        GameDefinitionTest.load("", "");
        for (Class<? extends Activity> screen : asList(GameSelectionActivity.class, ListingActivity.class, ListingLogo2Activity.class,
                ListingVerbsActivity.class, PexesoActivity.class, ScoreActivity.class, GameActivity.class)) {
            // The screen is built with no intent and only create is run, so it has to end from
            // onCreate.
            Activity a = Robolectric.buildActivity(screen).create().get();
            assertTrue(screen.getName(), a.isFinishing());
            nextIntent(a, MainMenuActivity.class);
        }
    }

    @Test
    public void showOnlyListingMovesWrapsAndPlaysEachCard() {
        ListingActivity l = open(startMainMenu(), 0, R.id.btn_game_listing, ListingActivity.class);
        // Lesson 0 has ten cards, and the listing starts on the first one with the counter at
        // 1/10.
        assertEquals("červená red 1/10", card(l));
        assertEquals(View.INVISIBLE, l.findViewById(R.id.button_record).getVisibility());
        l.findViewById(R.id.bigarrow_next).performClick();
        assertEquals("červená red 1/10", card(l)); // until the fling animation ends
        settle();
        assertEquals("modrá blue 2/10", card(l));
        // From card 2, the first step back reaches card 1 and the second wraps around to card 10
        // of 10.
        move(l, R.id.bigarrow_prev);
        move(l, R.id.bigarrow_prev);
        assertEquals("šedá grey 10/10", card(l));

        View v = l.findViewById(R.id.card);
        long t = SystemClock.uptimeMillis();
        // A move from x 400 to x 100 within 20 ms is a leftward swipe. It steps forward from the
        // last card and wraps to 1/10.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 100, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 300, 100, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 100, 100, 0));
        settle();
        assertEquals("červená red 1/10", card(l));
        // There is one request per card shown: the first card, then one for each of the four
        // moves, including the wrap and the swipe.
        assertEquals(asList("snd/en_red.wav", "snd/en_blue.wav", "snd/en_red.wav", "snd/en_grey.wav", "snd/en_red.wav"),
                sounds.asked);

        l.onBackPressed();
        // Back returns to the game selection screen with the lesson index of this listing, which
        // is 0.
        assertEquals(0, nextIntent(l, GameSelectionActivity.class).getIntExtra("lesson_idx", -1));
    }

    @Test
    public void pronunciationNeedsTheMicrophoneElseFallsBackToShowOnly() {
        MainMenuActivity menu = startMainMenu();
        // Without RECORD_AUDIO, the pronunciation game falls back to the show-only listing: the
        // record button is hidden, both texts are shown and the permission is requested.
        ListingActivity l = open(menu, 0, R.id.btn_game_pronounce, ListingActivity.class);
        assertEquals(View.INVISIBLE, l.findViewById(R.id.button_record).getVisibility());
        assertEquals("červená red 1/10", card(l));
        assertTrue(asList(shadowOf(l).getLastRequestedPermission().requestedPermissions).contains(RECORD_AUDIO));

        // After the grant, the same tap opens the pronunciation mode. The record button is
        // visible, the second text is gone and only the English word is shown.
        shadowOf(l.getApplication()).grantPermissions(RECORD_AUDIO, WRITE_EXTERNAL_STORAGE);
        l = open(menu, 0, R.id.btn_game_pronounce, ListingActivity.class);
        assertEquals(View.VISIBLE, l.findViewById(R.id.button_record).getVisibility());
        assertEquals(View.GONE, l.findViewById(R.id.text2).getVisibility());
        assertEquals("red", text(l, R.id.text1));
        // The new screen made no permission request, so its shadow returns null.
        assertNull(shadowOf(l).getLastRequestedPermission());
        // sounds now belongs to the second screen, so it holds only that screen's first word.
        assertEquals(asList("snd/en_red.wav"), sounds.asked);
    }

    @Test
    @Config(shadows = ShadowShortsAudioTrack.class)
    public void pronunciation2RecordsThenPlaysOriginalAndRecordingOnShuffledCards() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(RECORD_AUDIO, WRITE_EXTERNAL_STORAGE);
        // Builds a three-card lesson in which each card has a picture, a name, a description and
        // two sound paths derived from its word.
        StringBuilder xml = new StringBuilder("<game><app id='1' pronunciation='3'><lsn id='1' games_enabled='66'><nm>L</nm><dsc>D</dsc><pic>img/red.png</pic>");
        int id = 0;
        for (String w : new String[] {"red", "blue", "green"}) {
            // The pre-increment gives ids 1, 2 and 3 to red, blue and green, so the descending
            // sort shows green first.
            xml.append("<eve id='" + ++id + "'><pic1>img/" + w + ".png</pic1><nm>cs_" + w + "</nm><dsc2>" + w + "</dsc2><snd1>snd/cs_" + w
                    + ".wav</snd1><snd2>snd/en_" + w + ".wav</snd2></eve>");
        }
        MainMenuActivity menu = startMainMenu(xml + "</lsn></app></game>");
        ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        ListingActivity l = open(menu, 0, R.id.btn_game_pronounce2, ListingActivity.class);
        TextView text = l.findViewById(R.id.text1);
        Button record = l.findViewById(R.id.button_record);
        // Green, with id 3, comes first after the sort. Its text stays hidden and nothing is
        // played until the first recording.
        assertEquals("green green 1/3", card(l)); // the first of the shuffled cards
        assertEquals(View.INVISIBLE, text.getVisibility());
        assertEquals(asList(), sounds.asked);

        // One click runs the whole cycle: record, play the original, play the recording, then show
        // the red icon again. waitFor polls each icon in turn.
        record.performClick();
        waitFor(() -> icon(record) == R.drawable.microphone_play_orig);
        assertEquals(View.VISIBLE, text.getVisibility());
        assertEquals(1, sounds.asked.size()); // the card's original
        waitFor(() -> icon(record) == R.drawable.microphone_play_recorded);
        waitFor(() -> ReflectionHelpers.getField(l, "mRecordingTask") == null);
        assertEquals(R.drawable.microphone_record_red, icon(record));
        // The same screen is reused, and shown still refers to it because open() was last called
        // here.
        recordingEndsOnMicrophoneErrorAndOnPause(l);
    }
}
