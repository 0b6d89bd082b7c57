/*
 * Holds the single, eagerly created game definition that loadFromXml fills from an XML document.
 * The first app element supplies the game id, the defaults and the flags. Its lsn children become
 * flat lessons, and its lsntop children become lesson groups with their own lessons.
 * xmlParseLesson turns one lsn element into a Lesson with its cards, and along the way it may
 * switch the shared mode to IDENTIFY. The menu activities read the lessons by index, by id or as
 * whole lists, and getNextUnlockedLessonIdx walks them to find the next playable lesson. Each load
 * clears the lesson collections first, so a reload replaces the lessons rather than adding to
 * them.
 */
package cz.dorvaria.game;

import android.util.SparseArray;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class GameDefinition {

    /**
     * Initial capacity for the three lesson collections; they still grow past it.
     */
    private static final int TYPICAL_LESSON_COUNT = 20;
    /**
     * Count of top-level entries (lessons or groups) left unlocked: entries 0 to 4 are free and
     * entry 5 onward is locked.
     */
    private static final int FREE_LESSONS = 5;
	private static GameDefinition mInstance = new GameDefinition();

    private int id;
    String name;
    String description;

    private GameMode mode;
    /**
     * Stays 0 until the app element's pronunciation attribute parses as an integer; a load without
     * that attribute keeps the previous value. GameSelectionActivity hides both pronunciation
     * games while it is 0.
     */
    int pronunciationMode = 0;

    public final static int PRONUNCIATION_MODE_1 = 1;
    public final static int PRONUNCIATION_MODE_2 = 2;
    public final static int PRONUNCIATION_MODE_3 = 3;
    boolean pronunciationShowText = true;

    /**
     * Top-level lessons in document order; lessons inside a group are kept only by their
     * LessonTop.
     */
    private final ArrayList<Lesson> mLessons = new ArrayList<Lesson>(TYPICAL_LESSON_COUNT);
    private final ArrayList<LessonTop> mLessonsTop = new ArrayList<LessonTop>(TYPICAL_LESSON_COUNT);
    /**
     * The same top-level lessons keyed by their id attribute; a later lesson with a duplicate id
     * replaces the earlier one here, but both remain in mLessons.
     */
    private final SparseArray<Lesson> mLessonsById = new SparseArray<Lesson>(TYPICAL_LESSON_COUNT);
    boolean statisticsEnabled = true;
    /**
     * Set by loadFromXml when the document has any lsntop element; it decides whether lesson
     * indexes refer to a group's sub-lessons or to mLessons.
     */
    boolean twoLevelMenuEnabled = false;

	public static GameDefinition getInstance(){
		return mInstance;
	}

    private GameDefinition(){}

	enum GameMode {
		IDENTIFY,
		TRANSLATE
	}
	
	/**
	 * Requires the first app element, and every lsn, lsntop and eve element, to carry an integer
	 * id attribute, or parseInt throws. pr receives a percentage after each top-level lesson or
	 * group.
	 */
	public void loadFromXml(InputStream xml, MainMenuActivity.LoadGameDefinitionTask pr
            ) throws ParserConfigurationException, SAXException, IOException {
        Lesson l = null;
        LessonTop lt = null;
        Integer default_games_enabled = 0;

        // Reset before parsing so a second load does not keep the lessons or the menu mode of the
        // previous document; name, description and pronunciationMode are not reset here.
        mLessons.clear();
        mLessonsTop.clear();
        mLessonsById.clear();
        twoLevelMenuEnabled = false;

        boolean default_irregular_verbs = false;
        boolean default_menuLev2 = false;
		
	    final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	    final DocumentBuilder builder = factory.newDocumentBuilder();

		// parse a InputStream
		final Document dom = builder.parse(xml);

        // Progress denominator: the count of lsn elements anywhere in the document, including
        // those inside groups, unless groups exist, in which case it is the group count. Example:
        // 4 lsntop elements give progress 25, 50, 75, 100.
        int nr_lessons = dom.getElementsByTagName("lsn").getLength();
        int nr_toplessons = dom.getElementsByTagName("lsntop").getLength();
        if (nr_toplessons > 0)  {
            twoLevelMenuEnabled = true;
            nr_lessons = nr_toplessons;
        }
        int lessons_loaded = 0;

        Node n;
        Element e, e2;

		// Only the first app element in the document is read.
		Element app = (Element)dom.getElementsByTagName("app").item(0);
        id = Integer.parseInt(app.getAttribute("id"));

        // A missing or non-numeric games_enabled attribute comes back from getAttribute as an
        // empty or unparsable string. valueOf then throws, and Lesson.DEFAULT_GAMES stays as the
        // default.
        default_games_enabled = Lesson.DEFAULT_GAMES;
        try {
            default_games_enabled = Integer.valueOf(app.getAttribute("games_enabled"));
        }
        catch (Exception ex) {}

        // Only the exact value "1" turns irregular verbs on by default; an absent attribute means
        // off.
        default_irregular_verbs = "1".equals(app.getAttribute("irregular_verbs"));
        try {
            pronunciationMode = Integer.valueOf(app.getAttribute("pronunciation"));
        }
        catch (Exception ex){}

        // Both flags default to true; only an explicit "0" turns them off.
        pronunciationShowText = !"0".equals(app.getAttribute("pronunciationtext"));

        statisticsEnabled = !"0".equals(app.getAttribute("statistics_enabled"));

        // Starts as TRANSLATE for this load; xmlParseLesson may switch it to IDENTIFY, and nothing
        // switches it back until the next load.
        mode = GameMode.TRANSLATE;
        NodeList nodes = app.getChildNodes();
		// Walks only the direct children of app; the instanceof check skips text and comment
		// nodes.
		for (int i = 0; i < nodes.getLength(); i += 1) {
			n = nodes.item(i); 
			if (n instanceof Element) {
				e = (Element)n;
				
				if ("nm".equals(e.getTagName())) {  // game name
					name = e.getTextContent(); 
				}	else
				if ("dsc".equals(e.getTagName())) { // game description
					description = e.getTextContent();
				}	else
				if ("lsn".equals(e.getTagName())) { // lesson

                    l = xmlParseLesson(n, e, default_games_enabled, default_irregular_verbs, default_menuLev2);
                    // the first FREE_LESSONS lessons are unlocked
                    l.locked = lessons_loaded >= FREE_LESSONS;
                    addLesson(l);
                    ++lessons_loaded;
                    pr.moveProgress(lessons_loaded * 100 / nr_lessons);
				}
                else
                if ("lsntop".equals(e.getTagName())) { // lesson group
                    // Once the first group is seen this stays true, so every lesson parsed
                    // afterwards gets menuLev2 set, including later top-level ones.
                    default_menuLev2 = true;
                    lt = new LessonTop();
                    lt.id = Integer.parseInt(e.getAttribute("id"));
                    NodeList nodes_lessontop = e.getChildNodes();
                    for (int j = 0; j < nodes_lessontop.getLength(); j += 1) {
                        n = nodes_lessontop.item(j); if (n instanceof Element == false) continue;
                        e2 = (Element)n;
                        if ("nm".equals(e2.getTagName())) {  // name
                            lt.name = e2.getTextContent();
                        }	else if ("dsc".equals(e2.getTagName())) { // description
                            lt.description = e2.getTextContent();
                        }	else if ("pic".equals(e2.getTagName())) {
                            // replaceAll strips one leading slash, so "/img/a.png" becomes
                            // "img/a.png"; the sound path below is handled the same way.
                            lt.picture = e2.getTextContent().replaceAll("^/", "");
                        }	else if ("snd".equals(e2.getTagName())) {
                            lt.sound = e2.getTextContent().replaceAll("^/", "");
                        }	else
                        if ("lsn".equals(e2.getTagName())) { // lesson

                            // Sub-lessons go only into the group, not into mLessons or
                            // mLessonsById, and this loop sets no locked value on them.
                            l = xmlParseLesson(n, e2, default_games_enabled, default_irregular_verbs, default_menuLev2);
                            lt.addLesson(l);
                        }

                    }

                    lt.menuLev2 = default_menuLev2;

                    // the first FREE_LESSONS lessons are unlocked
                    lt.locked = lessons_loaded >= FREE_LESSONS;
                    addLessonTop(lt);
                    ++lessons_loaded;
                    pr.moveProgress(lessons_loaded * 100 / nr_lessons);
                }
			}
		}

	}

    /**
     * Builds one Lesson from an lsn element. games_enabled and irregular_verbs fall back to the
     * given defaults, and each eve child becomes a Card added in document order. As a side effect
     * it may switch the shared mode to IDENTIFY.
     */
    private Lesson xmlParseLesson(Node n, Element e, int default_games_enabled, boolean default_irregular_verbs,
                                  boolean default_menuLev2) {
        Lesson l;
        Card c;
        Element e3;
        Element e2;
        Node n2;
        int num_english = 0;
        int num_cards = 0;
        l = new Lesson();
        l.id = Integer.parseInt(e.getAttribute("id"));

        l.games_enabled = default_games_enabled;
        try {
            l.games_enabled = Integer.valueOf(e.getAttribute("games_enabled"));
        } catch (Exception ex) {}

        l.irregular_verbs = default_irregular_verbs;
        l.menuLev2 = default_menuLev2;
        // An absent irregular_verbs attribute is returned as an empty string and keeps the app
        // default; any present value other than "1" turns it off for this lesson.
        if (!"".equals(e.getAttribute("irregular_verbs"))) {
            l.irregular_verbs = "1".equals(e.getAttribute("irregular_verbs"));
        }


        NodeList nodes_lesson = e.getChildNodes();
        for (int j = 0; j < nodes_lesson.getLength(); j += 1) {
            n2 = nodes_lesson.item(j);
            if (n2 instanceof Element == false) continue;
            e2 = (Element) n2;

            if ("nm".equals(e2.getTagName())) {  // lesson name
                l.name = e2.getTextContent();
            }
            else if ("dsc".equals(e2.getTagName())) { // lesson description
                l.description = e2.getTextContent();
            }
            else if ("thry".equals(e2.getTagName())) { // lesson theory
                l.theory = e2.getTextContent();
            }
            else if ("pic".equals(e2.getTagName())) {
                l.picture = e2.getTextContent().replaceAll("^/", "");
            }
            else if ("snd".equals(e2.getTagName())) {
                l.sound = e2.getTextContent().replaceAll("^/", "");
            }
            else
            if ("eve".equals(e2.getTagName())) { // card
                c = new Card();

                // The card id must be an integer, or parseInt throws and the whole load fails.
                c.id = Integer.parseInt(e2.getAttribute("id"));

                NodeList nodes_card = e2.getChildNodes();
                for (int k = 0; k < nodes_card.getLength(); k += 1) {
                    n2 = nodes_card.item(k); if (n2 instanceof Element == false) continue;
                    e3 = (Element)n2;
                    // ctu info o karte
                    if ("pic1".equals(e3.getTagName())) {  // picture of card
                        c.picture = e3.getTextContent().replaceAll("^/","");
                    }	else if ("pic2".equals(e3.getTagName())) {  // 2nd picture of card
                        c.picture2 = e3.getTextContent().replaceAll("^/","");
                    }	else if ("nm".equals(e3.getTagName())) {  // czech name
                        c.name_cs = e3.getTextContent();
                    }	else if ("red".equals(e3.getTagName())) {  // czech reduced text
                        c.red_cs = e3.getTextContent();
                    }	else if ("dsc2".equals(e3.getTagName())) {  // question (english)
                        c.name_en = e3.getTextContent();
                        // Counts dsc2 elements, not cards that have one; a card with two dsc2
                        // children counts twice and keeps only the last text.
                        ++num_english;
                    }	else
                    if ("snd2".equals(e3.getTagName())) {
                        c.sound_en = e3.getTextContent().replaceAll("^/", "");
                    }	else
                    if ("snd1".equals(e3.getTagName())) {
                        c.sound_cs = e3.getTextContent().replaceAll("^/", "");
                    }	else
                    if ("snd0".equals(e3.getTagName())) {
                        c.sound_cs_past = e3.getTextContent().replaceAll("^/", "");
                    }	else
                    if ("snd3".equals(e3.getTagName())) {
                        c.sound_en_past = e3.getTextContent().replaceAll("^/", "");
                    }	else
                    if ("snd4".equals(e3.getTagName())) {
                        c.sound_en_participle = e3.getTextContent().replaceAll("^/", "");
                    }	else
                    if ("dsc0".equals(e3.getTagName())) { // czech question
                        c.name_cs_past = e3.getTextContent();
                    }	else
                    if ("dsc3".equals(e3.getTagName())) { // english 2nd question
                        c.name_en_past = e3.getTextContent();
                    }	else
                    if ("dsc4".equals(e3.getTagName())) { // english 3rd question
                        c.name_en_participle = e3.getTextContent();
                    }	else
                    if ("example2".equals(e3.getTagName())) {
                        c.example_en = e3.getTextContent();
                    }	else
                    if ("example3".equals(e3.getTagName())) {
                        c.example_en_past = e3.getTextContent();
                    }	else
                    if ("example4".equals(e3.getTagName())) {
                        c.example_en_participle = e3.getTextContent();
                    }	else
                    if ("ex_sound2".equals(e3.getTagName())) {
                        c.ex_sound_en = e3.getTextContent();
                    }	else
                    if ("ex_sound3".equals(e3.getTagName())) {
                        c.ex_sound_en_past = e3.getTextContent();
                    }	else
                    if ("ex_sound4".equals(e3.getTagName())) {
                        c.ex_sound_en_participle = e3.getTextContent();
                    }
                }

                l.addCard(c);
                ++num_cards;
            }
        }
        // pokud nejsou u karet anglicke podoby, pak hrajeme hry typu hadej anglicky nazev ze zobrazeneho obrazku
        if (num_english < num_cards) mode = GameMode.IDENTIFY;
        return l;
    }

    private void addLessonTop(LessonTop lesson) {
        mLessonsTop.add(lesson);
    }

    int getLessonTopCount() {
        return mLessonsTop.size();
    }

    LessonTop getLessonTop(int idx) {
        // An index at or past the group count falls back to group 0.
        if (mLessonsTop.size() <= idx) idx = 0;
        return mLessonsTop.get(idx);
    }

    /**
     * Returns the live list, so callers see later reloads, and any change a caller makes affects
     * the definition.
     */
    public ArrayList<LessonTop> getLessonsTop() {
        return mLessonsTop;
    }

    private void addLesson(Lesson lesson) {
        mLessons.add(lesson);
        mLessonsById.put(lesson.id, lesson);
    }

    int getLessonCount() {
        return mLessons.size();
    }

    /**
     * Indexes top-level lessons only; ArrayList.get throws for an out-of-range index.
     */
    Lesson getLesson(int idx) {
        return mLessons.get(idx);
    }

    public ArrayList<Lesson> getLessons() {
        return mLessons;
    }

    /**
     * Scans forward from idx + 1, through the group at idxTop in the two-level menu or else
     * through the flat list. It returns the first index whose lesson is unlocked, has GAME_PEXESO
     * enabled and, when suitable_for_pexeso is set, has at least 10 cards; if none qualifies it
     * returns -1. Example: idx 2, with lesson 3 locked and lesson 4 playable, returns 4. In the
     * flat case idxTop is not used.
     */
    public int getNextUnlockedLessonIdx(int idxTop, int idx, boolean suitable_for_pexeso) {
        if (twoLevelMenuEnabled) {
            LessonTop subMenu = getLessonTop(idxTop);
            for(int i = idx + 1; i < subMenu.getLessonCount(); ++i) {
                Lesson lsn = subMenu.getLesson(i);
                if (lsn.locked) continue;
                if (suitable_for_pexeso && lsn.getCardCount() < 10)
                    continue;
                // The GAME_PEXESO check applies whether or not suitable_for_pexeso is set.
                if (!lsn.isGameEnabled(Lesson.GAME_PEXESO)) continue;
                return i;
            }
        }
        else {
            for (int i = idx+1; i < getLessonCount();++i) {
                Lesson lsn = getLesson(i);
                if (lsn.locked) continue;
                if (suitable_for_pexeso && lsn.getCardCount() < 10)
                    continue;
                if (!lsn.isGameEnabled(Lesson.GAME_PEXESO)) continue;
                return i;
            }
        }
        return -1;
    }

    public boolean isIdentifyMode() {
        return (mode == GameMode.IDENTIFY);
    }

    public int getGameId() {
        return id;
    }

    /**
     * Copies the ids of top-level lessons in list order; lessons inside groups are not included,
     * and an empty definition gives an empty array.
     */
    public int[] getAvailableLessonIds() {
        int[] ret;
        int i;
        ret = new int[mLessons.size()];
        i = 0;
        for(Lesson lesson : mLessons) {
            ret[i++] = lesson.id;
        }
        return ret;
    }

    /**
     * Gives null when no top-level lesson has this id, as SparseArray.get does for a missing key.
     */
    Lesson getLessonById(int lesson_id) {
        return mLessonsById.get(lesson_id);
    }
}
