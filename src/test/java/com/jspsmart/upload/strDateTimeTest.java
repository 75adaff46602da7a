/*
 * Checks that strDateTime.getDateTime reports the moment it is called, not the moment the object
 * was built. Two clock readings bracket the call, and any string that expected produces for a
 * millisecond in that span is accepted.
 */
package com.jspsmart.upload;

import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class strDateTimeTest {

  private static String expected(long millis) {
    Calendar c = Calendar.getInstance();
    c.setTimeInMillis(millis);
    // Calendar months count from zero, hence the plus one; the fields are joined with no padding
    // or separators between them.
    return "" + c.get(Calendar.YEAR) + (c.get(Calendar.MONTH) + 1) + c.get(Calendar.DAY_OF_MONTH)
        + c.get(Calendar.HOUR_OF_DAY) + c.get(Calendar.MINUTE) + c.get(Calendar.SECOND) + c.get(Calendar.MILLISECOND);
  }

  @Test
  public void getDateTimeReportsTheTimeOfTheCallWithTheCalendarMonth() throws Exception {
    strDateTime t = new strDateTime();
    // The pause puts the call at least 50 ms after construction, so a value fixed at construction
    // would fall outside the bracket.
    Thread.sleep(50);
    long before = Calendar.getInstance().getTimeInMillis();
    String value = t.getDateTime();
    long after = Calendar.getInstance().getTimeInMillis();
    Set candidates = new HashSet();
    for (long millis = before; millis <= after; millis++) {
      candidates.add(expected(millis));
    }
    assertTrue(value + " not in " + candidates, candidates.contains(value));
  }
}
