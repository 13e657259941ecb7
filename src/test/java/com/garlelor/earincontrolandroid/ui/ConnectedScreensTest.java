/*
 * Robolectric tests of the screens that act on a linked pair of earbuds: the scan screen that
 * lists and picks a pair, the main screen's balance wheel, battery rings and repeating alarm, the
 * custom name, gain, and the mono-mode alarm. Each test drives a FakeEarbuds that answers the
 * app's protocol from threads of its own and records every command, so assertions read the buds'
 * state (received, getBalance, getName, the trim counts) rather than the app's. The main looper is
 * paused, so the test moves it by hand with idleFor, or waits with AppTestCase's idleUntil, which
 * takes a description, a condition and a time limit. AppTestCase's connect links the app to the
 * buds before any step that needs a link.
 */
package com.garlelor.earincontrolandroid.ui;

import android.app.AlarmManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garlelor.earincontrolandroid.AppTestCase;
import com.garlelor.earincontrolandroid.GarlelorControlApplication;
import com.garlelor.earincontrolandroid.Manager;
import com.garlelor.earincontrolandroid.R;
import com.garlelor.earincontrolandroid.communication.garlelor.GarlelorCommunicationController;
import com.garlelor.earincontrolandroid.communication.garlelor.GarlelorPeripheral;
import com.garlelor.earincontrolandroid.stubs.FakeEarbuds;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ConnectedScreensTest extends AppTestCase {

    /**
     * The serial the fake buds answer to GET SERIAL; the scan row, Manager's kept serial and the
     * connect calls all use it.
     */
    private static final String SERIAL = "123456";

    /**
     * JUnit builds a new test instance for every test method, so each test gets fresh BLE buds
     * with default state; the colon address here is the key read back from garlelorDevices below.
     */
    private final FakeEarbuds buds = new FakeEarbuds("00:11:22:33:44:55", "Garlelor L", SERIAL, true);

    /**
     * Advances the paused main looper's clock by millis and runs every task that falls due in that
     * span, so timed UI work can be tested without waiting in real time.
     */
    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void scanScreenListsTheBudsByTheirSerialAndKeepsTheOneChosen() throws Exception {
        // Advertising first stores the result in the scanner's shadow, which replays it to the
        // scan the screen starts during setup.
        buds.advertise();
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class).setup().get();
        final ListView list = (ListView) scan.findViewById(R.id.scan_listview);
        // The list fills as scan results arrive, so the count is waited for rather than checked at
        // once.
        idleUntil("the serial listed", () -> list.getAdapter().getCount() == 1, 10000);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(SERIAL, ((TextView) row.findViewById(R.id.scan_item_serial)).getText().toString());
        assertEquals(scan.getString(R.string.applinker_select), ((TextView) scan.findViewById(R.id.scan_text2_textView)).getText().toString());

        // The click keeps the serial in Manager and finishes the screen before it returns; the
        // link itself comes later, hence the wait below for the buds to receive GET PEER CONF with
        // an empty payload.
        list.performItemClick(row, 0, 0);
        assertEquals(SERIAL, Manager.getSharedManager().getSerialNumber());
        assertTrue(scan.isFinishing());
        // The chosen pair connects, and no scan is left running
        idleUntil("the chosen pair connected", () -> buds.received().contains("GET PEER CONF[]"), 10000);
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void choosingAnotherPairClosesTheFirstPairsLinkAndConnectsTheSecond() throws Exception {
        connect(buds, SERIAL);
        // Removes the first pair's stored scan result, as a pair that holds a link stops
        // advertising; the link made by connect stays open.
        buds.stopAdvertising();
        FakeEarbuds other = new FakeEarbuds("00:11:22:33:44:66", "Garlelor R", "654321", true);
        other.advertise();
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class).setup().get();
        final ListView list = (ListView) scan.findViewById(R.id.scan_listview);
        idleUntil("both pairs listed", () -> list.getAdapter().getCount() == 2, 10000);
        // The list order isn't fixed, so the row holding serial 654321 is found through the
        // adapter's GarlelorPeripheral items: position 0 when the first item carries it, else 1.
        int position = "654321".equals(((GarlelorPeripheral) list.getAdapter().getItem(0)).serial) ? 0 : 1;
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);

        GarlelorCommunicationController controller = Manager.getSharedManager().getGarlelorCommunicationController();
        // Both fakes are BLE, which, unlike SPP ones, can each be connectable at the same time;
        // the first link must close, and the second must open with user info read.
        idleUntil("the first pair's link closed", () -> !buds.isConnected(), 5000);
        idleUntil("the second pair connected", () -> other.isConnected() && controller.getConnectedUserInfo() != null, 10000);
        assertEquals("654321", controller.currentPeripheral.serial);
    }

    @Test
    public void scanScreenDropsBudsUnseenFor15Seconds() throws Exception {
        buds.advertise();
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class).setup().get();
        final ListView list = (ListView) scan.findViewById(R.id.scan_listview);
        idleUntil("the serial listed", () -> list.getAdapter().getCount() == 1, 10000);
        // The scan controller's own entry is fetched so its lastUpdate can be rewound instead of
        // waiting 15 real seconds.
        GarlelorPeripheral seen = Manager.getSharedManager().getGarlelorScanController().garlelorDevices.get("00:11:22:33:44:55");

        // 14.5 s back lies just inside the 15 s window, so the row survives the next second of
        // looper time; 15.5 s back lies just outside, and the row must be gone after the following
        // second.
        seen.lastUpdate = new Date(System.currentTimeMillis() - 14500);
        idleFor(1000);
        assertEquals(1, list.getAdapter().getCount());
        seen.lastUpdate = new Date(System.currentTimeMillis() - 15500);
        idleFor(1000);
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void mainScreenShowsThePairItsBatteryAndSendsTheWheelsBalance() throws Exception {
        // Without this, MainActivity would open the tutorial start screen on a first run, as
        // MainActivityTest shows.
        MainActivityTest.endFirstRun();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // Set before connecting, so GET VOL TRIM answers -3,0 when the app reads the balance on
        // linking.
        buds.setBalance(-3, 0);
        connect(buds, SERIAL);
        shadowOf(Looper.getMainLooper()).idle();

        // By default the buds answer GET PEER CONF with left flag 1 and GET PEER CONNECTED with 1,
        // the case asserted here as left stereo.
        assertEquals(MainActivity.GarlelorConnectionTopologyType.GarlelorConnectionTopologyLeftStereo, MainActivity.connectionTopology);
        BalanceWheel wheel = (BalanceWheel) main.findViewById(R.id.balanceWheel);
        // Balance 3 (left lowered by 3 steps) turns the wheel 3 steps the other way
        assertEquals(3, wheel.getBalanceInt());
        assertEquals(View.VISIBLE, wheel.getIndicator().getVisibility());

        // Dragging 150 px to the right turns the wheel 6 degrees further: two steps less on the left
        long now = SystemClock.uptimeMillis();
        wheel.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 50, 0));
        wheel.onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 250, 50, 0));
        // The buds' balance changes only on a SET VOL TRIM with two values within -9..9, so {-1,
        // 0} shows that the app sent exactly the dragged value.
        idleUntil("the balance sent", () -> Arrays.equals(new int[]{-1, 0}, buds.getBalance()), 5000);
        // Lifting the finger snaps the wheel onto that step within 540 ms of the main looper
        wheel.onTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 250, 50, 0));
        idleFor(540);
        // currentBalanceAngle is private and read by reflection; the delta 0 demands exactly one
        // INDICATOR_SPACING below zero, with no part-way angle left over from the animation.
        assertEquals(-BalanceWheel.INDICATOR_SPACING, (Double) ReflectionHelpers.getField(wheel, "currentBalanceAngle"), 0);

        // The frame BATTERY READING[1,3700,50]; reaches the app after any reply in progress; 50 %
        // shows as 180 degrees, half of 360, on the local ring, while the peer ring, given no
        // reading, stays at 0.
        buds.sendEvent("BATTERY READING", "1,3700,50");
        final BatteryView local = (BatteryView) main.findViewById(R.id.batteryLocal);
        idleUntil("the battery shown at 50 %", () -> local.getAngle() == 180f, 5000);
        assertEquals(0f, ((BatteryView) main.findViewById(R.id.batteryPeer)).getAngle(), 0f);

        // On BLE buds this reports status 0x13 with STATE_DISCONNECTED to the app; the ring's
        // private disconnected flag is read by reflection, and the test calls no connect
        // afterwards, so the app must find and link the pair again by itself.
        buds.dropConnection();
        idleUntil("the disconnect shown", () -> (Boolean) ReflectionHelpers.getField(local, "disconnected"), 5000);
        idleUntil("the pair found again", () -> Manager.getSharedManager().getGarlelorCommunicationController().currentPeripheral != null
                && buds.isConnected(), 10000);

        AlarmManager alarms = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
        // While the activity lives, the next alarm repeats every 5 * 60 * 1000 = 300000 ms;
        // destroying the activity must leave none scheduled.
        assertEquals(5 * 60 * 1000, shadowOf(alarms).getNextScheduledAlarm().interval);
        controller.pause().stop().destroy();
        assertEquals(null, shadowOf(alarms).getNextScheduledAlarm());
    }

    @Test
    public void batteryRingTakesItsSizeFromTheFirstPassWithAWidth() {
        // The first pass has width 0 and the second a width of 200; as the test's name says, the
        // ring's size must come from the second pass, giving a measured height of 80.
        BatteryView battery = new BatteryView(RuntimeEnvironment.getApplication());
        battery.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        battery.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        assertEquals(80, battery.getMeasuredHeight());
    }

    @Test
    public void mainScreenOpenedWhileConnectedShowsTheBalanceLastReadOrSent() throws Exception {
        MainActivityTest.endFirstRun();
        // 0 on the left and -2 on the right reads as -2 on the wheel, the opposite sign to the
        // left-lowered case in the test above.
        buds.setBalance(0, -2);
        connect(buds, SERIAL);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-2, ((BalanceWheel) main.findViewById(R.id.balanceWheel)).getBalanceInt());

        // updateBalance(-1) reaches the buds as {0, -1}; a second MainActivity built afterwards
        // must show that sent value, not the -2 read at linking.
        MainActivity.updateBalance(-1);
        idleUntil("the balance sent", () -> Arrays.equals(new int[]{0, -1}, buds.getBalance()), 5000);
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-1, ((BalanceWheel) again.findViewById(R.id.balanceWheel)).getBalanceInt());
    }

    @Test
    public void customNameIsShownSavedAndResetFromAnEmptyField() throws Exception {
        connect(buds, SERIAL);
        CustomNameActivity screen = Robolectric.buildActivity(CustomNameActivity.class).setup().get();
        final EditText field = (EditText) screen.findViewById(R.id.txtCustomName);
        // The field fills from the name the buds answer to GET NAME.
        idleUntil("the name shown", () -> "Garlelor L".equals(field.getText().toString()), 5000);

        field.setText("Kitchen");
        // The screen finishes before the name reaches the buds, so the save is waited for rather
        // than checked at once.
        screen.onOkClick(null);
        assertTrue(screen.isFinishing());
        idleUntil("the name saved", () -> "Kitchen".equals(buds.getName()), 5000);

        screen = Robolectric.buildActivity(CustomNameActivity.class).setup().get();
        final EditText again = (EditText) screen.findViewById(R.id.txtCustomName);
        idleUntil("the new name shown", () -> "Kitchen".equals(again.getText().toString()), 5000);
        // The buds refuse SET NAME with an empty payload (ERROR INVALID NAME), and only DO NAME
        // RESET restores the default Garlelor L, so the wait below shows that an empty field makes
        // the app send the reset.
        again.setText("");
        screen.onOkClick(null);
        idleUntil("the name reset", () -> "Garlelor L".equals(buds.getName()), 5000);
    }

    @Test
    public void gainReachesTheBudsOnlyWhileConnected() throws Exception {
        GainActivity gain = Robolectric.buildActivity(GainActivity.class).setup().get();
        // A click before any link; the 100 ms sleep gives a command sent without a link time to
        // reach the buds, where it would be a fourth DO VOL and break the count of three below.
        gain.GainUpClick(null);
        Thread.sleep(100);

        connect(buds, SERIAL);
        gain.GainUpClick(null);
        gain.GainUpClick(null);
        gain.GainDownClick(null);
        idleUntil("three volume steps", () -> buds.received().stream().filter(c -> c.startsWith("DO VOL")).count() == 3, 5000);
        // +1, +1, -1: the buds' net volume is 1.
        assertEquals(1, buds.getVolume());
    }

    @Test
    public void monoModeAlarmNudgesTheMasterTrimWhileConnected() throws Exception {
        GarlelorControlApplication app = GarlelorControlApplication.getInstance();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // SetAlarm schedules the alarm; its PendingIntent is then sent by hand instead of waiting
        // for the alarm's time.
        new com.garlelor.earincontrolandroid.services.MonoModeAlarm().SetAlarm(app);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();

        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        // getLatestWakeLock must return a lock for this line to pass, so firing without a link
        // still takes a wake lock, which must be released by the time the looper is idle.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        connect(buds, SERIAL);
        alarm.operation.send();
        // Once linked, a single firing must give exactly one master trim step up and one down.
        idleUntil("the nudge", () -> buds.getMasterTrimUps() == 1 && buds.getMasterTrimDowns() == 1, 5000);
        idleUntil("the wake lock released", () -> !ShadowPowerManager.getLatestWakeLock().isHeld(), 5000);
        // Only the last two commands are compared, since the list also holds every earlier
        // command; the order must be up, then down.
        assertEquals(Arrays.asList("DO VOL MASTER TRIM +[]", "DO VOL MASTER TRIM -[]"),
                buds.received().subList(buds.received().size() - 2, buds.received().size()));
    }
}
