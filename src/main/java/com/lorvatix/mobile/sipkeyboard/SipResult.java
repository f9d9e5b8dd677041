/*
 * Plain holder that pairs an encrypted input string with an encrypted random number, both set and
 * read through simple accessors.
 */
package com.lorvatix.mobile.sipkeyboard;

public class SipResult {

    public String encryptInput;

    public String encryptRandomNum;

    public void setEncryptRandomNum(String encryptRandomNum) {
        this.encryptRandomNum = encryptRandomNum;
    }

    public void setEncryptInput(String encryptInput) {
        this.encryptInput = encryptInput;
    }

    public String getEncryptInput() {
        return encryptInput;
    }

    public String getEncryptRandomNum() {
        return encryptRandomNum;
    }
}
