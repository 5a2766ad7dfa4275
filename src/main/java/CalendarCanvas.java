/*
 * Draws a month calendar on a small canvas, moves a cursor over its days with keys, and highlights
 * days that have scheduled entries. setMonth fills a six-by-seven grid of day numbers for the
 * shown month, storing days of the neighbouring months as negatives. keyPressed moves
 * selRow/selCol and calls shiftMonth, which rebuilds the grid and asks for a repaint. paint
 * redraws the whole grid only when redraw is set, flagging entry days from
 * Scheduler.instance.entries through markRange, then draws the cursor. Keys are accepted only
 * after a paint has set readyForKey, so at most one key is handled per paint.
 */
import com.siemens.mp.io.File;

import java.util.Calendar;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class CalendarCanvas extends Canvas {
  /**
   * Built once at class load by running each entry through xorChars then decodeString; its slots
   * are used by index for month names, weekday names and the colour file name.
   */
  private static String labels[] = {decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars(""))};
  /**
   * File name that the constructor passes to loadColors.
   */
  final String colorFile = labels[8];
  /**
   * Holds the previous month after each setMonth, so LEFT can read that month's length when the
   * cursor steps off the grid.
   */
  private DatePicker auxCalc;
  /**
   * Also used as scratch by matchesDate, markRange and paint, each of which resets its date, so it
   * does not keep the shown month after those calls.
   */
  private DatePicker calc;
  /**
   * Filled by setMonth: positive values are days of the shown month, negated values are days of
   * the previous (leading cells) or next (trailing cells) month.
   */
  private int[][] dayGrid = new int[6][7];
  private int daysInMonth, firstWeekday;
  public static int currentYear;
  public static int currentMonth;
  public static int prevMonth;
  public static int prevYear;
  /**
   * Day that setMonth places the cursor on when centring; setMonth clamps it to the month's
   * length.
   */
  public static int selectedDay;
  /**
   * Current cursor cell plus the cell before the last key, which paint overdraws in the background
   * colour to erase the old cursor.
   */
  private int selCol, selRow, prevCol = 1, prevRow = 1;
  /**
   * Snapshot taken by beginSelection and put back by endSelection.
   */
  private int savedDay, savedMonth, savedYear;
  int padX = 17;
  int padY = 8;
  int marginLeft = 0;
  int marginTop = 0;
  int marginRight = 0;
  int padExtra = 8;
  int marginBottom = 0;
  int offsetLeft = 0;
  int offsetTop = 0;
  int offsetRight = 0;
  int textOffsetX = 8;
  int headerY = 14;
  int textAnchor = Graphics.TOP | Graphics.HCENTER;
  int textAnchorAlt = 8;
  int colWidth = 14;
  int rowHeight = 11;
  /**
   * Equal to colWidth, so a cell's left edge b*colWidth + originX - colWidth + 3 reduces to b*14 +
   * 3; column 2 starts at x = 31.
   */
  int originX = 14;
  int originY = headerY;
  int scrollX = 0;
  int scrollY = 0;
  int cursorHeight = 11;
  int cursorWidth = 13;
  int offsetBottom = 0;
  int spacing = 0;
  /**
   * When true, the next paint clears the area, recomputes all entry flags and redraws every day;
   * paint clears it afterwards, so cursor-only repaints are cheap.
   */
  public boolean redraw = false;
  /**
   * Set at the end of paint and cleared by keyPressed, so key events are dropped until the
   * previous move has been painted.
   */
  private boolean readyForKey = false;
  /**
   * Indexed by currentMonth - 1 when the header is drawn.
   */
  public String[] monthNames = new String[]{labels[3], labels[9], labels[0], labels[11], labels[6], labels[2], labels[1], labels[5], labels[7], labels[4], labels[12], labels[10]};
  /**
   * Indexed by day number 1..31 of the shown month; size 32 lets index 31 be used directly.
   * prevFlags and nextFlags do the same for the neighbouring months.
   */
  boolean[] hasEvent = new boolean[32];
  boolean[] prevFlags = new boolean[32];
  boolean nextFlags[] = new boolean[32];
  /**
   * Default colours; loadColors overwrites them in the order background, text, day, weekend, mark,
   * today, cursor, dim.
   */
  int bgColor = 0xffff00;
  int cursorColor = 0xff0000;
  int textColor = 255;
  int dayColor = 0;
  int weekendColor = 0xff0000;
  int markColor = 0x80ff00;
  int todayColor = 255;
  int dimColor = 0xa0a0a0;

  public CalendarCanvas() {
    calc = new DatePicker();
    
    selectedDay = calc.getDay();
    // Must exist before setMonth runs, because setMonth writes the previous month into it.
    auxCalc = new DatePicker();

    // Centres the cursor on the day that calc reports, within that month.
    setMonth(calc.getYear(), calc.getMonth(), true);
    redraw = true;
    loadColors(colorFile);
  }
       
  /**
   * Writes the low 32 bits big-endian; 0x12345678 gives {0x12, 0x34, 0x56, 0x78}, and higher bits
   * are dropped.
   */
  public byte[] longToBytes(long x) {
   byte[] buffer = new byte[4];

   for (int i = 3; i >= 0; i--) {
     buffer[i] = (byte)(x & 0xFF);
     x >>>= 8;
   }
   return buffer;
  }

  // Dates are packed as year << 16 | month << 8 | day
  public boolean matchesDate(long a, long b, byte mode) {
    // Modes not handled by the switch return false unless the two keys are equal.
    boolean triggerEvent = false;

    if (a == b) { 
      return true; 
    }

    int ay = (int)((a & 0xFFFF0000) >>> 16);
    int am = (int)((a     & 0xFF00) >>> 8);
    int ad = (int)((a         & 0xFF));
        
    int by = (int)((b & 0xFFFF0000) >>> 16);
    int bm = (int)((b     & 0xFF00) >>> 8);
    int bd = (int)((b         & 0xFF));

    // Weekday and month length are taken for a, only the weekday for b; calc is left on b's date.
    calc.setDate(ay, am, ad);
    int af = calc.getWeekday();
    int at = calc.getDaysInMonth();
    calc.setDate(by, bm, bd);
    int bf = calc.getWeekday();
    
    switch(mode) {
      case 1: // same day and month
        if ((ad == bd) && (am == bm)) triggerEvent = true;
      break;
      case 2: // same day of month
        if (ad == bd) triggerEvent = true;
      break;
      case 3: // same weekday
        if (af == bf) triggerEvent = true;
      break;
      case 5: // same weekday in the same week of the month
        // Week index is (day - 1) / 7, so days 15 and 17 both give 2 and match if their weekdays
        // agree.
        if ((af == bf) && (((ad - 1) / 7) == ((bd - 1) / 7))) triggerEvent = true;
      break;
      case 9: // last day of the month
        if (ad == at) triggerEvent = true;
      break;
      case 8: // day before the last day of the month
        if (at - ad == 1) triggerEvent = true;
      break;
      case 7: // same weekday in the last week of the month
        if ((af == bf) && (ad + 7) > at) triggerEvent = true;
      break;
      case 6: // same weekday in the week before the last one
        // True when 7 to 13 days remain after a; with 30 days and a on the 20th, 10 remain, so it
        // matches.
        if (((af == bf)) && ((at - ad) < 14) && ((at - ad) >= 7)) triggerEvent = true;
      break;
    }
    return triggerEvent;
  }

  /**
   * Inverse of longToBytes: joins four bytes big-endian, masking each to 0..255 before shifting.
   */
  public long bytesToLong(byte a, byte b, byte c, byte d) {
    long high, mid1, mid2, low;

    high = (a & 0xFF) << 24;
    mid1 = (b & 0xFF) << 16;
    mid2 = (c & 0xFF) << 8;
    low  = (d & 0xFF);
    return high + mid1 + mid2 + low;
  }

  public void beginSelection() {
    // A cursor on a neighbouring-month cell gives a negative day here.
    selectedDay = dayGrid[selRow][selCol];
    this.savedDay = selectedDay;
    this.savedMonth = currentMonth;
    this.savedYear = currentYear;
  }

  /**
   * Reads the whole file in one call and treats it as 3-byte big-endian RGB triples; bytes FF 00
   * 80 give 0xFF0080. Only the first eight triples are used, a trailing partial triple is ignored,
   * and a short read leaves every default in place.
   */
  private void loadColors(String file) {
    File f = new File();
    byte[] buffer;
    int size, numread, numColors;

    try {
      // A negative result means the file is absent, so the defaults stay.
      if (File.exists(file) < 0) { return; }
      int fd = f.open(file);
      size = f.length(fd);
      buffer = new byte[size];
      numread = f.read(fd, buffer, 0, size);
      f.close(fd);
      if (numread == size) {
        numColors = numread / 3;
        for (int i = 0; i < numColors; i++) {
          int clr = ((buffer[i*3] & 0xFF) << 16) + ((buffer[(i*3) + 1] & 0xFF) << 8) + (buffer[(i*3) + 2] & 0xFF);
          switch(i) {
            case 0: bgColor = clr; break;
            case 1: textColor = clr; break;
            case 2: dayColor = clr; break;
            case 3: weekendColor = clr; break;
            case 4: markColor = clr; break;
            case 5: todayColor = clr; break;
            case 6: cursorColor = clr; break;
            case 7: dimColor = clr; break;
          }
        }
      }
    } catch(Exception e) {
      e.printStackTrace();
    }
    return;
  }
    
  /**
   * Only the statics are restored; dayGrid keeps the last built month until shiftMonth or setMonth
   * runs again.
   */
  public void endSelection() {
    selectedDay = this.savedDay;
    currentYear = this.savedYear;
    currentMonth = this.savedMonth;
  }

  public void shiftMonth(int delta, boolean center) {
    // The wrap handles one step, so delta is expected to be -1, 0 or 1; month 1 with delta -1
    // becomes month 12 of the previous year.
    int newMonth = currentMonth + delta;

    if (newMonth < 1) { newMonth = 12; currentYear--; }
    else if (newMonth > 12) { newMonth = 1; currentYear++; }
    setMonth(currentYear, newMonth, center);
    redraw = true;
    repaint();
  }

  // Days of the neighbouring months are stored negated
  private void setMonth(int year, int month, boolean center) {
    // Previous month is worked out first so its length can fill the leading cells.
    prevMonth = month - 1;
    prevYear = year;
    if (prevMonth < 1) { prevMonth = 12; prevYear--; }

    auxCalc.setDate(prevYear, prevMonth, 1);
    int auxDays = auxCalc.getDaysInMonth();
    
    currentMonth = month;
    currentYear = year;
    calc.setDate(currentYear, currentMonth, 1);

    firstWeekday = calc.getWeekday();
    daysInMonth = calc.getDaysInMonth();
    // Starting at 1 - firstWeekday makes the first row's leading cells fall before day 1; with
    // firstWeekday 3 and a 31-day previous month, cells 0..2 get -29, -30, -31.
    int day = 1 - firstWeekday;

    // A cursor on day 31 lands on day 30 when the new month has 30 days.
    if (selectedDay > daysInMonth) { selectedDay = daysInMonth; }

    for (int r = 0; r < 6; r++) {
      for (int c = 0; c < 7; c++) {
        if (day < 1) {
          dayGrid[r][c] = -(auxDays + day);
        } else if (day > daysInMonth) {
          // Counts forward into the next month as negatives: in a 30-day month, day 31 stores -1.
          dayGrid[r][c] = daysInMonth - day; 
        } else {
          dayGrid[r][c] = day; 
          // Without center the cursor keeps its previous cell.
          if ((day == selectedDay) && (center)) {
            selRow = r; selCol = c;
          }
        }
        day++;
      }
    }
  }

  public boolean hasSelection() {
    // True only when the cursor sits on a day of the shown month.
    return (this.selRow > -1 && this.selCol > -1) && (dayGrid[this.selRow][this.selCol] > 0);
  }

  /**
   * Sets list[day] for each day of month cy/cm that a repeating entry evt matches under mode; cf
   * is the weekday of that month's first day and ct its length, and calc is left on another date
   * afterwards.
   */
  public void markRange(int cy, int cm, int cf, int ct, long evt, byte mode, boolean[] list) {
    int ey = (int)((evt & 0xFFFF0000) >>> 16);
    int em = (int)((evt   & 0xFF00) >>> 8);
    int ed = (int)(evt & 0xFF);
    calc.setDate(ey, em, ed);
    int ef = calc.getWeekday();

    switch (mode) {
      case 3:
        int n = ef - cf;
        // First day with the entry's weekday: cf 2 and ef 5 give day 4, then 11, 18 and 25; cf 5
        // and ef 1 give 1 + 2 + 1 = 4.
        if (n < 0) { n = 1 + (7 - cf) + ef; } else { n++; }
        while (n <= ct) {
          list[n] = true;
          n += 7;
        }
      break;
      case 6:
        calc.setDate(cy, cm, ct);
        n = calc.getWeekday() - ef;
        // Finds the last day with weekday ef by stepping back from day ct; 30 days ending on
        // weekday 3 with ef 5 gives n = -2, so day 30 - 5 = 25.
        if (n < 0) { n = ct - (7 + n); } else { n = ct - n; }
        // One week earlier than that last occurrence.
        list[n-7] = true;
      break;
      case 7:
        calc.setDate(cy, cm, ct);
        n = calc.getWeekday() - ef;
        if (n < 0) { n = ct - (7 + n); } else { n = ct - n; }
        list[n] = true;
      break;
      case 1:
        if (cm == em) { list[ed] = true; }
      break;
      case 2:
        list[ed] = true;
      break;
      case 5:
        n = ef - cf;
        if (n < 0) { n = 1 + (7 - cf) + ef; } else { n++; }
        while (n <= ct) {
          // Marks at most one day: the occurrence whose week index matches the entry's own day.
          if (((n - 1) / 7) == ((ed - 1) / 7)) { list[n] = true; break; }
          n += 7;
        }
      break;
      case 9:
        list[ct] = true;
      break;
      case 8:
        list[ct - 1] = true;
      break;
    }
  }

  public String describeSelection() {
    String dayName = null;
    // Weekday name chosen from the cursor column.
    if (selCol == 0) { dayName = labels[15]; }
    else if (selCol == 1) { dayName = labels[19]; }
    else if (selCol == 2) { dayName = labels[14]; }
    else if (selCol == 3) { dayName = labels[18]; }
    else if (selCol == 4) { dayName = labels[13]; }
    else if (selCol == 5) { dayName = labels[16]; }
    else if (selCol == 6) { dayName = labels[17]; }

    int yr = (currentYear % 100);
    // yr holds the last two digits of the year, joined after the day number and month.
    return dayGrid[selRow][selCol] + "" + currentMonth + "" + (yr < 10 ? "" : "") + yr  + " " + dayName;
  }

  public long getSelectedKey() {
    // Packs the cursor cell in the same year << 16 | month << 8 | day layout as entry keys; four
    // bits are enough for months 1..12.
    return ((currentYear & 0xFFFF) << 16) + ((currentMonth & 0xF) << 8) + dayGrid[selRow][selCol];
  }

  public int weekdayOrdinal() {
    // Counts which occurrence of this weekday the cursor row is: when row 0 of the column is
    // already in this month, row 2 is the third, otherwise the second.
    return dayGrid[0][selCol] > 0 ? selRow + 1 : selRow; 
  }
 
  public String weekdayName() {
    // Uses a different set of labels from describeSelection; an unknown column gives an empty
    // string.
    switch (selCol) {
      case 0: return labels[26];
      case 1: return labels[20];
      case 2: return labels[22];
      case 3: return labels[25];
      case 4: return labels[23];
      case 5: return labels[21];
      case 6: return labels[24];
    }
    return "";
  }

  public boolean hasEventAtSelection() {
    int d = dayGrid[selRow][selCol];
    // Reads the flags filled by the last full paint.
    if ((d > 0) && (hasEvent[d])) { return true; }
    return false;
  }

  public boolean isLastDay() {
    if ((daysInMonth - dayGrid[selRow][selCol]) == 0) { return true; }
    return false;
  }

  public boolean isLastRow() {
    // True when the cursor is in row 5 or the cell below belongs to the next month, meaning no
    // later day with this weekday remains.
    if ((selRow != 5) && (dayGrid[selRow + 1][selCol] >= 0)) { return false; }
    return true;
  }

  public boolean isPenultimateDay() {
    if ((daysInMonth - dayGrid[selRow][selCol]) == 1) { return true; }
    return false;
  }
 
  /**
   * True when exactly one more day with this weekday follows in the shown month.
   */
  public boolean isPenultimateRow() {
    if (selRow == 4) {
      if (dayGrid[selRow + 1][selCol] > 0) { return true; } else { return false; }
    }
    if ((selRow + 2) > 5) { return false; }
    if (dayGrid[selRow + 1][selCol] > 0 && dayGrid[selRow + 2][selCol] < 0) { return true; }
    return false;
  }

  protected void keyPressed(int key) {
    if (!readyForKey) { return; }
    readyForKey = false;

    prevRow = this.selRow; prevCol = this.selCol;

    int action = getGameAction(key);
    // Key code -1 forces a full grid redraw and skips navigation.
    if (key == -1) { redraw = true; repaint(); return; }
    switch (action) {
      case UP:
        selRow--;
        // Moving above the first day in this column wraps to the lowest row holding a day of the
        // shown month, trying rows 5, 4 and then 3.
        if (selRow < 0) { selRow = (dayGrid[5][selCol] > 0) ? 5 : ((dayGrid[4][selCol] > 0) ? 4 : 3); }
        else if (selRow == 0 && dayGrid[selRow][selCol] <= 0) { selRow = (dayGrid[5][selCol] > 0) ? 5 : ((dayGrid[4][selCol] > 0) ? 4 : 3); }
        repaint();
      break;
      case LEFT:
        if (selRow < 0) {
          shiftMonth(-1, false);
        } else {
          selCol--;
          if (selCol < 0) { 
            if (selRow > 0) {
              selRow--;
              selCol = 6;
            } else {
              // Stepping left from row 0, column 0 goes to the previous month's last day; auxCalc
              // still holds that month from the last setMonth.
              selectedDay = auxCalc.getDaysInMonth(); 
              shiftMonth(-1, true);
            }
          } else if ((selRow >= 0) && (dayGrid[selRow][selCol] <= 0)) { selectedDay = -dayGrid[selRow][selCol]; shiftMonth(-1, true); }
          repaint();
        }
      break;
      case RIGHT:
        if (selRow < 0) {
          shiftMonth(1, false);
        } else {
          selCol++;
          if (selCol > 6) {
            if (selRow < 5) {
              selRow++;
              selCol = 0;
            } else {
              selRow = 0;
              selCol = 6;
            }
          }
          // Landing on a trailing cell switches to the next month, centred on that cell's day.
          if ((selRow <= 5) && (dayGrid[selRow][selCol] <= 0)) { selectedDay = -dayGrid[selRow][selCol]; shiftMonth(1, true); }
          repaint();
        }
      break;
      case DOWN:
        selRow++;
        // Moving past the last day in this column wraps to the first row holding a day of the
        // shown month.
        if (selRow > 5 || (selRow <= 5 && dayGrid[selRow][selCol] <= 0)) { selRow = dayGrid[0][selCol] <= 0 ? 1 : 0; }
        repaint();
      break;
      case GAME_A:
        if (selRow >= 0 && selCol >= 0) {
          // Carries the cursor's day into the new month, where setMonth clamps it to the month's
          // length.
          selectedDay = dayGrid[selRow][selCol];
        } else {
          selectedDay = 1;
        }
        shiftMonth(-1, true);
        repaint();
      break;
      case GAME_B:
        if (selRow >= 0 && selCol >= 0) {
          selectedDay = dayGrid[selRow][selCol];
        } else {
          selectedDay = 1;
        }
        shiftMonth(1, true);
        repaint();
      break;
      case GAME_C:
        // The year is changed first; shiftMonth with delta 0 then only rebuilds the grid.
        currentYear--;
        if (selRow >= 0 && selCol >= 0) {
          selectedDay = dayGrid[selRow][selCol];
        } else {
          selectedDay = 1;
        }
        shiftMonth(0, true);
        repaint();
      break;
      case GAME_D:
        currentYear++;
        if (selRow >= 0 && selCol >= 0) {
          selectedDay = dayGrid[selRow][selCol];
        } else {
          selectedDay = 1;
        }
        shiftMonth(0, true);
        repaint();
      break;
      case FIRE:
        // Jumps to the device's current date and centres on it.
        Calendar now = Calendar.getInstance();
        currentYear = now.get(Calendar.YEAR);
        currentMonth = now.get(Calendar.MONTH) + 1;
        selectedDay = now.get(Calendar.DAY_OF_MONTH);
        shiftMonth(0, true);
        repaint();
      break;
      default: repaint(); break;
    }
  }

  protected void keyRepeated(int key) {
    // A held key keeps moving the cursor, still limited to one move per paint by readyForKey.
    keyPressed(key);
  }

  public void paint(Graphics g) {
    // While this shared flag is set, the full grid redraw is skipped and only the cursor is drawn.
    boolean toggled = TextInputCanvas.toggled;

    Font font1 = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    Font font2 = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    if (!toggled && this.redraw) {
      Calendar now = Calendar.getInstance();
      int refYear = now.get(Calendar.YEAR);
      int refMonth = now.get(Calendar.MONTH) + 1;
      int refDay = now.get(Calendar.DAY_OF_MONTH);
      g.setColor(bgColor);
      g.fillRect(0, 0, 100, 79);
      g.setColor(0x00000000);
      g.drawRect(0, 0, 100, 79);
      g.drawLine(0, headerY - 3, 100, headerY - 3);
      g.setColor(textColor);
      g.setFont(font1);
      g.drawString(monthNames[currentMonth - 1] + " " + currentYear, 50, 2, textAnchor);
      g.setFont(font2);
      int nextMonth = currentMonth + 1;
      int nextYear = currentYear;
      if (nextMonth > 12) { nextMonth = 1; nextYear++; }
      // Neighbouring-month arrays are cleared only over the indices the drawing reads: high
      // numbers for leading cells, 14 and below for trailing cells.
      for (int e = 0; e < 32; e++) { hasEvent[e] = false; }
      for (int e = 23; e < 32; e++) { prevFlags[e] = false; }
      for (int e = 0; e < 15; e++) { nextFlags[e] = false; }
      if (Scheduler.instance.entries != null) {
        calc.setDate(prevYear, prevMonth, 1);
        int prevFirst = calc.getWeekday();
        int prevTotal = calc.getDaysInMonth();
        calc.setDate(nextYear, nextMonth, 1);
        int nextFirst = calc.getWeekday();
        int nextTotal = calc.getDaysInMonth();
        Flags[] events = Scheduler.instance.entries;
        Flags f;
        for (int j = 0; j < events.length; j++) {
          f = events[j];
          long evt = f.key;
          int ey = (int)((evt & 0xFFFF0000) >>> 16);
          int em = (int)((evt     & 0xFF00) >>> 8);
          int ed = (int)(evt & 0xFF);
          byte mode = f.repeatType;
          // An entry's own date is marked in whichever of the three months contains it.
          if (prevYear == ey && prevMonth == em) {
            prevFlags[ed] = true;
          }
          if (currentYear == ey && currentMonth == em) {
            hasEvent[ed] = true;
          }
          if (nextYear == ey && nextMonth == em) {
            nextFlags[ed] = true;
          }
          // Non-zero repeat types are also expanded into all three visible months.
          if (mode != 0) {
            markRange(prevYear, prevMonth, prevFirst, prevTotal, evt, mode, prevFlags);
            markRange(nextYear, nextMonth, nextFirst, nextTotal, evt, mode, nextFlags);
            markRange(currentYear, currentMonth, firstWeekday, daysInMonth, evt, mode, hasEvent);
          }
        }
      }
      for (int a = 0; a < 6; a++) {
        for (int b = 0; b < 7; b++) {
          if (dayGrid[a][b] > 0) {
            if (hasEvent[dayGrid[a][b]]) {
              g.setColor(markColor);
              g.fillRect((b * colWidth) + originX - colWidth + 3, (a * rowHeight) + originY - 1, colWidth - 2, rowHeight - 1);
            }
            if (b >= 5) {
              g.setColor(weekendColor);
            } else {
              g.setColor(dayColor);
            }
            if (refDay == dayGrid[a][b] && refYear == currentYear && refMonth == currentMonth) {
              g.setColor(todayColor);
              g.setFont(font1);
              g.drawString(String.valueOf(dayGrid[a][b]), (b * colWidth) + textOffsetX, (a * rowHeight) + headerY, textAnchor);
              g.setFont(font2);
            } else {
              g.drawString(String.valueOf(dayGrid[a][b]), (b * colWidth) + textOffsetX, (a * rowHeight) + headerY, textAnchor);
            }
          } else if (dayGrid[a][b] < 0) {
            int day = -dayGrid[a][b];
            // days above 14 belong to the previous month, the others to the next one
            if (day > 14 ? prevFlags[day] : nextFlags[day]) {
              g.setColor(markColor);
              g.fillRect((b * colWidth) + originX - colWidth + 3, (a * rowHeight) + originY - 1, colWidth - 2, rowHeight - 1);
            }
            g.setColor(dimColor);
            g.drawString(String.valueOf(-dayGrid[a][b]), (b * colWidth) + textOffsetX, (a * rowHeight) + headerY, textAnchor);
          }
        }
      }
      // Later repaints redraw only the cursor until redraw is set again.
      this.redraw = false;
    }
    // a negative row means the month header is selected
    if (!toggled && prevRow < 0) {
      g.setColor(bgColor);
      g.fillArc(2, 2, 9, 6, 90, 180);
      g.fillArc(90, 2, 9, 6, 270, 180);
    } else {
      g.setColor(bgColor);
      g.drawRect((prevCol * colWidth) + originX - colWidth + 2, (prevRow * rowHeight) + originY - 2, cursorWidth, cursorHeight);
    }
    if (selRow < 0) {
      g.setColor(textColor);
      g.fillArc(2, 2, 9, 6, 90, 180);
      g.fillArc(90, 2, 9, 6, 270, 180);
    }
    if (selRow >= 0 || toggled) {
      g.setColor(cursorColor);
      g.drawRect((selCol * colWidth) + originX - colWidth + 2, (selRow * rowHeight) + originY - 2, cursorWidth, cursorHeight);
    }
    // Paint is done, so the next key may be handled.
    readyForKey = true;
    if(Flags.dirty) {
      // While Flags.dirty is set, each paint flips the shared flag, so full redraws are skipped on
      // alternate paints.
      TextInputCanvas.toggled = !(toggled);
    }
  }

  // single-character strings get their only character flipped
  private static char[] xorChars(String s) {
    // Strings of any other length come back as their characters unchanged.
    char[] chars = s.toCharArray();
    if (chars.length == 1) {
      chars[0] = (char) (chars[0] ^ (char) 33);
    }
    return chars;
  }

  private static String decodeString(char[] chars) {
    for (int i = 0; i < chars.length; i++) {
      int v = i % 5;
      // The XOR key cycles through five values by position, so position 5 uses the same key as
      // position 0.
      int key = (v == 0 ? 78 : (v == 1 ? 74 : (v == 2 ? 114 : (v == 3 ? 17 : 33))));
      chars[i] = (char) (chars[i] ^ (char) key);
    }
    return new String(chars);
  }
}
