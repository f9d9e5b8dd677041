/*
 * Describes each soft keyboard as keys placed on a coarse grid of cells and turns that into
 * parallel arrays of fractions that callers scale to pixels. Each nested class builds its private
 * Table once, when the class is initialised, and exposes code, x, y, width and height arrays. In
 * every array, index i is the same key, in the order the keys were added. scaleFloats multiplies a
 * fraction array by a view size, and computeHGaps and computeVGaps give one equal pixel gap per
 * key. Character keys use their char value as code; for example, 'q' gives 113.
 */
package com.lorvatix.mobile.sipkeyboard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The key tables of the keyboards: for every key its code and its cell as fractions of the
 * keyboard's width (x, width) and height (y, height), and the gaps left between keys.
 */
public final class KeyTables {

    /**
     * Colour of the key labels (KeyListBuilder gives it to every key as its text colour): dark
     * grey, readable on all key backgrounds.
     */
    public static final int TEXT_COLOR = 0xFF222222;

    /** Gap between keys, as a fraction of the keyboard's width and height. */
    private static final float H_GAP = 0.012f;
    private static final float V_GAP = 0.03f;

    private KeyTables() {
    }

    /** Each fraction times size, in pixels. */
    public static float[] scaleFloats(int size, float[] fractions) {
        // Returns a new array on every call, so scaling never changes the static fraction arrays;
        // for example, 0.45 at size 1080 gives 486.0.
        float[] scaled = new float[fractions.length];
        for (int i = 0; i < fractions.length; i++) {
            scaled[i] = fractions[i] * size;
        }
        return scaled;
    }

    /**
     * One entry per key, all holding the same rounded value: a size of 1080 with H_GAP 0.012 gives
     * 12.96, rounded to 13, and a size of 0 gives all zeros.
     */
    private static int[] gaps(int count, int size, float fraction) {
        int[] gaps = new int[count];
        Arrays.fill(gaps, Math.round(size * fraction));
        return gaps;
    }

    /** Letters with a row of digits above them, shift, delete, switches, space and done. */
    public static final class LetterKeys {
        /**
         * A 20 by 5 grid with 42 keys. Every character key is two cells wide, so ten fill a row,
         * and the nine-key row starts one cell in, leaving one cell free on each side. Space (32)
         * covers columns 6 to 14, which gives x 0.3 and width 0.45.
         */
        private static final Table TABLE = new Table(20, 5)
                .chars("1234567890", 0, 0, 2)
                .chars("qwertyuiop", 0, 1, 2)
                .chars("asdfghjkl", 1, 2, 2)
                .key(-1, 0, 3, 3, 1).chars("zxcvbnm", 3, 3, 2).key(-3, 17, 3, 3, 1)
                .key(-16, 0, 4, 3, 1).key(-2, 3, 4, 3, 1).key(32, 6, 4, 9, 1).key(10, 15, 4, 5, 1);
        /**
         * These must stay below TABLE: static fields initialise in textual order, so moving them
         * above it would read a null TABLE.
         */
        public static final int[] keyCodes = TABLE.codes();
        public static final float[] columnOffsets = TABLE.xs();
        public static final float[] rowOffsets = TABLE.ys();
        public static final float[] keyWidths = TABLE.widths();
        public static final float[] keyHeights = TABLE.heights();

        public static int[] computeHGaps(int width) {
            return gaps(keyCodes.length, width, H_GAP);
        }

        public static int[] computeVGaps(int height) {
            return gaps(keyCodes.length, height, V_GAP);
        }
    }

    /** The printable ASCII symbols, with switches back to letters and digits, done and delete. */
    public static final class SymbolKeys {
        /**
         * The fourth row fills all 20 columns: three cells, two two-cell symbols, three cells,
         * then five cells each for 10 and -3. The escaped backslash and double quote are one key
         * each.
         */
        private static final Table TABLE = new Table(20, 4)
                .chars("!@#$%^&*()", 0, 0, 2)
                .chars("-_=+[]{}\\|", 0, 1, 2)
                .chars(";:'\",.<>/?", 0, 2, 2)
                .key(-17, 0, 3, 3, 1).chars("`~", 3, 3, 2).key(-16, 7, 3, 3, 1)
                .key(10, 10, 3, 5, 1).key(-3, 15, 3, 5, 1);
        public static final int[] keyCodes = TABLE.codes();
        public static final float[] columnOffsets = TABLE.xs();
        public static final float[] rowOffsets = TABLE.ys();
        public static final float[] keyWidths = TABLE.widths();
        public static final float[] keyHeights = TABLE.heights();

