/*
 * Shows how the menu behaves under the regimes that a GameSpecificSetup other than the shipped one
 * gives. ShadowSetup replaces getGameRegime, so each test picks the regime, and
 * instrumentedPackages lets Robolectric shadow that app class. Each test sets the static regime
 * and only then starts the menu.
 */
package cz.dorvaria.game;

import static cz.dorvaria.game.MainMenuTest.row;
import static cz.dorvaria.game.MainMenuTest.status;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** The regimes that a GameSpecificSetup other than the shipped one (DEMO) gives. */
@Config(instrumentedPackages = "cz.dorvaria.game.GameSpecificSetupBase", shadows = RegimeTest.ShadowSetup.class)
public class RegimeTest extends AppTestBase {

    @Implements(className = "cz.dorvaria.game.GameSpecificSetupBase", isInAndroidSdk = false)
    public static class ShadowSetup {
        /**
         * The field is static because Robolectric creates the shadow instances itself. Every test
         * sets it before building its menu.
         */
        static GameSpecificSetupBase.GameRegime regime;

        @Implementation
        protected GameSpecificSetupBase.GameRegime getGameRegime() {
            return regime;
        }
    }

    @Test
    public void fullRegimeIsUnlocked() {
        ShadowSetup.regime = GameSpecificSetupBase.GameRegime.FULL;
        MainMenuActivity menu = startMainMenu();
        // Under FULL, row 5, which the shipped data shows locked, has zero stars, and mIabHelper
        // stays null.
        assertEquals("status_0star", status(row(menu, 5)));
        assertNull(ReflectionHelpers.getField(menu, "mIabHelper"));
    }

    @Test
    public void forbiddenRegimeShowsItsDialogAndFinishes() {
        ShadowSetup.regime = GameSpecificSetupBase.GameRegime.FORBIDDEN;
        MainMenuActivity menu = startMainMenu();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(menu.getString(R.string.forbidden), shadowOf(d).getMessage().toString());
        // The menu stays open while the dialog shows. Only after the dismiss and an idle is it
        // finishing.
        assertFalse(menu.isFinishing());
        d.dismiss();
        idle();
        assertTrue(menu.isFinishing());
    }

    @Test
    public void licensingRegimeAsksForTheLicence() {
        ShadowSetup.regime = GameSpecificSetupBase.GameRegime.PMQ_LICENSING;
        MainMenuActivity menu = startMainMenu();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(menu.getString(com.solvira.remoteapi.R.string.pmq_api_license_dialog_title), shadowOf(d).getTitle().toString());
        d.dismiss();
        // Clicking the locked row 5 after dismissing the dialog opens a new licence dialog with
        // the same title.
        clickRow(menu.findViewById(R.id.list_lessons), 5);
        assertNotSame(d, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(menu.getString(com.solvira.remoteapi.R.string.pmq_api_license_dialog_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertNull(ReflectionHelpers.getField(menu, "mIabHelper"));
    }
}
