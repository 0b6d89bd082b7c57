/*
 * Checks Lesson on lessons built in code, where odd cards have an empty English name. It covers
 * random card picks, lookup by name, and the games_enabled bits.
 */
package cz.dorvaria.game;

import static org.junit.Assert.*;

import org.junit.Test;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LessonTest extends AppTestBase {

    static Lesson lesson(int cards) {
        Lesson l = new Lesson();
        for (int i = 0; i < cards; i++) {
            Card c = new Card();
            c.name_cs = "cs" + i;
            // Even cards get en<i> and odd cards an empty English name, so looking up an odd card
            // has to use cs<i>.
            c.name_en = i % 2 == 0 ? "en" + i : "";
            l.addCard(c);
        }
        return l;
    }

    @Test
    public void randomCardsHoldTheMandatoryOnceAndRepeatOnlyPastTheDeck() {
        // The picks are random, so every check is repeated twenty times.
        for (int run = 0; run < 20; run++) {
            // Four of ten cards with card 7 required: card 7 appears once, and no card repeats.
            List<Integer> four = lesson(10).getRandomCards(4, 7);
            assertEquals(4, four.size());
            assertEquals(1, Collections.frequency(four, 7));
            assertEquals(4, new HashSet<>(four).size());

            assertEquals(Set.of(0, 1, 2, 3, 4), new HashSet<>(lesson(5).getRandomCards(5, 0)));

            // Seven picks from five cards with card 2 required: all five appear, card 2 only once,
            // and each other card at most twice.
            List<Integer> more = lesson(5).getRandomCards(7, 2);
            assertEquals(7, more.size());
            assertEquals(1, Collections.frequency(more, 2));
            assertEquals(5, new HashSet<>(more).size());
            for (int i : List.of(0, 1, 3, 4)) assertTrue(Collections.frequency(more, i) <= 2);
        }
    }

    @Test
    public void cardsAreFoundByNameAndGamesByBits() {
        Lesson l = lesson(3);
        assertEquals(0, l.getCardIdxByName("en0"));
        assertEquals(1, l.getCardIdxByName("cs1"));  // no English name: the Czech one
        // Card 1's English name is empty, so "en1" matches no card and the lookup throws.
        assertThrows(RuntimeException.class, () -> l.getCardIdxByName("en1"));
        // With 5, identify and listing are enabled, while pronunciation and pexeso are not.
        l.games_enabled = 5;
        assertTrue(l.isGameEnabled(Lesson.GAME_IDENTIFY));
        assertTrue(l.isGameEnabled(Lesson.GAME_LISTING));
        assertFalse(l.isGameEnabled(Lesson.GAME_PRONUNCIATION));
        assertFalse(l.isGameEnabled(Lesson.GAME_PEXESO));
    }
}
