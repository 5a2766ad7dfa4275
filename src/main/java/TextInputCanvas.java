/*
 * Builds a string from phone keypad presses. Each of the twelve keys appends the character in the
 * matching cell of a character table indexed [page][row][column], with five pages and a 4×3 layout
 * that mirrors the keypad. Soft keys switch pages, swap between the letter and the number/symbol
 * tables, or toggle their shifted variants. handleKey changes the state and text and then requests
 * a repaint. paint draws the tail of the text that fits, with a cursor, above a grid of the
 * current page's characters. The grid is drawn into an offscreen image, and the showKeypad and
 * fullRepaint flags pick which parts are redrawn. While the static toggled flag is set, almost all
 * key handling is skipped.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TextInputCanvas
    extends Canvas {
  StringBuffer text;
  StringBuffer measureBuffer;

  /**
   * Upper-case counterpart of letterTable; rows and columns follow the keypad order 1-2-3, 4-5-6,
   * 7-8-9, *-0-#.
   */
  char[][][] shiftTable = new char[][][]{
    {{' ', 'A', 'D'}, {'G', 'J', 'M'}, {'P', 'T', 'W'}, {' ', ' ', ' '}},
    {{' ', 'B', 'E'}, {'H', 'K', 'N'}, {'Q', 'U', 'X'}, {' ', ' ', ' '}},
    {{' ', 'C', 'F'}, {'I', 'L', 'O'}, {'R', 'V', 'Y'}, {' ', ' ', ' '}},
    {{' ', ' ', ' '}, {' ', ' ', ' '}, {'S', ' ', 'Z'}, {' ', ' ', ' '}},
    {{' ', ' ', ' '}, {' ', ' ', ' '}, {' ', ' ', ' '}, {' ', ' ', ' '}}
  };
  char[][][] shiftNumberTable = new char[][][]{
    {{'\u00a1', '\u00bf', '\u00a7'}, {'\u00b0', '\u20ac', '\u00a3'}, {'\u00a5', '\u00a2', '\u00a9'}, {'\u00ae', ' ', '\u00b1'}},
    {{'\u00d7', '\u00f7', '\u00b5'}, {'\u00b6', '\u00b7', '\u00ab'}, {'\u00bb', '\u00ac', '\u00a6'}, {'\u00a8', ' ', '\u00aa'}},
    {{'\u00ba', '\u00b9', '\u00b2'}, {'\u00b3', '\u00bc', '\u00bd'}, {'\u00be', '\u00a4', ' '}, {' ', ' ', ' '}},
    {{' ', ' ', ' '}, {' ', ' ', ' '}, {' ', ' ', ' '}, {' ', ' ', ' '}},
    {{' ', ' ', ' '}, {' ', ' ', ' '}, {' ', ' ', ' '}, {' ', ' ', ' '}}
  };
  char[][][] letterTable = new char[][][]{
    {{' ', 'a', 'd'}, {'g', 'j', 'm'}, {'p', 't', 'w'}, {' ', ' ', ' '}},
    {{' ', 'b', 'e'}, {'h', 'k', 'n'}, {'q', 'u', 'x'}, {' ', ' ', ' '}},
    {{' ', 'c', 'f'}, {'i', 'l', 'o'}, {'r', 'v', 'y'}, {' ', ' ', ' '}},
    {{' ', ' ', ' '}, {' ', ' ', ' '}, {'s', ' ', 'z'}, {' ', ' ', ' '}},
    {{' ', ' ', ' '}, {' ', ' ', ' '}, {' ', ' ', ' '}, {' ', ' ', ' '}}
  };
  /**
   * Page 0 matches the keypad's own labels, so the keys type their printed symbols.
   */
  char[][][] numberTable = new char[][][]{
    {{'1', '2', '3'}, {'4', '5', '6'}, {'7', '8', '9'}, {'*', '0', '#'}},
    {{'.', ',', '?'}, {'!', ':', ';'}, {'-', '+', '='}, {'(', ' ', ')'}},
    {{'\'', '"', '/'}, {'@', '&', '%'}, {'$', '_', '\\'}, {'<', ' ', '>'}},
    {{'[', ']', '{'}, {'}', '~', '^'}, {'|', '`', ' '}, {' ', ' ', ' '}},
    {{' ', ' ', ' '}, {' ', ' ', ' '}, {' ', ' ', ' '}, {' ', ' ', ' '}}
  };
  /**
   * baseTable is the plain or shifted letter table, and activeAltTable is the matching symbol
   * table; currentTable points at one of the two and is the table that key presses read.
   */
  char[][][] baseTable;
  char[][][] activeAltTable;
  char[][][] currentTable;

  /**
   * Set by the first handled repeat so later repeats are ignored until keyPressed clears it;
   * soft-key repeats clear it again at once.
   */
  boolean keyBusy = false;
  /**
   * showKeypad selects the keypad grid for redrawing and fullRepaint selects everything; handleKey
   * sets both and paint sets fullRepaint back to true.
   */
  boolean showKeypad = true;
  boolean fullRepaint = true;

  char[] lineBuffer = new char[50];

  int spare = 0;
  int maxLength;

  /**
   * Current page, kept within 0..4 by the paging keys.
   */
  int page = 0;
  int canvasHeight;
  int canvasWidth;

  Display display;
  Font font = null;

  Image offscreenImage = null;
  Graphics offscreenGraphics = null;

  public static boolean toggled;
  private static String[] messages = {decodeString(toXorChars("")), decodeString(toXorChars(""))};

  /**
   * initialValue is appended without a length check; if it is already at or over maxLength,
   * appendChar refuses every further character.
   */
  TextInputCanvas(Display display, int maxLength, String initialValue) {
    boolean savedToggle = toggled;
    this.display = display;
    this.maxLength = maxLength;
    text = new StringBuffer(maxLength);
    text.append(initialValue);
    measureBuffer = new StringBuffer(50);
    updateLayout();
    // When the shared toggle is set, constructing a canvas flips Flags.dirty.
    if (savedToggle) {
      Flags.dirty = !Flags.dirty;
    }
  }

  void deleteLastChar() {
    int length = text.length();
    if (length > 0) {
      text.deleteCharAt(length-1);
    }
  }

  /**
   * Resets input to the lower-case letter table. The offscreen image is created only once, so a
   * later call keeps the first canvas size.
   */
  void updateLayout() {
    canvasWidth = getWidth();
    canvasHeight = getHeight();
    baseTable = letterTable;
    activeAltTable = numberTable;
    currentTable = baseTable;
    if (offscreenGraphics == null || offscreenImage == null) {
        offscreenImage = Image.createImage(canvasWidth, canvasHeight);
        offscreenGraphics = offscreenImage.getGraphics();
    }
  }

  void appendChar(char c) {
    // At the limit the character is dropped and an info alert shows for 1.5 seconds instead.
    if (text.length() < maxLength) {
      text.append(c);
    } else {
      Alert alert = new Alert(messages[0], messages[1], null, AlertType.INFO);
      alert.setTimeout(1500);
      display.setCurrent(alert);
    }
  }

  public String getText() {
    return text.toString();
  }

  /**
   * font is set only during the first paint, so this method and measureWidth must not run before
   * then.
   */
  int getFontHeight() {
    return font.getHeight();
  }

  int measureWidth(StringBuffer measureBuffer) {
  return font.stringWidth(measureBuffer.toString());
  }

  public void keyPressed(int keyCode) {
    // A new press re-arms keyRepeated for one more repeat.
    keyBusy = false;
    handleKey(keyCode);
  }
  
  public void handleKey(int keyCode) {
    boolean savedToggle = toggled;
    showKeypad = true;
    // Cleared so that paint redraws only the text line or only the keypad, depending on
    // showKeypad.
    fullRepaint = false;
    if (!savedToggle) switch (keyCode) {
      // Swaps the plain tables for the shifted ones or back. If letters were showing, the new
      // letter table is shown; otherwise the new symbol table is shown. For example, lower-case
      // letters become upper-case, and numberTable becomes shiftNumberTable.
      case -12: {
        boolean reset = currentTable == baseTable && !savedToggle;
        if (baseTable == shiftTable) {
          baseTable = letterTable;
          activeAltTable = numberTable;
          if (savedToggle) {
            baseTable = shiftTable;
            activeAltTable = shiftNumberTable;
          }
        } else {
          baseTable = shiftTable;
          activeAltTable = shiftNumberTable;
        }
        if (reset) {
          currentTable = baseTable;
          if (!savedToggle) break;
        }
        currentTable = activeAltTable;
        break;
      }

      // Advances through pages 0..4; past page 4 it wraps to 0 and also swaps between the letter
      // and symbol tables.
      case -11: {
        if (page < 4) {
          page++;
          break;
        }
        page = 0;
        if (currentTable == baseTable) {
          currentTable = activeAltTable;
          if (savedToggle) {
            currentTable = baseTable;
          }
        } else {
          currentTable = baseTable;
        }
        break;
      }

      case -1: {
        deleteLastChar();
        fullRepaint = true;
        break;
      }

      // Steps the page forward or, in the next case, backward, wrapping between 0 and 4 without
      // changing the table.
      case -62: {
        if (page < 4) {
          page++;
        } else {
          page = 0;
        }
        break;
      }

      case -61: {
        if (page > 0) {
          page--;
        } else {
          page = 4;
        }
        break;
      }

      case -60:
      case -59: {
        if (currentTable == baseTable) {
          currentTable = activeAltTable;
        } else {
          currentTable = baseTable;
        }
        break;
      }

      // Any other code may be a character key, so only the text line is redrawn; the second switch
      // restores showKeypad for codes it does not handle.
      default: {
        showKeypad = false;
        break;
      }
    }

    if (!savedToggle) {
      switch (keyCode) {
        // Each character key reads its fixed [row][column] cell on the current page; for example,
        // KEY_NUM5 on page 0 of letterTable appends 'j'.
        case KEY_NUM1: {
          appendChar(currentTable[page][0][0]);
          break;
        }

        case KEY_NUM2: {
          appendChar(currentTable[page][0][1]);
          break;
        }

        case KEY_NUM3: {
          appendChar(currentTable[page][0][2]);
          break;
        }

        case KEY_NUM4: {
          appendChar(currentTable[page][1][0]);
          break;
        }

        case KEY_NUM5: {
          appendChar(currentTable[page][1][1]);
          break;
        }

        case KEY_NUM6: {
          appendChar(currentTable[page][1][2]);
          break;
        }

        case KEY_NUM7: {
          appendChar(currentTable[page][2][0]);
          break;
        }

        case KEY_NUM8: {
          appendChar(currentTable[page][2][1]);
          break;
        }

        case KEY_NUM9: {
          appendChar(currentTable[page][2][2]);
          break;
        }

        case KEY_STAR: {
          appendChar(currentTable[page][3][0]);
          break;
        }

        case KEY_NUM0: {
          appendChar(currentTable[page][3][1]);
          break;
        }

        case KEY_POUND: {
          appendChar(currentTable[page][3][2]);
          break;
        }

        default: {
          showKeypad = true;
        }
      }
    } else if (keyCode == KEY_NUM1) {
      appendChar(currentTable[page][3][2]);
    }
    repaint();
  }

  public void keyRepeated(int keyCode) {
    if (keyBusy) return;
    keyBusy = true;

    // The last case ends the switch, so soft-key repeats re-run handleKey and keep repeating.
    switch (keyCode) {
      case -1:
      case -11:
      case -12:
      case -59:
      case -60:
      case -61:
      case -62:
        handleKey(keyCode);
        keyBusy = false;
    }

    // MIDP digit key codes equal the character codes '0'..'9', so the cast gives the digit.
    // Holding 2 on letter page 0 first types 'a', and the first repeat replaces it with '2'.
    if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
      deleteLastChar();
      appendChar((char) keyCode);
     }


    if (keyCode == KEY_STAR) {
      deleteLastChar();
      appendChar('.');
    }

    if (keyCode == KEY_POUND) {
      deleteLastChar();
      appendChar(',');
    }

    repaint();
  }

  public void paint(Graphics g) {
    if (font == null) {
      font = g.getFont();
    }
    int fontHeight = getFontHeight();
    int keypadWidth = 64;
    // Four rows of fontHeight+1 pixels plus spare pixels; three columns of 21 pixels fill the
    // 64-pixel width.
    int keypadHeight = fontHeight * 4 + 5;
    int keypadX = (canvasWidth - keypadWidth) / 2;
    // Centres the keypad below the text box, but never above its bottom edge. With fontHeight 12
    // and canvasHeight 100, the height is 53 and y = (100-53+12)/2+1 = 30.
    int keypadY = (canvasHeight - keypadHeight + fontHeight) / 2 + 1;
    if (keypadY <= fontHeight + 2) {
      keypadY = fontHeight + 2;
    }
    int maxLineWidth = canvasWidth - 4;

    measureBuffer.delete(0, measureBuffer.length());
    boolean done = false;
    int measureIndex = text.length() - 1;

    // Prepends characters from the end of the text until the buffer reaches maxLineWidth or the
    // text runs out. On overflow, the last char added, now at index 0, is removed, so the visible
    // tail is narrower than the line. Empty text gives an empty string.
    do {
      if (measureWidth(measureBuffer) < maxLineWidth) {
        if (measureIndex >= 0) {
          measureBuffer.insert(0, text.charAt(measureIndex));
          measureIndex--;
        } else {
          done = true;
        }
      } else {
        measureBuffer.deleteCharAt(0);
        done = true;
      }
    } while (!done);

    // lineBuffer only ever grows, so it is reused across paints.
    if (lineBuffer.length < measureBuffer.length()) {
      lineBuffer = new char[measureBuffer.length()];
    }
    measureBuffer.getChars(0, measureBuffer.length(), lineBuffer, 0);

    String visibleText = new String(lineBuffer, 0, measureBuffer.length());

    // A full repaint clears the image and redraws the border of the text box, fontHeight+2 pixels
    // tall.
    if (fullRepaint) {
      offscreenGraphics.setColor(0x00ffffff);
      offscreenGraphics.fillRect(0, 0, canvasWidth, canvasHeight);
      offscreenGraphics.setColor(0);
      offscreenGraphics.drawRect(0, 0, canvasWidth-1, fontHeight+2);
    }
    if (!showKeypad || fullRepaint) {

      offscreenGraphics.setColor(0x00ffffff);
      offscreenGraphics.fillRect(1, 1, canvasWidth-2, fontHeight+1);
      offscreenGraphics.setColor(0);
      offscreenGraphics.drawString(visibleText, 2, 2, Graphics.TOP | Graphics.LEFT);

      // The red cursor sits right after the visible text.
      int cursorX = 2 + font.stringWidth(visibleText);
      offscreenGraphics.setColor(0x00ff0000);
      offscreenGraphics.drawLine(cursorX, 2, cursorX, fontHeight);
      offscreenGraphics.setColor(0);
    }


    if (showKeypad || fullRepaint) {
      offscreenGraphics.setColor(0x00c0c0c0);
      offscreenGraphics.fillRect(keypadX,keypadY,keypadWidth,keypadHeight);
      offscreenGraphics.setColor(0);
      offscreenGraphics.drawRect(keypadX,keypadY,keypadWidth,keypadHeight);

      // Two vertical and three horizontal lines split the box into the 3×4 grid; each character is
      // centred at 11+21*column pixels.
      for (int i1 = 1; i1 < 3; i1++) {
        offscreenGraphics.drawLine(keypadX + 21 * i1, keypadY, keypadX + 21 * i1, keypadY + keypadHeight);
      }
      for (int i2 = 1; i2 < 4; i2++) {
        offscreenGraphics.drawLine(keypadX, keypadY + (fontHeight + 1) * i2, keypadX + keypadWidth, keypadY + (fontHeight + 1) * i2);
      }

      for (int i3 = 0; i3 < 4; i3++) {
        for (int j = 0; j < 3; j++) {
          offscreenGraphics.drawChar(currentTable[page][i3][j], keypadX + 11 + 21 * j, keypadY + (fontHeight + 1) * i3 + 2, Graphics.TOP | Graphics.HCENTER);
        }
      }
    }

    g.drawImage(offscreenImage, 0, 0, Graphics.TOP | Graphics.LEFT);

    // Reset so that any paint not driven by handleKey, such as a system repaint, redraws
    // everything.
    fullRepaint = true;
  }

  public void setText(String text) {
    // Replaces the contents without checking maxLength or repainting.
    this.text.delete(0, this.text.length());
    this.text.append(text);
  }

  private static char[] toXorChars(String s) {
    char[] c = s.toCharArray();
    if (c.length == 1) {
      c[0] ^= 0x2b;
    }
    return c;
  }

  /**
   * XORs each char in place with one of five keys, picked by index modulo 5.
   */
  private static String decodeString(char[] c) {
    for (int i = 0; i < c.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 15;
          break;
        case 1:
          key = 4;
          break;
        case 2:
          key = 77;
          break;
        case 3:
          key = 27;
          break;
        default:
          key = 43;
          break;
      }
      c[i] ^= key;
    }
    return new String(c);
  }

  
}
