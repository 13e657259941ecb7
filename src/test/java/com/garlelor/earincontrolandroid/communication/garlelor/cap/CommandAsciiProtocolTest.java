/*
 * Exercises CommandAsciiProtocol without Bluetooth. A ByteProtocolBody records each request, and
 * deviceAnswering feeds canned packets straight back into addResponseData from inside the send.
 * Messages are written as NAME[data] followed by an optional comment and a semicolon, sometimes
 * with CR LF. A reply named like the request answers it, and other messages reach the delegate as
 * events. The tests cover replies split over packets or sharing one, failure comments, concurrent
 * callers, timeouts and battery broadcasts through GarlelorCommunicator.
 */
package com.garlelor.earincontrolandroid.communication.garlelor.cap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.garlelor.earincontrolandroid.AppTestCase;
import com.garlelor.earincontrolandroid.GarlelorControlApplication;
import com.garlelor.earincontrolandroid.communication.garlelor.GarlelorCommunicator;
import com.garlelor.earincontrolandroid.models.BatteryReading;
import com.garlelor.earincontrolandroid.utils.patterns.protocol.ByteProtocolBody;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeoutException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

public class CommandAsciiProtocolTest extends AppTestCase {

    /**
     * Records every request written, in order, across all the protocols one test builds.
     */
    private final List<String> sent = new ArrayList<>();
    /**
     * Records delegate events as preamble|data|ending, plus any exception from the device thread
     * in the threaded test.
     */
    private final List<String> events = new ArrayList<>();

    /**
     * A protocol whose device answers every request with the given packets.
     */
    private CommandAsciiProtocol deviceAnswering(final String... packets) {
        // A one-element array lets the body, which is created before the protocol, reach it.
        final CommandAsciiProtocol[] protocol = new CommandAsciiProtocol[1];
        protocol[0] = new CommandAsciiProtocol("test", new ByteProtocolBody() {
            @Override
            public void sendByteProtocolData(String identity, byte[] data) throws Exception {
                sent.add(new String(data));
                for (String packet : packets) {
                    // Replies are fed synchronously while inquire is still sending, so the
                    // protocol must accept an answer that arrives this early.
                    protocol[0].addResponseData(packet.getBytes());
                }
            }
        });
        protocol[0].setDelegate(new CommandAsciiProtocolDelegate() {
            @Override
            public void parsedCommandAsciiProtocolEvent(String preamble, byte[] binaryData, String ending) {
                events.add(preamble + "|" + new String(binaryData) + "|" + ending);
            }
        });
        return protocol[0];
    }

    @Test
    public void repliesSplitOverPacketsOrSharingOneAreMatchedToTheirInquiries() throws Exception {
        // The three packets join into GET SERIAL[AB[1]2]OK; so the data does not end at the first
        // closing bracket, and the nested [1] stays part of the answer AB[1]2.
        CommandAsciiProtocol protocol = deviceAnswering("GET SER", "IAL[AB[1]", "2]OK;\r\n");
        assertEquals("AB[1]2", new String(protocol.inquire("GET SERIAL")));
        // The request's wire form is the name, the bracketed data (empty here) and a semicolon.
        assertEquals("GET SERIAL[];", sent.get(0));

        // The battery line ahead of the answer in the same packet becomes an event. The SET NAME
        // part that follows answers the inquiry.
        protocol = deviceAnswering("BATTERY READING[1,3700,50];\r\nSET NAME[Living room];");
        assertEquals("Living room", new String(protocol.inquire("SET NAME", "Living room".getBytes())));
        assertEquals("SET NAME[Living room];", sent.get(1));
        // The ending is empty because nothing follows the battery line's closing bracket.
        assertEquals("[BATTERY READING|1,3700,50|]", events.toString());
    }

    @Test
    public void failedReplyHandsItsCommentToTheCaller() throws Exception {
        // The text after the brackets, OUT OF RANGE, is the failure comment that must reach the
        // exception message.
        CommandAsciiProtocol protocol = deviceAnswering("SET VOL TRIM[]OUT OF RANGE;");
        try {
            protocol.inquire("SET VOL TRIM", "-20,0".getBytes());
            fail("A failed reply must throw");
        } catch (Exception x) {
            assertTrue(x.getMessage(), x.getMessage().contains("OUT OF RANGE"));
        }
    }

