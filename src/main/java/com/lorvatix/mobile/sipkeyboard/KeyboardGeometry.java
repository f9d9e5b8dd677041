/*
 * Bundles one keyboard's per-key arrays, scaled to a view size, with its SIPKeyboardType. Each
 * factory reads one KeyTables table: it scales x positions and widths by the view width and y
 * positions and heights by the view height, then takes that table's gap arrays.
 */
package com.lorvatix.mobile.sipkeyboard;

/**
 * 按键布局
 */
public class KeyboardGeometry {

    /**
     * All arrays below run parallel: entry i of each describes the same key. The constructor
     * stores the references it is given and does not copy them.
     */
    public final SIPKeyboardType type;
    /**
     * The factories pass a table's static keyCodes array itself, so all geometries of one table
     * share it, and writing an entry changes it for later layouts too. The float and gap arrays
     * are new for every call.
     */
    public final int[] keyCodes;
    public final float[] xs;
    public final float[] ys;
    public final float[] widths;
    public final float[] heights;
    public final int[] hGaps;
    public final int[] vGaps;

    public KeyboardGeometry(SIPKeyboardType type, int[] keyCodes, float[] xs, float[] ys, float[]
            widths, float[] heights, int[] hGaps, int[] vGaps) {

        this.type = type;
        this.keyCodes = keyCodes;
        this.xs = xs;
        this.ys = ys;
        this.widths = widths;
        this.heights = heights;
        this.hGaps = hGaps;
        this.vGaps = vGaps;
    }

    /**
     * x positions and widths scale with the view width, and y positions and heights with the view
     * height. The hGaps and vGaps slots take the results of computeHGaps(width) and
     * computeVGaps(height).
     */
    public static KeyboardGeometry createQwertyLayout(int width, int height) {
        // For 1080 by 600, 'q' at cell (0, 1) of the 20 by 5 grid becomes x 0, y 120, width 108,
        // height 120. Every gap is 13 pixels across and 18 down.
        return new KeyboardGeometry(SIPKeyboardType.QWERT_KEYBOARD, KeyTables.LetterKeys.keyCodes,
                KeyTables.scaleFloats(width, KeyTables.LetterKeys.columnOffsets),
                KeyTables.scaleFloats(height, KeyTables.LetterKeys.rowOffsets),
                KeyTables.scaleFloats(width, KeyTables.LetterKeys.keyWidths),
                KeyTables.scaleFloats(height, KeyTables.LetterKeys.keyHeights),
                KeyTables.LetterKeys.computeHGaps(width), KeyTables.LetterKeys.computeVGaps(height));
    }

    /**
     * Uses the DigitKeysAlt table. The hGaps and vGaps slots are computed with 0 instead of the
     * view size.
     */
    public static KeyboardGeometry createNumberLayout(int width, int height) {
        // Both gap sizes are 0, so Math.round fills hGaps and vGaps with zeros whatever the view
        // size. At width 1080, '0' gets x 270 and width 540.
        return new KeyboardGeometry(SIPKeyboardType.NUMBER_KEYBOARD, KeyTables.DigitKeysAlt.keyCodes,
                KeyTables.scaleFloats(width, KeyTables.DigitKeysAlt.columnOffsets),
                KeyTables.scaleFloats(height, KeyTables.DigitKeysAlt.rowOffsets),
                KeyTables.scaleFloats(width, KeyTables.DigitKeysAlt.keyWidths),
                KeyTables.scaleFloats(height, KeyTables.DigitKeysAlt.keyHeights),
                KeyTables.DigitKeysAlt.computeHGaps(0), KeyTables.DigitKeysAlt.computeVGaps(0));
    }

    /**
     * Same construction as the QWERTY layout, with the type set to SYMBOL_KEYBOARD.
     */
    public static KeyboardGeometry createSymbolLayout(int width, int height) {
        return new KeyboardGeometry(SIPKeyboardType.SYMBOL_KEYBOARD, KeyTables.SymbolKeys.keyCodes,
                KeyTables.scaleFloats(width, KeyTables.SymbolKeys.columnOffsets),
                KeyTables.scaleFloats(height, KeyTables.SymbolKeys.rowOffsets),
                KeyTables.scaleFloats(width, KeyTables.SymbolKeys.keyWidths),
                KeyTables.scaleFloats(height, KeyTables.SymbolKeys.keyHeights),
                KeyTables.SymbolKeys.computeHGaps(width), KeyTables.SymbolKeys.computeVGaps(height));
    }

    /**
     * Also typed NUMBER_KEYBOARD, so KeyListBuilder gives these keys the same drawables and hints
     * as createNumberLayout. Only the DigitKeys table differs.
     */
    public static KeyboardGeometry createCompactNumberLayout(int width, int height) {
        // Differs from createNumberLayout only in the corner key's code, -17 here, and likewise
        // has all-zero gaps.
        return new KeyboardGeometry(SIPKeyboardType.NUMBER_KEYBOARD, KeyTables.DigitKeys.keyCodes,
                KeyTables.scaleFloats(width, KeyTables.DigitKeys.columnOffsets),
                KeyTables.scaleFloats(height, KeyTables.DigitKeys.rowOffsets),
                KeyTables.scaleFloats(width, KeyTables.DigitKeys.keyWidths),
                KeyTables.scaleFloats(height, KeyTables.DigitKeys.keyHeights),
                KeyTables.DigitKeys.computeHGaps(0), KeyTables.DigitKeys.computeVGaps(0));
    }
}
