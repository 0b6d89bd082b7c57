package cz.dorvaria.game;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.util.Log;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Common base of the app's screens below the main menu: the header with the lesson name, fonts,
 * the fixed screen orientation and time formatting.
 */
public abstract class BaseAbstractActivity extends Activity {

    protected Typeface mFontAmatic;
    protected TextView mLessonName;
    /** Cleared in onCreate; set on the first window focus, once the views have their sizes. */
    protected boolean mIsGameStarted;
    protected ImageView mHeaderImage;

    /**
     * Loads a typeface from the app's assets, for example "amatic.ttf".
     */
    protected static Typeface getFont(Context c, String font) {
        return Typeface.createFromAsset(c.getAssets(), font);
    }

    /**
     * A process killed in the background comes back at its last screen with an empty game
     * definition; the app then restarts from the main menu, and this returns true.
     */
    protected boolean restartIfGameDataLost(String tag) {
        GameDefinition gameDef = GameDefinition.getInstance();
        if ((gameDef.getLessonCount() == 0 && !gameDef.twoLevelMenuEnabled) ||
            (gameDef.getLessonTopCount() == 0 && gameDef.twoLevelMenuEnabled)) {
            Log.w(tag, "Application was killed while inactive, restarting the app from scratch!");
            Intent i = new Intent(this, MainMenuActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();
            return true;
        }
        return false;
    }

    /**
     * Keeps the orientation the screen was opened in, so a turn of the device does not restart
     * a running game.
     */
    protected void forceKeepScreenOrientation() {
        setRequestedOrientation(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Fits the lesson name into the header picture: its text takes half of the header's height.
     * Needs the laid-out header, so it runs on the first window focus.
     */
    protected void fixLessonNamePosition() {
        if (mHeaderImage == null) {
            mHeaderImage = (ImageView)findViewById(R.id.header_image);
        }
        if (mLessonName != null && mHeaderImage != null && mHeaderImage.getHeight() > 0) {
            mLessonName.setTextSize(TypedValue.COMPLEX_UNIT_PX, mHeaderImage.getHeight() / 2);
        }
    }

    /**
     * Formats milliseconds as minutes and seconds, "1:05"; with tenths, "1:05.3".
     */
    protected static String fmtTime(int millis, boolean withTenths) {
        int seconds = millis / 1000;
        String time = String.format("%d:%02d", seconds / 60, seconds % 60);
        return withTenths ? time + "." + (millis % 1000) / 100 : time;
    }
}
