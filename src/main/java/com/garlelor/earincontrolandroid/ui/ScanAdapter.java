/*
 * Adapter for the scan list that shows peripherals from a map while hiding entries with a null or
 * empty serial. The owner passes in a map and may later replace originalRef; each
 * notifyDataSetChanged rebuilds the filtered copy from originalRef before the list is told, so new
 * data shows only after that call. Positions map to entries through the filtered HashMap's key
 * order, which is unsorted and can change between rebuilds. Each row shows the peripheral name,
 * its serial and an icon for its connected state.
 */
package com.garlelor.earincontrolandroid.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garlelor.earincontrolandroid.R;
import com.garlelor.earincontrolandroid.communication.garlelor.GarlelorPeripheral;

import java.util.HashMap;

/**
 * Adapter used to render the scan list of unique devices.
 */
public class ScanAdapter extends BaseAdapter {

    private Context context;
    private int resource;
    /**
     * Filtered copy read by getCount, getItem and getView; replaced on each rebuild, not edited.
     */
    private HashMap<String, GarlelorPeripheral> devices = new HashMap<String, GarlelorPeripheral>();
    /**
     * Unfiltered source map, public so the owner can swap it before calling notifyDataSetChanged;
     * it must not be null then, since filterDevices reads its key set.
     */
    public HashMap<String, GarlelorPeripheral> originalRef = null;

    public ScanAdapter(Context context, int resource, HashMap<String, GarlelorPeripheral> deviceList) {
        this.context = context;
        this.resource = resource;

        //Original reference
        originalRef = deviceList;

        //Build filtered copy
        devices = filterDevices(originalRef);
    }

    /**
     * The rebuild must come before super, so the list's following getCount and getView calls see
     * the new set.
     */
    @Override
    public void notifyDataSetChanged() {

        //Rebuild list
        devices = filterDevices(originalRef);

        super.notifyDataSetChanged();
    }

    /**
     * (Re)build copy of original map after filtering items that do not have valid SerialNumber
     * @param scanDevices
     * @return copy of original map after cleanup
     */
    private HashMap<String, GarlelorPeripheral> filterDevices(HashMap<String, GarlelorPeripheral> scanDevices ) {

        HashMap<String, GarlelorPeripheral> aux = new HashMap<String, GarlelorPeripheral>();

        // Keys are copied into an array, and the loop walks that snapshot.
        String[] keys = scanDevices.keySet().toArray(new String[scanDevices.keySet().size()]);
        for (int i = 0 ; i < keys.length; i++) {

            GarlelorPeripheral auxEP = scanDevices.get(keys[i]);

            // Example: entries whose serials are null, "" and "X1" give a map holding only the
            // "X1" entry.
            if (auxEP!=null && auxEP.serial!=null) {
                //Only consider valid ones
                if (auxEP.serial.length()>0) {
                    aux.put(keys[i], auxEP);
                }
            }
        }
        return aux;
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public GarlelorPeripheral getItem(int position) {

        GarlelorPeripheral peripheral = null;

        // A position at or past the size returns null, e.g. size 2 and position 2.
        if (devices.size()>position) {
            // Each call copies every key to an array, so lookup cost grows with the list length.
            String key = (String)devices.keySet().toArray()[position];
            peripheral = devices.get(key);
        }
        return peripheral;
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position and does not follow a device across rebuilds.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;

        // A recycled row is reused as is; only when none is given is a new one inflated.
        if (v == null) {
            LayoutInflater vi = LayoutInflater.from(context);
            v = vi.inflate(R.layout.activity_scan_item, null);
        }

        TextView name = (TextView) v.findViewById(R.id.scan_item_name);
        TextView serial = (TextView) v.findViewById(R.id.scan_item_serial);
        ImageView icon = (ImageView) v.findViewById(R.id.scan_item_icon);

        GarlelorPeripheral ep = getItem(position);

        // For a null item the row is returned without updating its fields; a missing name label or
        // peripheral falls back to the fixed text.
        if (ep != null) {

            // First check if name is fetched as should be, otherwise use "Garlelor L"
            if (name != null && ep.peripheral != null)
                name.setText(ep.peripheral.getName());
            else
                name.setText("Garlelor L");

            if (serial != null)
                serial.setText(ep.serial);

            // The connected flag picks the on or off drawable, loaded with no theme.
            if (ep.connected) {
                Drawable drawable = ResourcesCompat.getDrawable(context.getResources(), R.drawable.garlelor_list_on, null);
                icon.setImageDrawable(drawable);
            } else {
                Drawable drawable = ResourcesCompat.getDrawable(context.getResources(), R.drawable.garlelor_list_off, null);
                icon.setImageDrawable(drawable);
            }
        }
        return v;
    }
}
