/*
 * Tests the communication controller against FakeEarbuds. The last constructor argument is true in
 * the BLE test and false in the SPP test. The tests check the UserInfo carried by the connected
 * broadcast, refusing a pair with another serial, communicator calls reaching the buds, failing
 * GATT writes, and BleCentralTransport connecting again after cleanup. Communicator calls wait for
 * the buds' replies, so they run on a worker thread while the test thread drains the main looper.
 */
package com.garlelor.earincontrolandroid.communication.garlelor;

import android.bluetooth.BluetoothAdapter;

import com.garlelor.earincontrolandroid.AppTestCase;
import com.garlelor.earincontrolandroid.Manager;
import com.garlelor.earincontrolandroid.communication.garlelor.transports.AbstractTransport;
import com.garlelor.earincontrolandroid.communication.garlelor.transports.BleCentralTransport;
import com.garlelor.earincontrolandroid.communication.garlelor.transports.TransportDelegate;
import com.garlelor.earincontrolandroid.models.BudBalanceData;
import com.garlelor.earincontrolandroid.models.PeerConfigurationData;
import com.garlelor.earincontrolandroid.models.UserInfo;
import com.garlelor.earincontrolandroid.stubs.FakeEarbuds;

import org.junit.Test;

import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

public class GarlelorCommunicationControllerTest extends AppTestCase {

    /**
     * Runs the calls on a worker thread, as the app does, while the main looper runs.
     */
    private static <T> T offMainThread(Callable<T> calls) throws Exception {
        // A FutureTask returns an exception thrown on the worker from get, wrapped in
        // ExecutionException; the failed-write test relies on this.
        final FutureTask<T> task = new FutureTask<>(calls);
        new Thread(task).start();
        // The test thread keeps draining the main looper while the worker runs, with up to 20 s
        // for the whole batch.
        idleUntil("the calls", task::isDone, 20000);
        return task.get();
    }

    @Test
    public void connectsOverBleAndReadsThePair() throws Exception {
        FakeEarbuds buds = new FakeEarbuds("00:11:22:33:44:55", "Garlelor L", "123456", true);
        buds.setBalance(-3, 0);
        UserInfo info = connect(buds, "123456");
        // The bounds are not set by this test, so -9 and 9 are the bounds the buds report
        // themselves.
        assertEquals(-9, info.getBalanceBoundMin());
        assertEquals(9, info.getBalanceBoundMax());
        assertEquals(-3, info.getBalanceLeft());
        assertTrue(info.getIsPeerConnected());
        assertTrue(info.getIsLeft());
        // The controller's current peripheral must be the advertised device.
        assertEquals("00:11:22:33:44:55", Manager.getSharedManager().getGarlelorCommunicationController().currentPeripheral.peripheral.getAddress());
    }

    @Test
    public void connectsOverSppAndLosesThePairWhenItDrops() throws Exception {
        FakeEarbuds buds = new FakeEarbuds("00:11:22:33:44:66", "Garlelor R", "654321", false);
        buds.setLeft(false);
        // setLeft(false) shows up as getIsLeft false in the connected UserInfo.
        assertFalse(connect(buds, "654321").getIsLeft());

        final GarlelorCommunicationController controller = Manager.getSharedManager().getGarlelorCommunicationController();
        // The name is the one given to the FakeEarbuds constructor, read through the communicator
        // off the main thread.
        assertEquals("Garlelor R", offMainThread(() -> controller.getConnectedCommunicator().getCustomName()));
        buds.dropConnection();
        // Dropping the link must clear the connected communicator within 5 s.
        idleUntil("the disconnect", () -> controller.getConnectedCommunicator() == null, 5000);
    }

    @Test
    public void doesNotKeepAPairWithAnotherSerial() throws Exception {
        FakeEarbuds other = new FakeEarbuds("00:11:22:33:44:77", "Garlelor L", "999999", true);
        other.advertise();
        Manager.getSharedManager().setSerialNumber("123456");
        // The serial query arrives at least twice, and the bounds query never follows. This shows
        // the app kept checking serials without going on with this pair.
        idleUntil("the serial read twice", () -> Collections.frequency(other.received(), "GET SERIAL[]") >= 2, 10000);
        assertFalse(other.received().contains("GET VOL TRIM BOUNDS[]"));

        // Bluetooth off ends the search
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // Gives the controller time to react to Bluetooth going off; afterwards no peripheral is
        // kept.
        Thread.sleep(200);
        assertNull(Manager.getSharedManager().getGarlelorCommunicationController().currentPeripheral);
    }

