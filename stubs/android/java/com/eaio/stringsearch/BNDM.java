// Stand-in for the string-search library's BNDM search: plain, not the real library. It hands the
// case-sensitive search on to the JDK.
package com.eaio.stringsearch;

public class BNDM {

    /** The index of the first occurrence of pattern in text, or -1. */
    public int searchString(String text, String pattern) {
        return text.indexOf(pattern);
    }
}
