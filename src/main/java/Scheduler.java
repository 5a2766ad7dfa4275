/*
 * Runs a calendar scheduler as a MIDlet: a CalendarCanvas picks days, and each day's text entries
 * are kept as byte records in a RecordStore. startApp opens the store and loads every record into
 * the entries cache, which each later write refreshes by calling loadEntries again. showList
 * filters that cache for one day key and fills indexMap, so a row of the record list leads back to
 * its Flags object and record id. commandAction dispatches every screen's commands, and the
 * screens share currentKey, currentDesc, returnScreen, pendingAction and the list selection
 * between calls.
 */
import java.util.Calendar;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class Scheduler extends MIDlet implements CommandListener{ 
    private Form messageForm;
    /**
     * Assigned only in the constructor, and the shown methods never read it.
     */
    private final int fixedCount;
    // Masked UI texts, unmasked when the class is loaded.
    private static String[] strings = {
            decodeChars(prepareChars("")), decodeChars(prepareChars("")), decodeChars(prepareChars("")),
            decodeChars(prepareChars("")), decodeChars(prepareChars("")), decodeChars(prepareChars("")),
            decodeChars(prepareChars("")), decodeChars(prepareChars("")), decodeChars(prepareChars("")),
            decodeChars(prepareChars("")), decodeChars(prepareChars("")), decodeChars(prepareChars("")),
            decodeChars(prepareChars("")), decodeChars(prepareChars("")), decodeChars(prepareChars("")),
            decodeChars(prepareChars("")), decodeChars(prepareChars("")), decodeChars(prepareChars("")),
            decodeChars(prepareChars("")), decodeChars(prepareChars("")), decodeChars(prepareChars("")),
            decodeChars(prepareChars("")), decodeChars(prepareChars("")), decodeChars(prepareChars("")),
            decodeChars(prepareChars("")), decodeChars(prepareChars("")), decodeChars(prepareChars("")),
            decodeChars(prepareChars("")), decodeChars(prepareChars("")), decodeChars(prepareChars("")),
            decodeChars(prepareChars("")), decodeChars(prepareChars("")), decodeChars(prepareChars("")),
            decodeChars(prepareChars("")), decodeChars(prepareChars("")), decodeChars(prepareChars("")),
            decodeChars(prepareChars("")), decodeChars(prepareChars("")), decodeChars(prepareChars("")),
            decodeChars(prepareChars("")), decodeChars(prepareChars("")), decodeChars(prepareChars("")),
            decodeChars(prepareChars("")), decodeChars(prepareChars("")), decodeChars(prepareChars("")),
            decodeChars(prepareChars("")), decodeChars(prepareChars("")), decodeChars(prepareChars("")),
            decodeChars(prepareChars(""))};
    /**
     * Assigned only in the constructor, and the shown methods never read it.
     */
    private final int defaultStep;
    private Form dateForm;
    Command aboutCommand;
    Command exitCommand;
    Command goToDateCommand;
    Command openCommand;
    Command cancelCommand;
    Command saveCommand;
    Command editCommand;
    Command discardCommand;
    Command applyCommand;
    private Form confirmForm;
    /**
     * Set by showConfirm: 1 asks to delete the selected row, 2 asks to delete every listed row;
     * performConfirmedDelete switches on it.
     */
    private int pendingAction;
    private TextInputCanvas editor;
    private List recordList;
    /**
     * Set to true whenever the text input or type list is opened from the record list.
     */
    boolean editingFromList;
    /**
     * True when the text input was opened for a new entry, so Save adds a record instead of
     * overwriting the selected one.
     */
    boolean textEmpty;
    private CalendarCanvas canvas;
    private List typeList;
    private int maxTextLength;  
    /**
     * Screen that Save and Cancel in the text input return to; showList is rebuilt when it is the
     * record list, otherwise the canvas is repainted.
     */
    private Displayable returnScreen;
    /**
     * Screen that the message form's OK command goes back to.
     */
    private Displayable messageReturn;
    Command messageOkCommand;
    Command dateCancelCommand;
    Command dateOkCommand;
    Command confirmNoCommand;
    Command confirmYesCommand;
    Command closeCommand;
    Command deleteAllCommand;
    Command copyCommand;
    Command deleteCommand;
    Command editRecordCommand;
    Command typeCommand;
    Command moveCommand;
    Command newCommand;
    Command showListCommand;
    Command applyTypeCommand;
    Command copyHereCommand;
    Command moveHereCommand;
    public Display display;
    /**
     * Date key of the day opened from the canvas; new and edited entries are stored under it and
     * the list is rebuilt for it.
     */
    long currentKey;
    String currentDesc;
    public static Scheduler instance;
    Flags[] entries;
    /**
     * Parallel to the rows of typeList: types[i] is the repeat-type byte of row i, and -1 marks
     * slots without a row.
     */
    byte[] types;
    RecordStore store;
    /**
     * Maps a row of recordList to an index in entries; slots past the last listed row hold -1.
     */
    int[] indexMap;
    private TextBox inputBox; 

    /**
     * Builds every Command before any screen needs it; screens are created lazily on first use, so
     * most start as null here.
     */
    public Scheduler() {
        this.defaultStep = 1;
        this.fixedCount = 2;
        this.messageReturn = null;
        this.messageForm = null;
        this.confirmForm = null;
        this.dateForm = null;
        this.typeList = null;
        // Several commands share a label (close, cancel, list return and date cancel all use
        // strings[34]); commandAction tells them apart by object identity, not by text.
        this.messageOkCommand = new Command(strings[31], Command.BACK, 1);
        this.recordList = null;
        this.newCommand = new Command(strings[33], Command.SCREEN, 1);
        this.editRecordCommand = new Command(strings[20], Command.SCREEN, 2);
        this.deleteCommand = new Command(strings[27], Command.SCREEN, 3);
        this.moveCommand = new Command(strings[25], Command.SCREEN, 4);
        this.copyCommand = new Command(strings[23], Command.SCREEN, 5);
        this.deleteAllCommand = new Command(strings[35], Command.SCREEN, 6);
        this.typeCommand = new Command(strings[21], Command.SCREEN, 7);
        this.closeCommand = new Command(strings[34], Command.BACK, 8);
        this.confirmYesCommand = new Command(strings[37], Command.SCREEN, 1);
        this.confirmNoCommand = new Command(strings[40], Command.BACK, 1);
        this.exitCommand = new Command(strings[38], Command.BACK, 5);
        this.openCommand = new Command(strings[32], Command.SCREEN, 2);
        this.goToDateCommand = new Command(strings[26], Command.SCREEN, 3);
        this.aboutCommand = new Command(strings[5], Command.SCREEN, 4);
        this.saveCommand = new Command(strings[24], Command.SCREEN, 2);
        this.cancelCommand = new Command(strings[34], Command.BACK, 3);
        this.editCommand = new Command(strings[28], Command.SCREEN, 4);
        this.applyCommand = new Command(strings[29], Command.SCREEN, 1);
        this.discardCommand = new Command(strings[39], Command.SCREEN, 2);
        this.copyHereCommand = new Command(strings[42], Command.SCREEN, 1);
        // Same label as copyHereCommand but a separate object, so commandAction can route a move
        // differently from a copy.
        this.moveHereCommand = new Command(strings[42], Command.SCREEN, 1);
        this.showListCommand = new Command(strings[34], Command.BACK, 2);
        this.applyTypeCommand = new Command(strings[41], Command.SCREEN, 1);
        this.dateCancelCommand = new Command(strings[34], Command.BACK, 2);
        this.dateOkCommand = new Command(strings[22], Command.SCREEN, 1);
        // Caps both the TextBox and the full-screen editor, so a stored record is at most 256 * 2
        // + 5 = 517 bytes.
        this.maxTextLength = 256;
        this.indexMap = null;
        this.types = new byte[10];
        this.returnScreen = null;
        this.textEmpty = false;
        this.editingFromList = false;
        instance = this;
        this.store = null;
        this.display = Display.getDisplay(this);
        this.canvas = new CalendarCanvas();
        // Queues a message whose OK command leads to the canvas.
        showMessage(strings[36], strings[30], canvas);
    }

    /**
     * Appends one row to typeList and records its type byte at the same index, so showTypeList and
     * applyType can map a selected row back to a repeat type.
     */
    private void addTypeOption(String label, byte type) {
        int index = typeList.append(label, null);
        // Index 0 means the list was just emptied, so old type bytes are wiped to -1 and cannot
        // match a selection from an earlier option set.
        if (index == 0) {
            for (int i = 0; i < types.length; i++) {
                types[i] = -1;
            }
        }
        // Grows the parallel array in steps of 10: appending row 10 to a length-10 array makes it
        // length 20, with the new slots set to -1.
        if (index >= types.length) {
            byte[] grown = new byte[types.length + 10];
            for (int i = 0; i < grown.length; i++) {
                grown[i] = -1;
            }
            for (int i = 0; i < types.length; i++) {
                grown[i] = types[i];
            }
            types = grown;
        }
        types[index] = type;
    }

    public void closeStore() {
        try {
            store.closeRecordStore();
        } catch (RecordStoreNotOpenException e) {
            // A store that is not open is only logged; other store errors are also shown to the
            // user.
            e.printStackTrace();
        } catch (RecordStoreException e) {
            showMessage(strings[1], new StringBuffer().append(strings[2]).append(e.getMessage()).append("").toString(), canvas);
            e.printStackTrace();
        }
    }

    // Text is stored as big-endian UTF-16 after the given offset.
    public String decodeText(byte[] data, int offset) {
        // Any record shorter than the 5-byte header yields "" without reading the text.
        if (data.length < 5) {
            return "";
        }
        // An odd trailing byte is dropped: a 10-byte record with offset 5 gives (10 - 5) / 2 = 2
        // characters.
        int count = (data.length - offset) / 2;
        char[] chars = new char[count];
        for (int i = 0; i < count; i++) {
            // Rebuilds each char from a high and low byte, masking with 0xFF so negative bytes
            // count as 0..255: bytes 1 and 44 give 1 * 256 + 44 = 300.
            chars[i] = (char) ((data[i * 2 + offset] & 0xFF) * 256 + (data[i * 2 + 1 + offset] & 0xFF));
        }
        return new String(chars);
    }

    // Record layout: 4 bytes date key, 1 byte repeat type, then the text as UTF-16.
    public byte[] encodeRecord(long key, byte type, String text) {
        // Two bytes per char plus the 5-byte header: "Hi" gives 2 * 2 + 5 = 9 bytes.
        byte[] data = new byte[text.length() * 2 + 5];
        char[] chars = text.toCharArray();
        // Only the first four bytes from longToBytes are kept, so the key must round-trip through
        // bytesToLong in loadEntries.
        byte[] keyBytes = canvas.longToBytes(key);
        data[0] = keyBytes[0];
        data[1] = keyBytes[1];
        data[2] = keyBytes[2];
        data[3] = keyBytes[3];
        data[4] = type;
        for (int i = 0; i < text.length(); i++) {
            char c = chars[i];
            // High byte first: char 300 is stored as 300 / 256 = 1 and 300 % 256 = 44, which
            // decodeText joins back.
            data[i * 2 + 5] = (byte) (c / 256);
            data[i * 2 + 1 + 5] = (byte) (c % 256);
        }
        return data;
    }

    public void deleteRecord(int recordId) {
        try {
            store.deleteRecord(recordId);
        } catch (Exception e) {
            showMessage(strings[1], new StringBuffer().append(strings[3]).append(e.getMessage()).append("").toString(), canvas);
            e.printStackTrace();
        }
    }

    private void showInfo() {
        canvas.redraw = true;
        showMessage(strings[5], strings[4], canvas);
    }

    private void showCanvas() {
        canvas.redraw = true;
        display.setCurrent(canvas);
        canvas.repaint();
    }

    /**
     * Reads the year, month and day fields in the order showDateForm appended them (items 1, 2 and
     * 3), and moves the canvas there only if they form a real date.
     */
    private void applyDate() {
        boolean invalid = false;
        int year = 0;
        int month = 0;
        int day = 0;
        try {
            year = Integer.parseInt(((TextField) dateForm.get(1)).getString());
            month = Integer.parseInt(((TextField) dateForm.get(2)).getString());
            day = Integer.parseInt(((TextField) dateForm.get(3)).getString());
        } catch (Exception e) {
            // Empty or non-numeric input makes parseInt throw, which marks the entry invalid.
            invalid = true;
        }
        if (!invalid) {
            // Calendar months are zero-based, the entered month is not.
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month - 1);
            calendar.set(Calendar.DAY_OF_MONTH, day);
            // Sets the fields and reads them back, so a date the calendar changes to another year,
            // month or day fails the match; the sign and month-range checks also reject zero,
            // negative and above-12 values.
            invalid = !(calendar.get(Calendar.YEAR) == year && calendar.get(Calendar.MONTH) == month - 1 && calendar.get(Calendar.DAY_OF_MONTH) == day
                    && year > 0 && month > 0 && day > 0 && month <= 12);
        }
        if (invalid) {
            // An invalid date shows an error whose OK command returns to the date form, so the
            // entered values can be corrected.
            showMessage(strings[1], strings[0], dateForm);
            return;
        }
        CalendarCanvas.currentYear = year;
        // currentMonth is kept 1-based; showDateForm indexes monthNames with currentMonth - 1.
        CalendarCanvas.currentMonth = month;
        CalendarCanvas.selectedDay = day;
        // Called with a zero offset, the same way after copy and move, once the static date fields
        // are set.
        canvas.shiftMonth(0, true);
        canvas.redraw = true;
        display.setCurrent(canvas);
        canvas.repaint();
    }

    private void cancelConfirm() {
        showList(currentKey, currentDesc);
    }

    /**
     * Both branches rely on recordList and indexMap still describing the list shown when the
     * confirmation was asked for.
     */
    private void performConfirmedDelete() {
        switch (pendingAction) {
            case 1:
                {
                    // The selected row is turned into an entries index through indexMap, then into
                    // the record id to delete.
                    deleteRecord(entries[indexMap[recordList.getSelectedIndex()]].recordId);
                    loadEntries();
                    // If that was the day's last entry, showList finds no rows and returns to the
                    // canvas.
                    showList(currentKey, currentDesc);
                    return;
                }
            case 2:
                {
                    // Deletes every row that showList mapped for the current day; slots holding -1
                    // are skipped.
                    for (int i = 0; i < indexMap.length; i++) {
                        if (indexMap[i] >= 0) {
                            deleteRecord(entries[indexMap[i]].recordId);
                        }
                    }
                    loadEntries();
                    display.setCurrent(canvas);
                    canvas.redraw = true;
                    canvas.repaint();
                    break;
                }
            default:
                break;
        }
    }

    private void goToDate() {
        showDateForm();
    }

    private void closeList() {
        display.setCurrent(canvas);
        canvas.redraw = true;
        canvas.repaint();
    }

    private void askDeleteAll() {
        showConfirm(strings[6], 2);
    }

    /**
     * Swaps exit and open for a copy-target command while the user picks the destination day;
     * copyToSelectedDay restores them.
     */
    private void startCopy() {
        canvas.removeCommand(exitCommand);
        canvas.removeCommand(openCommand);
        canvas.addCommand(copyHereCommand);
        canvas.beginSelection();
        canvas.redraw = true;
        display.setCurrent(canvas);
        canvas.repaint();
    }

    private void askDeleteSelected() {
        showConfirm(strings[7], 1);
    }

    /**
     * Loads the selected entry's text into the text input with the list as return screen; a
     * non-empty text makes Save overwrite that record.
     */
    private void editSelected() {
        int selectedIndex = recordList.getSelectedIndex();
        editingFromList = true;
        showTextInput(recordList.getTitle(), entries[indexMap[selectedIndex]].text, recordList);
    }

    private void chooseTypeForSelected() {
        int selectedIndex = recordList.getSelectedIndex();
        editingFromList = true;
        showTypeList(entries[indexMap[selectedIndex]].repeatType);
    }

    /**
     * Same swap as startCopy, but the target command makes the chosen day a move destination.
     */
    private void startMove() {
        canvas.removeCommand(exitCommand);
        canvas.removeCommand(openCommand);
        canvas.addCommand(moveHereCommand);
        canvas.beginSelection();
        canvas.redraw = true;
        display.setCurrent(canvas);
        canvas.repaint();
    }

    private void newEntry() {
        editingFromList = true;
        // Passing "" opens the text input in new-entry mode, so Save adds a record with repeat
        // type 0 under currentKey.
        showTextInput(currentDesc, "", recordList);
    }

    private void cancelTypeSelection() {
        showList(currentKey, currentDesc);
    }

    /**
     * The list row and the type row are both still selected here; the type byte comes from the
     * types array filled by addTypeOption.
     */
    private void applyType() {
        int selectedIndex = recordList.getSelectedIndex();
        int typeIndex = typeList.getSelectedIndex();
        entries[indexMap[selectedIndex]].repeatType = types[typeIndex];
        // An entry stored under the open day is rewritten in place; an entry listed through
        // matchesDate under another key is deleted and re-added under currentKey with the chosen
        // type.
        if (entries[indexMap[selectedIndex]].key == currentKey) {
            updateRecord(entries[indexMap[selectedIndex]]);
        } else {
            deleteRecord(entries[indexMap[selectedIndex]].recordId);
            addRecord(currentKey, types[typeIndex], entries[indexMap[selectedIndex]].text);
        }
        loadEntries();
        showList(currentKey, currentDesc);
    }

    /**
     * Opens the list if the canvas reports an event on the selected day, otherwise goes straight
     * to the text input for a new entry.
     */
    private void openSelectedDay() {
        if (canvas.hasSelection()) {
            currentKey = canvas.getSelectedKey();
            currentDesc = canvas.describeSelection();
            if (canvas.hasEventAtSelection()) {
                showList(currentKey, currentDesc);
            } else {
                // Opens in new-entry mode; Save or Cancel then returns to recordList, and showList
                // falls back to the canvas if no row matches.
                showTextInput(currentDesc, "", recordList);
            }
        } else {
            canvas.redraw = true;
            canvas.repaint();
        }
    }

    private void copyToSelectedDay() {
        long key = canvas.getSelectedKey();
        // The source is still the row selected when Copy was chosen, since the list is not rebuilt
        // while the target day is picked.
        Flags entry = entries[indexMap[recordList.getSelectedIndex()]];
        // Only repeat types that do not depend on the original date are carried over.
        if (entry.repeatType != 0 && entry.repeatType != 2 && entry.repeatType != 5 && entry.repeatType != 3 && entry.repeatType != 1) {
            // Repeat types 6 to 9 (and any other value) are stored as 0 in the copy; types 0, 1,
            // 2, 3 and 5 keep their value.
            addRecord(key, (byte) 0, entry.text);
        } else {
            addRecord(key, entry.repeatType, entry.text);
        }
        canvas.removeCommand(copyHereCommand);
        canvas.addCommand(exitCommand);
        canvas.addCommand(openCommand);
        canvas.endSelection();
        canvas.shiftMonth(0, true);
        loadEntries();
        // Returns to the list of the day the copy came from, not the target day.
        showList(currentKey, currentDesc);
    }

    private void moveToSelectedDay() {
        long key = canvas.getSelectedKey();
        Flags entry = entries[indexMap[recordList.getSelectedIndex()]];
        // Same rule as copying: types 0, 1, 2, 3 and 5 are kept and any other type becomes 0.
        if (entry.repeatType != 0 && entry.repeatType != 2 && entry.repeatType != 5 && entry.repeatType != 3 && entry.repeatType != 1) {
            addRecord(key, (byte) 0, entry.text);
        } else {
            addRecord(key, entry.repeatType, entry.text);
        }
        // The copy is added first, then the original is removed by its record id.
        deleteRecord(entry.recordId);
        canvas.removeCommand(moveHereCommand);
        canvas.addCommand(exitCommand);
        canvas.addCommand(openCommand);
        canvas.endSelection();
        canvas.shiftMonth(0, true);
        loadEntries();
        showList(currentKey, currentDesc);
    }

    /**
     * The full-screen editor is built on demand and reset to null by apply and discard, so each
     * open starts from a fresh one seeded with the TextBox text.
     */
    private void openEditor() {
        if (editor == null) {
            editor = new TextInputCanvas(display, maxTextLength, "");
            editor.addCommand(applyCommand);
            editor.addCommand(discardCommand);
            editor.setCommandListener(this);
        }
        editor.setText(inputBox.getString());
        display.setCurrent(editor);
    }

    public void addRecord(long key, byte type, String text) {
        try {
            byte[] data = encodeRecord(key, type, text);
            store.addRecord(data, 0, data.length);
        } catch (Exception e) {
            showMessage(strings[1], new StringBuffer().append(strings[3]).append(e.getMessage()).append("").toString(), canvas);
            e.printStackTrace();
        }
    }

    public void addRecordFromInput(long key, byte type) {
        addRecord(key, type, inputBox.getString());
    }

    /**
     * Reuses one Form for all messages: old items are cleared, the title and text replaced, and
     * the screen to return to remembered for the OK command.
     */
    private void showMessage(String title, String text, Displayable returnTo) {
        if (messageForm == null) {
            messageForm = new Form(title);
            messageForm.addCommand(messageOkCommand);
            messageForm.setCommandListener(this);
        }
        while (messageForm.size() > 0) {
            messageForm.delete(0);
        }
        this.messageReturn = returnTo;
        messageForm.setTitle(title);
        messageForm.append(text);
        display.setCurrent(messageForm);
    }

    /**
     * Builds the form once with a label (item 0) and year, month and day fields (items 1 to 3);
     * applyDate depends on that item order.
     */
    private void showDateForm() {
        if (dateForm == null) {
            dateForm = new Form(strings[44]);
            dateForm.addCommand(dateCancelCommand);
            dateForm.addCommand(dateOkCommand);
            dateForm.setCommandListener(this);
            dateForm.append(new StringItem(strings[47], ""));
            dateForm.append(new TextField(strings[43], "", 4, TextField.NUMERIC));
            dateForm.append(new TextField(strings[48], "", 2, TextField.NUMERIC));
            dateForm.append(new TextField(strings[46], "", 2, TextField.NUMERIC));
        }
        canvas.beginSelection();
        StringItem item = (StringItem) dateForm.get(0);
        // Shows the date currently selected on the canvas, with the month name found from the
        // 1-based currentMonth.
        item.setText(new StringBuffer().append("").append(CalendarCanvas.selectedDay).append(" ")
                .append(canvas.monthNames[CalendarCanvas.currentMonth - 1]).append(" ")
                .append(CalendarCanvas.currentYear).append(strings[45]).toString());
        ((TextField) dateForm.get(1)).setString("");
        ((TextField) dateForm.get(2)).setString("");
        ((TextField) dateForm.get(3)).setString("");
        display.setCurrent(dateForm);
    }

    /**
     * The action code is stored before the form is shown, because the Yes command only runs
     * performConfirmedDelete, which switches on it.
     */
    private void showConfirm(String text, int action) {
        this.pendingAction = action;
        if (confirmForm == null) {
            confirmForm = new Form(strings[19]);
            confirmForm.addCommand(confirmNoCommand);
            confirmForm.addCommand(confirmYesCommand);
            confirmForm.setCommandListener(this);
        }
        while (confirmForm.size() > 0) {
            confirmForm.delete(0);
        }
        confirmForm.append(text);
        display.setCurrent(confirmForm);
    }

    private void showTextInput(String title, String text, Displayable returnTo) {
        this.returnScreen = returnTo;
        if (inputBox == null) {
            inputBox = new TextBox("", "", maxTextLength, TextField.ANY);
            inputBox.addCommand(saveCommand);
            inputBox.addCommand(cancelCommand);
            inputBox.addCommand(editCommand);
            inputBox.setCommandListener(this);
        }
        inputBox.setTitle(title);
        inputBox.setString(text);
        // A literal "" marks a new entry rather than an existing one.
        if (text == "") {
            this.textEmpty = true;
        } else {
            this.textEmpty = false;
        }
        display.setCurrent(inputBox);
    }

    /**
     * Rebuilds the list for one day: each cached entry with that exact key, or one that
     * canvas.matchesDate accepts for its repeat type, gets a row.
     */
    private void showList(long key, String title) {
        if (recordList == null) {
            recordList = new List("", List.IMPLICIT);
            recordList.addCommand(deleteCommand);
            recordList.addCommand(moveCommand);
            recordList.addCommand(copyCommand);
            recordList.addCommand(deleteAllCommand);
            recordList.addCommand(closeCommand);
            recordList.addCommand(newCommand);
            recordList.addCommand(editRecordCommand);
            recordList.addCommand(typeCommand);
            recordList.setCommandListener(this);
        }
        recordList.setTitle(title);
        int size = recordList.size();
        for (int i = 0; i < size; i++) {
            // Always deletes index 0, so the loop removes all the rows that were counted before it
            // began.
            recordList.delete(0);
        }
        if (entries != null) {
            if (indexMap == null) {
                // indexMap is kept across calls and only grows, so earlier slots must be reset to
                // -1 below.
                indexMap = new int[entries.length / 2 + 1];
            }
            for (int i = 0; i < indexMap.length; i++) {
                indexMap[i] = -1;
            }
            int count = -1;
            for (int i = 0; i < entries.length; i++) {
                if (entries[i].key == key || canvas.matchesDate(key, entries[i].key, entries[i].repeatType)) {
                    count++;
                    // Matches fill slots 0, 1, 2 in order, so a row's position in the list equals
                    // its slot in indexMap; when the array is full it grows by 10.
                    if (indexMap.length == count) {
                        int[] grown = new int[indexMap.length + 10];
                        for (int j = 0; j < grown.length; j++) {
                            grown[j] = -1;
                        }
                        for (int j = 0; j < indexMap.length; j++) {
                            grown[j] = indexMap[j];
                        }
                        indexMap = grown;
                    }
                    indexMap[count] = i;
                }
            }
            for (int i = 0; i < indexMap.length; i++) {
                if (indexMap[i] >= 0) {
                    String text = entries[indexMap[i]].text;
                    // Rows show at most 20 characters: a 25-character text is cut to its first 20.
                    if (text.length() > 20) {
                        text = text.substring(0, 20);
                    }
                    // Row labels count from 1, and the full text stays in entries for editing.
                    recordList.append(new StringBuffer().append(i + 1).append("").append(text).toString(), null);
                }
            }
        }
        // A day with no matching entries goes back to the canvas instead of showing an empty list.
        if (recordList.size() == 0) {
            canvas.redraw = true;
            display.setCurrent(canvas);
            canvas.repaint();
        } else {
            display.setCurrent(recordList);
        }
    }

    /**
     * Rebuilds the repeat options for the canvas's selected day, then marks the row whose type
     * byte equals the entry's current type.
     */
    private void showTypeList(byte selectedType) {
        if (typeList == null) {
            typeList = new List(strings[11], List.EXCLUSIVE);
            typeList.addCommand(showListCommand);
            typeList.addCommand(applyTypeCommand);
            typeList.setCommandListener(this);
        }
        while (typeList.size() > 0) {
            typeList.delete(0);
        }
        // Types 0, 1, 2, 3 and 5 are always offered; 7 or 6 depend on whether the selected day is
        // in the last or second-to-last row, and 9 or 8 on whether it is the last or
        // second-to-last day.
        addTypeOption(strings[17], (byte) 0);
        addTypeOption(strings[12], (byte) 1);
        addTypeOption(strings[13], (byte) 2);
        String dayLabel = canvas.weekdayName();
        addTypeOption(new StringBuffer().append(strings[8]).append(dayLabel).toString(), (byte) 3);
        addTypeOption(new StringBuffer().append(strings[8]).append(canvas.weekdayOrdinal()).append(strings[14]).append(dayLabel).toString(), (byte) 5);
        if (canvas.isLastRow()) {
            addTypeOption(new StringBuffer().append(strings[15]).append(dayLabel).toString(), (byte) 7);
        } else if (canvas.isPenultimateRow()) {
            addTypeOption(new StringBuffer().append(strings[9]).append(dayLabel).toString(), (byte) 6);
        }
        if (canvas.isLastDay()) {
            addTypeOption(strings[10], (byte) 9);
        } else if (canvas.isPenultimateDay()) {
            addTypeOption(strings[16], (byte) 8);
        }
        // If the stored type is not among the offered rows (for example 7 when the day is no
        // longer in the last row), no row is explicitly selected.
        for (int i = 0; i < typeList.size(); i++) {
            if (types[i] == selectedType) {
                typeList.setSelectedIndex(i, true);
                break;
            }
        }
        display.setCurrent(typeList);
    }

    /**
     * Overwrites an existing record with the current TextBox text, using the given key and type.
     */
    public void updateRecordFromInput(long key, byte type, int recordId) {
        try {
            byte[] data = encodeRecord(key, type, inputBox.getString());
            store.setRecord(recordId, data, 0, data.length);
        } catch (Exception e) {
            showMessage(strings[1], new StringBuffer().append(strings[3]).append(e.getMessage()).append("").toString(), canvas);
            e.printStackTrace();
        }
    }

    /**
     * Replaces the whole entries cache with every record in the store, decoding the 5-byte header
     * and text; it returns null for an empty store or when reading fails.
     */
    public Flags[] loadEntries() {
        try {
            int numRecords = store.getNumRecords();
            entries = null;
            if (numRecords > 0) {
                // Uses the store's record count as the array size and reads one id per slot; ids
                // come in the enumeration's order, not by date.
                RecordEnumeration enumeration = store.enumerateRecords(null, null, true);
                entries = new Flags[numRecords];
                for (int i = 0; i < numRecords; i++) {
                    int recordId = enumeration.nextRecordId();
                    byte[] record = store.getRecord(recordId);
                    entries[i] = new Flags();
                    entries[i].key = canvas.bytesToLong(record[0], record[1], record[2], record[3]);
                    entries[i].repeatType = record[4];
                    entries[i].text = decodeText(record, 5);
                    entries[i].recordId = recordId;
                }
                enumeration.reset();
                enumeration.destroy();
            } else {
                entries = null;
            }
        } catch (Exception e) {
            showMessage(strings[1], new StringBuffer().append(strings[3]).append(e.getMessage()).append("").toString(), canvas);
            e.printStackTrace();
            return null;
        }
        return entries;
    }

    public void updateRecord(Flags entry) {
        try {
            byte[] data = encodeRecord(entry.key, entry.repeatType, entry.text);
            store.setRecord(entry.recordId, data, 0, data.length);
        } catch (Exception e) {
            showMessage(strings[1], new StringBuffer().append(strings[3]).append(e.getMessage()).append("").toString(), canvas);
            e.printStackTrace();
        }
    }

    /**
     * Compares the command by identity against each known Command in turn, and each branch returns
     * after one handler.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (command == exitCommand) {
            destroyApp(true);
            notifyDestroyed();
            return;
        }
        if (command == openCommand) {
            openSelectedDay();
            return;
        }
        if (command == saveCommand) {
            // Chooses update or insert by textEmpty; an existing entry is rewritten under
            // currentKey but keeps its repeat type.
            if (!textEmpty) {
                if (inputBox.getString().length() < 1) {
                    // Saving an emptied entry removes it.
                    deleteRecord(entries[indexMap[recordList.getSelectedIndex()]].recordId);
                } else {
                    Flags entry = entries[indexMap[recordList.getSelectedIndex()]];
                    updateRecordFromInput(currentKey, entry.repeatType, entry.recordId);
                }
            } else {
                // New entries always start with repeat type 0.
                addRecordFromInput(currentKey, (byte) 0);
            }
            // The cache is reloaded before the return screen is rebuilt, so the list shows the
            // saved text.
            loadEntries();
            display.setCurrent(returnScreen);
            if (returnScreen == recordList) {
                showList(currentKey, currentDesc);
            } else {
                canvas.redraw = true;
                canvas.repaint();
            }
            return;
        }
        if (command == cancelCommand) {
            display.setCurrent(returnScreen);
            if (returnScreen == recordList) {
                showList(currentKey, currentDesc);
            } else {
                canvas.redraw = true;
                canvas.repaint();
            }
            return;
        }
        if (command == editCommand) {
            openEditor();
            return;
        }
        if (command == applyCommand) {
            // Copies the editor's text back into the TextBox and drops the editor, so the next
            // Edit builds a new one.
            inputBox.setString(editor.getText());
            editor = null;
            display.setCurrent(inputBox);
            return;
        }
        if (command == discardCommand) {
            editor = null;
            display.setCurrent(inputBox);
            return;
        }
        if (command == messageOkCommand) {
            display.setCurrent(messageReturn);
            return;
        }
        if (command == List.SELECT_COMMAND) {
            // A selection from the record list edits its entry; from any other screen it applies
            // the selected repeat type.
            if (display.getCurrent() == recordList) {
                editSelected();
            } else {
                applyType();
            }
            return;
        }
        if (command == editRecordCommand) {
            editSelected();
            return;
        }
        if (command == closeCommand) {
            closeList();
            return;
        }
        if (command == typeCommand) {
            chooseTypeForSelected();
            return;
        }
        if (command == deleteAllCommand) {
            askDeleteAll();
            return;
        }
        if (command == copyCommand) {
            startCopy();
            return;
        }
        if (command == deleteCommand) {
            askDeleteSelected();
            return;
        }
        if (command == moveCommand) {
            startMove();
            return;
        }
        if (command == newCommand) {
            newEntry();
            return;
        }
        if (command == copyHereCommand) {
            copyToSelectedDay();
            return;
        }
        if (command == moveHereCommand) {
            moveToSelectedDay();
            return;
        }
        if (command == confirmNoCommand) {
            cancelConfirm();
            return;
        }
        if (command == confirmYesCommand) {
            performConfirmedDelete();
            return;
        }
        if (command == showListCommand) {
            cancelTypeSelection();
            return;
        }
        if (command == applyTypeCommand) {
            applyType();
            return;
        }
        if (command == goToDateCommand) {
            goToDate();
            return;
        }
        if (command == dateCancelCommand) {
            showCanvas();
            return;
        }
        if (command == dateOkCommand) {
            applyDate();
            return;
        }
        if (command == aboutCommand) {
            showInfo();
        }
    }

    /**
     * Only closes the record store; pauseApp keeps it open.
     */
    public void destroyApp(boolean unconditional) {
        closeStore();
    }

    public void pauseApp() {}

    public void startApp() {
        try {
            // Creates the store on first run; a failure is only logged, and store stays null.
            store = RecordStore.openRecordStore(strings[18], true);
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
        canvas.addCommand(exitCommand);
        canvas.addCommand(openCommand);
        canvas.addCommand(goToDateCommand);
        canvas.addCommand(this.aboutCommand);
        // Commands and the listener are attached on each start, and loadEntries must run after the
        // store is open so the canvas has data.
        canvas.setCommandListener(this);
        loadEntries();
        display.setCurrent(canvas);
    }

    /**
     * Only a one-character array is changed here, by XOR with 0x5c; decodeChars then applies its
     * key to it as well.
     */
    private static char[] prepareChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x5c;
        }
        return chars;
    }

    /**
     * XORs each char in place with a key that repeats every five positions (37, 17, 58, 36, 92):
     * position 7 uses 7 % 5 = 2, so key 58.
     */
    private static String decodeChars(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 37;
                    break;
                case 1:
                    key = 17;
                    break;
                case 2:
                    key = 58;
                    break;
                case 3:
                    key = 36;
                    break;
                default:
                    key = 92;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars);
    }
}