    @Test
    public void communicatorCallsReachThePair() throws Exception {
        final FakeEarbuds buds = new FakeEarbuds("00:11:22:33:44:55", "Garlelor L", "123456", true);
        // Bass boost and the sub-woofer bypassed
        buds.setAudioEnhancement(0x0880);
        connect(buds, "123456");
        final GarlelorCommunicator communicator = Manager.getSharedManager().getGarlelorCommunicationController().getConnectedCommunicator();
        offMainThread(() -> {
            assertEquals("123456", communicator.getSerial());
            // Colons are removed before comparing, so only the hex digits of the address have to
            // match.
            assertEquals("001122334455", communicator.getAddress().replace(":", ""));
            // The enhancement value set before connecting reads as bass boost off. After
            // setBassBoost(true), the final check expects the buds to have received the value
            // 2048.
            assertFalse(communicator.getBassBoost());
            communicator.setBassBoost(true);
            assertTrue(communicator.getBassBoost());
            BudBalanceData balance = new BudBalanceData();
            balance.setLeft(0);
            balance.setRight(-4);
            // -4 lies within the reported bounds and is read back through getBalance.
            communicator.setBalance(balance);
            assertEquals(-4, communicator.getBalance().getRight());
            balance.setRight(-20);
            // -20 lies outside the bounds of -9 to 9 reported by the buds, so setBalance must
            // throw.
            try {
                communicator.setBalance(balance);
                fail("A balance out of bounds is refused");
            } catch (Exception expected) {
            }
            PeerConfigurationData peer = communicator.getPeerConfiguration();
            assertTrue(peer.getIsLeft());
            assertTrue(communicator.getPeerConnected());
            // The result is not checked; the call only has to complete.
            communicator.getNameForRemoteAddress(peer.getRemoteBudAddress());
            communicator.doUnpairAll();
            communicator.doReconnectAll();
            communicator.doStreamPlay();
            communicator.doStreamPause();
            communicator.doStreamNext();
            communicator.doStreamPrevious();
            communicator.doStreamStop();
            communicator.setCustomName("Kitchen");
            communicator.doResetCustomName();
            return null;
        });
        // Every command must appear in what the buds received, in its wire form: the command name
        // followed by its argument in brackets.
        assertTrue(buds.received().containsAll(java.util.Arrays.asList("SET AUDIO ENHANCEMENT[2048]", "DO UNPAIR ALL[]",
                "DO RECONNECT ALL[]", "DO STREAM PLAY[]", "DO STREAM PAUSE[]", "DO STREAM NEXT[]", "DO STREAM PREVIOUS[]",
                "DO STREAM STOP[]", "SET NAME[Kitchen]", "DO NAME RESET[]")));
        // After the name is set and then reset, the buds report the name given to their
        // constructor.
        assertEquals("Garlelor L", buds.getName());
    }

    @Test
    public void failedGattWritesEndInAFailureAndNotAHang() throws Exception {
        FakeEarbuds buds = new FakeEarbuds("00:11:22:33:44:55", "Garlelor L", "123456", true);
        // Enabling notifications fails once: the app tries the pair again
        buds.failNextWrite();
        connect(buds, "123456");

        // A request whose write fails ends in an error, and the pair is lost
        GarlelorCommunicationController controller = Manager.getSharedManager().getGarlelorCommunicationController();
        final GarlelorCommunicator communicator = controller.getConnectedCommunicator();
        // Armed after connecting, so the failed write is the one that carries the serial request.
        buds.failNextWrite();
        try {
            // The worker's exception comes back wrapped in ExecutionException by FutureTask.get.
            offMainThread(communicator::getSerial);
            fail("A failed write must not read a serial");
        } catch (ExecutionException expected) {
        }
        assertNull(controller.getConnectedCommunicator());
    }

    @Test
    public void bleTransportConnectsAgainAfterItsCleanup() throws Exception {
        FakeEarbuds buds = new FakeEarbuds("00:11:22:33:44:55", "Garlelor L", "123456", true);
        final int[] connected = new int[1];
        // Drives the transport directly, without the controller. The delegate only counts
        // transportConnected calls.
        BleCentralTransport transport = new BleCentralTransport();
        transport.setDelegate(new TransportDelegate() {
            public void transportConnected(AbstractTransport transport) {
                connected[0]++;
            }

            public void transportDisconnected(AbstractTransport transport) {
            }

            public void transportFailedToConnected(AbstractTransport transport, Exception causedBy) {
            }

            public void transportReceivedData(AbstractTransport transport, byte[] data) {
            }
        });
        transport.connectTransport(buds.getDevice());
        idleUntil("the connection", () -> connected[0] == 1, 5000);
        // Cleanup must drop the link, as seen by the buds, and leave the transport able to connect
        // again, which the second count checks.
        transport.cleanupTransport();
        idleUntil("the cleanup", () -> !buds.isConnected(), 5000);
        transport.connectTransport(buds.getDevice());
        idleUntil("the second connection", () -> connected[0] == 2, 5000);
    }
}
