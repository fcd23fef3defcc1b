/*
 * Checks that BoyerMooreHorspoolSearch and BruteForceSearch give the same index as String.indexOf,
 * for byte arrays and char arrays alike.
 */
package com.dalretec.mysqlutil;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SearchTest {

    @Test
    public void horspoolAndBruteForceGiveTheSameAnswers() throws LocalizedException {
        String text = "abracadabra, a cabbage abacus";
        UtilSearchStrategy horspool = new BoyerMooreHorspoolSearch();
        UtilSearchStrategy brute = new BruteForceSearch();
        // "zebra" and "aaa" never occur, so both searches must return -1 for them. Start offsets
        // step by 3 from 0.
        for (String p : new String[] {"abra", "cab", "a", "bb", "us", "abacus", "zebra", "aaa"}) {
            for (int start = 0; start < text.length(); start += 3) {
                int expected = text.indexOf(p, start);
                assertEquals(p + " from " + start, expected, horspool.search(text.getBytes(), p.getBytes(), start));
                assertEquals(p + " from " + start, expected, brute.search(text.getBytes(), p.getBytes(), start));
                assertEquals(p + " from " + start, expected, horspool.search(text.toCharArray(), p.toCharArray(), start));
                assertEquals(p + " from " + start, expected, brute.search(text.toCharArray(), p.toCharArray(), start));
            }
        }
    }
}
