/*
 * Drives each user job of the Scheduler from start to end: each test seeds or types entries, moves
 * the cursor with keys and fires the Scheduler's commands. It then checks the screen shown, the
 * stored records via texts() and the calendar's per-day flags. Every test starts from the empty
 * store the base class leaves.
 */
import java.util.Calendar;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

// One test a job, through Scheduler as MicroEmulator runs it.
public class SchedulerJobsTest extends MidletTestCase {

  @Test
  public void calendarKeysMoveCursorMonthsAndYears() throws Exception {
    goTo(2026, 12, 31);
    // From 31 December 2026, RIGHT crosses into 1 January 2027, LEFT comes back and UP goes one
    // week back to the 24th.
    key(RIGHT);
    assertEquals(dateKey(2027, 1, 1), canvas.getSelectedKey());
    key(LEFT);
    key(UP);
    assertEquals(dateKey(2026, 12, 24), canvas.getSelectedKey());
    key(DOWN);
    // '1' moves 31 December to 30 November, clamping the day to the shorter month; '3' then brings
    // it to 30 December and '9' to 30 December 2027, which '7' undoes.
    key('1');
    assertEquals(dateKey(2026, 11, 30), canvas.getSelectedKey());
    key('3');
    key('9');
    assertEquals(dateKey(2027, 12, 30), canvas.getSelectedKey());
    key('7');
    assertEquals(dateKey(2026, 12, 30), canvas.getSelectedKey());
    // SELECT brings the cursor back to today.
    key(SELECT);
    Calendar now = Calendar.getInstance();
    assertEquals(dateKey(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH)), canvas.getSelectedKey());
  }

  @Test
  public void savingTextOnEmptyDayStoresEntryAndMarksDay() throws Exception {
    goTo(2027, 3, 10);
    command(scheduler.openCommand);
    save("dentist");
    // 0x7eb030a is dateKey(2027, 3, 10), stored with repeat type 0.
    assertEquals("|7eb030a:0:dentist", texts());
    command(scheduler.closeCommand);
    // The day flags are read only after the canvas has cleared redraw, so they describe the
    // repainted month.
    await(() -> !canvas.redraw);
    assertTrue(canvas.hasEvent[10]);
    assertFalse(canvas.hasEvent[11]);
  }

  @Test
  public void dayListShowsNumberedEntriesWithRepeatsAndBackCloses() throws Exception {
    seed(dateKey(2027, 3, 10), 0, "a");
    // The 2026 entry of type 1 also lands on 10 March 2027 while the one on the 11th does not;
    // list order is not fixed, so the pattern accepts either order of the two numbered items.
    seed(dateKey(2026, 3, 10), 1, "yearly");
    seed(dateKey(2027, 3, 11), 0, "other");
    List list = openDay(2027, 3, 10);
    assertEquals(2, list.size());
    assertTrue(items(list).matches("\\|1(a|yearly)\\|2(a|yearly)") && !list.getString(0).equals(list.getString(1)));
    command(scheduler.closeCommand);
    assertSame(canvas, current());
  }

  @Test
  public void editingFromListChangesEntryAndSavingEmptyDeletesIt() throws Exception {
    seed(dateKey(2027, 3, 10), 0, "old");
    openDay(2027, 3, 10);
    // Selecting the item opens its text; saving returns to the list, and saving empty text through
    // editRecordCommand deletes the entry and, with none left, returns to the calendar.
    command(List.SELECT_COMMAND);
    assertEquals("old", ((TextBox) current()).getString());
    save("new");
    assertEquals("|1new", items((List) current()));
    command(scheduler.editRecordCommand);
    save("");
    assertEquals("", texts());
    assertSame(canvas, current());
  }

  @Test
  public void newEntryFromDayList() throws Exception {
    seed(dateKey(2027, 3, 10), 0, "first");
    openDay(2027, 3, 10);
    command(scheduler.newCommand);
    assertEquals("", ((TextBox) current()).getString());
    save("second");
    assertEquals(2, ((List) current()).size());
    assertTrue(texts().contains("|7eb030a:0:second"));
  }

  @Test
  public void keypadEditorTypesPagesTablesAndAppliesOrCancels() throws Exception {
    goTo(2027, 3, 10);
    command(scheduler.openCommand);
    TextBox box = (TextBox) current();
    box.setString("x");
    command(scheduler.editCommand);
    TextInputCanvas editor = (TextInputCanvas) current();
    key('2');
    key(RIGHT);
    key('2');
    key(LEFT);
    key(UP);
    key('2');
    key(DOWN);
    // The digit presses among the arrow keys and the codes -12 and -11 add a, b, 2 and A, and the
    // held '3' passed to keyRepeated adds 3.
    key(-12);
    key('2');
    key(-11);
    key('2');
    onHost(() -> editor.keyRepeated('3'));
    assertEquals("xab2A3", editor.getText());
    // After key -1 and apply, the box holds the text without the trailing 3; the later discard
    // leaves it unchanged.
    key(-1);
    command(scheduler.applyCommand);
    assertSame(box, current());
    assertEquals("xab2A", box.getString());
    command(scheduler.editCommand);
    key('5');
    command(scheduler.discardCommand);
    assertEquals("xab2A", box.getString());
    // Sixty 'i' characters; painting them onto an off-screen image of the editor's size must not
    // throw, since onHost would rethrow it.
    box.setString(new String(new char[60]).replace('\0', 'i'));
    command(scheduler.editCommand);
    TextInputCanvas narrowText = (TextInputCanvas) current();
    onHost(() -> narrowText.paint(Image.createImage(narrowText.getWidth(), narrowText.getHeight()).getGraphics()));
  }

  @Test
  public void repeatTypeIsStoredAndMarksAndListsMatchingDays() throws Exception {
    seed(dateKey(2026, 12, 31), 0, "end");
    openDay(2026, 12, 31);
    // Seven repeat choices; index 6 stores type 9 (0x7ea0c1f is 31 December 2026), and the flags
    // then mark 31 January but not the 30th.
    command(scheduler.typeCommand);
    List types = (List) current();
    assertEquals(7, types.size());
    types.setSelectedIndex(6, true);
    command(scheduler.applyTypeCommand);
    assertEquals("|7ea0c1f:9:end", texts());
    command(scheduler.closeCommand);
    await(() -> !canvas.redraw);
    assertTrue(canvas.nextFlags[31]);
    assertFalse(canvas.nextFlags[30]);
    assertEquals("|1end", items(openDay(2027, 1, 31)));

    openDay(2026, 12, 31);
    command(scheduler.typeCommand);
    ((List) current()).setSelectedIndex(5, true);
    command(scheduler.applyTypeCommand);
    command(scheduler.closeCommand);
    // RIGHT from 31 December steps to 1 January, so the flags then describe January.
    key(RIGHT);
    await(() -> !canvas.redraw);
    assertTrue(canvas.hasEvent[28]);
    assertFalse(canvas.hasEvent[21] || canvas.hasEvent[31]);
    assertEquals("|1end", items(openDay(2027, 1, 28)));
  }

  @Test
  public void copyPutsEntryOnAnotherDayAndDropsDateBoundRepeat() throws Exception {
    seed(dateKey(2027, 3, 31), 9, "rent");
    openDay(2027, 3, 31);
    // Copy returns to the calendar to pick a day, here 30 March; the copy gets type 0 while the
    // original keeps type 9, and the cursor ends back on 31 March.
    command(scheduler.copyCommand);
    assertSame(canvas, current());
    key(LEFT);
    command(scheduler.copyHereCommand);
    assertTrue(current() instanceof List);
    assertEquals(dateKey(2027, 3, 31), canvas.getSelectedKey());
    String stored = texts();
    assertTrue(stored, stored.contains("|7eb031f:9:rent") && stored.contains("|7eb031e:0:rent"));
  }

  @Test
  public void moveTakesEntryToAnotherDayWithItsRepeat() throws Exception {
    seed(dateKey(2027, 3, 10), 2, "gym");
    openDay(2027, 3, 10);
    command(scheduler.moveCommand);
    key(RIGHT);
    command(scheduler.moveHereCommand);
    // Only one record remains, on 0x7eb030b (11 March 2027), still with type 2.
    assertEquals("|7eb030b:2:gym", texts());
  }

  @Test
  public void deleteOneOrAllAfterConfirmation() throws Exception {
    seed(dateKey(2027, 3, 10), 0, "a");
    seed(dateKey(2027, 3, 10), 0, "b");
    seed(dateKey(2027, 3, 10), 0, "c");
    openDay(2027, 3, 10);
    // Delete first shows a confirmation Form; No keeps all three entries, Yes removes one, and
    // delete-all with Yes empties the day and returns to the calendar.
    command(scheduler.deleteCommand);
    assertTrue(current() instanceof Form);
    command(scheduler.confirmNoCommand);
    assertEquals(3, ((List) current()).size());
    command(scheduler.deleteCommand);
    command(scheduler.confirmYesCommand);
    assertEquals(2, ((List) current()).size());
    command(scheduler.deleteAllCommand);
    command(scheduler.confirmYesCommand);
    assertEquals("", texts());
    assertSame(canvas, current());
  }

  @Test
  public void goToDateJumpsAndRejectsImpossibleOrEmptyDates() throws Exception {
    // 29 February passes in 2028, a leap year, but fails in 2027, as do month 13 and an empty
    // month; each failure shows a message whose OK returns to the four-item date form, and
    // cancelling there keeps the earlier selection.
    goTo(2028, 2, 29);
    assertEquals(dateKey(2028, 2, 29), canvas.getSelectedKey());
    for (String[] bad : new String[][]{{"2027", "2", "29"}, {"2027", "13", "1"}, {"2027", "", "1"}}) {
      goTo(bad[0], bad[1], bad[2]);
      assertTrue(current() instanceof Form);
      command(scheduler.messageOkCommand);
      assertTrue(((Form) current()).size() == 4);
    }
    command(scheduler.dateCancelCommand);
    assertSame(canvas, current());
    assertEquals(dateKey(2028, 2, 29), canvas.getSelectedKey());
  }

  @Test
  public void aboutShowsMessageAndOkReturns() throws Exception {
    // About shows a Form whose OK returns to the calendar.
    command(scheduler.aboutCommand);
    assertTrue(current() instanceof Form);
    command(scheduler.messageOkCommand);
    assertSame(canvas, current());
  }
}
