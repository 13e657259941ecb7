/*
 * Main screen. It routes first launches to the tutorial or to serial-number entry, shows the
 * balance wheel, the two battery gauges and a swappable menu, and listens for local connection and
 * battery broadcasts. updateBalance turns a wheel step into per-side values, clamped to bounds
 * saved at connect time, and queues them on the Manager's request thread. connected() goes the
 * other way, from the pair's reported balance back to a wheel angle. The receiver and the
 * mono-mode alarm are registered in onCreate and released in onDestroy only when the full screen
 * was built.
 */
package com.garlelor.earincontrolandroid.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.garlelor.earincontrolandroid.Manager;
import com.garlelor.earincontrolandroid.R;
import com.garlelor.earincontrolandroid.communication.garlelor.GarlelorCommunicationController;
import com.garlelor.earincontrolandroid.communication.garlelor.GarlelorCommunicator;
import com.garlelor.earincontrolandroid.communication.garlelor.GarlelorCommunicatorEvent;
import com.garlelor.earincontrolandroid.models.BatteryReading;
import com.garlelor.earincontrolandroid.models.BudBalanceBoundData;
import com.garlelor.earincontrolandroid.models.BudBalanceData;
import com.garlelor.earincontrolandroid.models.UserInfo;
import com.garlelor.earincontrolandroid.services.MonoModeAlarm;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Main screen: the balance wheel, the battery of this bud and of its peer, and the menus.
 */
public class MainActivity extends FragmentActivity {

    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Log label for queued balance requests.
     */
    private static final String BALANCE_REQUEST_ID = "BalanceValueChanged";
    /**
     * Opened in the browser from the FAQ menu row.
     */
    private static final String FAQ_URI = "http://www.vendor.example/support/";

    /**
     * Set by connected(): mono when the peer is absent, otherwise whichever side this bud reports.
     */
    public enum GarlelorConnectionTopologyType {
        GarlelorConnectionTopologyMono,
        GarlelorConnectionTopologyLeftStereo,
        GarlelorConnectionTopologyRightStereo
    }

    /**
     * Static, so it outlives this activity; each connection overwrites it.
     */
    public static GarlelorConnectionTopologyType connectionTopology = GarlelorConnectionTopologyType.GarlelorConnectionTopologyMono;

    /**
     * Bounds of the connected pair; null until it has connected.
     */
    private static BudBalanceBoundData balanceBounds;

    /**
     * Stays null when onCreate hands the launch to serial-number entry; onDestroy checks this
     * field to tell the two cases apart.
     */
    private BalanceWheel balanceWheel;
    private BatteryView batteryLocal;
    private BatteryView batteryPeer;
    /**
     * Set in onCreate and cancelled in onDestroy, so it is only active while this screen exists.
     */
    private final MonoModeAlarm monoModeAlarm = new MonoModeAlarm();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // "firstrun" defaults to true. The tutorial opens on top, but this activity is not
        // finished, so the main screen sits behind it.
        if (getSharedPreferences("com.garlelor.earincontrolandroid", MODE_PRIVATE).getBoolean("firstrun", true)) {
            startActivity(new Intent(this, TutorialStartActivity.class));
        } else if (Intent.ACTION_MAIN.equals(getIntent().getAction()) && Manager.getSharedManager().getSerialNumber() == null) {
            Intent intent = new Intent(this, SerialNumberActivity.class);
            intent.putExtra("isOnboarding", true);
            startActivity(intent);
            // Finishing and returning before setContentView leaves the views null, which is how
            // onDestroy knows to skip cleanup.
            finish();
            return;
        }

        setContentView(R.layout.activity_main);
        balanceWheel = (BalanceWheel) findViewById(R.id.balanceWheel);
        batteryLocal = (BatteryView) findViewById(R.id.batteryLocal);
        batteryPeer = (BatteryView) findViewById(R.id.batteryPeer);
        // Starts on the top-level menu; settings and support replace it in the same container.
        showMenu(new MenuListFragment());