    @Test
    public void inquiriesFromSeveralThreadsAreEachAnswered() throws Exception {
        // The device answers each request on one receiving thread, with "ok" as its data
        final LinkedBlockingQueue<String> requests = new LinkedBlockingQueue<>();
        // The body only queues requests, and a separate thread answers them, so replies arrive on
        // a thread other than the caller's.
        final CommandAsciiProtocol protocol = new CommandAsciiProtocol("test", (identity, data) -> requests.add(new String(data)));
        Thread device = new Thread(() -> {
            while (true) {
                try {
                    // Rewrites CMDn[]; as CMDn[ok]; so each answer carries its own command name
                    // and the data "ok".
                    protocol.addResponseData(requests.take().replace("[]", "[ok]").getBytes());
                } catch (Exception x) {
                    events.add(x.toString());
                }
            }
        });
        device.setDaemon(true);
        device.start();
        // Four callers each send 300 inquiries, 1200 in all. Each must get its answer within 1 s.
        ExecutorService callers = Executors.newFixedThreadPool(4);
        List<Future<Object>> calls = new ArrayList<>();
        for (int caller = 0; caller < 4; caller++) {
            final String command = "CMD" + caller;
            calls.add(callers.submit(() -> {
                for (int i = 0; i < 300; i++) {
                    assertEquals("ok", new String(protocol.inquire(command, 1000L)));
                }
                return null;
            }));
        }
        for (Future<Object> call : calls) {
            call.get();
        }
        callers.shutdown();
        // The device thread recorded no exception from addResponseData.
        assertEquals("[]", events.toString());
    }

    @Test(expected = TimeoutException.class)
    public void unansweredInquiryTimesOut() throws Exception {
        // No packets are given, so nothing answers and the 100 ms limit ends in a
        // TimeoutException.
        deviceAnswering().inquire("DO VOL +", 100L);
    }

    @Test
    public void unknownMessagesAreEventsAndBatteryReadingsAreBroadcast() throws Exception {
        CommandAsciiProtocol protocol = deviceAnswering();
        // A message that matches no pending inquiry is passed to the delegate.
        protocol.addResponseData("UNKNOWN COMMAND[FOO];".getBytes());
        assertEquals("[UNKNOWN COMMAND|FOO|]", events.toString());

        final List<Intent> broadcasts = new ArrayList<>();
        LocalBroadcastManager.getInstance(GarlelorControlApplication.getInstance()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter(GarlelorCommunicator.INTENT_COMM_EVENT));
        // The communicator is not kept. Constructing it on the protocol is enough for the battery
        // readings below to be broadcast.
        new GarlelorCommunicator(protocol);
        protocol.addResponseData("BATTERY READING[1,3700,50];BATTERY READING[0, 1200, 10];".getBytes());
        // Local broadcasts are delivered through the main looper, so it is drained before
        // counting.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, broadcasts.size());
        assertEquals("BATTERY READING", broadcasts.get(0).getStringExtra(GarlelorCommunicator.INTENT_EXTRAS_EVENT_NAME));
        BatteryReading local = broadcasts.get(0).getParcelableExtra(GarlelorCommunicator.INTENT_EXTRAS_EVENT_PAYLOAD);
        assertTrue(local.getIsLocal());
        // The local reading reports 50 %, the same value as its third field.
        assertEquals(50, local.getConvertedCapacityPercentage());
        BatteryReading peer = broadcasts.get(1).getParcelableExtra(GarlelorCommunicator.INTENT_EXTRAS_EVENT_PAYLOAD);
        // A raw reading below 2000 is scaled: 1200 gives 3950 mV, 88 %
        assertEquals(false, peer.getIsLocal());
        assertEquals(88, peer.getConvertedCapacityPercentage());
    }
}
