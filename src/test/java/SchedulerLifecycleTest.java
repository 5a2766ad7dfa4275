/*
 * Checks the MIDlet right after start and at exit. Methods run in name order, so the a_ test sees
 * the fresh start and the z_ test, which exits the MIDlet, runs last.
 */
import java.util.Calendar;

import javax.microedition.rms.RecordStoreNotOpenException;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

// Start and exit, in their own host: the first test sees the MIDlet as it started, the last one ends it.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SchedulerLifecycleTest extends MidletTestCase {

  @Test
  public void a_startOpensTodaysMonthStoreAndDefaultColours() throws Exception {
    Calendar now = Calendar.getInstance();
    assertSame(canvas, current());
    assertEquals(dateKey(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH)), canvas.getSelectedKey());
    assertEquals(0, scheduler.store.getNumRecords());
    assertEquals(0xffff00, canvas.bgColor);
    assertEquals(0xa0a0a0, canvas.dimColor);
  }

  @Test
  public void z_exitClosesStoreAndEndsMidlet() throws Exception {
    command(scheduler.exitCommand);
    // After exit the emulator holds no context for the MIDlet and the store is closed, so reading
    // it must throw RecordStoreNotOpenException.
    assertNull(MIDletBridge.getMIDletContext(scheduler));
    try {
      scheduler.store.getNumRecords();
      fail("store still open");
    } catch (RecordStoreNotOpenException expected) {
    }
  }
}
