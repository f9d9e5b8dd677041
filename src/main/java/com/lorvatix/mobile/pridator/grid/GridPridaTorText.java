/*
 * Password field drawn as one row of gridNumber boxed cells, with each entered character centred
 * in its own cell. On each onDraw it reads the measured size, and prepareLayout recomputes the
 * cell width while nothing is entered; it then draws the border, the dividers and the characters.
 * drawDividers fills cellRects, which drawCharacters reads in the same pass, so that order must
 * hold. Typing and deleting arrive through superclass callbacks that edit the text directly, and
 * input, deletion, completion, keyboard and click events are reported to an optional delegator.
 */
package com.lorvatix.mobile.pridator.grid;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Parcelable;
import android.text.Editable;
import android.util.AttributeSet;

import com.lorvatix.mobile.pridator.PridaTorText;
import com.lorvatix.mobile.util.DisplayUtil;

public class GridPridaTorText extends PridaTorText {
    private static final int MAX_GRID_NUMBER = 10;
    private static final int MIN_GRID_NUMBER = 5;
    /**
     * Cell count, kept between MIN_GRID_NUMBER and MAX_GRID_NUMBER by updateCellSize, which resets
     * any other value to 6.
     */
    public int gridNumber = 6;
    public int textSize = 30;
    public int gridColor = Color.BLACK;
    public int nodeColor = Color.BLACK;
    public int gridRimWidth = 3;
    public int roundCornerX = 0;
    public int roundCornerY = 0;
    public int viewWidth;
    /**
     * Stays zero until updateCellSize runs on a measured view, and drawGrid draws nothing while it
     * is zero.
     */
    public int cellWidth;
    public int viewHeight;
    public int cellHeight;
    public Paint paint;
    public RectF borderRect;
    /**
     * Holds one inner rectangle per cell; drawDividers rebuilds them on every draw and
     * drawCharacters reads them.
     */
    public Rect[] cellRects;
    /**
     * Appended in place of the typed character while the superclass reports the encrypt state.
     */
    public String encryptChar = "\u2022";
    public GridPridaTorTextDelegator delegator;

    /**
     * Initialize the basic components
     */
    private void init() {
        // Drop system background
        setBackgroundDrawable(null);
        paint = new Paint();
        borderRect = new RectF();
        // Sized to gridNumber, and the superclass's maximum length is set to match; changing the
        // count therefore goes through init.
        cellRects = new Rect[gridNumber];
        super.setPasswordMaxLength(gridNumber);
        super.setLastCharacterShown(false);
    }

    /**
     * Draw the box
     */
    private void drawGrid(Canvas canvas) {
        if (cellWidth == 0 || cellHeight == 0) {
            return;
        }
        paint.setColor(gridColor);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(gridRimWidth);
        paint.setAntiAlias(true);
        paint.setColor(gridColor);
        drawBorder(canvas);
        drawDividers(canvas);
    }

    /**
     * Calculate the width of each box when modifying the box
     *
     */
    private void updateCellSize() {
        // An out-of-range count falls back to 6 and gets a matching cellRects array. Example:
        // viewWidth 603, gridRimWidth 3 and six cells give (603 - 3) / 6 = 100 px per cell, and
        // the integer division drops any remainder.
        if (gridNumber < MIN_GRID_NUMBER || gridNumber > MAX_GRID_NUMBER) {
            gridNumber = 6;
            cellRects = new Rect[gridNumber];
        }
        cellWidth = (viewWidth - gridRimWidth) / gridNumber;
        cellHeight = viewHeight;
    }

    /**
     * Description : draw character
     */
    private void drawEntries(Canvas canvas) {
        paint.setTextSize(DisplayUtil.dpToPx(getContext(), textSize));
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(nodeColor);
        paint.setStyle(Paint.Style.FILL);
        // Characters are drawn only while text exists and the superclass's input length does not
        // exceed the cell count.
        if (this.getInputLength() <= gridNumber && getText().length() > 0) {
            drawCharacters(canvas);
        }
    }

