/*
 * Part of the bank server stand-in (see BankServer): an error answer, sent as
 * {"ReturnCode": code, "ReturnMessage": message}.
 */
package bankstandin;

public class BankError extends Exception {

    public final String code;

    public BankError(String code, String message) {
        super(message);
        this.code = code;
    }
}
