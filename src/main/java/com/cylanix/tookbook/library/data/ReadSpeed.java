/*
 * Turns a words-per-minute rate into milliseconds per word.
 */
package com.cylanix.tookbook.library.data;

public class ReadSpeed {
    int wordsPerMinute;
    int time;

    public ReadSpeed(int wordsPerMinute){
        this.wordsPerMinute = wordsPerMinute;
        // For example, 200 wpm gives 60000 / 200 = 300 ms. Integer division truncates, and 0
        // throws ArithmeticException.
        time = 60000/wordsPerMinute;
    }

    public int getTime() {
        return time;
    }

    public int getWordsPerMinute() {
        return wordsPerMinute;
    }
}
