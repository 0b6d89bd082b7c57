/*
 * Runs the game's main menu. A background task loads the game definition from a raw XML resource,
 * and its UI-thread finish does the rest of the setup. That setup reads a setup class from the
 * app's own package to pick a regime (DEMO with in-app purchase, PMQ_LICENSING through
 * PmqRemoteApiHelper, FULL, or FORBIDDEN), restores saved scores and the unlock flag from
 * preferences, and installs one of two list adapters. Tapping a locked row starts the purchase or
 * license flow. Every successful unlock path (purchase callback, inventory query, license
 * validation) ends in unlockTheGame, which persists the flag, clears the locks and refreshes the
 * list.
 */
package cz.dorvaria.game;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.solvira.remoteapi.PmqRemoteApiHelper;
import com.solvira.remoteapi.PmqRemoteApiListener;

import cz.dorvaria.game.GameSpecificSetupBase.GameRegime;
import cz.tomhol.iabv3.IabHelper;
import cz.tomhol.iabv3.IabResult;
import cz.tomhol.iabv3.Inventory;
import cz.tomhol.iabv3.Purchase;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class MainMenuActivity extends Activity {
    private static final String TAG                 = "MainMenuActivity";
    
    /**
     * The key for a lesson's best score is this prefix plus the lesson id; for example, lesson id
     * 7 is stored under "score_7".
     */
    private static final String SCORE_PREFIX        = "score_";
    /**
     * Preference key for the persisted unlock flag. unlockTheGame writes it as true, and onCreate
     * and onPostExecute read it with a default of false.
     */
    private static final String GAME_UNLOCKED       = "soundsEnabled";
    
    /**
     * Intent extra keys. Each carries the tapped list position to GameSelectionActivity or
     * SublessonSelectionActivity.
     */
    public  static final String LESSON_IDX          = "lesson_idx";
    public  static final String LESSONTOP_IDX       = "lessontop_idx";
    
    /**
     * In-app product id that purchase results and inventory are checked against. onPostExecute
     * replaces it with the setup class's product name when that class loads.
     */
    private String              mProductGameUnlock  = "game_unlock";
    
    /**
     * Null until onPostExecute runs. It is then DEMO unless the setup class supplies another
     * regime.
     */
    private GameRegime          mGameRegime;
    /**
     * Chooses which text a single-level row shows: the lesson name when true, the description when
     * false.
     */
    private boolean             mIdentifyMode;
    private View                mButtonStats;
    private View                mButtonFixing; // like refresher kind of functionality ...
    private View                mButtonInfo;
    private ListView            mListView;
    /**
     * Becomes true when the regime is FULL, when the saved flag is set, or when unlockTheGame
     * runs. Both adapters and the click listener check it alongside each entry's locked flag.
     */
    private boolean             mGameUnlocked;
    
    private AudioManager        mAudioManager;
    /**
     * A new player is created in every onResume and released and nulled in onStop, so it is null
     * between a stop and the next resume.
     */
    private MediaPlayer         mMediaPlayer;
    
    /**
     * Assigned by whichever list adapter is constructed. Rows apply it to their name only when it
     * is non-null.
     */
    private Typeface            mFont               = null;
    
    /**
     * Created only for a locked game in DEMO regime and stays null otherwise. The click listener
     * offers a purchase only when it exists.
     */
    private IabHelper           mIabHelper          = null;
    /**
     * Created in onPostExecute for every regime. Its dialogs and update checks are used only in
     * PMQ_LICENSING.
     */
    private PmqRemoteApiHelper  mPmqHelper          = null;
    
    /**
     * Static so that the static saveScoreIfBetterThanCurrent can persist scores. It is set in
     * onCreate from this activity's private preferences (mode 0), so score saving works only after
     * this activity has been created.
     */
    private static SharedPreferences mPreferences;
    
    /**
     * Font asset file names passed to getFont.
     */
    public final static String  FONT_FREESANS       = "freesans.otf";
    public final static String  FONT_LONDRINA       = "londrinasolid.ttf";
    
    
    // looks up the banner containers, but does not change them
    private void hideBanner() {
        ViewGroup vg = (ViewGroup)findViewById(R.id.LinearLayout1);
        ViewGroup vg2 = (ViewGroup)findViewById(R.id.RelativeLayout1);
    }
    
    /**
     * Wires views and listeners and applies the advert and unlock checks to the banner. It then
     * starts the loading task; everything that needs the game definition waits for onPostExecute.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mainmenu);

        mAudioManager = (AudioManager)this.getSystemService(AUDIO_SERVICE);

        mListView = (ListView) this.findViewById(R.id.list_lessons);
        // The listener looks positions up in GameDefinition at click time, so taps mean something
        // only after onPostExecute installs an adapter.
        mListView.setOnItemClickListener(new LessonClickListener());
        
        mButtonStats = this.findViewById(R.id.btn_stat_list);
        mButtonFixing = this.findViewById(R.id.btn_fixing);
        mButtonInfo = this.findViewById(R.id.btn_info);
        
        mButtonInfo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(MainMenuActivity.this, GameInfoActivity.class);
                startActivity(i);
            }
        });
        
        // One listener serves both bottom buttons and tells them apart by object identity.
        OnClickListener nav_listener = new NavigationClickListener();
        mButtonFixing.setOnClickListener(nav_listener);
        mButtonStats.setOnClickListener(nav_listener);
        
        // The typeface is applied only when mButtonFixing is a real Button. mButtonStats is cast
        // on that same condition.
        if(mButtonFixing instanceof Button) {
          Typeface amatic = getFont(this, "amatic.ttf");
          ((Button) mButtonFixing).setTypeface(amatic);
          ((Button) mButtonStats).setTypeface(amatic);
        }
        // Reads a Boolean "adverts" entry from the application's manifest metadata, and only an
        // explicit false hides the banner. Absent metadata, an absent key or a non-Boolean value
        // throws, and the empty catch then leaves the banner alone.
        try {
            ApplicationInfo ai = this.getPackageManager().getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA);
            Boolean ads = (Boolean)ai.metaData.get("adverts");
            if(false == ads.booleanValue()) {
                hideBanner();
            }
        } catch (Exception e) {
        }
        // Must be set before the loading task starts, because onPostExecute reads the unlock flag
        // and scores from it.
        mPreferences = this.getPreferences(0);
        if(mPreferences.getBoolean(GAME_UNLOCKED, false)) {
            hideBanner();
        }
        
        // the store and licensing setup happens after the game definition is loaded
        new LoadGameDefinitionTask().execute();
    }
    
    /**
     * Recreates the player, refreshes the list so that score and lock changes made on other
     * screens show up, and sets the bottom buttons from the statistics store.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // A fresh player on every resume, paired with the release in onStop; the speaker buttons
        // use whichever player is current. A resume after a pause alone releases the old one.
        if (mMediaPlayer != null) mMediaPlayer.release();
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // notify the adapter so that the list re-checks if the licensing status changed
        ListAdapter la = mListView.getAdapter();
        if((la != null) && (la instanceof LessonsListAdapter)) {
            ((LessonsListAdapter)la).notifyDataSetChanged();
        }
        if((la != null) && (la instanceof LessonsTopListAdapter)) {
            ((LessonsTopListAdapter)la).notifyDataSetChanged();
        }
        // On the first resume this runs before onPostExecute, which checks statisticsEnabled again
        // once the definition is loaded.
        if(GameDefinition.getInstance().statisticsEnabled) {
            StatisticsDbAdapter dbAdapter = new StatisticsDbAdapter(this);
            // The fixing button appears only when failed answers exist, and the stats button only
            // when some test result exists. INVISIBLE keeps their space in the layout, unlike
            // GONE.
            mButtonFixing.setVisibility(dbAdapter.haveFailedAnswers() ? View.VISIBLE : View.INVISIBLE);
            mButtonStats.setVisibility(dbAdapter.haveSomeTestResults() ? View.VISIBLE : View.INVISIBLE);
            dbAdapter.close();
            // panel was visible, but now both buttons would be invisible ...
            if((mButtonFixing.getVisibility() == View.INVISIBLE) && (mButtonStats.getVisibility() == View.INVISIBLE)) {
                View bottomPanel = this.findViewById(R.id.bottompanel);
                if(bottomPanel != null) {
                    bottomPanel.setVisibility(View.GONE);
                }
            }
        } else {
            mButtonFixing.setVisibility(View.GONE);
            mButtonStats.setVisibility(View.GONE);
            View bottomPanel = this.findViewById(R.id.bottompanel);
            if(bottomPanel != null) {
                bottomPanel.setVisibility(View.GONE);
            }
        }
        // Undoes the GONE set in onStop. On the first resume the list has no adapter yet, so it
        // shows nothing until loading ends.
        mListView.setVisibility(View.VISIBLE);
    }
    
    /**
     * Asks before buying. The positive button starts the purchase flow, and the negative button
     * only closes the dialog.
     */
    public void showGoogleUnlockDialog() {
        AlertDialog alert_box = new AlertDialog.Builder(this).create();
        alert_box.setTitle(R.string.buy_lessons_title);
        alert_box.setMessage(this.getString(R.string.buy_lessons));
        alert_box.setIcon(R.drawable.ic_launcher);
        alert_box.setButton(AlertDialog.BUTTON_POSITIVE, this.getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MainMenuActivity.this.gotoGooglePlay();
            }
        });
        alert_box.setButton(AlertDialog.BUTTON_NEGATIVE, this.getString(R.string.no), (DialogInterface.OnClickListener)null);
        alert_box.show();
    }
    
    /**
     * Launches the purchase with request code 0 and an empty payload. The result comes back
     * through onActivityResult, which hands it to mIabHelper and then to
     * mPurchaseFinishedListener. A RuntimeException from the helper is logged and shown as the
     * cannot-buy dialog.
     */
    public void gotoGooglePlay() {
        try {
            mIabHelper.launchPurchaseFlow(this, mProductGameUnlock, 0, mPurchaseFinishedListener, "");
        } catch(java.lang.RuntimeException e) {
            Log.i(TAG, "Can't purchase on this device: "+e.getMessage());
            showCantUnlockDialog();
        }
    }
    
    // successful purchase callback
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
            @Override
            public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                // A failed purchase is only logged, so the game stays locked.
                if(result.isFailure()) {
                    Log.d(TAG, "Error purchasing: " + result);
                    return;
                }
                Log.i(TAG,"Purchase completed");
                Log.i(TAG,"Item purchased is: "+purchase.getSku());
                // Unlocks only when still locked and the purchased SKU equals the unlock product,
                // so a repeated callback or another SKU changes nothing.
                if(mGameUnlocked == false) {
                    if(purchase.getSku().equals(mProductGameUnlock)) {
                        unlockTheGame();
                    }
                }
            }
        };
        
    /**
     * One-button error dialog; BUTTON3 is the neutral button constant.
     */
    public void showCantUnlockDialog() {
        AlertDialog alert_box = new AlertDialog.Builder(this).create();
        alert_box.setTitle(R.string.error);
        alert_box.setMessage(this.getString(R.string.cant_buy));
        alert_box.setIcon(R.drawable.ic_launcher);
        alert_box.setButton(AlertDialog.BUTTON3, this.getString(R.string.cant_buy_ok), (DialogInterface.OnClickListener)null);
        alert_box.show();
    }

    /**
     * Shown for the FORBIDDEN regime. Dismissing it in any way finishes the activity, so the menu
     * cannot be used.
     */
    public void showForbiddenDialog() {
        AlertDialog alert_box = new AlertDialog.Builder(this).create();
        alert_box.setTitle(R.string.error);
        alert_box.setMessage(this.getString(R.string.forbidden));
        alert_box.setIcon(R.drawable.ic_launcher);
        alert_box.setButton(AlertDialog.BUTTON3, this.getString(R.string.cant_buy_ok), (DialogInterface.OnClickListener)null);
        alert_box.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                MainMenuActivity.this.finish();
            }
        });
        alert_box.show();
    }

    /**
     * Releases the player and hides the list; onResume reverses both.
     */
    @Override
    protected void onStop() {
        if(mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        mListView.setVisibility(View.GONE);
        super.onStop();
    }
    
    /**
     * Disposes the billing helper only if it was created, then drops both helper references.
     */
    @Override
    protected void onDestroy() {
        if(mIabHelper != null) {
            mIabHelper.dispose();
        }
        mIabHelper = null;
        mPmqHelper = null;
        super.onDestroy();
    }
    
    /**
     * Every result is offered to the billing helper first. Only results it does not claim go to
     * the default handling.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult("+requestCode+","+resultCode+","+data);
        if(!mIabHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
        }
    }
    
    // Listener that's called when we finish checking the available products in Google Play
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            // A failed query is only logged and leaves the game locked.
            if(result.isFailure()) {
                Log.d(TAG, "Error querying inventory: " + result);
            } else {
                // does the user have the premium upgrade?
                if(!mGameUnlocked) {
                    // Unlocks when the inventory already holds the unlock product, for example one
                    // bought earlier.
                    if(inventory.hasPurchase(mProductGameUnlock)) {
                        unlockTheGame();
                    }
                }
            }
        }
    };
    
    /**
     * Adapter for the top level of the two-level menu. Its rows read LessonTop entries live from
     * the GameDefinition singleton and show a name, picture, speaker button and status icon.
     */
    private final class LessonsTopListAdapter extends BaseAdapter {
        private final LayoutInflater mInflater;
        private final Resources      mResources;
        private final AssetManager   mAM;
        /**
         * Status bitmaps are decoded once per adapter and shared by every row.
         */
        private final Bitmap         mScore0Icon;
        private final Bitmap         mScore1Icon;
        private final Bitmap         mScore2Icon;
        private final Bitmap         mScore3Icon;
        private final Bitmap         mLockedIcon;
        
        /**
         * The speaker sits inside a row, so its parent's list position picks the LessonTop whose
         * sound asset plays. The player is reset before each new source. An IOException, such as a
         * missing sound asset, is swallowed and nothing plays.
         */
        private final OnClickListener   mOnSpeakerClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = mListView.getPositionForView((View)(v.getParent()));
                try {
                    mMediaPlayer.reset();
                    // Offset and length are passed because an asset descriptor can point into a
                    // larger file. Try-with-resources closes the descriptor once the player is
                    // prepared and started.
                    try (AssetFileDescriptor snd_fd = MainMenuActivity.this.getAssets().openFd(GameDefinition.getInstance().getLessonTop(pos).sound)) {
                        mMediaPlayer.setDataSource(snd_fd.getFileDescriptor(),snd_fd.getStartOffset(),snd_fd.getLength());
                        mMediaPlayer.prepare();
                        mMediaPlayer.start();
                    }
                } catch (IOException e) {
                    // who cares :)
                }
                
            }
        };

        /**
         * As a side effect, assigns the activity-wide mFont that every row applies.
         */
        public LessonsTopListAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
            mScore0Icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.status_0star);
            mScore1Icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.status_1star);
            mScore2Icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.status_2star);
            mScore3Icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.status_3star);
            mLockedIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.status_locked);
            mResources = context.getResources();
            mAM = context.getAssets();
            mFont = getFont(context, FONT_LONDRINA);
        }
        
        @Override
        public int getCount() {
            // Count and items are read from GameDefinition on each call, so notifyDataSetChanged
            // shows current locks and scores.
            return GameDefinition.getInstance().getLessonTopCount();
        }
        
        @Override
        public Object getItem(int position) {
            return GameDefinition.getInstance().getLessonTop(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is the LessonTop's own id, not its position.
            return GameDefinition.getInstance().getLessonTop(position).id;
        }
        
        /**
         * Caches a row's child views in the row's tag so recycled rows skip the lookups.
         */
        class ViewTopHolder {
            TextView  name;
            ImageView image;
            ImageView speaker;
            ImageView status;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewTopHolder holder;
            // New rows are inflated and get the speaker listener once. Recycled rows reuse their
            // holder, so everything below must be set afresh for each position.
            if(convertView == null) {
                convertView = mInflater.inflate(R.layout.li_gametop, null);
                holder = new ViewTopHolder();
                holder.name = (TextView)convertView.findViewById(R.id.lesson_name);
                if(mFont != null) {
                    holder.name.setTypeface(mFont);
                }
                holder.image = (ImageView)convertView.findViewById(R.id.lesson_image);
                holder.speaker = (ImageView)convertView.findViewById(R.id.lesson_speak);
                holder.status = (ImageView)convertView.findViewById(R.id.lesson_status);
                holder.speaker.setOnClickListener(mOnSpeakerClickListener);
                convertView.setTag(holder);
            } else {
                holder = (ViewTopHolder)convertView.getTag();
            }
            
            final LessonTop lessonTop = GameDefinition.getInstance().getLessonTop(position);
            
            // A submenu entry shows only the lock icon, and only when the entry is locked and the
            // game is not unlocked; otherwise its status is hidden.
            if(lessonTop.menuLev2) {
                if(lessonTop.locked && !mGameUnlocked) {
                    holder.status.setImageBitmap(mLockedIcon);
                    holder.status.setVisibility(View.VISIBLE);
                } else {
                    holder.status.setVisibility(View.INVISIBLE);
                }
            } else { // score stars
                holder.status.setVisibility(View.VISIBLE);
                // A locked entry in a locked game shows the lock. Otherwise scores 0, 1 and 2 pick
                // the matching star icon, and any other value (3, 5 or a negative) falls through
                // to three stars.
                holder.status.setImageBitmap(lessonTop.locked && !mGameUnlocked ? mLockedIcon : 
                                 (lessonTop.score == 0) ? mScore0Icon :
                                 (lessonTop.score == 1) ? mScore1Icon :
                                 (lessonTop.score == 2) ? mScore2Icon : mScore3Icon );
            }
            
            // Upper-cased with the device's default locale.
            holder.name.setText((lessonTop.name).toUpperCase(Locale.getDefault()));
            
            try {
                // A null or blank picture name shows no picture. A name with no matching asset
                // falls back to the missing_square drawable.
                if((lessonTop.picture != null) && (!"".equals(lessonTop.picture.trim()))) {
                       try (InputStream in = mAM.open(lessonTop.picture)) {
                           holder.image.setImageDrawable(new BitmapDrawable(mResources, in));
                       }
                } else {
                       holder.image.setImageDrawable(null);
                }
            } catch (IOException e) {
                holder.image.setImageResource(R.drawable.missing_square);
            }
            return convertView;
        }
    }

    /**
     * Single-level adapter that reads Lesson entries instead of LessonTop. Submenu lessons hide
     * their status icon even when locked, and the row text follows mIdentifyMode.
     */
    private final class LessonsListAdapter extends BaseAdapter {
        private final LayoutInflater mInflater;
        private final Resources      mResources;
        private final AssetManager   mAM;
        private final Bitmap         mScore0Icon;
        private final Bitmap         mScore1Icon;
        private final Bitmap         mScore2Icon;
        private final Bitmap         mScore3Icon;
        private final Bitmap         mLockedIcon;
        
        /**
         * Same speaker handling as the top-level adapter, but the row position indexes the Lesson
         * list.
         */
        private final OnClickListener   mOnSpeakerClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = mListView.getPositionForView((View)(v.getParent()));
                try {
                    mMediaPlayer.reset();
                    try (AssetFileDescriptor snd_fd = MainMenuActivity.this.getAssets().openFd(GameDefinition.getInstance().getLesson(pos).sound)) {
                        mMediaPlayer.setDataSource(snd_fd.getFileDescriptor(),snd_fd.getStartOffset(),snd_fd.getLength());
                        mMediaPlayer.prepare();
                        mMediaPlayer.start();
                    }
                } catch (IOException e) {
                    // who cares :)
                }
                
            }
        };

        /**
         * Also assigns the activity-wide mFont.
         */
        public LessonsListAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
            mScore0Icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.status_0star);
            mScore1Icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.status_1star);
            mScore2Icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.status_2star);
            mScore3Icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.status_3star);
            mLockedIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.status_locked);
            mResources = context.getResources();
            mAM = context.getAssets();
            mFont = getFont(context, FONT_LONDRINA);
        }
        
        @Override
        public int getCount() {
            // Read live from GameDefinition, as in the top-level adapter.
            return GameDefinition.getInstance().getLessonCount();
        }
        
        @Override
        public Object getItem(int position) {
            return GameDefinition.getInstance().getLesson(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is the Lesson's own id.
            return GameDefinition.getInstance().getLesson(position).id;
        }
        
        class ViewHolder {
            TextView  name;
            ImageView image;
            ImageView speaker;
            ImageView status;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Inflate-once, reuse-by-tag pattern, as in the top-level adapter.
            if(convertView == null) {
                convertView = mInflater.inflate(R.layout.li_game, null);
                holder = new ViewHolder();
                holder.name = (TextView)convertView.findViewById(R.id.lesson_name);
                if(mFont != null) {
                    holder.name.setTypeface(mFont);
                }
                holder.image = (ImageView)convertView.findViewById(R.id.lesson_image);
                holder.speaker = (ImageView)convertView.findViewById(R.id.lesson_speak);
                holder.status = (ImageView)convertView.findViewById(R.id.lesson_status);
                holder.speaker.setOnClickListener(mOnSpeakerClickListener);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }
            
            final Lesson lesson = GameDefinition.getInstance().getLesson(position);
            
            // Unlike the top-level adapter, a submenu lesson never shows the lock icon, whatever
            // its locked flag.
            if(lesson.menuLev2) {
                holder.status.setVisibility(View.INVISIBLE);
            } else { // score stars
                holder.status.setVisibility(View.VISIBLE);
                // Same status mapping as the top-level adapter: lock first, then stars for scores
                // 0 to 2, and three stars for every other value.
                holder.status.setImageBitmap(lesson.locked && !mGameUnlocked ? mLockedIcon : 
                                 (lesson.score == 0) ? mScore0Icon :
                                 (lesson.score == 1) ? mScore1Icon :
                                 (lesson.score == 2) ? mScore2Icon : mScore3Icon );
            }
            
            holder.name.setText((mIdentifyMode ? lesson.name : lesson.description).toUpperCase(Locale.getDefault()));
            // No blank-name check here. Any IOException while opening the picture shows
            // missing_square.
            try (InputStream in = mAM.open(lesson.picture)) {
                holder.image.setImageDrawable(new BitmapDrawable(mResources, in));
            } catch (IOException e) {
                holder.image.setImageResource(R.drawable.missing_square);
            }
            
            return convertView;
        }
    }
    
    /**
     * Routes list taps. A locked entry in a locked game opens the license dialog under
     * PMQ_LICENSING, or else the purchase prompt when the billing helper exists, and does nothing
     * when neither applies. An unlocked entry opens the next screen with the tapped position.
     */
    private final class LessonClickListener implements OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if(GameDefinition.getInstance().twoLevelMenuEnabled) {
                final LessonTop lessonTop = GameDefinition.getInstance().getLessonTop(position);
                // locked only
                if(lessonTop.locked && !mGameUnlocked) {
                    if((mPmqHelper != null) && (mGameRegime == GameRegime.PMQ_LICENSING)) {
                        mPmqHelper.showLicenseDialog();
                    } else if(mIabHelper != null) {
                        showGoogleUnlockDialog();
                    }
                } else {
                    Intent i = new Intent(MainMenuActivity.this, SublessonSelectionActivity.class);
                    // The position is an index into the LessonTop list, which
                    // SublessonSelectionActivity receives.
                    i.putExtra(LESSONTOP_IDX, position);
                    startActivity(i);
                }
            } else {
                final Lesson lesson = GameDefinition.getInstance().getLesson(position);
                if(lesson.locked && !mGameUnlocked) {
                    if((mPmqHelper != null) && (mGameRegime == GameRegime.PMQ_LICENSING)) {
                        mPmqHelper.showLicenseDialog();
                    } else if(mIabHelper != null) {
                        showGoogleUnlockDialog();
                    }
                } else {
                    Intent i = new Intent(MainMenuActivity.this, GameSelectionActivity.class);
                    // The position is an index into the flat Lesson list.
                    i.putExtra(LESSON_IDX, position);
                    startActivity(i);
                }
            }
        }
    }
    
    /**
     * Keeps a lesson's best score. The score is stored in memory and under "score_" plus the
     * lesson id only when strictly higher. With current 2, a new 3 is saved; a new 2 or 1 changes
     * nothing. In two-level mode lesson_idx indexes within the LessonTop; otherwise lessonTop_idx
     * is ignored.
     */
    public static void saveScoreIfBetterThanCurrent(int lessonTop_idx, int lesson_idx, int score) {
        Lesson lesson;
        if(GameDefinition.getInstance().twoLevelMenuEnabled == true) {
            LessonTop lessonTop = GameDefinition.getInstance().getLessonTop(lessonTop_idx);
            lesson = lessonTop.getLesson(lesson_idx);
        } else {
            lesson = GameDefinition.getInstance().getLesson(lesson_idx);
        }
        if(score > lesson.score) {
            lesson.score = score;
            // commit writes synchronously, so the score is on disk when this returns.
            mPreferences.edit().putInt(SCORE_PREFIX+String.valueOf(lesson.id), score).commit();
        }
    }
    
    /**
     * The stats button opens StatListActivity and the other button opens GameActivity, and both
     * receive fixing_mode set to true.
     */
    private final class NavigationClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            Intent i = new Intent(MainMenuActivity.this, (v == mButtonStats) ? StatListActivity.class : GameActivity.class);
            i.putExtra("fixing_mode", true);
            startActivity(i);
        }
    }
    
    /**
     * Volume keys change the music stream the lesson player uses, show the system volume UI and
     * are consumed. All other keys get the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean default_handling = true;

        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                break;
            default:
                default_handling = super.onKeyDown(keyCode, event);
        }

        return default_handling;
    }
    
    /**
     * Creates a new Typeface from the asset on every call; nothing is cached here.
     */
    protected static Typeface getFont(Context c, String font) {
        return Typeface.createFromAsset(c.getAssets(), font);
    }
    
    /**
     * Hides the list, parses the game XML off the UI thread while reporting progress through
     * moveProgress, then does all setup in onPostExecute on the UI thread.
     */
    class LoadGameDefinitionTask extends AsyncTask<Void, Double, Void> {
        @Override
        protected void onPreExecute() {
            mListView.setVisibility(View.GONE);
        }
        
        @Override
        protected Void doInBackground(Void... params) {
            try {
                Log.i(TAG, "Loading game XML");
                // The task is passed to the loader so it can call moveProgress. Any exception is
                // only logged, and onPostExecute still runs with whatever GameDefinition then
                // holds.
                GameDefinition.getInstance().loadFromXml(getResources().openRawResource(R.raw.game_definition), this);
                Log.i(TAG, "Game XML loaded OK");
            } catch (Exception e) {
                Log.e(TAG, "Cannot load game XML definition!", e);
            }
            return null;
        }
        
        @Override
        protected void onPostExecute(Void result) {
            // Defaults that stay in force if the setup class cannot be loaded.
            String publicKey = "dummy-key";
            mGameRegime = GameRegime.DEMO;
            // The license listener forwards a successful validation to unlockTheGame.
            mPmqHelper = new PmqRemoteApiHelper(MainMenuActivity.this, String.valueOf(GameDefinition.getInstance().getGameId()), R.drawable.ic_launcher, new PmqRemoteApiListener() {
                    @Override
                    public void onLicenseValidationSuccess() {
                        // just forwarding the call here:
                        unlockTheGame();
                    }
                }
            );
            try {
                // The setup class is looked up by name in the app's own package at runtime, so
                // each build can supply its own key, product name and regime. Any failure is
                // logged, and values assigned before the failure are kept.
                Class<?> setupClass = Class.forName(getPackageName() + ".GameSpecificSetup");
                GameSpecificSetupBase gsb = (GameSpecificSetupBase)setupClass.newInstance();
                publicKey = gsb.getBase64EncodedPublicKey();
                Log.i(TAG, "Got public key from "+ setupClass.getCanonicalName());
                mProductGameUnlock = gsb.getGameUnlockProductName();
                Log.i(TAG, "Got game-unlock product name: " + mProductGameUnlock);
                mGameRegime = gsb.getGameRegime();
            } catch (Exception e) {
                Log.e(TAG, "Cannot find valid \"GameSpecificSetup\" class: "+e.getMessage()+". Using default values.");
            }
            
            // Shows the dialog that finishes the activity on dismiss. The setup below still runs
            // meanwhile.
            if(mGameRegime == GameRegime.FORBIDDEN) {
                Log.w(TAG, "Game Regime is FORBIDDEN! Quitting");
                showForbiddenDialog();
            }
            
            // Checks for a promo message only when checkForUpdates returns false.
            if(mGameRegime == GameRegime.PMQ_LICENSING) {
                if(!mPmqHelper.checkForUpdates()) {
                    mPmqHelper.checkForPromoMessage();
                }
            }
            
            mIdentifyMode = GameDefinition.getInstance().isIdentifyMode();
            // FULL counts as unlocked without writing the preference. Otherwise the saved flag
            // decides.
            mGameUnlocked = (mGameRegime == GameRegime.FULL) || mPreferences.getBoolean(GAME_UNLOCKED, false);
            
            Log.i(TAG, "Game is "+(mGameUnlocked ? "UNLOCKED" : "LOCKED"));
            
            // Restores each lesson's score, defaulting to 0 when no key is saved, and clears its
            // lock only when unlocked. LessonTop locks are not cleared here; the adapters and
            // click listener also check mGameUnlocked.
            for(Lesson lesson : GameDefinition.getInstance().getLessons()) {
                int score = mPreferences.getInt(MainMenuActivity.SCORE_PREFIX+String.valueOf(lesson.id), 0);
                lesson.score = score;

                if(mGameUnlocked) {
                    lesson.locked = false;
                }
            }
            // Reveals the header and info button and switches from the splash view to the menu.
            findViewById(R.id.header).setVisibility(View.VISIBLE);
            findViewById(R.id.btn_info).setVisibility(View.VISIBLE);
            ((ViewSwitcher)findViewById(R.id.splash_switcher)).showNext();
            
            // The two-level flag picks which adapter the list uses. Both the click listener and
            // saveScoreIfBetterThanCurrent branch on the same flag.
            if(GameDefinition.getInstance().twoLevelMenuEnabled) {
                mListView.setAdapter(new LessonsTopListAdapter(MainMenuActivity.this));
            } else {
                mListView.setAdapter(new LessonsListAdapter(MainMenuActivity.this));
            }
            
            mListView.setVisibility(View.VISIBLE);
            
            // Only for a locked game. DEMO sets up billing and then queries owned products;
            // PMQ_LICENSING shows the license dialog straight away.
            if(!mGameUnlocked) {
                if(mGameRegime == GameRegime.DEMO) {
                    mIabHelper = new IabHelper(MainMenuActivity.this, publicKey);
                    mIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                        @Override
                        public void onIabSetupFinished(IabResult result) {
                            if(!result.isSuccess()) {
                                // Oh noes, there was a problem.
                                Log.d(TAG, "Problem setting up IAB: " + result);
                            }
                            // The inventory query runs whatever the setup result. Its own failure
                            // is logged in mGotInventoryListener.
                            mIabHelper.queryInventoryAsync(mGotInventoryListener);
                        }
                    });
                } else if(mGameRegime == GameRegime.PMQ_LICENSING) {
                    mPmqHelper.showLicenseDialog();
                }
            }
            
            // Repeats onResume's statistics check now that the definition is loaded, hiding both
            // buttons and the bottom panel.
            if(!GameDefinition.getInstance().statisticsEnabled) {
                mButtonFixing.setVisibility(View.GONE);
                mButtonStats.setVisibility(View.GONE);
                View bottomPanel = MainMenuActivity.this.findViewById(R.id.bottompanel);
                if(bottomPanel != null) {
                    bottomPanel.setVisibility(View.GONE);
                }
            }
        }
        /**
         * Called by the XML loader during doInBackground. publishProgress forwards the value to
         * onProgressUpdate on the UI thread.
         */
        public void moveProgress(double progress) {
            this.publishProgress(progress);
        }
        
        /**
         * Sets the loading indicator's image level from the first published value.
         */
        @Override
        protected void onProgressUpdate(Double... values) {
            ((ImageView)findViewById(R.id.loading_progress)).setImageLevel((int)values[0].doubleValue()*100);
        }
    }
    
    /**
     * Saves the unlock flag before changing memory, so a later start stays unlocked. It then
     * clears the lock on every Lesson and LessonTop, runs hideBanner and refreshes whichever
     * adapter is installed. The purchase, inventory and license callbacks all call it.
     */
    private void unlockTheGame() {
        Log.i(TAG,"Unlocking the game...");
        Toast.makeText(MainMenuActivity.this, MainMenuActivity.this.getString(R.string.lessons_unlocked), Toast.LENGTH_LONG).show();
        // commit writes synchronously, so the flag is on disk before the locks are cleared.
        mPreferences.edit().putBoolean(GAME_UNLOCKED, true).commit();
        mGameUnlocked = true;
        
        for(Lesson lesson : GameDefinition.getInstance().getLessons()) {
            lesson.locked = false;
        }
        for(LessonTop lessonTop : GameDefinition.getInstance().getLessonsTop()) {
            lessonTop.locked = false;
        }
        hideBanner();
        ListAdapter la = mListView.getAdapter();
        if((la != null) && (la instanceof LessonsListAdapter)) {
            ((LessonsListAdapter)la).notifyDataSetChanged();
        }
        if((la != null) && (la instanceof LessonsTopListAdapter)) {
            ((LessonsTopListAdapter)la).notifyDataSetChanged();
        }
    }
}