    /**
     * Draw the box border
     */
    private void drawBorder(Canvas canvas) {
        paint.setStyle(Paint.Style.STROKE);
        // Insets the border by gridRimWidth on every side.
        borderRect.top = borderRect.left = gridRimWidth;
        borderRect.right = viewWidth - gridRimWidth;
        borderRect.bottom = viewHeight - gridRimWidth;
        canvas.drawRoundRect(borderRect, roundCornerX, roundCornerY, paint);
    }

    /**
     * Recalculate the cells and clear the input while no text is shown
     *
     * @return Return false if the view has no size yet
     */
    private boolean prepareLayout() {
        if (viewWidth == 0 || viewHeight == 0) {
            return false;
        }
        // While text is present the cell size stays as last computed, so a resize during entry
        // keeps the old cells until the field is empty again.
        if (getText().length() > 0) {
            return true;
        }
        updateCellSize();
        clear();
        return true;
    }

    /**
     * Description : Draw character
     */
    private void drawCharacters(Canvas canvas) {
        String text = getText().toString();
        for (int i = 0; i < text.length(); ++i) {
            // cellRects[i] must already have been set by drawDividers in this draw pass.
            Rect rect = cellRects[i];
            String charStr = String.valueOf(text.charAt(i));
            Paint.FontMetrics fontMetrics = paint.getFontMetrics();
            float top = fontMetrics.top;
            float bottom = fontMetrics.bottom;
            // Centres the glyph vertically: FontMetrics.top is negative and bottom is positive, so
            // centerY 50, top -28 and bottom 8 give a baseline of 50 + 14 - 4 = 60.
            int baseLineY = (int) (rect.centerY() - top / 2 - bottom / 2);
            canvas.drawText(charStr, rect.centerX(), baseLineY, paint);
        }
    }

    /**
     * Draw the dividing line
     */
    private void drawDividers(Canvas canvas) {
        for (int i = 0; i < gridNumber; ++i) {
            // Cell i starts at cellWidth * i plus the rim inset; the first cell gets no divider
            // because the border already draws its left edge.
            int cellX = cellWidth * i;
            cellX += gridRimWidth;
            if (i != 0) {
                canvas.drawLine(cellX, gridRimWidth, cellX, viewHeight - gridRimWidth, paint);
            }
            // Trims half a rim width from each side: with cellWidth 100 and rim 3, cell 1 has
            // cellX 103 and runs from (int) 104.5 = 104 to (int) 201.5 = 201.
            cellRects[i] = new Rect((int) (cellX + gridRimWidth * 0.5f), gridRimWidth,
                    (int) (cellX + cellWidth - gridRimWidth * 0.5f), viewHeight - gridRimWidth);
        }
    }

    /**
     * Set the display character when inputting
     *
     * @param encryptChar The character displayed in place of the password, default to "\u2022"
     */
    public void setEncryptShowedCharacter(String encryptChar) {
        // Only characters appended after this call use the new mask, because onInsertCharacters
        // writes the mask into the text itself.
        this.encryptChar = encryptChar;
        invalidate();
    }

    /**
     * Set text size
     *
     * @param textSize Text size
     */
    public void setTextSize(int textSize) {
        this.textSize = textSize;
        invalidate();
    }

    /**
     * Setting rect color
     *
     * @param gridColor color
     */
    public void setGridColor(int gridColor) {
        this.gridColor = gridColor;
        invalidate();
    }

    /**
     * Setting character color
     *
     * @param nodeColor color
     */
    public void setNodeColor(int nodeColor) {
        this.nodeColor = nodeColor;
        invalidate();
    }

    /**
     * Set the line width
     *
     * @param gridRimWidth rect width
     */
    public void setGridRimWidth(int gridRimWidth) {
        this.gridRimWidth = gridRimWidth;
        invalidate();
    }

