/*
 * The screen fills the header and description from GameDefinition, then starts
 * LoadInfoDefinitionTask. That task fills the InfoDefinition singleton off the UI thread and then
 * sets the list adapter from its items. It loads its own font, because it does not extend
 * GameAbstractActivity. It does not call restartIfGameDataLost.
 */
package cz.dorvaria.game;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Info screen: the game's name and description, and the app list loaded from XML in the
 * background; a row opens the app's store page.
 */
public class GameInfoActivity extends BaseAbstractActivity {
    private static final String TAG = "GameInfoActivity";

    private ListView mListView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_info);
        forceKeepScreenOrientation();
        mFontAmatic = getFont(this, "amatic.ttf");
        mLessonName = (TextView)findViewById(R.id.lesson_name);
        mLessonName.setTypeface(mFontAmatic);
        mLessonName.setText(GameDefinition.getInstance().name);
        ((TextView)findViewById(R.id.info_description)).setText(GameDefinition.getInstance().description);

        mListView = (ListView)findViewById(R.id.list_apps);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AppItem item = (AppItem)parent.getItemAtPosition(position);
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + item.getAppPackage())));
            }
        });
        // Cleared so that the first window focus sizes the header text.
        mIsGameStarted = false;
        mHeaderImage = (ImageView)findViewById(R.id.header_image);
        new LoadInfoDefinitionTask().execute();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && !mIsGameStarted) {
            fixLessonNamePosition();
            mIsGameStarted = true;
        }
    }

    /**
     * Loads the app list off the UI thread, then shows it.
     */
    class LoadInfoDefinitionTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            try {
                // The task itself is passed along with the raw XML stream.
                InfoDefinition.getInstance().loadFromXml(GameInfoActivity.this,
                        getResources().openRawResource(R.raw.info_definition), this);
            } catch (Exception e) {
                // After a failure, onPostExecute still runs and shows whatever items
                // InfoDefinition holds.
                Log.e(TAG, "Cannot load info XML definition!", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread, after doInBackground has returned.
            mListView.setAdapter(new AppAdapter(GameInfoActivity.this, R.layout.li_app, R.id.name,
                    InfoDefinition.getInstance().getItems()));
        }
    }
}