        public static int[] computeHGaps(int width) {
            return gaps(keyCodes.length, width, H_GAP);
        }

        public static int[] computeVGaps(int height) {
            return gaps(keyCodes.length, height, V_GAP);
        }
    }

    /** Digit pad that can switch back to letters (-17). */
    public static final class DigitKeys {
        /**
         * Only the corner key's code differs from DigitKeysAlt; all positions and sizes are
         * identical.
         */
        private static final Table TABLE = digitPad(-17);
        public static final int[] keyCodes = TABLE.codes();
        public static final float[] columnOffsets = TABLE.xs();
        public static final float[] rowOffsets = TABLE.ys();
        public static final float[] keyWidths = TABLE.widths();
        public static final float[] keyHeights = TABLE.heights();

        public static int[] computeHGaps(int width) {
            return gaps(keyCodes.length, width, H_GAP);
        }

        public static int[] computeVGaps(int height) {
            return gaps(keyCodes.length, height, V_GAP);
        }
    }

    /** Digit pad only, with a blank key (-18) where the other pad has its switch. */
    public static final class DigitKeysAlt {
        private static final Table TABLE = digitPad(-18);
        public static final int[] keyCodes = TABLE.codes();
        public static final float[] columnOffsets = TABLE.xs();
        public static final float[] rowOffsets = TABLE.ys();
        public static final float[] keyWidths = TABLE.widths();
        public static final float[] keyHeights = TABLE.heights();

        public static int[] computeHGaps(int width) {
            return gaps(keyCodes.length, width, H_GAP);
        }

        public static int[] computeVGaps(int height) {
            return gaps(keyCodes.length, height, V_GAP);
        }
    }

    /** 1-9 in three rows, then corner key, 0 (two cells wide); delete and done fill the right column. */
    private static Table digitPad(int cornerCode) {
        // On the 4 by 4 grid, -3 fills column 3 for rows 0 and 1, and 10 fills it for rows 2 and
        // 3. '0' adds code 48 at x 0.25 with width 0.5, for thirteen keys in all.
        return new Table(4, 4)
                .chars("123", 0, 0, 1).key(-3, 3, 0, 1, 2)
                .chars("456", 0, 1, 1)
                .chars("789", 0, 2, 1).key(10, 3, 2, 1, 2)
                .key(cornerCode, 0, 3, 1, 1).key('0', 1, 3, 2, 1);
    }

    /** Keys placed on a grid of columns x rows cells. */
    private static final class Table {
        private final int columns;
        private final int rows;
        /**
         * Each entry is {code, column, row, columnSpan, rowSpan}; fractions reads fields 1 to 4 by
         * these positions, so the order must not change.
         */
        private final List<int[]> keys = new ArrayList<int[]>();

        Table(int columns, int rows) {
            this.columns = columns;
            this.rows = rows;
        }

        /**
         * Returns this so a table reads as one chained expression; nothing here checks that keys
         * stay inside the grid or don't overlap.
         */
        Table key(int code, int column, int row, int columnSpan, int rowSpan) {
            keys.add(new int[]{code, column, row, columnSpan, rowSpan});
            return this;
        }

        /** One key per character, side by side from column on, each span cells wide. */
        Table chars(String chars, int column, int row, int span) {
            for (int i = 0; i < chars.length(); i++) {
                // Key i starts at column + i * span: chars("asdfghjkl", 1, 2, 2) puts 'a' at
                // column 1 and 'l' at column 17.
                key(chars.charAt(i), column + i * span, row, span, 1);
            }
            return this;
        }

        int[] codes() {
            int[] codes = new int[keys.size()];
            for (int i = 0; i < codes.length; i++) {
                codes[i] = keys.get(i)[0];
            }
            return codes;
        }

        /**
         * Divides in float, so column 3 of 20 gives 0.15 rather than the 0 of integer division.
         */
        private float[] fractions(int field, int cells) {
            float[] values = new float[keys.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = keys.get(i)[field] / (float) cells;
            }
            return values;
        }

        float[] xs() {
            return fractions(1, columns);
        }

        float[] ys() {
            return fractions(2, rows);
        }

        float[] widths() {
            return fractions(3, columns);
        }

        float[] heights() {
            return fractions(4, rows);
        }
    }
}
