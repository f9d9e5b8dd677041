/*
 * An EditText that keeps the real typed characters in a private buffer. Its visible text holds
 * only masks, or a briefly shown new character. Input comes only from a TouchKeyboardView that the
 * field adds as a panel window when touched. KeyHandler turns key events into inserts, deletes,
 * layout switches, caps toggles or hiding. Each change updates the buffer first, then the visible
 * text, then tells the delegator the old and new lengths. showSecurityKeyBoard and
 * hideSecurityKeyBoard keep keyboardShowing and keyboardView in step, and detaching the field
 * hides the keyboard.
 */
package com.lorvatix.mobile.pridator;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import com.lorvatix.mobile.log.CodeException;
import com.lorvatix.mobile.logging.Logger;
import com.lorvatix.mobile.sipkeyboard.DisorderType;
import com.lorvatix.mobile.sipkeyboard.KeyButton;
import com.lorvatix.mobile.sipkeyboard.KeyListBuilder;
import com.lorvatix.mobile.sipkeyboard.KeyboardConfig;
import com.lorvatix.mobile.sipkeyboard.KeyboardDrawables;
import com.lorvatix.mobile.sipkeyboard.KeyboardGeometry;
import com.lorvatix.mobile.sipkeyboard.KeyboardLayout;
import com.lorvatix.mobile.sipkeyboard.SIPKeyboardType;
import com.lorvatix.mobile.sipkeyboard.SipKeyboardResources;
import com.lorvatix.mobile.sipkeyboard.TouchKeyboardView;
import com.lorvatix.mobile.util.DisplayUtil;

import java.nio.charset.Charset;
import java.security.MessageDigest;

/**
 * A password field whose input comes only from the library's own keyboard. The keyboard shows in
 * a panel window at the bottom of the screen; the typed characters stay in the field and the
 * visible text holds only mask characters (with {@link #setLastCharacterShown} the newest one
 * shows for a moment). The app reads the input only to encrypt it ({@link #getInputValue}).
 */
public class PridaTorText extends EditText {

    /** Shown in place of each typed character. */
    public static final String MASK = "\u2022";
    /** How long a typed character stays visible with setLastCharacterShown(true). */
    public static final long LAST_CHARACTER_MILLIS = 1000;
    /** Cipher types: the input is encrypted as typed, or its SHA-256 digest (hex) is. */
    public static final int CIPHER_TYPE_RSA = 0;
    public static final int CIPHER_TYPE_RSA_SHA256 = 1;
    /** Output value types: how the ciphertext is written. */
    public static final int OUTPUT_VALUE_BASE64 = 1;
    public static final int OUTPUT_VALUE_HEX = 2;

    /** Keyboard type, disorder and key sound. */
    public final KeyboardConfig config = new KeyboardConfig();
    /** The keyboard while it shows, else null. */
    public TouchKeyboardView keyboardView;
    /**
     * The most characters the buffer may hold. For example, at 6 with 5 typed, a one-character key
     * goes in, and any further key is ignored.
     */
    public int passwordMaxLength = 6;
    public boolean lastCharacterShown = false;
    /**
     * When the keyboard window is created, this adds FLAG_WATCH_OUTSIDE_TOUCH, and onTouch checks
     * it again. Turning it off takes effect at once, while turning it on waits for the next show.
     */
    public boolean outSideDisappear = false;
    /**
     * Copied to each new keyboard view at show time.
     */
    public boolean keyAnimation = false;
    /**
     * This class only stores and returns the cipher type, output type and server random; nothing
     * in it encrypts.
     */
    public int cipherType = CIPHER_TYPE_RSA;
    public int outputValueType = OUTPUT_VALUE_HEX;
    public String serverRandom;
    /**
     * Optional; every delegator callback is skipped while it is null.
     */
    public PridaTorTextDelegator delegator;

    /**
     * The real input. clear and deleteLastCharacter overwrite characters with NUL before
     * shortening it.
     */
    private final StringBuilder input = new StringBuilder();
    /**
     * A main-looper handler used only to post and cancel maskShown.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final KeyHandler keyHandler = new KeyHandler();
    /**
     * Posted LAST_CHARACTER_MILLIS after a visible insert to turn the shown text into masks. clear
     * and every maskShownCharacters call cancel it.
     */
    private final Runnable maskShown = new Runnable() {
        @Override
        public void run() {
            maskShownCharacters();
        }
    };
    /**
     * Created on the first layout build and reused for every later layout.
     */
    private KeyboardDrawables drawables;
    /**
     * The guard for show and hide. It is set before the window is added and cleared before the
     * window is removed, so re-entrant calls return early.
     */
    private boolean keyboardShowing = false;
    /** A typed character is visible until maskShown runs. */
    private boolean characterShown = false;

