// Stand-in for the string-search library's case-insensitive BNDM search: plain, not the real
// library. It hands the search on to the JDK's case-ignoring region comparison.
package com.eaio.stringsearch;

public class BNDMCI extends BNDM {

    /** The index of the first occurrence of pattern in text, ignoring case, or -1. */
    @Override
    public int searchString(String text, String pattern) {
        int length = pattern.length();
        for (int i = 0; i <= text.length() - length; i++) {
            if (text.regionMatches(true, i, pattern, 0, length)) {
                return i;
            }
        }
        return -1;
    }
}
