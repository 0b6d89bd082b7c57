package cz.dorvaria.game;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import cz.tomhol.iabv3.IabHelper;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

/**
 * Does the host's part for the screen tests: sounds of 200 ms, background loads run at once,
 * and each next screen is started from the intent that the app sent.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    static final int SOUND_MILLIS = 200;

    @Before
    public void setUpHost() {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(SOUND_MILLIS, 0));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        GameDefinition.getInstance().twoLevelMenuEnabled = false;
        IabHelper.clearOwnedForTest();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The launcher screen with the shipped game definition loaded and listed. */
    static MainMenuActivity startMainMenu() {
        MainMenuActivity a = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        idle();
        return a;
    }

    /** The launcher screen, listing the given game definition in place of the shipped one. */
    static MainMenuActivity startMainMenu(String gameXml) {
        ActivityController<MainMenuActivity> c = Robolectric.buildActivity(MainMenuActivity.class);
        MainMenuActivity a = c.get();
        ShadowPausedAsyncTask.overrideExecutor(load -> {
            load.run();
            try {
                GameDefinition.getInstance().loadFromXml(
                        new ByteArrayInputStream(gameXml.getBytes(StandardCharsets.UTF_8)), a.new LoadGameDefinitionTask());
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        c.setup();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        idle();
        return a;
    }

    /** Starts, as the system would, the screen that `from` started last; it must be of class `expected`. */
    static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        T a = Robolectric.buildActivity(expected, intent).setup().windowFocusChanged(true).get();
        idle();
        return a;
    }

    /** The intent that `from` started last, which must be for class `expected`. */
    static Intent nextIntent(Activity from, Class<? extends Activity> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    static void clickRow(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        idle();
    }
}
