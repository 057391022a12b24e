/*
 * Stand-in for the DTV middleware entry, which the device image provides: one instance whose book
 * manager holds the book tasks that tries and tests add.
 */
package com.selnelor.dtv;

import com.selnelor.dtv.book.BookManager;

public class DTV {
    private static final DTV INSTANCE = new DTV();

    private final BookManager mBookManager = new BookManager();

    public static DTV getInstance(String plugin) {
        return INSTANCE;
    }

    public BookManager getBookManager() {
        return mBookManager;
    }
}
