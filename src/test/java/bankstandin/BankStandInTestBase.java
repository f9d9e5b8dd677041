package bankstandin;

import org.junit.AfterClass;
import org.junit.BeforeClass;

/** Test classes that talk to the bank stand-in: one server for the class, started before its tests. */
public abstract class BankStandInTestBase {

    protected static BankServer bank;

    @BeforeClass
    public static void startBank() throws Exception {
        bank = BankServer.start();
    }

    @AfterClass
    public static void stopBank() {
        bank.stop();
    }
}
