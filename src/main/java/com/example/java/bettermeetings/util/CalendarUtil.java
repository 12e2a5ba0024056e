/*
 * Computes dates offset from the current moment by adding days or months to a fresh Calendar in
 * the default time zone and locale.
 */
package com.example.java.bettermeetings.util;

import java.util.Calendar;
import java.util.Date;

/**
 * Dates relative to now.
 */
public final class CalendarUtil {

  private CalendarUtil() {
  }

  public static Date getRelativeDate(final int days) {
    return getRelative(Calendar.DAY_OF_MONTH, days);
  }

  public static Date getRelativeMonth(final int months) {
    return getRelative(Calendar.MONTH, months);
  }

  private static Date getRelative(final int field, final int amount) {
    final Calendar calendar = Calendar.getInstance();
    // Calendar.add carries overflow into larger fields, so a negative or large amount still yields
    // a valid date.
    calendar.add(field, amount);
    return calendar.getTime();
  }
}