    /**
     * Setting the number of boxes
     */
    public void setGridNumber(int gridNumber) {
        // init reallocates the paint, the border and the cells, and updates the superclass's
        // maximum length.
        this.gridNumber = gridNumber;
        init();
    }

    /**
     * Setting the number of boxes
     *
     * @deprecated
     */
    @Deprecated
    public void setCirdNumber(int gridNumber) {
        setGridNumber(gridNumber);
    }

    /**
     * Setting rounded corners
     *
     * @param x X-axis radius
     * @param y Y-axis radius
     */
    public void setRoundCornerXY(int x, int y) {
        roundCornerX = x;
        roundCornerY = y;
        invalidate();
    }

    /**
     * @param gridRimWidth strokeWidth width
     * @see #setGridRimWidth(int)
     * @deprecated
     */
    @Deprecated
    public void setStorkeWidth(int gridRimWidth) {
        setGridRimWidth(gridRimWidth);
    }

    public void setGridPridaTorTextDelegator(GridPridaTorTextDelegator delegator) {
        this.delegator = delegator;
    }

    @Override
    public void clear() {
        // The early return also stops the call that prepareLayout makes inside onDraw from
        // invalidating the view while nothing is entered.
        if (getInputLength() == 0) {
            return;
        }
        super.clear();
        invalidate();
    }

    /**
     * Determine whether the keyboard is displayed
     */
    public boolean isShow() {
        return isKeyBoardShowing();
    }

    /**
     * @return Maximum number of boxes: 10
     */
    public static int getMaxGridNumber() {
        return MAX_GRID_NUMBER;
    }

    /**
     * @return Minimum number of cells: 5
     */
    public static int getMinGridNumber() {
        return MIN_GRID_NUMBER;
    }

    @Override
    public void onDraw(Canvas canvas) {
        viewWidth = getMeasuredWidth();
        viewHeight = getMeasuredHeight();
        if (prepareLayout()) {
            drawGrid(canvas);
            drawEntries(canvas);
        }
    }

    @Override
    public void onInsertCharacters(String insert) {
        Editable editable = getText();
        int length = editable.length();
        String content;
        // Input beyond gridNumber characters is dropped. With six cells and five already entered,
        // the sixth fills the grid, so onInputComplete fires before onTextSizeChange(INPUT).
        if (length < gridNumber) {
            if (isEncryptState()) {
                // In the encrypt state the text holds the mask character, not the typed one.
                content = String.format("%s%s", editable.toString(), encryptChar);
            } else {
                content = String.format("%s%s", editable.toString(), insert);
            }
            setText(content);
            if (length + 1 == gridNumber && delegator != null) {
                delegator.onInputComplete(this);
            }
            if (delegator != null) {
                delegator.onTextSizeChange(GridPridaTorStateType.INPUT);
            }
        }
    }

    @Override
    public void onLastCharacterDeleted() {
        Editable text = getText();
        int len = text.length();
        // Deleting from an empty field does nothing and sends no event.
        if (len > 0) {
            setText(text.toString().substring(0, len - 1));
            if (delegator != null) {
                delegator.onTextSizeChange(GridPridaTorStateType.DELETE);
            }
        }
    }

    @Override
    public void onKeyboardShown() {
        if (delegator != null) {
            delegator.beforeKeyboardShow(this, getKeyBoardHeight());
        }
    }

    @Override
    public void onKeyboardDismiss() {
        if (delegator != null) {
            delegator.afterKeyboardHidden(this, getKeyBoardHeight());
        }
    }

    public GridPridaTorText(Context context) {
        super(context);
        init();
    }

    public GridPridaTorText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(state);
        // Recomputes the cells from the last measured size and clears any entered input, so a
        // restored view starts with empty cells.
        updateCellSize();
        clear();
    }

    @Override
    public void afterClickDown() {
        if (delegator != null) {
            delegator.afterClickDown(this);
        }
    }
}
