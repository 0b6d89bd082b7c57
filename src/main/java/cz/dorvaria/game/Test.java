package cz.dorvaria.game;

/**
 * One finished quiz round, as StatisticsDbAdapter.getTest reads it from the test table.
 */
public class Test {
    long test_id;
    int lesson_id;
    /** Seconds since the epoch. */
    long finished_ts;
    int nr_failures;
    int steps;
    /** Milliseconds. */
    int duration;
    /** 1 for a past-tense round. */
    int tense;
}
