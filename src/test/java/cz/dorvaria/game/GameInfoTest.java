/*
 * Opens the info screen from the main menu's info button and checks the shipped game's name and
 * description. It also checks the three listed apps, each with its name and an icon bitmap, and
 * that tapping an app row sends an ACTION_VIEW intent for that app's market page.
 */
package cz.dorvaria.game;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

public class GameInfoTest extends AppTestBase {

    @Test
    public void infoScreenShowsTheGameAndItsApps() {
        MainMenuActivity menu = startMainMenu();
        menu.findViewById(R.id.btn_info).performClick();
        GameInfoActivity info = next(menu, GameInfoActivity.class);
        assertEquals("Angličtina hrou", ((TextView)info.findViewById(R.id.lesson_name)).getText().toString());
        assertEquals("Obrázky a zvuky: první anglická slovíčka pro děti.",
                ((TextView)info.findViewById(R.id.info_description)).getText().toString());

        ListView apps = info.findViewById(R.id.list_apps);
        String[] names = {"Němčina hrou", "Počítání hrou", "Obrázkové pexeso"};
        // Each row is built with a null convertView, so the adapter makes a new view whose image
        // must hold a bitmap.
        assertEquals(names.length, apps.getAdapter().getCount());
        for (int i = 0; i < names.length; i++) {
            View row = apps.getAdapter().getView(i, null, apps);
            assertEquals(names[i], ((TextView)row.findViewById(R.id.name)).getText().toString());
            assertNotNull(((BitmapDrawable)((ImageView)row.findViewById(R.id.image)).getDrawable()).getBitmap());
        }
        // Row 1 is the second listed app, and its page is the one expected in the intent.
        clickRow(apps, 1);
        Intent market = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.solvira.game.numbers.one", market.getDataString());
    }
}
