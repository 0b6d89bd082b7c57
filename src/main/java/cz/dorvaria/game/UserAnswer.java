package cz.dorvaria.game;

/**
 * One pick in a quiz round, as StatisticsDbAdapter stores it in the answer table.
 */
public class UserAnswer {
    /** The asked card's key, as Lesson.getCardIdxByName takes it. */
    String question;
    /** The label of the picked card. */
    String answer;
    /** True when the pick was wrong. */
    boolean result;
    /** Milliseconds from the question to the pick. */
    int time;

    public UserAnswer(String question, String answer, boolean result, int time) {
        this.question = question;
        this.answer = answer;
        this.result = result;
        this.time = time;
    }
}
