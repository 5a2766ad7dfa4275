/*
 * Starts the Scheduler MIDlet once per JVM in a headless MicroEmulator on a background thread,
 * keeps it and its calendar canvas in static fields, and empties the record store before every
 * test. Tests run on the JUnit thread but hand each UI action to the emulator's event thread
 * through onHost, which blocks until the action has run and rethrows its RuntimeException. The
 * other helpers are built on onHost: they issue commands, send keys, fill the go-to-date form,
 * seed records and turn lists and stored entries into strings to compare.
 */
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordEnumeration;

import org.junit.Before;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

// Starts Scheduler in MicroEmulator, in this JVM, as the host does, and acts on it as a user.
public abstract class MidletTestCase {
  static final int UP = -59, DOWN = -60, LEFT = -61, RIGHT = -62, SELECT = -26;
  static Scheduler scheduler;
  static CalendarCanvas canvas;

  @Before
  public void startWithEmptyStore() throws Exception {
    // The emulator is started only for the first test; the static fields then carry the same
    // Scheduler into every later test in this JVM.
    if (scheduler == null) {
      new Thread(new Runnable() {
        public void run() {
          org.microemu.app.Headless.main(new String[]{"--appclassloader", "system", "--rms", "memory",
              "--device", "org/microemu/device/default/siemens.xml", "Scheduler"});
        }
      }).start();
      // Polls until the MIDlet has set its instance and shows the calendar, failing after await's
      // 10-second limit.
      await(() -> Scheduler.instance != null && Scheduler.instance.display != null
          && Scheduler.instance.display.getCurrent() instanceof CalendarCanvas);
      scheduler = Scheduler.instance;
      canvas = (CalendarCanvas) scheduler.display.getCurrent();
    }
    onHost(() -> {
      try {
        // The enumeration is not kept updated (third argument false), so deleting records while
        // iterating does not disturb it; loadEntries then brings the in-memory entries in line
        // with the empty store.
        RecordEnumeration records = scheduler.store.enumerateRecords(null, null, false);
        while (records.hasNextElement()) {
          scheduler.store.deleteRecord(records.nextRecordId());
        }
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
      scheduler.loadEntries();
    });
  }

  static void await(BooleanSupplier condition) throws InterruptedException {
    // Checks every 10 ms; once 10000 ms have passed, fail throws and so ends the loop.
    for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(10)) {
      if (System.currentTimeMillis() > end) {
        fail("condition not met in time");
      }
    }
  }

  // Runs on MicroEmulator's event thread, after the repaints and screen changes already asked for.
  static void onHost(Runnable action) throws InterruptedException {
    final CountDownLatch done = new CountDownLatch(1);
    // A one-slot array carries the exception out of the lambda to be rethrown on the test thread;
    // countDown sits in finally so the latch opens even when the action throws.
    final RuntimeException[] failure = new RuntimeException[1];
    scheduler.display.callSerially(() -> {
      try {
        action.run();
      } catch (RuntimeException e) {
        failure[0] = e;
      } finally {
        done.countDown();
      }
    });
    assertTrue(done.await(10, TimeUnit.SECONDS));
    if (failure[0] != null) {
      throw failure[0];
    }
  }

  static Displayable current() throws InterruptedException {
    // The empty action acts as a barrier, so getCurrent is read only after screen changes from
    // earlier commands have been applied.
    onHost(() -> { });
    return scheduler.display.getCurrent();
  }

  static void command(Command command) throws InterruptedException {
    onHost(() -> scheduler.commandAction(command, scheduler.display.getCurrent()));
  }

  static void key(int keyCode) throws InterruptedException {
    onHost(() -> {
      Displayable screen = scheduler.display.getCurrent();
      if (screen == canvas) {
        canvas.keyPressed(keyCode);
      } else {
        ((TextInputCanvas) screen).keyPressed(keyCode);
      }
    });
  }

  static long dateKey(int year, int month, int day) {
    // Year goes in bits 16 and up, month in bits 8 to 15, day in the low byte: 2027, 3, 10 gives
    // 0x7eb0000 + 0x300 + 0xa = 0x7eb030a, the hex that texts() prints.
    return (year << 16) + (month << 8) + day;
  }

  static void goTo(String year, String month, String day) throws InterruptedException {
    command(scheduler.goToDateCommand);
    // Fields 1 to 3 of the date form take raw strings, so bad or empty values reach the Scheduler
    // as typed.
    Form form = (Form) current();
    ((TextField) form.get(1)).setString(year);
    ((TextField) form.get(2)).setString(month);
    ((TextField) form.get(3)).setString(day);
    command(scheduler.dateOkCommand);
  }

  static void goTo(int year, int month, int day) throws InterruptedException {
    goTo("" + year, "" + month, "" + day);
    // Unlike the string overload, this asserts the date was accepted and the calendar is back.
    assertTrue(current() == canvas);
  }

  static void seed(long key, int type, String text) throws InterruptedException {
    onHost(() -> {
      scheduler.addRecord(key, (byte) type, text);
      scheduler.loadEntries();
    });
  }

  static List openDay(int year, int month, int day) throws InterruptedException {
    goTo(year, month, day);
    command(scheduler.openCommand);
    // A day with entries opens a List, while an empty day opens a TextBox, so callers seed the day
    // first.
    return (List) current();
  }

  static void save(String text) throws InterruptedException {
    ((TextBox) current()).setString(text);
    command(scheduler.saveCommand);
  }

  static String items(List list) {
    String all = "";
    for (int i = 0; i < list.size(); i++) {
      // Each item gets a leading "|", so an empty list gives "".
      all += "|" + list.getString(i);
    }
    return all;
  }

  static String texts() throws InterruptedException {
    onHost(() -> scheduler.loadEntries());
    String all = "";
    for (int i = 0; scheduler.entries != null && i < scheduler.entries.length; i++) {
      Flags entry = scheduler.entries[i];
      // One "|hexkey:repeatType:text" per entry; with null or no entries the result is "".
      all += "|" + Long.toHexString(entry.key) + ":" + entry.repeatType + ":" + entry.text;
    }
    return all;
  }
}
