/*
 * Holds a selected year, month and day, defaulting to the current date, and keeps two derived
 * values, the month length and the weekday, in step with them. The constructor and setDate both
 * call recalculate after changing the fields. Static helpers work out leap years, month lengths
 * and Calendar weekdays. Months are 1-based throughout, while Calendar uses 0-based months.
 * getWeekday turns Calendar's Sunday-first numbering into a Monday-first index from 0 to 6.
 */
import java.util.Calendar;

public class DatePicker
{
  /**
   * Days per month for a non-leap year, indexed by month minus 1; February is never read from
   * here.
   */
  private static final int[] monthDays = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
  private int day;
  private int daysInMonth;
  private int month;
  private int sundayWeekday;
  private int year;

  private static String errorPrefix = decodeString(toXorChars(""));

  public DatePicker() {
    Calendar calendar = Calendar.getInstance();
    year = calendar.get(Calendar.YEAR);
    // Calendar.MONTH counts January as 0, so 1 is added to keep month in 1..12.
    month = calendar.get(Calendar.MONTH) + 1;
    day = calendar.get(Calendar.DAY_OF_MONTH);
    recalculate();
  }

  /**
   * Gregorian rule: a year divisible by 100 but not 400, such as 1900, falls through to false,
   * while 2000 reaches the final true.
   */
  public static boolean isLeapYear(int year) {
     if (year % 4 != 0) {
        return false;
     }
     else if (year % 100 != 0) {
        return true;
     }
     else if (year % 400 != 0) {
        return false;
     }
    return true;
  }

  public static int daysInMonth(int year, int month) {
    // month must be 1..12, or the array lookup throws; February alone is decided by isLeapYear.
    return (month == 2) ? ((isLeapYear(year)) ? 29:28) : monthDays[month - 1];
  }

  public static int dayOfWeek(int year, int month, int day) {
    // Only year, month and day are overwritten on a Calendar set to now, so the other fields keep
    // their current values; the default lenient Calendar rolls an out-of-range day, such as 0,
    // into the neighbouring month.
    Calendar c = Calendar.getInstance();
    c.set(Calendar.YEAR, year);
    c.set(Calendar.MONTH, month - 1);
    c.set(Calendar.DAY_OF_MONTH, day);
    return c.get(Calendar.DAY_OF_WEEK);
  }

  public int getDaysInMonth() {
    return daysInMonth;
  }

  public int getWeekday() {
    // sundayWeekday is 0 for Sunday, so Sunday becomes -1 and wraps to 6, and Monday (1) becomes
    // 0.
    int weekday = sundayWeekday - 1;
    if (weekday < 0) {
      weekday = 6;
    }
    return weekday;
  }

  public int getYear() {
    return year;
  }

  public int getMonth() {
    return month;
  }

  public int getDay() {
    return day;
  }

  public void setDate(int year, int month, int day) {
    boolean savedToggle = TextInputCanvas.toggled;
    this.year = year;
    this.month = month;
    // The range check runs after year and month are assigned, so when it throws, those two hold
    // the new values while day and the derived fields keep the old ones.
    if (month < 1 || month > 12) {
      throw new IllegalArgumentException(errorPrefix + month);
    }
    // The shared TextInputCanvas.toggled flag is read once on entry; when it is set, the day is
    // stored as given, negatives included.
    if (!savedToggle) {
      // a non-positive day is stored as 0
      if (day > 0) {
        this.day = day;
      } else {
        this.day = 0;
      }
    } else {
      this.day = day;
    }
    recalculate();
  }

  private void recalculate() {
    daysInMonth = daysInMonth(year, month);
    // Must run after every change to year, month or day, because both getters return these cached
    // values.
    sundayWeekday = dayOfWeek(year, month, day) - 1;
  }

  private static char[] toXorChars(String s) {
    char[] c = s.toCharArray();
    if (c.length == 1) {
      c[0] ^= 0x75;
    }
    return c;
  }

  /**
   * XORs each char in place with one of five keys, chosen by its index modulo 5, and builds the
   * result from the modified array.
   */
  private static String decodeString(char[] c) {
    for (int i = 0; i < c.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 46;
          break;
        case 1:
          key = 84;
          break;
        case 2:
          key = 14;
          break;
        case 3:
          key = 44;
          break;
        default:
          key = 117;
          break;
      }
      c[i] ^= key;
    }
    return new String(c);
  }
}