    public PridaTorText(Context context) {
        super(context);
        init();
    }

    public PridaTorText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // No system keyboard, hardware keys, paste or restored text: input only comes from
        // the library's keyboard.
        setKeyListener(null);
        setShowSoftInputOnFocus(false);
        setLongClickable(false);
        setSaveEnabled(false);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // With no InputConnection, an input method cannot commit or delete text in the field.
        return null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only a release on an enabled field opens the keyboard; the event still goes on to
        // EditText.
        if (event.getAction() == MotionEvent.ACTION_UP && isEnabled()) {
            showSecurityKeyBoard();
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The keyboard's panel window does not outlive the field's attachment.
        hideSecurityKeyBoard();
    }

    // ---------------------------------------------------------------- settings

    public void setSipKeyBoardType(SIPKeyboardType type) {
        // The type is always stored. A showing keyboard is also rebuilt with it now; otherwise the
        // next show uses it.
        config.setType(type);
        if (keyboardView != null) {
            switchKeyboard(type);
        }
    }

    /** How the keys are shuffled each time a keyboard layout is built. */
    public void setDisorderType(DisorderType disorderType) {
        // buildLayout reads this, so it applies to the next layout built, not to the one showing.
        config.setDisorder(disorderType);
    }

    public void setPasswordMaxLength(int maxLength) {
        // Lowering the limit does not trim input already typed; it only limits later inserts.
        this.passwordMaxLength = maxLength;
    }

    public int getPasswordMaxLength() {
        return passwordMaxLength;
    }

    public void setLastCharacterShown(boolean shown) {
        // isEncryptState follows this at once, and a character already shown still has its timer
        // pending.
        this.lastCharacterShown = shown;
    }

    public void setSipDelegator(PridaTorTextDelegator delegator) {
        this.delegator = delegator;
    }

    /** Whether a touch outside the keyboard hides it (from the next show on). */
    public void setOutSideDisappear(boolean outSideDisappear) {
        this.outSideDisappear = outSideDisappear;
    }

    /** Whether a pressed key shows its pressed look. */
    public void setKeyAnimation(boolean keyAnimation) {
        this.keyAnimation = keyAnimation;
        // The showing keyboard is updated and redrawn at once; later keyboards get the value when
        // they are created.
        if (keyboardView != null) {
            keyboardView.setKeyAnimation(keyAnimation);
            keyboardView.refresh();
        }
    }

    /** Whether a key press clicks. */
    public void setHasButtonClickSound(boolean sound) {
        // KeyHandler checks this through config on every key activation, so it applies at once.
        config.setSound(sound);
    }

    /** {@link #CIPHER_TYPE_RSA} or {@link #CIPHER_TYPE_RSA_SHA256}. */
    public void setCipherType(int cipherType) {
        this.cipherType = cipherType;
    }

    public int getCipherType() {
        return cipherType;
    }

    /** {@link #OUTPUT_VALUE_BASE64} or {@link #OUTPUT_VALUE_HEX}. */
    public void setOutputValueType(int outputValueType) {
        this.outputValueType = outputValueType;
    }

    public int getOutputValueType() {
        return outputValueType;
    }

    /** The server's random factor, encrypted along with the input. */
    public void setServerRandom(String serverRandom) {
        this.serverRandom = serverRandom;
    }

    public String getServerRandom() {
        return serverRandom;
    }

    // ---------------------------------------------------------------- input

    public int getInputLength() {
        return input.length();
    }

    /** The typed characters, for the app's encryptor only. */
    public String getInputValue() {
        // Builds a new String from the buffer on each call.
        return input.toString();
    }

    /**
     * True while the visible text holds only masks; false when each new character shows for a
     * moment (setLastCharacterShown(true)).
     */
    public boolean isEncryptState() {
        // Depends only on lastCharacterShown, not on whether a character is visible right now.
        return !lastCharacterShown;
    }

