package cz.dorvaria.game;

import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/**
 * Base of the game screens: the game definition, both fonts and the sound player are ready once
 * onCreate has run.
 */
public abstract class GameAbstractActivity extends BaseAbstractActivity {

    protected GameDefinition mGameDef;
    protected Typeface mFontLondrina;
    protected SoundPlayer mSoundPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mGameDef = GameDefinition.getInstance();
        mFontAmatic = getFont(this, "amatic.ttf");
        mFontLondrina = getFont(this, MainMenuActivity.FONT_LONDRINA);
        mSoundPlayer = new SoundPlayer(this);
    }

    @Override
    protected void onDestroy() {
        mSoundPlayer.release();
        super.onDestroy();
    }

    /**
     * Shows a picture from the assets; a missing one shows the missing_square drawable.
     */
    protected void setImageToView(ImageView view, String assetPath) {
        try (InputStream in = getAssets().open(assetPath)) {
            view.setImageDrawable(new BitmapDrawable(getResources(), in));
        } catch (IOException e) {
            view.setImageResource(R.drawable.missing_square);
        }
    }

    /**
     * As fixLessonNamePosition(); singleLine keeps a long name on one line above the cards.
     */
    protected void fixLessonNamePosition(boolean singleLine) {
        if (singleLine && mLessonName != null) {
            mLessonName.setSingleLine(true);
        }
        fixLessonNamePosition();
    }
}
