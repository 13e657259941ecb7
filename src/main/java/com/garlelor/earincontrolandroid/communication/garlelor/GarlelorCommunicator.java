package com.garlelor.earincontrolandroid.communication.garlelor;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.garlelor.earincontrolandroid.GarlelorControlApplication;
import com.garlelor.earincontrolandroid.communication.garlelor.cap.CommandAsciiProtocol;
import com.garlelor.earincontrolandroid.communication.garlelor.cap.CommandAsciiProtocolDelegate;
import com.garlelor.earincontrolandroid.models.BatteryReading;
import com.garlelor.earincontrolandroid.models.BudBalanceBoundData;
import com.garlelor.earincontrolandroid.models.BudBalanceData;
import com.garlelor.earincontrolandroid.models.PeerConfigurationData;

/**
 * Maps each device feature to an ASCII command sent through CommandAsciiProtocol.inquire, and
 * parses the reply. Getters return null or false for an empty reply. Malformed replies throw
 * NumberFormatException or ArrayIndexOutOfBoundsException to the caller.
 */
public class GarlelorCommunicator implements CommandAsciiProtocolDelegate {
    private static final String TAG = GarlelorCommunicator.class.getSimpleName();

    /**
     * Bit flags packed into a single integer value; only BASS_BOOST_BYPASS is changed here.
     */
    private enum AudioEnhancement {
        /**
         *   bit 11  - Sub-Woofer bypassed
         */
        SUB_WOOFER_BYPASS (0x0800),
        /**
         *   bit 10  - internal speaker equaliser bypassed
         */
        SPKR_EQ_BYPASS (0x0400),
        /**
         *   bit 9  -  flat EQ
         */
        EQFLAT (0x0200),
        /**
         *   bit 8  -  disable user defined EQ
         */
        USER_EQ_BYPASS (0x0100),
        /**
         *   bit 7  - disable Bass boost
         */
        BASS_BOOST_BYPASS (0x0080),
        /**
         *   bit 6  - disable spatial enhancement
         */
        SPATIAL_BYPASS (0x0040),

        /**
         *   bit 5  - disable compander
         */
        COMPANDER_BYPASS (0x0020),

        /**
         *   bit 4  - disable dithering
         */
        DITHER_BYPASS (0x0010);

        private int value;
        private AudioEnhancement(int val) {
            this.value =  val;
        }
        public int value() { return this.value; }
        public String string() { return name(); }
    }

    private CommandAsciiProtocol protocol;
    private LocalBroadcastManager broadcastManager;

    private static final String INTENT_BASE = "com.garlelor.earincontrolandroid.GarlelorCommunicator";
    public static final String INTENT_COMM_EVENT = INTENT_BASE + ".Event";

    private static final String INTENT_EXTRAS_BASE = INTENT_BASE + ".Extras";
    public static final String INTENT_EXTRAS_EVENT_NAME = INTENT_EXTRAS_BASE + ".EventName";
    public static final String INTENT_EXTRAS_EVENT_PAYLOAD = INTENT_EXTRAS_BASE + ".EventPayload";

    public GarlelorCommunicator(CommandAsciiProtocol commandAsciiProtocol) {
        this.protocol = commandAsciiProtocol;
        // Takes over as the protocol's delegate, so unsolicited events reach
        // parsedCommandAsciiProtocolEvent.
        this.protocol.setDelegate(this);
        this.broadcastManager = LocalBroadcastManager.getInstance(GarlelorControlApplication.getInstance().getApplicationContext());
    }

    public CommandAsciiProtocol getProtocol() {
        return this.protocol;
    }

    /**
     * Set a custom name for the EarINs
     * @param customName
     */
    public void setCustomName(String customName) throws Exception {
        // getBytes() encodes with the platform default charset; the reply is decoded the same way
        // in getCustomName.
        byte[] payload = customName.getBytes();
        this.protocol.inquire("SET NAME", payload);
    }

    /**
     * Get the current custom name of the EarINs
     * @return String with custom name
     */
    public String getCustomName() throws Exception {
        String result = null;
        byte[] payload = this.protocol.inquire("GET NAME");
        if (payload != null && payload.length > 0 )
        {
            result = new String(payload);
        }
        return result;
    }

    /**
     * Resets previously set custom name to default
     */
    public void doResetCustomName() throws Exception {
        this.protocol.inquire("DO NAME RESET");
    }

    /**
     * Get BT address of the EarINs device
     * @return BT address string - XXXXXXXXXXXX
     * @throws Exception
     */
    public String getAddress() throws Exception {
        String result = null;
        byte[] payload = this.protocol.inquire("GET ADDR");
        if (payload != null && payload.length > 0)
        {
            result = new String(payload);
        }
        return result;
    }