    /** Empties the input (overwriting it) and the visible text. */
    public void clear() {
        // Cancelling the pending mask and resetting characterShown means no stale timer acts on
        // the emptied field.
        handler.removeCallbacks(maskShown);
        characterShown = false;
        // Each character is overwritten with NUL before the length drops to zero.
        for (int i = 0; i < input.length(); i++) {
            input.setCharAt(i, '\0');
        }
        input.setLength(0);
        // Unlike typing and deleting, clear does not call the delegator.
        setText("");
    }

    /**
     * @return whether both fields hold the same input
     * @throws CodeException when other is null or either field is empty
     */
    public boolean inputEqualsWith(PridaTorText other) throws CodeException {
        // other is checked before the lengths, so a null other always gives NO_FIELD. Each failure
        // is logged with its code before it is thrown.
        if (other == null) {
            Logger.error(PridaTorText.class, "compare failed: no field (%d)", CodeException.NO_FIELD);
            throw new CodeException(CodeException.NO_FIELD, "no field to compare with");
        }
        if (getInputLength() == 0 || other.getInputLength() == 0) {
            Logger.error(PridaTorText.class, "compare failed: empty input (%d)", CodeException.EMPTY_INPUT);
            throw new CodeException(CodeException.EMPTY_INPUT, "no input to compare");
        }
        Charset utf8 = Charset.forName("UTF-8");
        // Compares the UTF-8 bytes of both buffers; different lengths give false.
        return MessageDigest.isEqual(getInputValue().getBytes(utf8), other.getInputValue().getBytes(utf8));
    }

    private void insertCharacters(String characters) {
        // A key is taken whole or not at all. For example, with a limit of 6 and 5 typed, a
        // two-character key adds nothing and nobody is told.
        if (input.length() + characters.length() > passwordMaxLength) {
            return;
        }
        int before = input.length();
        // The buffer is updated before the visible text, so the delegator callback sees the new
        // length.
        input.append(characters);
        // A character still shown is masked before the next one goes in.
        maskShownCharacters();
        onInsertCharacters(characters);
        // In visible mode the new text shows, and a mask is scheduled. For example, typing a and
        // then b half a second later shows •b, and one second after b the text becomes ••.
        if (!isEncryptState()) {
            characterShown = true;
            handler.postDelayed(maskShown, LAST_CHARACTER_MILLIS);
        }
        if (delegator != null) {
            // Reports the old and new lengths, for example (2, 3) when one character is typed
            // after two.
            delegator.onTextChangeListener(before, input.length());
        }
    }

    private void deleteLastCharacter() {
        int before = input.length();
        // Overwritten first, then shortened; an empty buffer is left as it is.
        if (before > 0) {
            input.setCharAt(before - 1, '\0');
            input.setLength(before - 1);
        }
        // Called even on an empty buffer; it then finds no visible text to remove either.
        onLastCharacterDeleted();
        // The delegator hears only real deletions, such as (3, 2). A delete on empty input,
        // including each repeat of a held delete, is silent.
        if (before > 0 && delegator != null) {
            delegator.onTextChangeListener(before, before - 1);
        }
    }

    /** Replaces a briefly shown character (and all the visible text) with masks. */
    private void maskShownCharacters() {
        // Always cancels the pending mask, so a call from insertCharacters restarts the timer for
        // the newest character.
        handler.removeCallbacks(maskShown);
        if (characterShown) {
            characterShown = false;
            setText(masks(getText().length()));
            // setText puts the cursor back at the start, so the selection is moved to the end
            // again.
            setSelection(length());
        }
    }

