/*
 * Pins down the rules under the Scheduler's jobs: which dates each repeat code matches, how the
 * cursor moves at month edges and how neighbouring months' entries are flagged. It also checks the
 * byte layout of a record and the editor's length limit. Canvas calls go through onHost to the
 * emulator's event thread.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

// The rules the jobs rest on: repeat matching, the month grid and cursor, the record layout, the editor's limit.
public class SchedulerRulesTest extends MidletTestCase {

  private static boolean matches(long day, long entry, int type) throws InterruptedException {
    final boolean[] result = new boolean[1];
    // The result leaves the lambda in a one-slot array, read after onHost has waited for the event
    // thread.
    onHost(() -> result[0] = canvas.matchesDate(day, entry, (byte) type));
    return result[0];
  }

  @Test
  public void repeatCodesMatchTheirDays() throws Exception {
    long thursday = dateKey(2026, 12, 10);
    // Each case is {day tested, repeat code, entry date, expected}, with every entry on 10
    // December 2026; each code has a date that must match and one that must not, and code 9
    // matches the last day of February in a leap and a common year but not 28 February 2028.
    Object[][] cases = {
        {thursday, 0, thursday, true}, {dateKey(2026, 12, 11), 0, thursday, false},
        {dateKey(2027, 12, 10), 1, thursday, true}, {dateKey(2027, 11, 10), 1, thursday, false},
        {dateKey(2027, 2, 10), 2, thursday, true}, {dateKey(2027, 2, 11), 2, thursday, false},
        {dateKey(2027, 1, 7), 3, thursday, true}, {dateKey(2027, 1, 8), 3, thursday, false},
        {dateKey(2027, 1, 14), 5, thursday, true}, {dateKey(2027, 1, 21), 5, thursday, false},
        {dateKey(2027, 1, 21), 6, thursday, true}, {dateKey(2027, 1, 28), 6, thursday, false},
        {dateKey(2027, 1, 28), 7, thursday, true}, {dateKey(2027, 1, 21), 7, thursday, false},
        {dateKey(2028, 2, 28), 8, thursday, true}, {dateKey(2027, 2, 28), 8, thursday, false},
        {dateKey(2028, 2, 29), 9, thursday, true}, {dateKey(2027, 2, 28), 9, thursday, true},
        {dateKey(2028, 2, 28), 9, thursday, false}};
    for (Object[] c : cases) {
      assertEquals(Long.toHexString((Long) c[0]) + " type " + c[1], c[3], matches((Long) c[0], (Long) c[2], (Integer) c[1]));
    }
  }

  @Test
  public void cursorWrapsInMonthAndCrossesIntoNeighbouringDays() throws Exception {
    goTo(2027, 1, 1);
    // LEFT on the 1st goes to the previous month's last day, across a year end too.
    key(LEFT);
    assertEquals(dateKey(2026, 12, 31), canvas.getSelectedKey());
    goTo(2027, 2, 1);
    key(LEFT);
    assertEquals(dateKey(2027, 1, 31), canvas.getSelectedKey());
    goTo(2027, 2, 7);
    key(RIGHT);
    assertEquals(dateKey(2027, 2, 8), canvas.getSelectedKey());
    // UP from the 8th reaches the 1st, then wraps to the 22nd, the last row of 28-day February
    // 2027; DOWN from the 22nd wraps back to the 1st instead of leaving the month.
    key(UP);
    key(UP);
    assertEquals(dateKey(2027, 2, 22), canvas.getSelectedKey());
    key(DOWN);
    assertEquals(dateKey(2027, 2, 1), canvas.getSelectedKey());
  }

  @Test
  public void neighbouringMonthsEntriesAreMarked() throws Exception {
    seed(dateKey(2026, 12, 30), 0, "before");
    seed(dateKey(2027, 2, 2), 0, "after");
    goTo(2027, 1, 15);
    await(() -> !canvas.redraw);
    // prevFlags and nextFlags are indexed by day of the previous and next month, apart from
    // hasEvent for the shown month.
    assertTrue(canvas.prevFlags[30] && canvas.nextFlags[2] && !canvas.hasEvent[30] && !canvas.hasEvent[2]);
  }

  @Test
  public void recordLayoutRoundTrips() throws Exception {
    long key = dateKey(2027, 3, 10);
    byte[] data = scheduler.encodeRecord(key, (byte) 5, "A\u20ac");
    assertEquals("7,-21,3,10,5,0,65,32,-84", join(data));
    // The first four bytes read back as the key, and the text starts at offset 5; the euro sign
    // shows non-ASCII text survives, and empty text comes back as "".
    assertEquals(key, canvas.bytesToLong(data[0], data[1], data[2], data[3]));
    assertEquals("A\u20ac", scheduler.decodeText(data, 5));
    assertEquals("", scheduler.decodeText(scheduler.encodeRecord(key, (byte) 0, ""), 5));
  }

  private static String join(byte[] data) {
    String all = "";
    for (int i = 0; i < data.length; i++) {
      all += (i > 0 ? "," : "") + data[i];
    }
    return all;
  }

  @Test
  public void editorStopsAtTheTextBoxMaximumWithAnAlert() throws Exception {
    goTo(2027, 3, 10);
    command(scheduler.openCommand);
    TextBox box = (TextBox) current();
    String full = new String(new char[box.getMaxSize()]).replace('\0', 'x');
    box.setString(full);
    command(scheduler.editCommand);
    TextInputCanvas editor = (TextInputCanvas) current();
    key('2');
    // With the box already at getMaxSize, one more key shows an Alert and leaves the text
    // unchanged.
    assertTrue(current() instanceof Alert);
    assertEquals(full, editor.getText());
  }
}
