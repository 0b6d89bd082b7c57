/*
 * Covers locked lessons and unlocking them through IabHelper. Its purchase flow always reports
 * BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, and its inventory reports only skus passed to
 * markOwnedForTest as bought. Because that owned set is static, it outlives a test unless cleared.
 * The tests check a refused purchase, an owned product on start-up, and a disposed helper.
 */
package cz.dorvaria.game;

import static cz.dorvaria.game.MainMenuTest.row;
import static cz.dorvaria.game.MainMenuTest.status;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.ListView;

import cz.tomhol.iabv3.IabHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class UnlockTest extends AppTestBase {

    static ListView list(MainMenuActivity menu) {
        return menu.findViewById(R.id.list_lessons);
    }

    /** Clicks the locked 6th lesson, which must ask to buy; answers yes. */
    static AlertDialog buy(MainMenuActivity menu) {
        // Row 5 is the sixth lesson, locked unless game_unlock is owned.
        clickRow(list(menu), 5);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(menu.getString(R.string.buy_lessons_title), shadowOf(ask).getTitle().toString());
        // Yes starts the purchase, and idle() lets its posted work finish before the caller checks
        // the result.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        return ask;
    }

    @Test
    public void unpaidPurchaseLeavesTheLessonLocked() {
        MainMenuActivity menu = startMainMenu();
        AlertDialog first = buy(menu);
        assertEquals("status_locked", status(row(menu, 5)));
        assertNull(shadowOf(menu).getNextStartedActivity());
        // A second attempt opens a new dialog rather than reusing the first.
        assertNotSame(first, buy(menu));
        assertEquals("status_locked", status(row(startMainMenu(), 5)));
    }

    @Test
    public void ownedProductUnlocksEveryLessonForGood() {
        // Marked before the menu starts, so the inventory it queries on setup already holds the
        // product.
        IabHelper.markOwnedForTest("game_unlock");
        MainMenuActivity menu = startMainMenu();
        assertEquals(menu.getString(R.string.lessons_unlocked), ShadowToast.getTextOfLatestToast());
        for (int i = 0; i < 6; i++) {
            assertEquals("status_0star", status(row(menu, i)));
        }
        clickRow(list(menu), 5);
        assertEquals(5, nextIntent(menu, GameSelectionActivity.class).getIntExtra(MainMenuActivity.LESSON_IDX, -1));

        // The set is emptied, yet a new menu still shows lesson 5 unlocked and opens it, so the
        // unlock must outlast the inventory.
        IabHelper.clearOwnedForTest();
        menu = startMainMenu();
        assertEquals("status_0star", status(row(menu, 5)));
        clickRow(list(menu), 5);
        nextIntent(menu, GameSelectionActivity.class);
    }

    @Test
    public void aHelperThatThrowsGivesTheCantBuyDialog() {
        MainMenuActivity menu = startMainMenu();
        ((IabHelper) ReflectionHelpers.getField(menu, "mIabHelper")).dispose();
        // After dispose, launchPurchaseFlow throws IllegalStateException from checkSetupDone, and
        // the menu is expected to show cant_buy.
        buy(menu);
        assertEquals(menu.getString(R.string.cant_buy),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
