/*
 * Holds one keyboard's keys together with its pixel size and type. Lookups by key code or by touch
 * point scan the key list in order and return the first match or null. setDisorder records a
 * disorder mode and shuffles through ShuffleUtil, leaving keys whose codes are in
 * SPECIAL_KEY_CODES in place; reshuffle repeats the recorded mode, so setDisorder must first have
 * been given a non-null value. The label setters find a key by code and do nothing when it is
 * absent.
 */
package com.lorvatix.mobile.sipkeyboard;

import com.lorvatix.mobile.util.ShuffleUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class KeyboardLayout {
    // Key codes that keep their position when the keys are shuffled
    public static final Set<Integer> SPECIAL_KEY_CODES = new HashSet<Integer>(
            Arrays.asList(-3, 10, 32, -1, -2, -4, -17, -16, -18));

    /**
     * Matches on the key's current code, which KeyButton.swapWith can exchange between keys.
     */
    public static final ShuffleUtil.Matcher<KeyButton, Integer> KEY_CODE_MATCHER =
            new ShuffleUtil.Matcher<KeyButton, Integer>() {
                @Override
                public boolean matches(KeyButton view, Integer keyCode) {
                    return view.getCode() == keyCode;
                }
            };

    /**
     * Has a null type, zero size and an immutable empty list, so lookups on it return null.
     */
    public static final KeyboardLayout EMPTY = new KeyboardLayout(null, 0, 0, Collections.<KeyButton>emptyList());
    public final int width;
    public final int height;
    public final List<KeyButton> keys;
    /**
     * Filled once from the constructor's list so containsKey is a hash lookup; because KeyButton
     * does not override equals, it matches by identity.
     */
    public final Set<KeyButton> keySet = new HashSet<KeyButton>();
    public final SIPKeyboardType type;
    public DisorderType disorder;

    public KeyboardLayout(SIPKeyboardType type, int width, int height, List<KeyButton> keys) {
        this.width = width;
        this.height = height;
        this.keys = keys;
        this.type = type;
        this.keySet.addAll(keys);
    }

    public SIPKeyboardType getType() {
        return type;
    }

    public KeyButton findKeyByCode(final int keyCode) {
        for (KeyButton key : getKeys()) {
            if (key.getCode() == keyCode) {
                return key;
            }
        }
        return null;
    }

    public KeyButton findKeyAt(int x, int y) {
        for (KeyButton key : getKeys()) {
            if (key.getBounds().contains(x, y)) {
                return key;
            }
        }
        return null;
    }

    public void setDisorder(DisorderType disorder) {
        // A null mode is ignored and the previous mode is kept.
        if (disorder == null) {
            return;
        }
        this.disorder = disorder;
        applyDisorder(disorder);
    }

    public void setEnterLabel(String enterLabel) {
        KeyButton enterKey = findKeyByCode(10);
        if (enterKey == null) {
            return;
        }
        // The code-10 key's text is its output, which getOutputText returns unchanged.
        enterKey.setText(enterLabel);
    }

    public boolean containsKey(KeyButton keyButton) {
        return keySet.contains(keyButton);
    }

    public int getWidth() {
        return width;
    }

    private void applyDisorder(DisorderType type) {
        // NONE shuffles nothing. ONLY_DIGITAL acts only on NUMBER_KEYBOARD. ALL uses the counted
        // variant on QWERT_KEYBOARD and a plain shuffle on every other type.
        switch (type) {
            case ONLY_DIGITAL:
                if (this.type == SIPKeyboardType.NUMBER_KEYBOARD) {
                    ShuffleUtil.shuffle(keys, SPECIAL_KEY_CODES, KEY_CODE_MATCHER);
                }
                break;
            case ALL:
                if (this.type == SIPKeyboardType.QWERT_KEYBOARD) {
                    ShuffleUtil.shuffleWithCount(keys, SPECIAL_KEY_CODES, KEY_CODE_MATCHER, 10);
                } else {
                    ShuffleUtil.shuffle(keys, SPECIAL_KEY_CODES, KEY_CODE_MATCHER);
                }
                break;
        }
    }

    public void setSpaceLabel(String spaceLabel) {
        // Number keyboards keep their space key unchanged, and a null or empty label is ignored.
        if (type == SIPKeyboardType.NUMBER_KEYBOARD || spaceLabel == null || spaceLabel.equals("")) {
            return;
        }
        KeyButton space = findKeyByCode(32);
        if (space == null) {
            return;
        }
        // getDisplayLabel shows the shifted text unless the key is pressed with alt, so this
        // changes the visible label but not the output text.
        space.setShiftedText(spaceLabel);
    }

    public int getHeight() {
        return height;
    }

    public void setReturnLabel(String returnLabel) {
        KeyButton returnKey = findKeyByCode(-4);
        if (returnKey == null) {
            return;
        }
        returnKey.setText(returnLabel);
    }

    public void reshuffle() {
        applyDisorder(disorder);
    }

    public List<KeyButton> getKeys() {
        return keys;
    }
}
