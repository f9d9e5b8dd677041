/*
 * Tests the secure keyboard end to end in a Robolectric activity. Each test adds a PridaTorText or
 * GridPridaTorText to a LinearLayout root and opens its keyboard, either by a tap or by
 * showSecurityKeyBoard. It then presses keys through KeyTouches and checks the input value, the
 * masked text, the key order, FLAG_SECURE on the window and the callbacks reported to listeners.
 * Native graphics mode lets drawn bitmaps be read pixel by pixel. idle calls advance the main
 * looper, so posted work such as attaching the keyboard has run before each assertion.
 */
package com.lorvatix.mobile.pridator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.lorvatix.mobile.pridator.KeyTouches.idle;
import static com.lorvatix.mobile.pridator.KeyTouches.press;
import static com.lorvatix.mobile.pridator.KeyTouches.release;
import static com.lorvatix.mobile.pridator.KeyTouches.tap;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import cn.jalsavo.vplus.core.app.ViewPlus;

import com.lorvatix.mobile.pridator.grid.GridPridaTorStateType;
import com.lorvatix.mobile.pridator.grid.GridPridaTorText;
import com.lorvatix.mobile.pridator.grid.GridPridaTorTextDelegator;
import com.lorvatix.mobile.sipkeyboard.DisorderType;
import com.lorvatix.mobile.sipkeyboard.KeyButton;
import com.lorvatix.mobile.sipkeyboard.KeyTables;
import com.lorvatix.mobile.sipkeyboard.KeyboardLayout;
import com.lorvatix.mobile.sipkeyboard.SIPKeyboardType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pridator.keyboard.PridaTorListener;

