package com.talrazo.android.agent;

/**
 * An action bar navigation entry: an id and the title that its list shows through toString.
 */
final class SimpleItem {

    final long id;
    final String title;

    SimpleItem(long id, String title) {
        this.id = id;
        this.title = title;
    }

    @Override
    public String toString() {
        return title;
    }
}
