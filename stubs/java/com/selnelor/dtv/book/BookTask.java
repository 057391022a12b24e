/*
 * Stand-in for the DTV middleware's BookTask, which the device image provides: one booked
 * recording or reminder.
 */
package com.selnelor.dtv.book;

public class BookTask {
}
