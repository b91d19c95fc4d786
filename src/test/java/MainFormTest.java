/*
 * JUnit tests that build MainForm on the Swing event thread and register it as CDataMgr's
 * MainHandle. They drive the form's two tabs, the lock board and the metal keyboard, by clicking
 * buttons found by their text, and they read private fields through reflection. Device events are
 * injected with Devices.Input, and effects of the form's watching thread are awaited with waitFor,
 * which polls for up to five seconds. Each text put into txtMsg is appended to shown, so tests can
 * check messages that were later overwritten. Each test ends by closing any port still open and
 * disposing both windows.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import SMDataProcess.Devices;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import txt.CTxtHelp;

// Drives MainForm as MainForm.main joins it, against the SMDataProcess stand-in (run under Xvfb).
public class MainFormTest {

    /**
     * The background the tests expect on a box's lock part (component 0) once it is open, and on
     * its sensor part (component 1) once a parcel is in.
     */
    static final Color RED = new Color(255, 0, 0);

    MainForm form;
    Container board;
    Container keyboard;
    /**
     * Written by the document listener on whatever thread changes the field and read by the test
     * thread inside waitFor, hence a copy-on-write list.
     */
    List<String> shown = new CopyOnWriteArrayList<>();

    @Before
    public void start() throws Exception {
        // Swing components are built on the event thread, and onEdt waits there until the
        // constructor has finished.
        form = onEdt(() -> new MainForm());
        // Code that reaches the form through CDataMgr.MainHandle then gets this instance.
        CDataMgr.GetInstance().MainHandle = form;
        JTabbedPane tabs = get(form, "tabPnlMain");
        board = (Container) tabs.getComponentAt(0);
        keyboard = (Container) tabs.getComponentAt(1);
        // txtMsg is recorded in every test; txtMsg_Key only in the test that asks for it.
        record("txtMsg");
    }

    @After
    public void stop() throws Exception {
        // A tab whose button reads CLOSE still owns its port. Devices keeps port owners in a
        // static map, so a port left owned would make the next test's OPEN fail with "is in use".
        for (Container tab : Arrays.asList(board, keyboard)) {
            if (null != button(tab, "CLOSE")) {
                click(tab, "CLOSE");
            }
        }
        onEdt(() -> {
            // The message window is a separate window and must be disposed on its own.
            form.msgForm.dispose();
            form.dispose();
            return null;
        });
    }

    @Test
    public void startListsPortsAndRelaysWithBoardControlsDisabled() throws Exception {
        JTabbedPane tabs = get(form, "tabPnlMain");
        assertEquals("MainBoard", tabs.getTitleAt(0));
        assertEquals("MetalKeyboard", tabs.getTitleAt(1));
        assertEquals(Arrays.asList("COM1", "COM2"), items("cmbSerialNo"));
        assertEquals(Arrays.asList("COM1", "COM2"), items("cmbSerialNo_Key"));
        assertEquals(150, items("cmbRelayStart").size());
        // assertEquals(Object, Object) on the boxed 150 also checks that the relay items are
        // Integers, which is why choose passes ints for these combos.
        assertEquals(150, items("cmbRelayEnd").get(149));
        assertFalse(button(board, "UnLock").isEnabled());
        assertFalse(button(board, "Write").isEnabled());
    }

    @Test
    public void openShowsVersionReadsBoardDrawsBoxesAndWatches() throws Exception {
        open();
        // This is read after open, so GetVersion runs on an open port and the label must match its
        // result exactly.
        assertEquals(CDataMgr.GetInstance().HldSP.GetVersion(new StringBuffer()), this.<JLabel>get(form, "lblVersion").getText());
        assertTrue(button(board, "UnLock").isEnabled());
        // The power text is filled in by the watching thread, not by the click, so it has to be
        // polled.
        waitFor("power", () -> "Power is on".equals(text("txtPower")));
        // boxItems is indexed by relay number, so the last box carries relay 150.
        assertEquals(150, box(150).relay);
        assertTrue(form.thdGetHldData.isAlive());
    }

    @Test
    public void closeStopsWatchingAndDisablesControls() throws Exception {
        open();
        click(board, "CLOSE");
        // The watching thread ends on its own after the port closes; join caps the wait at five
        // seconds.
        form.thdGetHldData.join(5000);
        assertFalse(form.thdGetHldData.isAlive());
        assertEquals("[Info] close serialport success", text("txtMsg"));
        assertFalse(button(board, "UnLock").isEnabled());
        assertTrue(null != button(board, "OPEN"));
    }

    @Test
    public void positionDrawsLeftRightToLeftAndRightLeftToRight() throws Exception {
        open();
        // On the left side boxes are drawn right to left, so relay 1 lies to the right of relay
        // 10.
        assertTrue(x(1) > x(10));
        choose("cmbPosition", "R");
        assertEquals(1, box(1).side);
        // With BoardType 9, relays 1 to 9 fill the first column at x 0 and relay 10 starts the
        // next column, 52 pixels to the right.
        assertEquals(0, x(1));
        assertEquals(52, x(10));
    }

    @Test
    public void drawBoxStartsANewColumnAfterBoardTypeBoxes() throws Exception {
        // DrawBox is called directly, without an open port, for board types 9 and 8. The finally
        // block restores 9 because the other tests assume nine boxes per column.
        BoxLayout layout = get(form, "boxLayout1");
        try {
            for (int type : new int[]{9, 8}) {
                CDataMgr.GetInstance().BoardType = type;
                onEdt(() -> {
                    layout.DrawBox(CDataMgr.side_L, 150);
                    return null;
                });
                // Worked case: type 9 gives 150/9+1 = 17 columns, so relay 1 sits at x 16*52 =
                // 832, relay 9 at y 8*52 = 416, and relay 10 tops the next column at x 780. Type 8
                // gives 19 columns and puts relay 1 at x 936. Relay 150 falls in the last, partly
                // filled column at x 0.
                int columns = 150 / type + 1;
                assertEquals((columns - 1) * 52, x(1));
                assertEquals((type - 1) * 52, box(type).getY());
                assertEquals((columns - 2) * 52, x(type + 1));
                assertEquals(0, box(type + 1).getY());
                assertEquals(0, x(150));
            }
        } finally {
            CDataMgr.GetInstance().BoardType = 9;
        }
    }

    @Test
    public void unlockOpensEachRelayInTurnAndListsTheResults() throws Exception {
        open();
        // Position R switches the boxes to side 1, which the result line reports as side:1.
        choose("cmbPosition", "R");
        choose("cmbRelayStart", 3);
        choose("cmbRelayEnd", 5);
        click(board, "UnLock");
        // Unlock runs in the background and adds one result line per relay to the message window.
        waitFor("three results", () -> 3 == results().size());
        assertEquals("[Info] Open Result -> side:1,relay:3 lock [open] sensor [empty]", results().get(0));
        assertTrue(results().get(2).contains("relay:5 "));
        // In Devices a lock status of 0 is open, so relay 4, between start and end, was opened
        // too.
        assertEquals(0, CDataMgr.GetInstance().HldSP.GetLockStatus(1, 4, new StringBuffer()));
        // The box turns red only after the watching thread next reads the board, so this has to be
        // polled.
        waitFor("box 4 red", () -> RED.equals(box(4).getComponent(0).getBackground()));

        // A start above the end opens downward, 9 to 7; the test expects the list to hold only
        // this batch's three lines.
        choose("cmbRelayStart", 9);
        choose("cmbRelayEnd", 7);
        click(board, "UnLock");
        waitFor("descending", () -> 3 == results().size());
        assertTrue(results().get(0).contains("relay:9 ") && results().get(2).contains("relay:7 "));
    }

    @Test
    public void stopBatchStopsABatchUnderWay() throws Exception {
        open();
        choose("cmbRelayStart", 1);
        choose("cmbRelayEnd", 150);
        // Every board call synchronizes on Devices.class, so holding it keeps the batch from
        // opening any lock until both clicks have run in one event-thread task. If UnLock's
        // handler called the board on the event thread, this would block until onEdt's 10-second
        // timeout.
        synchronized (Devices.class) { // the board answers nothing until both buttons are pressed
            onEdt(() -> {
                button(board, "UnLock").doClick(0);
                button(board, "StopBatch").doClick(0);
                return null;
            });
        }
        Thread.sleep(500);
        // At most one relay may open before the batch sees the stop, and relay 150, the last in
        // the range, must still be closed (1).
        assertTrue(results().size() <= 1);
        assertEquals(1, CDataMgr.GetInstance().HldSP.GetLockStatus(0, 150, new StringBuffer()));
    }

    @Test
    public void clickOnABoxOpensItsLock() throws Exception {
        open();
        clickBox(12);
        // With the default position a box click opens on side 0 and reports in its own format,
        // lock:true,sensor:1, unlike the batch line.
        assertTrue(shown.contains("[Info] Open Result -> side:0,relay:12,lock:true,sensor:1"));
        assertEquals(0, CDataMgr.GetInstance().HldSP.GetLockStatus(0, 12, new StringBuffer()));
    }

    @Test
    public void mistakesShowAnError() throws Exception {
        open();
        // The keyboard combo still selects COM1, which the board tab owns.
        click(keyboard, "OPEN");
        assertEquals("[Error] serial port COM1 is in use", text("txtMsg_Key"));
        click(board, "CLOSE");
        // After CLOSE, a box click must fail with the not-open message.
        clickBox(3);
        assertEquals("[Error] serial port is not open", text("txtMsg"));
        // The keyboard port takes COM1 directly so that the board's OPEN fails. It is released
        // right after so stop and later tests can open COM1.
        CDataMgr.GetInstance().KeySP.OpenSerialPort("COM1", 9600, new StringBuffer());
        click(board, "OPEN");
        CDataMgr.GetInstance().KeySP.CloseSerialPort(new StringBuffer());
        assertEquals("[Error] serial port COM1 is in use", text("txtMsg"));
    }

    @Test
    public void showMoreDoublesTheBoxArea() throws Exception {
        open();
        BoxLayout layout = get(form, "boxLayout1");
        int width = layout.getPreferredSize().width;
        click(board, "ShowMore");
        assertEquals(2 * width, layout.getPreferredSize().width);
    }

    @Test
    public void scannerReadsOnlyWhileAwake() throws Exception {
        open();
        // Per Devices.Input, scan events are kept only while the scanner is awake.
        click(board, "OpenBarCode");
        assertEquals("[Info] Open the scanner success", text("txtMsg"));
        Devices.Input("scan 6901234567892");
        waitFor("barcode", () -> "6901234567892".equals(text("txtBarCode")));
        click(board, "CloseBarCode");
        assertEquals("[Info] Close the scanner success", text("txtMsg"));
        Devices.Input("scan 111");
        // This gives the watching thread time to pick up a barcode had one been stored; txtBarCode
        // must still show the earlier code.
        Thread.sleep(200);
        assertEquals("6901234567892", text("txtBarCode"));
    }

    @Test
    public void watchingShowsAndLogsChangesPowerAndCards() throws Exception {
        // log.txt persists across runs in the working directory, so only the lines added after
        // this count are searched.
        int logged = Files.exists(Paths.get(CTxtHelp.LogFile)) ? Files.readAllLines(Paths.get(CTxtHelp.LogFile)).size() : 0;
        open();
        clickBox(5);
        // The messages carry two spaces after Change, exactly as the form writes them.
        waitFor("opened", () -> shown.contains("[Info] Lock Change  -> side:0,relayid:5,state:open"));
        Devices.Input("close L 5");
        waitFor("closed", () -> shown.contains("[Info] Lock Change  -> side:0,relayid:5,state:close"));
        Devices.Input("put L 7");
        waitFor("parcel", () -> shown.contains("[Info] Sensor Change  -> side:0,relayid:7,state:occupy"));
        waitFor("box 7 red", () -> RED.equals(box(7).getComponent(1).getBackground()));
        List<String> log = Files.readAllLines(Paths.get(CTxtHelp.LogFile), StandardCharsets.UTF_8);
        // Each logged message follows the timestamp and one space.
        assertTrue(log.subList(logged, log.size()).toString().contains(" [Info] Sensor Change  -> side:0,relayid:7,state:occupy"));
        // take L 7 and power on return the board to its starting state, since Devices holds it in
        // static fields shared by all tests.
        Devices.Input("take L 7");
        Devices.Input("power off");
        waitFor("power off", () -> "Power is off".equals(text("txtPower")));
        Devices.Input("power on");
        Devices.Input("card 0012345678");
        waitFor("card", () -> "0012345678".equals(text("txtIC")));
    }

    @Test
    public void watchingReportsOnlyChangesAfterTheFirstRead() throws Exception {
        // Relay 20 is occupied before the port opens, so the first read must take it as the
        // starting state and report no change for it.
        Devices.Input("put R 20");
        open();
        waitFor("first read", () -> "Power is on".equals(text("txtPower")));
        Devices.Input("put R 21");
        Devices.Input("put R 22");
        waitFor("two changes", () -> changes().size() >= 2);
        // The extra wait lets a late or extra change message still be caught by the exact-list
        // assertion.
        Thread.sleep(300);
        assertEquals(Arrays.asList("[Info] Sensor Change  -> side:1,relayid:21,state:occupy",
                "[Info] Sensor Change  -> side:1,relayid:22,state:occupy"), changes());
        // Empties the three boxes again for later tests.
        for (int relay = 20; relay <= 22; relay++) {
            Devices.Input("take R " + relay);
        }
    }

    @Test
    public void apiInfoShowsTheSdkInfo() throws Exception {
        open();
        click(board, "APIInfo");
        assertEquals("[Info] GetAPIInfo:" + CDataMgr.GetInstance().HldSP.GetAPIInfo(), text("txtMsg"));
    }

    @Test
    public void boardTypeWriteRedrawsAndReadShowsIt() throws Exception {
        open();
        try {
            // The finally block writes type 9 back, because the board type lives in a static
            // Devices field and a type of 8 would move boxes in later tests.
            choose("cmbBoardType", "8");
            click(board, "Write");
            assertEquals("[Info] WriteBoardType:true,errmsg:", text("txtMsg"));
            // With eight boxes per column, relay 9 starts the second column at y 0.
            assertEquals(0, box(9).getY());
            click(board, "Read");
            assertEquals("[Info] ReadBoardType:8,errmsg:", text("txtMsg"));
        } finally {
            choose("cmbBoardType", "9");
            click(board, "Write");
        }
    }

    @Test
    public void keyboardShowsEachKeyByName() throws Exception {
        record("txtMsg_Key");
        choose("cmbSerialNo_Key", "COM2");
        click(keyboard, "OPEN");
        // Each code is queued on the keyboard, and the list below pairs the codes in order with
        // the names the form is expected to show.
        for (int code : new int[]{48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 46, 33, 34, 13, 27, 8}) {
            Devices.Input("key " + code);
        }
        List<String> names = Arrays.asList("0", "1", "2", "3", "4", "5", "6", "7", "8", "9",
                "PERIOD", "UP", "DOWN", "ENTER", "ESCAPE", "BACKSPACE");
        // BACKSPACE, the last key sent, marks that all keys have been shown.
        waitFor("all keys", () -> "BACKSPACE".equals(text("txtMsg_Key")));
        List<String> keys = new ArrayList<>(shown);
        // retainAll keeps only key names, in the order shown and with repeats, so a key shown
        // twice or out of order fails the test.
        keys.retainAll(names);
        assertEquals(names, keys);
        click(keyboard, "CLOSE");
        assertEquals("[Info] close serialport success", text("txtMsg_Key"));
    }

    @Test
    public void appendLogWritesADatedLine() throws Exception {
        CTxtHelp.AppendLog("[Info] log line test");
        List<String> lines = Files.readAllLines(Paths.get(CTxtHelp.LogFile), StandardCharsets.UTF_8);
        // The prefix matches the yyyy-MM-dd HH:mm:ss format that AppendLog writes.
        assertTrue(lines.get(lines.size() - 1).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d \\[Info\\] log line test"));
    }

    // what the user sees and the board holds

    List<String> results() throws Exception {
        // Reads the message window's list on the event thread and copies it, so the caller gets a
        // snapshot.
        return onEdt(() -> Collections.list(form.msgForm.listItems.elements()));
    }

    /**
     * Returns the Change messages from shown in first-seen order, each once, since the same text
     * can be recorded more than once.
     */
    List<String> changes() {
        List<String> ret = new ArrayList<>();
        for (String msg : shown) {
            if (msg.contains("Change") && !ret.contains(msg)) {
                ret.add(msg);
            }
        }
        return ret;
    }

    /**
     * setText on a JTextField removes the old text and inserts the new, so each non-empty new text
     * is recorded once and clearing the field is not recorded.
     */
    void record(String field) throws Exception {
        JTextField txt = get(form, field);
        txt.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                shown.add(txt.getText());
            }

            public void removeUpdate(DocumentEvent e) {
            }

            public void changedUpdate(DocumentEvent e) {
            }
        });
    }

    void open() throws Exception {
        choose("cmbSerialNo", "COM1");
        click(board, "OPEN");
        // Passing the message field as the assertion text shows the form's error when opening
        // fails.
        assertTrue(text("txtMsg"), null != button(board, "CLOSE"));
    }

    BoxEntity box(int relay) throws Exception {
        BoxLayout layout = get(form, "boxLayout1");
        return onEdt(() -> {
            // doLayout first brings the box positions up to date after a redraw.
            layout.doLayout();
            return layout.boxItems[relay];
        });
    }

    void clickBox(int relay) throws Exception {
        // Component 0 of a box is its lock button.
        AbstractButton lock = (AbstractButton) box(relay).getComponent(0);
        onEdt(() -> {
            lock.doClick(0);
            return null;
        });
    }

    int x(int relay) throws Exception {
        return box(relay).getX();
    }

    String text(String field) throws Exception {
        return this.<JTextField>get(form, field).getText();
    }

    List<Object> items(String combo) throws Exception {
        JComboBox<?> cmb = get(form, combo);
        List<Object> ret = new ArrayList<>();
        for (int i = 0; i < cmb.getItemCount(); i++) {
            ret.add(cmb.getItemAt(i));
        }
        return ret;
    }

    /**
     * Runs on the event thread, so the combo's listeners fire as for a user's choice. A
     * non-editable combo ignores an item not in its list, so the type must match: Integer for
     * relays, String for ports.
     */
    void choose(String combo, Object item) throws Exception {
        JComboBox<?> cmb = get(form, combo);
        onEdt(() -> {
            cmb.setSelectedItem(item);
            return null;
        });
    }

    /**
     * doClick runs the action listeners before returning, so anything the handler does
     * synchronously is visible once click returns.
     */
    void click(Container tab, String text) throws Exception {
        onEdt(() -> {
            button(tab, text).doClick(0);
            return null;
        });
    }

    /**
     * Searches depth-first for the first button with this exact text, skipping the box area so
     * that box buttons never match. It returns null when no such button is showing, which tests
     * use to tell OPEN from CLOSE.
     */
    static AbstractButton button(Container root, String text) {
        for (Component c : root.getComponents()) {
            if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText())) {
                return (AbstractButton) c;
            }
            if (c instanceof Container && !(c instanceof BoxLayout)) {
                AbstractButton ret = button((Container) c, text);
                if (null != ret) {
                    return ret;
                }
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    <T> T get(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }

    /**
     * Runs the call on the event thread and waits up to 10 seconds, and the call's exception comes
     * back wrapped in an ExecutionException. Calling this from the event thread itself would time
     * out.
     */
    static <T> T onEdt(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        EventQueue.invokeLater(task);
        return task.get(10, TimeUnit.SECONDS);
    }

    /**
     * Polls every 20 ms for up to five seconds. done runs on the test thread, so it should read
     * only thread-safe state or go through onEdt.
     */
    static void waitFor(String what, Callable<Boolean> done) throws Exception {
        long deadline = System.currentTimeMillis() + 5000;
        while (!done.call()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }
}