/** The secure keyboard through PridaTorText and GridPridaTorText in an activity. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class SecureKeyboardTest {
    private Activity activity;
    private LinearLayout root;
    /**
     * Callback names from the sip delegator, in order; only the first test fills it.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so views added to root end
        // up in a live window.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // ViewPlus is pointed at this activity before any field is constructed.
        ViewPlus.getConfigurator().withActivity(activity);
        root = new LinearLayout(activity);
        activity.setContentView(root);
    }

    private <T extends PridaTorText> T add(T field) {
        // A fixed 300 by 60 size gives the field bounds for the tap at (10, 10) and matches the
        // grid test's 300 by 60 bitmap.
        root.addView(field, new LinearLayout.LayoutParams(300, 60));
        // idle(0) runs the pending layout and attach work without moving the clock.
        idle(0);
        return field;
    }

    private static void touch(View v, int action, float x, float y) {
        MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    private boolean screenshotsBlocked() {
        // Reads FLAG_SECURE as a bit of the window's current flags; any other flags set alongside
        // it do not matter.
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
    }

    /**
     * Counts pixels whose low byte, the blue channel of an ARGB int, is below 0x60, skipping a 2
     * px margin inside r. For example, r = (0,0,10,10) scans x and y from 2 to 7, and a rect 4 px
     * wide or less counts 0.
     */
    private static int darkPixels(Bitmap bitmap, Rect r) {
        int n = 0;
        for (int x = r.left + 2; x < r.right - 2; x++) {
            for (int y = r.top + 2; y < r.bottom - 2; y++) {
                if ((bitmap.getPixel(x, y) & 0xFF) < 0x60) n++;
            }
        }
        return n;
    }

    @Test
    public void tappedFieldShowsDrawnKeyboardTypesAndHidesOnDoneWithScreenshotsBlockedMeanwhile() {
        PridaTorText field = add(new PridaTorText(activity));
        PridaTorListener listener = PridaTorListener.SingletonHolder.INSTANCE;
        // Only the callback name is recorded; the data argument is ignored.
        listener.listener = (name, data) -> events.add(name);
        field.setSipDelegator(listener);
        field.setSipKeyBoardType(SIPKeyboardType.NUMBER_KEYBOARD);

        // A DOWN and UP at (10, 10) inside the field is the tap that opens the keyboard; idle(0)
        // then lets it attach.
        touch(field, MotionEvent.ACTION_DOWN, 10, 10);
        touch(field, MotionEvent.ACTION_UP, 10, 10);
        idle(0);
        assertTrue(field.isKeyBoardShowing());
        assertTrue(field.keyboardView.isAttachedToWindow());
        // The attached keyboard view is laid out to exactly the height the field reports.
        assertEquals(field.getKeyBoardHeight(), field.keyboardView.getHeight());
        assertTrue(screenshotsBlocked());

        // The keyboard is drawn into an offscreen bitmap of its own size, so key bounds map one to
        // one onto bitmap pixels.
        Bitmap bitmap = Bitmap.createBitmap(field.keyboardView.getWidth(), field.keyboardView.getHeight(), Bitmap.Config.ARGB_8888);
        field.keyboardView.draw(new Canvas(bitmap));
        for (KeyButton k : field.keyboardView.model.getKeys()) {
            // Every key shows its label (digits, done, delete's icon) except the blank one.
            assertEquals(k.toString(), k.getCode() != -18, darkPixels(bitmap, k.getBounds()) > 0);
        }

        // Trace: '1' gives "1", '2' gives "12", delete (-3) gives "1", and '3' gives "13". The
        // shown text is one MASK per stored character.
        tap(field, '1', '2', -3, '3');
        assertEquals("13", field.getInputValue());
        assertEquals(PridaTorText.MASK + PridaTorText.MASK, field.getText().toString());
        // Code 10 is the done key: it hides the keyboard, clears FLAG_SECURE and is reported as
        // "tapok".
        tap(field, 10);
        assertFalse(field.isKeyBoardShowing());
        assertFalse(screenshotsBlocked());
        assertEquals(Arrays.asList("tapcharacter", "tapcharacter", "tapdelete", "tapcharacter", "tapok"), events);
    }

    @Test
    public void keysTypeShiftSwitchLayoutsHeldDeleteRepeatsMaxLengthHolds() {
        PridaTorText field = add(new PridaTorText(activity));
        // 20 leaves room for everything typed below; the limit is lowered to 6 later.
        field.setPasswordMaxLength(20);
        field.showSecurityKeyBoard();
        idle(0);
        // Shift toggles and stays on: the first -1 makes 'b' upper case, and the second -1 turns
        // it off before 'c'.
        tap(field, 'a', -1, 'b', -1, 'c');
        assertEquals("aBc", field.getInputValue());
        // -2 switches to the symbol layout, -16 from there to numbers, and -17 from numbers back
        // to letters, with a key typed on each.
        tap(field, -2);
        assertEquals(SIPKeyboardType.SYMBOL_KEYBOARD, field.keyboardView.model.getType());
        tap(field, '!', -16);
        assertEquals(SIPKeyboardType.NUMBER_KEYBOARD, field.keyboardView.model.getType());
        tap(field, '7', -17);
        assertEquals(SIPKeyboardType.QWERT_KEYBOARD, field.keyboardView.model.getType());
        tap(field, ' ', 'q');
        assertEquals("aBc!7 q", field.getInputValue());
        // Seven characters are shown, but none is the plain 'a', because the field shows masks
        // rather than the typed characters.
        assertEquals(7, field.getText().length());
        assertFalse(field.getText().toString().contains("a"));

        // Delete acts on press and every 300 ms while held: 1 + 2 deletes in 700 ms.
        press(field, -3);
        idle(700);
        release(field, -3);
        // "aBc!7 q" loses three characters, ' ', 'q' and '7', to give "aBc!".
        assertEquals("aBc!", field.getInputValue());
        assertEquals(4, field.getText().length());

        // Max length holds; with setLastCharacterShown the newest character shows for a moment.
        field.setPasswordMaxLength(6);
        field.setLastCharacterShown(true);
        tap(field, 'd');
        assertEquals(PridaTorText.MASK + PridaTorText.MASK + PridaTorText.MASK + PridaTorText.MASK + "d", field.getText().toString());
        idle(PridaTorText.LAST_CHARACTER_MILLIS);
        assertEquals("", field.getText().toString().replace(PridaTorText.MASK, ""));
        // 'e' fills the sixth place; 'f' is refused, so the value stays at six characters.
        tap(field, 'e', 'f');
        assertEquals("aBc!de", field.getInputValue());
        assertEquals(6, field.getText().length());
    }

    /**
     * Builds a fresh field for each call, reads the key codes in model order and hides the
     * keyboard again, so the next call shows its own.
     */
    private int[] shownCodes(SIPKeyboardType type, DisorderType disorder) {
        PridaTorText field = add(new PridaTorText(activity));
        field.setSipKeyBoardType(type);
        field.setDisorderType(disorder);
        field.showSecurityKeyBoard();
        idle(0);
        List<KeyButton> keys = field.keyboardView.model.getKeys();
        int[] codes = new int[keys.size()];
        for (int i = 0; i < codes.length; i++) codes[i] = keys.get(i).getCode();
        field.hideSecurityKeyBoard();
        return codes;
    }

    /** Special codes keep their place; the others move, digits among digits. */
    private static void assertShuffled(int[] ordered, int[] shuffled) {
        // The shuffled order must differ from the table order somewhere.
        assertFalse(Arrays.equals(ordered, shuffled));
        for (int i = 0; i < ordered.length; i++) {
            boolean special = KeyboardLayout.SPECIAL_KEY_CODES.contains(ordered[i]);
            // A non-special key may move, but only to a place that held a key of the same kind,
            // digit or non-digit.
            assertTrue(special ? shuffled[i] == ordered[i] : Character.isDigit(shuffled[i]) == Character.isDigit(ordered[i]));
        }
        // Equal sorted copies prove the shuffle is a permutation: no key is added, dropped or
        // duplicated.
        int[] a = ordered.clone(), b = shuffled.clone();
        Arrays.sort(a);
        Arrays.sort(b);
        assertArrayEquals(a, b);
    }

    @Test
    public void disorderShufflesOnlyNonSpecialCodesAsTheTypeAllows() {
        assertShuffled(KeyTables.DigitKeysAlt.keyCodes, shownCodes(SIPKeyboardType.NUMBER_KEYBOARD, DisorderType.ONLY_DIGITAL));
        // Letters: the digit row and the letters are shuffled separately.
        assertShuffled(KeyTables.LetterKeys.keyCodes, shownCodes(SIPKeyboardType.QWERT_KEYBOARD, DisorderType.ALL));
        assertShuffled(KeyTables.SymbolKeys.keyCodes, shownCodes(SIPKeyboardType.SYMBOL_KEYBOARD, DisorderType.ALL));
        // ONLY_DIGITAL leaves the letter layout in table order, and NONE leaves the number layout
        // in table order.
        assertArrayEquals(KeyTables.LetterKeys.keyCodes, shownCodes(SIPKeyboardType.QWERT_KEYBOARD, DisorderType.ONLY_DIGITAL));
        assertArrayEquals(KeyTables.DigitKeysAlt.keyCodes, shownCodes(SIPKeyboardType.NUMBER_KEYBOARD, DisorderType.NONE));
    }

    @Test
    public void outsideTouchHidesOnlyWhenSet() {
        PridaTorText field = add(new PridaTorText(activity));
        field.showSecurityKeyBoard();
        idle(0);
        // An outside touch sent straight to the keyboard view is ignored while setOutSideDisappear
        // is off.
        touch(field.keyboardView, MotionEvent.ACTION_OUTSIDE, 0, 0);
        idle(0);
        assertTrue(field.isKeyBoardShowing());
        // Hidden here so the next showSecurityKeyBoard starts from a closed keyboard.
        field.hideSecurityKeyBoard();

        field.setOutSideDisappear(true);
        field.showSecurityKeyBoard();
        idle(0);
        touch(field.keyboardView, MotionEvent.ACTION_OUTSIDE, 0, 0);
        idle(0);
        assertFalse(field.isKeyBoardShowing());
    }

    @Test
    public void gridFillsItsBoxesAndReportsCompletion() {
        GridPridaTorText grid = add(new GridPridaTorText(activity));
        List<Object> gridEvents = new ArrayList<>();
        // Records each delegator callback, so the order of show, state changes, completion, hide
        // and done can be checked at the end.
        grid.setGridPridaTorTextDelegator(new GridPridaTorTextDelegator() {
            public void afterClickDown(GridPridaTorText v) { gridEvents.add("done"); }
            public void afterKeyboardHidden(GridPridaTorText v, int h) { gridEvents.add("hidden"); }
            public void beforeKeyboardShow(GridPridaTorText v, int h) { gridEvents.add("show " + h); }
            public void onTextSizeChange(GridPridaTorStateType type) { gridEvents.add(type); }
            public void onInputComplete(GridPridaTorText v) { gridEvents.add("complete " + v.getInputValue()); }
        });
        grid.setSipKeyBoardType(SIPKeyboardType.NUMBER_KEYBOARD);
        Bitmap bitmap = Bitmap.createBitmap(300, 60, Bitmap.Config.ARGB_8888);
        grid.draw(new Canvas(bitmap)); // the empty grid's first frame sizes its cells
        grid.showSecurityKeyBoard();
        idle(0);
        // '1' to '5' give five INPUT states and delete gives DELETE. '6' is INPUT, and '7' fills
        // the sixth cell, so onInputComplete comes before that INPUT. '8' adds nothing.
        tap(grid, '1', '2', '3', '4', '5', -3, '6', '7', '8');
        assertEquals("123467", grid.getInputValue());
        assertEquals("\u2022\u2022\u2022\u2022\u2022\u2022", grid.getText().toString());
        // Redrawing on white and checking inside each cell, inset 4 px plus darkPixels' own 2 px
        // margin, shows every filled cell draws a mark away from its border.
        bitmap.eraseColor(0xFFFFFFFF);
        grid.draw(new Canvas(bitmap));
        for (Rect cell : grid.cellRects) {
            Rect inner = new Rect(cell.left + 4, cell.top + 4, cell.right - 4, cell.bottom - 4);
            assertTrue(darkPixels(bitmap, inner) > 0);
        }
        // Done hides the keyboard, which is reported as "hidden" before afterClickDown's "done".
        tap(grid, 10);
        GridPridaTorStateType in = GridPridaTorStateType.INPUT;
        assertEquals(Arrays.asList("show " + grid.getKeyBoardHeight(), in, in, in, in, in, GridPridaTorStateType.DELETE,
                in, "complete 123467", in, "hidden", "done"), gridEvents);
    }
}
