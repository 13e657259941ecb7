/*
 * Maps the event names the device sends through the protocol to constants, and falls back to
 * Unknown for any name not in the list.
 */
package com.garlelor.earincontrolandroid.communication.garlelor;

public enum GarlelorCommunicatorEvent {
    Ready ("READY"),
    UnknownCommand ("UNKNOWN COMMAND"),
    SinkStateChanged ("SINK STATE CHANGED"),
    ProfileStateChanged ("PROFILE STATE CHANGED"),
    BatteryReading ("BATTERY READING"),
    ChargerStateChanged ("CHARGER STATE CHANGED"),
    FeatureChanged ("FEATURE CHANGED"),
    LinkRoleChanged ("LINK ROLE CHANGED"),
    PowerStateChanged ("POWER STATE CHANGED"),
    PeerConnected ("PEER CONNECTED"),
    PeerDisconnected ("PEER DISCONNECTED"),
    StreamCodecConfigured ("STREAM CODEC CONFIGURED"),
    StreamCodecCapsExtracted ("STREAM CODEC CAPS EXTRACTED"),
    AudioEnhacementChanged ("AUDIO ENHANCEMENT CHANGED"),
    BleStateChanged ("BLE STATE CHANGED"),
    BleEvent ("BLE EVENT"),
    Debug ("DEBUG"),
    Unknown("");

    private String identifier;
    private GarlelorCommunicatorEvent(String identifier) {
        this.identifier = identifier;
    }

    /**
     * identifier is the wire text that getEvent matches, while string() gives the constant name,
     * for example "BatteryReading".
     */
    public String identifier() { return this.identifier; }
    public String string() { return this.name(); }

    /**
     * Searches the constants in declaration order without regard to case, so "battery reading"
     * gives BatteryReading; a null argument or an unlisted name gives Unknown.
     */
    public static GarlelorCommunicatorEvent getEvent(String identifier) {
        for (GarlelorCommunicatorEvent event : GarlelorCommunicatorEvent.values()) {
            if (event.identifier().equalsIgnoreCase(identifier)) {
                return event;
            }
        }

        return GarlelorCommunicatorEvent.Unknown;
    }
}
