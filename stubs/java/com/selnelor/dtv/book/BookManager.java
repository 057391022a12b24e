/*
 * Stand-in for the DTV middleware's book manager, which the device image provides: the booked
 * tasks are the ones in the public list.
 */
package com.selnelor.dtv.book;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BookManager {
    public final List<BookTask> tasks = new CopyOnWriteArrayList<>();

    public List<BookTask> getAllTasks() {
        return tasks;
    }
}
