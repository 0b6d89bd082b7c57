/*
 * Holds one lesson: its display fields, the bit set of enabled games and its cards. Each card is
 * stored in two lists. The first keeps insertion order and backs a name-to-index map, and the
 * second can be reshuffled for random order. getRandomCards builds answer sets of indices into the
 * first list.
 */
package cz.dorvaria.game;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class Lesson
{
    /**
     * Single-bit game flags, tested against games_enabled by isGameEnabled.
     */
    public static final int GAME_LISTING = 1;
    public static final int GAME_PRONUNCIATION = 2;
    public static final int GAME_IDENTIFY = 4;
    public static final int GAME_IDENTIFY2 = 8;
    public static final int GAME_PEXESO = 16;
    public static final int GAME_PEXESO2 = 32;
    public static final int GAME_PRONUNCIATION_SAY = 64;
    public static final int GAME_SENTENCE_MODE = 256;

    public static final int DEFAULT_GAMES = 65175;

    boolean irregular_verbs = false;
    boolean menuLev2 = false;
    String name;
    String description;
    String picture;
    String sound;
    String theory;
    int id;
    int score;
    int games_enabled;
    boolean locked;

    private static final int TYPICAL_CARD_COUNT = 20;
    private ArrayList<Card> mCards = new ArrayList<>(TYPICAL_CARD_COUNT);
    /**
     * Holds the same cards as mCards in its own order, so shuffleCards never changes what
     * getCard(idx) or getCardIdxByName return.
     */
    ArrayList<Card> mShuffleCards = new ArrayList<>(TYPICAL_CARD_COUNT);
    private HashMap<String, Integer> mCardIdxsByNames = new HashMap<>(TYPICAL_CARD_COUNT);

    public Lesson()
    {}

    public void addCard(Card card)
    {
        mCards.add(card);
        mShuffleCards.add(card);
        // A duplicate key is overwritten, so the later card's index wins. The index points into
        // mCards, not the shuffled list.
        mCardIdxsByNames.put(card.getKey(), mCards.size() - 1);
    }
    public Card getCard(int idx)
    {
        return mCards.get(idx);
    }
    public int getCardCount()
    {
        return mCards.size();
    }

    /**
     * Takes count - 1 indices from a shuffled list of all other cards, cycling with i % (cardCnt -
     * 1) when count exceeds the other cards, adds the mandatory one and shuffles again. Example: 4
     * cards, count 6, mandatory 2 gives the three others with two of them repeated, plus 2.
     */
    public List<Integer> getRandomCards(int count, int mandatoryCardIdx)
    {
        int cardCnt = getCardCount();
        ArrayList<Integer> allCards = new ArrayList<>(cardCnt - 1);

        for (int i = 0; i < cardCnt; ++i) {
            if (i != mandatoryCardIdx) {
                allCards.add(i);
            }
        }
        Collections.shuffle(allCards);

        ArrayList<Integer> ret = new ArrayList<>(count);

        for (int i = 0; i < count - 1; ++i) {
            ret.add(allCards.get(i % (cardCnt - 1)));
        }
        ret.add(mandatoryCardIdx);
        Collections.shuffle(ret);
        return ret;
    }

    public int getCardIdxByName(String name)
    {
        Integer ret = mCardIdxsByNames.get(name);
        if (ret == null) {
            // Unknown names fail loudly instead of returning a fake index.
            throw new RuntimeException();
        }
        return ret;
    }

    public boolean isGameEnabled(int game)
    {
        // True when any bit of game is set in games_enabled. Example: games_enabled 17 (listing
        // plus pexeso) with GAME_PEXESO gives 16 > 0.
        return (games_enabled & game) > 0;
    }

    /**
     * Wraps the theory markup in an HTML page with a transparent background and the given font
     * size in points.
     */
    public String getTheoryHtml(int fontSize){
        return "<html><head><style type=\"text/css\">\n"+
                "body {background-color:transparent; font-size:"+fontSize+"pt} p {color:black;}\n"+
                "</style>\n"+
                "</head><body style=\"background-color:transparent;\">"+
                theory + "</body></html>";
    }

    public Card getShuffleCard(int idx)
    {
        return mShuffleCards.get(idx);
    }
    public int getShuffleCardCount()
    {
        return mShuffleCards.size();
    }
    public void shuffleCards()
    {
        Collections.shuffle(mShuffleCards);
    }

}
