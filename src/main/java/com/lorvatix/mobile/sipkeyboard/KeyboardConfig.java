/*
 * Holds the settings of one keyboard session as public mutable fields with getters and setters,
 * and implements Parcelable so an instance can be written to a Parcel and rebuilt. writeToParcel
 * and the private Parcel constructor must handle the same fields in the same order and with the
 * same types. CREATOR ties that constructor to the Android framework. Enums travel as their
 * ordinal, with -1 for null, so writer and reader need the same enum constant order.
 */
package com.lorvatix.mobile.sipkeyboard;

import android.os.Parcel;
import android.os.Parcelable;

public class KeyboardConfig implements Parcelable {

    /**
     * A new instance is enabled, with opacity 100, one column, no flags, vibrate, sound and beep
     * off, DisorderType.NONE, not shuffled and QWERT_KEYBOARD; the String fields start as null.
     */
    public String title = null;// 标题
    public boolean enabled = true;
    public String hint;
    public int paddingLeft = 0;
    /** 透明度*/
    public int opacity = 100;
    /**
     * Neither this field nor setColumnCount checks the range; any int, including zero or a
     * negative value, is stored and parcelled as is.
     */
    public int columnCount = 1;
    public int flags = 0;
    public boolean vibrate = false;
    public boolean sound = false;
    public boolean beep = false;
    public DisorderType disorder = DisorderType.NONE;
    public boolean shuffled = false;
    public SIPKeyboardType type = SIPKeyboardType.QWERT_KEYBOARD;
    public String inputText;
    public String subtitle;
    public String footer;

    public DisorderType getDisorder() {
        return disorder;
    }

    /**
     * 透明度
     */
    public void setOpacity(int opacity) {
        this.opacity = opacity;
    }

    public void setDisorder(DisorderType disorder) {
        this.disorder = disorder;
    }

    public void setType(SIPKeyboardType type) {
        this.type = type;
    }

    public void setInputText(String inputText) {
        this.inputText = inputText;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getInputText() {
        return inputText;
    }

    public void setPaddingLeft(int paddingLeft) {
        this.paddingLeft = paddingLeft;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public void setVibrate(boolean vibrate) {
        this.vibrate = vibrate;
    }

    public SIPKeyboardType getType() {
        return type;
    }

    public void setColumnCount(int columnCount) {
        this.columnCount = columnCount;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSound(boolean sound) {
        this.sound = sound;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setBeep(boolean beep) {
        this.beep = beep;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Returns 0 because none of the written fields is a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public String getHint() {
        return hint;
    }

    public void setFooter(String footer) {
        this.footer = footer;
    }

    public void setShuffled(boolean shuffled) {
        this.shuffled = shuffled;
    }

    public KeyboardConfig() {
    }

    public String getTitle() {
        return title;
    }

    public int getOpacity() {
        return opacity;
    }

    public int getPaddingLeft() {
        return paddingLeft;
    }

    public int getColumnCount() {
        return columnCount;
    }

    public int getFlags() {
        return flags;
    }

    public boolean isVibrate() {
        return vibrate;
    }

    public boolean isSound() {
        return sound;
    }

    public boolean isBeep() {
        return beep;
    }

    public boolean isShuffled() {
        return shuffled;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getFooter() {
        return footer;
    }

    /**
     * The flags parameter shadows the field, so this.flags writes the field's value, not the
     * parcel flags. Each boolean goes as one byte, 1 or 0, and a null String is written in a way
     * readString gives back as null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte(this.enabled ? (byte) 1 : (byte) 0);
        dest.writeString(this.title);
        dest.writeString(this.hint);
        dest.writeInt(this.paddingLeft);
        dest.writeInt(this.opacity);
        dest.writeInt(this.columnCount);
        dest.writeInt(this.flags);
        dest.writeByte(this.vibrate ? (byte) 1 : (byte) 0);
        dest.writeByte(this.sound ? (byte) 1 : (byte) 0);
        dest.writeByte(this.beep ? (byte) 1 : (byte) 0);
        // A null disorder is written as -1 and read back as null; any other value is written as
        // its ordinal.
        dest.writeInt(this.disorder == null ? -1 : this.disorder.ordinal());
        dest.writeByte(this.shuffled ? (byte) 1 : (byte) 0);
        dest.writeInt(this.type == null ? -1 : this.type.ordinal());
        dest.writeString(this.inputText);
        dest.writeString(this.subtitle);
        dest.writeString(this.footer);
    }

    /**
     * Reads fields in exactly the order writeToParcel wrote them; a change to one method must be
     * mirrored in the other, or every later field is read from the wrong position.
     */
    private KeyboardConfig(Parcel in) {
        this.enabled = in.readByte() != 0;
        this.title = in.readString();
        this.hint = in.readString();
        this.paddingLeft = in.readInt();
        this.opacity = in.readInt();
        this.columnCount = in.readInt();
        this.flags = in.readInt();
        this.vibrate = in.readByte() != 0;
        this.sound = in.readByte() != 0;
        this.beep = in.readByte() != 0;
        int tmpDisorder = in.readInt();
        // An ordinal outside DisorderType.values() throws ArrayIndexOutOfBoundsException, so the
        // parcel must come from code with the same enum constants.
        this.disorder = tmpDisorder == -1 ? null : DisorderType.values()[tmpDisorder];
        this.shuffled = in.readByte() != 0;
        int tmpType = in.readInt();
        this.type = tmpType == -1 ? null : SIPKeyboardType.values()[tmpType];
        this.inputText = in.readString();
        this.subtitle = in.readString();
        this.footer = in.readString();
    }

    /**
     * Used by the framework to rebuild instances from a Parcel and to allocate typed arrays of
     * them.
     */
    public static final Parcelable.Creator<KeyboardConfig> CREATOR = new Parcelable
            .Creator<KeyboardConfig>() {
        public KeyboardConfig createFromParcel(Parcel source) {
            return new KeyboardConfig(source);
        }

        public KeyboardConfig[] newArray(int size) {
            return new KeyboardConfig[size];
        }
    };
}
