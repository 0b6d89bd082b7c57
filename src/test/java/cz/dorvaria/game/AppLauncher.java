package cz.dorvaria.game;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

/**
 * Starts the app from its launcher, MainMenuActivity, with Robolectric as the host, and prints
 * what the main menu lists: each row's name and status. Run it with
 * mvn -q test -Dtest=AppLauncher
 */
public class AppLauncher extends AppTestBase {

    @Test
    public void launch() {
        MainMenuActivity menu = startMainMenu();
        ListView list = menu.findViewById(R.id.list_lessons);
        System.out.println(menu.getString(R.string.app_name) + ": " + list.getAdapter().getCount() + " lessons");
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            android.view.View row = list.getAdapter().getView(i, null, list);
            ImageView status = row.findViewById(R.id.lesson_status);
            int icon = shadowOf(((BitmapDrawable)status.getDrawable()).getBitmap()).getCreatedFromResId();
            System.out.println((i + 1) + ". " + ((TextView)row.findViewById(R.id.lesson_name)).getText()
                    + "  [" + menu.getResources().getResourceEntryName(icon) + "]");
        }
    }
}