    /**
     * Get name of the remote device specified by bt address
     * @param remoteAddress
     * @return devie name
     * @throws Exception
     */
    public String getNameForRemoteAddress(String remoteAddress) throws Exception {
        String result = null;
        // A null remoteAddress throws before anything is sent.
        byte[] payload = this.protocol.inquire("GET DEVICE NAME", remoteAddress.getBytes());
        if (payload != null && payload.length > 0)
        {
            result = new String(payload);
        }

        return result;
    }

    /**
     * Unpair all bt devices from the EarINs
     * @throws Exception
     */
    public void doUnpairAll() throws Exception {
        this.protocol.inquire("DO UNPAIR ALL");
    }

    /**
     * Returns bool indicating if remote bud is connected
     * @return
     */
    public boolean getPeerConnected() throws Exception {
        // True only when the reply parses to exactly 1: "1" gives true, "0" or "2" gives false,
        // and an empty reply gives false. The payload is not trimmed, so surrounding whitespace
        // makes parseInt throw.
        boolean bResult = true;
        byte[] payload = this.protocol.inquire("GET PEER CONNECTED");
        if (payload != null && payload.length > 0)
        {
            int peerConnected = Integer.parseInt(new String(payload));
            if (peerConnected != 1)
            {
                bResult = false;
            }
        }
        else
        {
            bResult = false;
        }
        return bResult;
    }

    /**
     * Return the garlelor serial number
     * @return
     * @throws Exception
     */
    public String getSerial() throws Exception {
        String result = null;
        byte[] payload = this.protocol.inquire("GET SERIAL");
        if (payload != null && payload.length > 0)
        {
            result = new String(payload);
        }
        return result;
    }

    /**
     * Expects "address,flag". A flag of 1 sets isLeft true and any other integer sets it false.
     * Fewer than two fields throws, and an empty reply returns null.
     */
    public PeerConfigurationData getPeerConfiguration() throws Exception {
        PeerConfigurationData pcd = null;
        byte[] payload = this.protocol.inquire("GET PEER CONF");
        if (payload != null && payload.length > 0)
        {
            String[] splitPayload = new String(payload).split(",");
            pcd = new PeerConfigurationData();
            pcd.setRemoteBudAddress(splitPayload[0].trim());
            if (Integer.parseInt(splitPayload[1].trim()) == 1)
            {
                pcd.setIsLeft(true);
            }
            else
            {
                pcd.setIsLeft(false);
            }
        }

        return pcd;
    }

    /**
     * Set Bass Boost on/off
     * @param onOff
     * @throws Exception
     */
    public void setBassBoost(boolean onOff) throws Exception {
        // Sent as a decimal string: the current mask with BASS_BOOST_BYPASS (0x0080) cleared to turn
        // bass boost on, or set to turn it off. The other AudioEnhancement bits are kept.
        int currentValue = Integer.parseInt(new String(this.protocol.inquire("GET AUDIO ENHANCEMENT")));
        int bypass = AudioEnhancement.BASS_BOOST_BYPASS.value();
        int newBassBoostValue = onOff ? (currentValue & ~bypass) : (currentValue | bypass);
        this.protocol.inquire("SET AUDIO ENHANCEMENT", (newBassBoostValue + "").getBytes());
    }

    /**
     * Get current state of bass boost
     * @return
     * @throws Exception
     */
    public boolean getBassBoost() throws Exception {
        boolean bResult = false;
        byte[] payload = this.protocol.inquire("GET AUDIO ENHANCEMENT");
        if (payload != null && payload.length > 0)
        {
            int bassBoostMask = AudioEnhancement.BASS_BOOST_BYPASS.value();
            // Parsed as decimal: bass boost is on while its bypass bit 0x80 is clear, so "64" gives
            // true, while "192" (0xC0) gives false.
            int result = Integer.parseInt(new String(payload));
            if ((result & bassBoostMask) == 0)
            {
                bResult = true;
            }
        }

        return bResult;
    }

    /**
     * Get the bounds of the EarINs balance control as min/max
     * @return
     * @throws Exception
     */
    public BudBalanceBoundData getBalanceBounds() throws Exception {
        BudBalanceBoundData bbbd = null;
        // Expects "min,max", for example "-6,6" gives min -6 and max 6. Each field is trimmed
        // before parsing.
        byte[] payload = this.protocol.inquire("GET VOL TRIM BOUNDS");
        if (payload != null && payload.length >0)
        {
            /*
            The first value is returned as the minimum and the second as the maximum.
             */
            String[] splitResponse = new String(payload).split(",");
            bbbd = new BudBalanceBoundData();
            bbbd.setMin(Integer.parseInt(splitResponse[0].trim()));
            bbbd.setMax(Integer.parseInt(splitResponse[1].trim()));
        }

        return bbbd;
    }