        IntentFilter filter = new IntentFilter(GarlelorCommunicationController.INTENT_ACTION_BLE_CONNECTED);
        filter.addAction(GarlelorCommunicationController.INTENT_ACTION_BLE_DISCONNECTED);
        filter.addAction(GarlelorCommunicator.INTENT_COMM_EVENT);
        // Connection, disconnection and communicator events all arrive through this one receiver
        // on the main thread.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
        // A pair connected before this screen was created shows as last read or sent, once laid out
        final UserInfo userInfo = Manager.getSharedManager().getGarlelorCommunicationController().getConnectedUserInfo();
        if (userInfo != null) {
            balanceWheel.post(new Runnable() {
                @Override
                public void run() {
                    connected(userInfo);
                }
            });
        }

        // Paired with CancelAlarm in onDestroy.
        monoModeAlarm.SetAlarm(this);
    }

    @Override
    protected void onDestroy() {
        // Nothing was registered when the launch was handed on to onboarding
        if (balanceWheel != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
            monoModeAlarm.CancelAlarm(this);
        }
        super.onDestroy();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the context so that Calligraphy fonts apply to the inflated views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    private void showMenu(Fragment menu) {
        // replace keeps exactly one menu fragment in the container, so Back rebuilds the top menu
        // rather than popping a stack.
        getSupportFragmentManager().beginTransaction().replace(R.id.menu_container, menu).commit();
    }

    private void open(Class<?> activity) {
        startActivity(new Intent(this, activity));
    }

    private void browse(String uri) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
    }

    /**
     * Click handler of the menu rows, which carry their item tag as view tag.
     */
    public void onMenuItemClick(View row) {
        // Rows without a known tag fall through every branch and do nothing.
        String tag = (String) row.getTag();
        Log.d(TAG, "Menu item clicked: " + tag);
        if (MenuListFragment.ITEM_TAG_SETUP_GUIDE.equals(tag)) {
            open(TutorialStartActivity.class);
        } else if (MenuListFragment.ITEM_TAG_SETTINGS.equals(tag)) {
            showMenu(new SettingsMenuListFragment());
        } else if (MenuListFragment.ITEM_TAG_SUPPORT.equals(tag)) {
            showMenu(new SupportMenuFragment());
        } else if (MenuListFragment.ITEM_TAG_ABOUT.equals(tag)) {
            browse("http://" + ((TextView) findViewById(R.id.lblWebsite)).getText());
        } else if (SettingsMenuListFragment.ITEM_BACK.equals(tag)) {
            showMenu(new MenuListFragment());
        } else if (SettingsMenuListFragment.ITEM_APPLINKER.equals(tag)) {
            open(ScanActivity.class);
        } else if (SettingsMenuListFragment.ITEM_CUSTOM_NAME.equals(tag)) {
            open(CustomNameActivity.class);
        } else if (SettingsMenuListFragment.ITEM_GAIN_CONTROL.equals(tag)) {
            open(GainActivity.class);
        } else if (SettingsMenuListFragment.ITEM_SERIAL_NUMBER.equals(tag)) {
            open(SerialNumberActivity.class);
        } else if (SupportMenuFragment.ITEM_FAQ.equals(tag)) {
            browse(FAQ_URI);
        } else if (SupportMenuFragment.ITEM_CHAT.equals(tag)) {
            open(ChatSetupActivity.class);
        }
    }

    /**
     * Sends a balance step to the connected pair: a positive balance lowers the left side, a
     * negative one the right side, each within the pair's bounds.
     */
    public static void updateBalance(final int balance) {
        // Runs on the Manager's request thread, so rapid wheel moves reach the buds one at a time
        // and in order.
        Manager.getSharedManager().enqueueRequest(BALANCE_REQUEST_ID, new Runnable() {
            @Override
            public void run() {
                try {
                    BudBalanceData balanceData = new BudBalanceData();
                    // Example with bounds of -5 to 0: a balance of 3 gives left -3 and right 0,
                    // and a balance of -8 gives left 0 and right -5. A balance of 0 sets both
                    // sides to 0.
                    balanceData.setLeft(clampToBounds(balance > 0 ? -balance : 0));
                    balanceData.setRight(clampToBounds(balance < 0 ? balance : 0));
                    GarlelorCommunicationController controller = Manager.getSharedManager().getGarlelorCommunicationController();
                    controller.getConnectedCommunicator().setBalance(balanceData);
                    // The cached UserInfo is updated only after the send returns, so a failed send
                    // leaves it showing the last value the buds accepted.
                    UserInfo userInfo = controller.getConnectedUserInfo();
                    if (userInfo != null) {
                        userInfo.setBalanceLeft(balanceData.getLeft());
                        userInfo.setBalanceRight(balanceData.getRight());
                    }
                } catch (Exception ex) {
                    // A failure ends only this request; later queued requests still run.
                    Log.e(TAG, "Failed setting balance: " + ex);
                }
            }
        });
    }

    private static int clampToBounds(int value) {
        // Copied once because the UI thread may replace the static field while this runs on the
        // request thread. Before any connection there are no bounds and values pass unchanged.
        BudBalanceBoundData bounds = balanceBounds;
        return (bounds == null) ? value : Math.max(bounds.getMin(), Math.min(bounds.getMax(), value));
    }

    private void connected(UserInfo userInfo) {
        if (!userInfo.getIsPeerConnected()) {
            connectionTopology = GarlelorConnectionTopologyType.GarlelorConnectionTopologyMono;
        } else if (userInfo.getIsLeft()) {
            connectionTopology = GarlelorConnectionTopologyType.GarlelorConnectionTopologyLeftStereo;
        } else {
            connectionTopology = GarlelorConnectionTopologyType.GarlelorConnectionTopologyRightStereo;
        }
        // A new object is built and stored in one assignment, so the request thread sees either
        // the old bounds or the new ones, never a mix.
        BudBalanceBoundData bounds = new BudBalanceBoundData();
        bounds.setMin(userInfo.getBalanceBoundMin());
        bounds.setMax(userInfo.getBalanceBoundMax());
        balanceBounds = bounds;

        // The wheel's angle grows the other way round from the balance
        int steps = userInfo.getBalanceLeft() - userInfo.getBalanceRight();
        // For example, left -3 and right 0 give steps -3, the wheel position that updateBalance(3)
        // produces. Beyond six steps either way, the narrower spacing is used.
        balanceWheel.setRotorPosAngle(steps * (Math.abs(steps) <= 6 ? BalanceWheel.INDICATOR_SPACING : BalanceWheel.INDICATOR_SPACING_NARROW));
    }

    private void disconnected() {
        // Both gauges are marked disconnected, since losing the link ends readings from the peer
        // as well.
        batteryLocal.setDisconnected(true);
        batteryPeer.setDisconnected(true);
        batteryLocal.invalidate();
        batteryPeer.invalidate();
        // Discovery restarts at once, so the pair reconnects without any user action.
        Manager.getSharedManager().getGarlelorCommunicationController().startDiscovery();
    }

    private void batteryReading(BatteryReading reading) {
        BatteryView battery = reading.getIsLocal() ? batteryLocal : batteryPeer;
        // A reading for a gauge clears its disconnected mark before the new level animates in.
        battery.setDisconnected(false);
        BatteryView.animateChange(battery, reading.getConvertedCapacityPercentage());
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (GarlelorCommunicationController.INTENT_ACTION_BLE_CONNECTED.equals(action)) {
                connected((UserInfo) intent.getParcelableExtra(GarlelorCommunicationController.INTENT_EXTRAS_USER_INFO));
            } else if (GarlelorCommunicationController.INTENT_ACTION_BLE_DISCONNECTED.equals(action)) {
                disconnected();
            } else if (GarlelorCommunicatorEvent.BatteryReading.identifier().equals(intent.getStringExtra(GarlelorCommunicator.INTENT_EXTRAS_EVENT_NAME))) {
                batteryReading((BatteryReading) intent.getParcelableExtra(GarlelorCommunicator.INTENT_EXTRAS_EVENT_PAYLOAD));
            }
        }
    };
}
