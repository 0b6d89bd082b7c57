/*
 * Runs a pair-matching card game. onCreate reads the lesson, tense and indexes from the intent and
 * plays an invitation sound. The board is sized and dealt on the first window focus, since the
 * table has no size before then. One shared click listener tracks the face-up cards in
 * mUncoveredCard1/2 and starts flipCard. The end of each flip calls this activity's
 * onAnimationEnd, which fades out a matched pair or re-enables clicks. mListenersEnabled blocks
 * clicks in between, and ScoreActivity opens once all 20 cards are removed.
 */
package cz.dorvaria.game;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class PexesoActivity extends GameAbstractActivity implements Animation.AnimationListener{
    
    public static final String TAG = "PexesoActivity";
    
    // level data
    private Lesson mLesson;
    /**
     * Read from the intent and passed on unchanged to ScoreActivity and to the back navigation, so
     * they return to the same lesson.
     */
    private int mCurrentLessonIdx;
    private int mCurrentLessonTopIdx;

    // game state
    private boolean mIdentifyMode;
    /**
     * Chooses which sound each card plays, the tense indicator image and the invitation sound.
     */
    private boolean mUsePastTense;

    /**
     * Grows by 2 per faded-out pair; reaching 20 (10 pairs) ends the game.
     */
    private int mNrRemovedCards;
    /**
     * Counts attempts, one per second card uncovered, whether the pair matches or not;
     * ScoreActivity scores it.
     */
    private int mNrTries;
    private TextView mNrTriesLabel;

    private TableLayout mCardTable;
    private TableLayout.LayoutParams mLpTbl;
    private TableRow.LayoutParams mLpRow;
    /**
     * True when the table is taller than wide: 5 rows of 4 cards, otherwise 4 rows of 5.
     */
    private boolean mPortraitTable;

    private View.OnClickListener mClickListener = new CardOnClickListener(); // one click listener shared by all cards

    /**
     * First and second face-up card of the current attempt; null when that slot is empty.
     */
    private ImageView mUncoveredCard1;
    private ImageView mUncoveredCard2;
    /**
     * Set by the click listener when the second card matches the first, and cleared in
     * onAnimationEnd after it starts the fade-out.
     */
    public boolean mRemoveCards;
    /**
     * False from the start of a flip until its second half ends, or until a matched pair has faded
     * out.
     */
    private boolean mListenersEnabled = true;
    private ImageView mTenseIndicator;

    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Setup runs only when restartIfGameDataLost returns false.
        if (!restartIfGameDataLost(TAG))
        {
            setContentView(R.layout.activity_pexeso);
            
            forceKeepScreenOrientation();
            
            // prepare members
            mIdentifyMode = mGameDef.isIdentifyMode();
            mUsePastTense =  getIntent().getBooleanExtra("USE_PAST_TENSE", false);
            
            // setup ui
            mNrTriesLabel = (TextView) findViewById(R.id.nr_tries);
            mNrTriesLabel.setTypeface(mFontLondrina);
            mNrTriesLabel.setText("0");
            
            mCardTable = (TableLayout) findViewById(R.id.tbl_cards);
            mLpTbl = new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT, 0);

            mCurrentLessonIdx = getIntent().getIntExtra("lesson_idx", 0);
            mCurrentLessonTopIdx = getIntent().getIntExtra("lessontop_idx", 0);
            if (mGameDef.twoLevelMenuEnabled)
            {
                LessonTop lessonTop = mGameDef.getLessonTop(mCurrentLessonTopIdx);
                mLesson = lessonTop.getLesson(mCurrentLessonIdx);
            }
            else
                mLesson = mGameDef.getLesson(mCurrentLessonIdx);

            mLessonName = (TextView)findViewById(R.id.lesson_name);
            if( mLessonName != null)
            {
                mLessonName.setTypeface(mFontAmatic);
                mLessonName.setText(mLesson.name);
            }
            
            mTenseIndicator = (ImageView)findViewById(R.id.tense_indicator);
            mTenseIndicator.setImageResource(mUsePastTense ? R.drawable.verb_past : R.drawable.verb_simple);
            // The indicator stays visible if mLesson is null or the lesson is an irregular-verbs
            // lesson.
            if (mLesson != null && !mLesson.irregular_verbs)
                mTenseIndicator.setVisibility(View.GONE);
            
            mSoundPlayer.playRawFile(getResources().openRawResourceFd(mUsePastTense ? R.raw.invitation_pexeso2 : R.raw.invitation_pexeso));
            mIsGameStarted = false; // the board is set up on the first window focus
        }
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) 
    {
        // views have their final size only once the window has focus
        super.onWindowFocusChanged(hasFocus);
        // Runs the setup only once, on the first focus gain, because mIsGameStarted is set true
        // afterwards.
        if (hasFocus && !mIsGameStarted)
        {
            int w, h;
            int spacing, size;
            
            fixLessonNamePosition();
            
            // aspect ratio and middle spacing
            w = mCardTable.getWidth();
            h = mCardTable.getHeight();
            mPortraitTable = h > w;
            
            if (mPortraitTable) // 5x4
            {
                // Width-limited when w/h < 4/5. Example w=400, h=600: 2000 < 2400, so spacing =
                // 400/133 = 3 and size = (400 - 8*3)/4 = 94, where 8 spacings are the two margins
                // of each of 4 cards.
                spacing = w * 5 < h * 4 ? w / 133 : h / 200;
                size    = w * 5 < h * 4 ? (w - 8 * spacing)/4 : (h - 10 * spacing)/5;
            } else  // 4x5
            {
                // Example w=1000, h=600: 4000 < 3000 is false, so it is height-limited: spacing =
                // 600/133 = 4 and size = (600 - 8*4)/4 = 142.
                spacing = w * 4 < h * 5 ? w / 200 : h / 133;
                size    = w * 4 < h * 5 ? (w - 10 * spacing)/5 : (h - 8 * spacing)/4;
            }
            
            // Square cells with weight 0, so the computed size is kept instead of stretching.
            mLpRow = new TableRow.LayoutParams(size, size, 0);
            mLpRow.setMargins(spacing, spacing, spacing, spacing);

            // start a new game
            startNewGame();
            
            mIsGameStarted = true;
        }
    }
    
    
    
    protected void startNewGame() 
    {
        // pick 10 random indexes from the lesson's cards
        LinkedList<Integer> cards = new LinkedList<Integer>();
        // The lesson needs at least 10 cards, or subList(0, 10) throws IndexOutOfBoundsException.
        for (int i = 0; i < mLesson.getCardCount(); i++)
            cards.add(i);
        Collections.shuffle(cards);
        List<Integer> pexeso = cards.subList(0, 10);
        
        // copy indexes
        pexeso.addAll(new LinkedList<Integer>(pexeso));
        
        // shuffle 
        Collections.shuffle(pexeso);

        // invalidate the grid
        TableRow r;
        ImageView img;
        if (!mIsGameStarted)
            mCardTable.removeAllViews();
        
        // Builds the rows and images on the first deal; when mIsGameStarted is already true it
        // reuses the existing views.
        for (int j = 0; j < (mPortraitTable ? 5 : 4); j++)
        {
            // create rows as necessary
            if (!mIsGameStarted)
            {
                r = new TableRow(this);
                r.setGravity(Gravity.CENTER);
                r.setLayoutParams(mLpTbl);
                mCardTable.addView(r);
            }
            else
            {
                r = (TableRow)mCardTable.getChildAt(j);
            }
                
            // assign cards to rows
            for (int i = 0; i < (mPortraitTable ? 4 : 5); i++) 
            {
                // create images as necessary
                if (!mIsGameStarted)
                {
                    img = new ImageView(this);
                    img.setLayoutParams(mLpRow);
                    img.setBackgroundResource(R.drawable.card_border);
                    img.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    img.setOnClickListener(mClickListener);
                    r.addView(img);
                }
                else
                {
                    img = (ImageView)r.getChildAt(i);
                    // On reuse, restores the clickability removed from matched cards and drops any
                    // leftover fade animation.
                    img.setClickable(true);
                    img.clearAnimation();
                }
                
                // Cards go in row-major order: in landscape (5 per row), row j=2 and column i=3
                // take pexeso[5*2+3] = pexeso[13].
                Card card = mLesson.getCard(pexeso.get((mPortraitTable ? 4 : 5) * j + i));
                img.setTag(card);
                img.setImageResource(R.drawable.pexeso_back);
            }
        }
        mCardTable.invalidate();
        
        // Starts the round with no face-up cards, which the click listener relies on.
        mUncoveredCard1 = mUncoveredCard2 = null;
    }
        
    private void flipCard(final ImageView v) 
    {
        // Turned back on only in onAnimationEnd, so no click is handled while the card is turning.
        mListenersEnabled = false;
        final float centerX = v.getWidth() / 2;
        final float centerY = v.getHeight() / 2;
        // The first half turns the card edge-on (0 to 90 degrees) while it still shows its back.
        Rotate3dAnimation firstHalfAnimation = new Rotate3dAnimation(0, 90, centerX, centerY, 0.0f, false);
        firstHalfAnimation.setDuration(200);
        firstHalfAnimation.setInterpolator(new AccelerateInterpolator());
        firstHalfAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) { }
            @Override
            public void onAnimationRepeat(Animation animation) { }
            @Override
            public void onAnimationEnd(Animation animation) 
            {
                // change image in the middle of animation
                Card card = (Card)v.getTag();
                // Swaps in the face at the 90-degree point, where the card is invisible edge-on,
                // then turns it back from -90 to 0.
                setImageToView(v, card.picture);
                Rotate3dAnimation secondHalfAnimation = new Rotate3dAnimation(-90, 0, centerX, centerY, 0.0f, false);
                secondHalfAnimation.setDuration(200);
                secondHalfAnimation.setInterpolator(new DecelerateInterpolator());
                // The second half reports to the activity's onAnimationEnd, which decides between
                // fade-out and re-enabling clicks.
                secondHalfAnimation.setAnimationListener(PexesoActivity.this);
                v.startAnimation(secondHalfAnimation);
            }
        });
        v.startAnimation(firstHalfAnimation);
    }
    
    
    /**
     * Shared by all card views. It decides from the two face-up slots whether a click starts an
     * attempt, replays a sound, completes an attempt or starts a new one.
     */
    private final class CardOnClickListener implements View.OnClickListener 
    {
        @Override
        public void onClick(View v) 
        {
            ImageView img = (ImageView)v;
            
            if (mListenersEnabled) // ignore clicks while a card animation is running
            {                
                Card card = (Card)img.getTag();
                
                mSoundPlayer.stopPlayingIfCan(); // if user quickly clicks a card while the previous audio was still playing, interrupt that audio
                
                if (mUncoveredCard1 == null)
                {
                    mUncoveredCard1 = img;
                    flipCard(img);
                    
                    mSoundPlayer.enqueueSoundWhichCanBeInterrupted(card.getSound(mIdentifyMode, mUsePastTense));
                }
                else if (mUncoveredCard1 == img && mUncoveredCard2 == null)
                {
                    // already uncovered card is uncovered again (clicked again): play the sound again while it's face up
                    mSoundPlayer.enqueueSoundWhichCanBeInterrupted(card.getSound(mIdentifyMode, mUsePastTense));
                }
                else if (mUncoveredCard1 != img && mUncoveredCard2 == null)
                {
                    mUncoveredCard2 = img;
                    flipCard(img);

                    // Compares the Card objects by identity; the two copies of an index got their
                    // tags from mLesson.getCard with the same index.
                    if (card == mUncoveredCard1.getTag())
                    {
                        // A matched pair plays sound_cs instead of the mode-dependent sound.
                        mSoundPlayer.enqueueSoundWhichCanBeInterrupted(card.sound_cs);
                        mRemoveCards = true;
                    }
                    else
                        mSoundPlayer.enqueueSoundWhichCanBeInterrupted(card.getSound(mIdentifyMode, mUsePastTense));
                    mNrTriesLabel.setText(String.valueOf(++mNrTries));
                }
                else 
                {
                    // Reached only when both slots are filled, since matched pairs are cleared in
                    // onAnimationEnd. The non-matching pair turns face down at once, without
                    // animation, and the clicked card starts a new attempt.
                    mUncoveredCard1.setImageResource(R.drawable.pexeso_back);
                    mUncoveredCard2.setImageResource(R.drawable.pexeso_back);
                    mUncoveredCard1 = img;
                    mUncoveredCard2 = null;
                    flipCard(img);
                    
                    mSoundPlayer.enqueueSoundWhichCanBeInterrupted(card.getSound(mIdentifyMode, mUsePastTense));
                }
            }
        }        
    }


    @Override
    public void onAnimationStart(Animation animation) 
    {
    }

    @Override
    public void onAnimationEnd(Animation animation) 
    {
        // A matched pair's second flip ends here; the fade-out's own end comes back later and
        // takes the else branch.
        if (mRemoveCards)
        {
            Animation pexesoFadeout = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.pexeso_fadeout);
            pexesoFadeout.setAnimationListener(this);
            // Removed cards must stop taking clicks while they stay in the grid.
            mUncoveredCard1.setClickable(false);
            mUncoveredCard2.setClickable(false);
            mUncoveredCard1.startAnimation(pexesoFadeout);
            // One animation instance drives both cards, and its listener is this activity.
            mUncoveredCard2.startAnimation(pexesoFadeout);

            mRemoveCards = false;
            mUncoveredCard1 = mUncoveredCard2 = null;
            mNrRemovedCards += 2;
        }
        else
        {
            // Checked after every flip and fade-out; 20 removed cards means all 10 pairs are
            // matched.
            if (mNrRemovedCards >= 20)
            {
                // all pairs matched -> game over
                Intent i = new Intent(PexesoActivity.this, ScoreActivity.class);
                i.putExtra(ScoreActivity.NR_TURNS, mNrTries);
                i.putExtra(ScoreActivity.GAME_TYPE, PexesoActivity.class);
                i.putExtra("lesson_idx", mCurrentLessonIdx);
                i.putExtra("lessontop_idx", mCurrentLessonTopIdx);
                i.putExtra("USE_PAST_TENSE", mUsePastTense);
                startActivity(i);
            }
            // card twist done -> can handle new click, otherwise it is unanswered
            mListenersEnabled = true;
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) 
    {
    }
    
    @Override
    public void onBackPressed()
    {
        // CLEAR_TOP returns to an existing GameSelectionActivity in the back stack, closing the
        // screens above it.
        Intent i = new Intent(this, GameSelectionActivity.class);
        i.putExtra("lesson_idx", mCurrentLessonIdx);
        i.putExtra("lessontop_idx", mCurrentLessonTopIdx);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
    }
}