    /**
     * Returns an empty string for a count of 0 or less.
     */
    private static String masks(int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            sb.append(MASK);
        }
        return sb.toString();
    }

    /**
     * Shows newly typed characters: a mask each, or the characters themselves while not in the
     * encrypt state (they are masked LAST_CHARACTER_MILLIS later).
     */
    public void onInsertCharacters(String insert) {
        // Appends to the Editable in place, and puts the cursor at the end so later appends and
        // deletes stay at the tail.
        if (isEncryptState()) {
            getText().append(masks(insert.length()));
        } else {
            getText().append(insert);
        }
        setSelection(length());
    }

    /** Removes the last shown character. */
    public void onLastCharacterDeleted() {
        // Edits only the visible text; callers update the buffer themselves. Nothing happens on
        // empty text.
        int length = getText().length();
        if (length > 0) {
            getText().delete(length - 1, length);
        }
    }

    // ---------------------------------------------------------------- keyboard

    /** Height of the keyboard in pixels. */
    public int getKeyBoardHeight() {
        // 240 dp in pixels for this context's density. The window height, the layout height and
        // the delegator callbacks all use it, so the three agree.
        return DisplayUtil.dpToPx(getContext(), 240);
    }

    public boolean isKeyBoardShowing() {
        return keyboardShowing;
    }

    /**
     * Shows the keyboard of the set type at the bottom of the screen, above the field's window
     * (or the activity's, for a field in no window).
     */
    public void showSecurityKeyBoard() {
        // Already showing: another touch-up does nothing.
        if (keyboardShowing) {
            return;
        }
        IBinder token = getWindowToken();
        if (token == null && getParent() != null) {
            // In a window that is not attached yet (a dialog just shown): show once it is.
            post(new Runnable() {
                @Override
                public void run() {
                    showSecurityKeyBoard();
                }
            });
            return;
        }
        if (token == null) {
            // A field with no parent falls back to the activity decor view's token. With no
            // Activity in the context chain, nothing shows.
            Activity activity = findActivity(getContext());
            if (activity == null) {
                return;
            }
            token = activity.getWindow().getDecorView().getWindowToken();
        }
        // A new keyboard view is built for every show, with the current key animation and a new
        // layout of config's type.
        keyboardView = new TouchKeyboardView(getContext());
        keyboardView.setBackgroundColor(SipKeyboardResources.keyColor);
        keyboardView.setKeyAnimation(keyAnimation);
        keyboardView.setModel(buildLayout(config.getType()));
        keyboardView.addListener(keyHandler);

        // Not focusable and not touch modal, so the field keeps focus and touches outside the
        // panel reach the windows behind it. FLAG_SECURE keeps the keyboard out of screenshots and
        // non-secure displays.
        int flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_SECURE;
        if (outSideDisappear) {
            flags |= WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
        }
        // Full width at the keyboard's height. As a panel, the window sits on the token's window,
        // and BOTTOM gravity puts it at the screen's lower edge.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, getKeyBoardHeight(),
                WindowManager.LayoutParams.TYPE_APPLICATION_PANEL, flags, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.BOTTOM;
        params.token = token;

        // The flag is set and the delegator told before addView, so beforeKeyboardShow sees
        // isKeyBoardShowing as true while the view is not yet on screen.
        keyboardShowing = true;
        onKeyboardShown();
        windowManager().addView(keyboardView, params);
    }

    public void hideSecurityKeyBoard() {
        if (!keyboardShowing) {
            return;
        }
        // State is cleared before removal, so a re-entrant hide returns at the guard.
        keyboardShowing = false;
        TouchKeyboardView view = keyboardView;
        keyboardView = null;
        // Stops a pending key repeat, so a held delete cannot fire after the keyboard is gone.
        view.handler.removeCallbacks(view.repeatTask);
        if (view.getParent() != null) {
            // Not removeViewImmediate: this may run inside the keyboard's own key event (done,
            // or a delegate that hides on the last character), and detaching the view there would
            // clear its listener list while it is being iterated.
            windowManager().removeView(view);
        }
        // The delegator is told after removal, with the same height that was given at show.
        onKeyboardDismiss();
    }

    private WindowManager windowManager() {
        return (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
    }

    private static Activity findActivity(Context context) {
        // Unwraps ContextWrapper layers, such as a themed context, until an Activity appears. A
        // base that is not a wrapper ends the search with null.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    private KeyboardLayout buildLayout(SIPKeyboardType type) {
        // The full display width in pixels, matching the window's MATCH_PARENT width.
        int width = getResources().getDisplayMetrics().widthPixels;
        int height = getKeyBoardHeight();
        KeyboardGeometry layout;
        // Any other type, including QWERT_KEYBOARD, gets the QWERTY geometry.
        switch (type) {
            case NUMBER_KEYBOARD:
                layout = KeyboardGeometry.createNumberLayout(width, height);
                break;
            case NUMBER_KEYBOARD_SWITCH:
                layout = KeyboardGeometry.createCompactNumberLayout(width, height);
                break;
            case SYMBOL_KEYBOARD:
                layout = KeyboardGeometry.createSymbolLayout(width, height);
                break;
            default:
                layout = KeyboardGeometry.createQwertyLayout(width, height);
                break;
        }
        if (drawables == null) {
            drawables = new KeyboardDrawables(getContext());
        }
        // KeyboardView measures itself as the model's width x height.
        KeyboardLayout model = new KeyboardLayout(layout.type, width, height,
                new KeyListBuilder(layout, drawables).createKeys());
        // The disorder is set on every new model built here, including those built for switches.
        model.setDisorder(config.getDisorder());
        return model;
    }

    private void switchKeyboard(SIPKeyboardType type) {
        // Hides any popup before the model is replaced, so the caps state resets on each switch.
        keyboardView.hidePopup();
        keyboardView.setModel(buildLayout(type));
    }

    /** Called before the keyboard shows; tells the delegator. */
    public void onKeyboardShown() {
        // Called before addView, with the height the window will have.
        if (delegator != null) {
            delegator.beforeKeyboardShow(this, getKeyBoardHeight());
        }
    }

    /** Called after the keyboard is hidden; tells the delegator. */
    public void onKeyboardDismiss() {
        if (delegator != null) {
            delegator.afterKeyboardHidden(this, getKeyBoardHeight());
        }
    }

    /** Called when the done key hid the keyboard; tells the delegator. */
    public void afterClickDown() {
        // Runs after hideSecurityKeyBoard, so afterKeyboardHidden always reaches the delegator
        // before afterClickDown.
        if (delegator != null) {
            delegator.afterClickDown(this);
        }
    }

    /**
     * The keyboard's key events. Delete acts when pressed and again on every repeat while held;
     * all other keys act when released. The caps state is the keyboard view's popup state.
     */
    private final class KeyHandler implements TouchKeyboardView.KeyListener {

        @Override
        public void onKeyActivated(KeyButton key, boolean popupVisible) {
            // The click plays for every key, including keys that type nothing, and only while the
            // keyboard view exists.
            if (config.isSound() && keyboardView != null) {
                keyboardView.playSoundEffect(SoundEffectConstants.CLICK);
            }
            // Delete acts on press, not on release, so holding it deletes at once and then again
            // on each repeat.
            if (key.getCode() == -3) {
                deleteLastCharacter();
            }
        }

        @Override
        public void onKeyRepeated(KeyButton key) {
            // The held key's repeat.
            if (key.getCode() == -3) {
                deleteLastCharacter();
            }
        }

        @Override
        public void onKeyCancelled(KeyButton key) {
            // A press slid off its key or was cancelled: it types nothing.
        }

        @Override
        public void onKeyReleased(KeyButton key, boolean popupVisible) {
            switch (key.getCode()) {
                case -1:
                    // Toggles the popup, which is the caps state: released with the popup visible,
                    // it hides it; otherwise it shows it.
                    if (popupVisible) {
                        keyboardView.hidePopup();
                    } else {
                        keyboardView.showPopup();
                    }
                    break;
                // -16, -17 and -2 rebuild the showing keyboard as compact number, QWERTY or
                // symbol. config's type is not changed, so the next show uses the set type again.
                case -16:
                    switchKeyboard(SIPKeyboardType.NUMBER_KEYBOARD_SWITCH);
                    break;
                case -17:
                    switchKeyboard(SIPKeyboardType.QWERT_KEYBOARD);
                    break;
                case -2:
                    switchKeyboard(SIPKeyboardType.SYMBOL_KEYBOARD);
                    break;
                case 10:
                    // keyboardView is null after this, and afterClickDown runs with the keyboard
                    // already gone.
                    hideSecurityKeyBoard();
                    afterClickDown();
                    break;
                default:
                    // Character keys; delete (-3) acted when pressed, the blank key (-18) does nothing.
                    if (key.getCode() >= 32) {
                        insertCharacters(key.getCode() == 32 ? " " : key.getOutputText(popupVisible));
                    }
                    break;
            }
        }

        @Override
        public void onTouch(MotionEvent event) {
            // ACTION_OUTSIDE arrives only when the window was created with
            // FLAG_WATCH_OUTSIDE_TOUCH, so hiding here needs outSideDisappear both at show and
            // now.
            if (outSideDisappear && event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                hideSecurityKeyBoard();
            }
        }
    }
}
