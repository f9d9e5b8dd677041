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
        return new KeyboardGeometry(SIPKeyboardType.QWERT_KEYBOARD, DensityUtils.LetterKeys.keyCodes,
                DensityUtils.scaleFloats(width, DensityUtils.LetterKeys.columnOffsets),
                DensityUtils.scaleFloats(height, DensityUtils.LetterKeys.rowOffsets),
                DensityUtils.scaleFloats(width, DensityUtils.LetterKeys.keyWidths),
                DensityUtils.scaleFloats(height, DensityUtils.LetterKeys.keyHeights),
                DensityUtils.LetterKeys.computeHGaps(width), DensityUtils.LetterKeys.computeVGaps(height));
    }

    /**
     * Uses the DigitKeysAlt table. The hGaps and vGaps slots are computed with 0 instead of the
     * view size.
     */
    public static KeyboardGeometry createNumberLayout(int width, int height) {
        return new KeyboardGeometry(SIPKeyboardType.NUMBER_KEYBOARD, DensityUtils.DigitKeysAlt.keyCodes,
                DensityUtils.scaleFloats(width, DensityUtils.DigitKeysAlt.columnOffsets),
                DensityUtils.scaleFloats(height, DensityUtils.DigitKeysAlt.rowOffsets),
                DensityUtils.scaleFloats(width, DensityUtils.DigitKeysAlt.keyWidths),
                DensityUtils.scaleFloats(height, DensityUtils.DigitKeysAlt.keyHeights),
                DensityUtils.DigitKeysAlt.computeHGaps(0), DensityUtils.DigitKeysAlt.computeVGaps(0));
    }

    /**
     * Same construction as the QWERTY layout, with the type set to SYMBOL_KEYBOARD.
     */
    public static KeyboardGeometry createSymbolLayout(int width, int height) {
        return new KeyboardGeometry(SIPKeyboardType.SYMBOL_KEYBOARD, DensityUtils.SymbolKeys.keyCodes,
                DensityUtils.scaleFloats(width, DensityUtils.SymbolKeys.columnOffsets),
                DensityUtils.scaleFloats(height, DensityUtils.SymbolKeys.rowOffsets),
                DensityUtils.scaleFloats(width, DensityUtils.SymbolKeys.keyWidths),
                DensityUtils.scaleFloats(height, DensityUtils.SymbolKeys.keyHeights),
                DensityUtils.SymbolKeys.computeHGaps(width), DensityUtils.SymbolKeys.computeVGaps(height));
    }

    /**
     * Also typed NUMBER_KEYBOARD, so KeyListBuilder gives these keys the same drawables and hints
     * as createNumberLayout. Only the DigitKeys table differs.
     */
    public static KeyboardGeometry createCompactNumberLayout(int width, int height) {
        return new KeyboardGeometry(SIPKeyboardType.NUMBER_KEYBOARD, DensityUtils.DigitKeys.keyCodes,
                DensityUtils.scaleFloats(width, DensityUtils.DigitKeys.columnOffsets),
                DensityUtils.scaleFloats(height, DensityUtils.DigitKeys.rowOffsets),
                DensityUtils.scaleFloats(width, DensityUtils.DigitKeys.keyWidths),
                DensityUtils.scaleFloats(height, DensityUtils.DigitKeys.keyHeights),
                DensityUtils.DigitKeys.computeHGaps(0), DensityUtils.DigitKeys.computeVGaps(0));
    }
}