    /**
     * Get current left/right balance setting of the EarINs
     * @return
     * @throws Exception
     */
    public BudBalanceData getBalance() throws Exception {
        BudBalanceData bd = null;
        // Expects "left,right" in the same format setBalance sends.
        byte[] payload = this.protocol.inquire("GET VOL TRIM");
        if (payload != null && payload.length >0)
        {
            /*
            We will return the left and right sides of the balance
            */
            String[] splitResponse = new String(payload).split(",");
            bd = new BudBalanceData();
            bd.setLeft(Integer.parseInt(splitResponse[0].trim()));
            bd.setRight(Integer.parseInt(splitResponse[1].trim()));
        }

        return bd;
    }

    /**
     * Set the left/right balance
     * @param value
     * @throws Exception
     */
    public void setBalance(BudBalanceData value) throws Exception {
        // For example left 3 and right -2 is sent as "3,-2".
        String strValue = value.getLeft() + "," + value.getRight();
        this.protocol.inquire("SET VOL TRIM", strValue.getBytes());
    }

    /**
     * Stream next
     * @throws Exception
     */
    public void doStreamNext() throws Exception {
        this.protocol.inquire("DO STREAM NEXT");
    }

    /**
     * Stream previous
     * @throws Exception
     */
    public void doStreamPrevious() throws Exception {
        this.protocol.inquire("DO STREAM PREVIOUS");
    }

    /**
     * Stream play
     * @throws Exception
     */
    public void doStreamPlay() throws Exception {
        this.protocol.inquire("DO STREAM PLAY");
    }

    /**
     * Stream pause
     * @throws Exception
     */
    public void doStreamPause() throws Exception {
        this.protocol.inquire("DO STREAM PAUSE");
    }

    /**
     * Stream stop
     * @throws Exception
     */
    public void doStreamStop() throws Exception {
        this.protocol.inquire("DO STREAM STOP");
    }

    /**
     * Increase GarleLor volume
     * @throws Exception
     */
    public void doVolumeIncrease() throws Exception {
        this.protocol.inquire("DO VOL +");
    }

    /**
     * Decrease GarleLor volume
     * @throws Exception
     */
    public void doVolumeDecrease() throws Exception {
        this.protocol.inquire("DO VOL -");
    }

    /**
     * Reconnect all bt devices
     * @throws Exception
     */
    public void doReconnectAll() throws Exception {
        this.protocol.inquire("DO RECONNECT ALL");
    }

    /**
     * Increase master stream GarleLor volume
     * @throws Exception
     */
    public void doVolMasterTrimIncrease() throws Exception {
        try{
            // Any Exception is discarded here, so none reaches the caller despite the throws
            // clause.
            this.protocol.inquire("DO VOL MASTER TRIM +", 100L);
        }
        catch(Exception e)
        {

        }
    }

    /**
     * Decrease master stream GarleLor volume
     * @throws Exception
     */
    public void doVolMasterTrimDecrease() throws Exception {
        try {
            // Any Exception is discarded here, so none reaches the caller despite the throws
            // clause.
            this.protocol.inquire("DO VOL MASTER TRIM -", 100L);
        }
        catch(Exception e)
        {

        }
    }

    @Override
    public void parsedCommandAsciiProtocolEvent(String event, byte[] payload, String error) {
        Log.d(TAG, "Did receive event from Garlelor protocol!");
        GarlelorCommunicatorEvent model = GarlelorCommunicatorEvent.getEvent(event);
        if (model != GarlelorCommunicatorEvent.Unknown) {
            Log.d(TAG, "Event identified as " + model);
            Intent intent = new Intent(INTENT_COMM_EVENT);
            // The extra holds the protocol identifier, for example "BATTERY READING", not the enum
            // constant name.
            intent.putExtra(INTENT_EXTRAS_EVENT_NAME, model.identifier());

            switch (model) {
                case BatteryReading:
                {
                    BatteryReading reading = new BatteryReading();
                    reading.setResultString(new String(payload));

                    intent.putExtra(INTENT_EXTRAS_EVENT_PAYLOAD, reading);
                    break;
                }

                default:
                {
                    // By default we do not include payload
                }
            }

            this.broadcastManager.sendBroadcast(intent);
        } else {
            Log.d(TAG, "Event identifier " + event + " was NOT identified as a known event");
        }
    }
}
