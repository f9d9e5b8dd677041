package bankstandin;

import java.io.IOException;
import java.net.ServerSocket;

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

    /** A pweb base address on this machine where nothing listens. */
    protected static String unreachablePwebUrl() throws IOException {
        // Port 0 asks the system for a free port; the socket is closed on return, so nothing
        // listens there.
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort() + "/pweb/";
        }
    }
}
