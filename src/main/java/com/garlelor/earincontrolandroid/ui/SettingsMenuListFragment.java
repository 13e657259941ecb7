/*
 * Builds the settings menu as a list of tappable rows. onCreateView inflates the menu layout.
 * onActivityCreated then looks up the ListView through the activity's view tree, fills an adapter
 * with five entries in display order, and attaches it. Each entry holds a row layout id and a
 * string tag. The adapter passes row creation to the entry, which inflates a fresh row, lets its
 * subclass fill the title and icon, and stores the tag on the row view so click handling can tell
 * which entry was tapped.
 */
package com.garlelor.earincontrolandroid.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garlelor.earincontrolandroid.R;

public class SettingsMenuListFragment extends Fragment {
    private static final String TAG = SettingsMenuListFragment.class.getSimpleName();

    // Menu item tags
    public static final String ITEM_SERIAL_NUMBER = "Serial number";
    public static final String ITEM_CUSTOM_NAME = "Custom name";
    public static final String ITEM_APPLINKER = "AppLinker";
    public static final String ITEM_GAIN_CONTROL = "Gain Control";
    /**
     * Tag of the back row, which shows only the back icon and no title.
     */
    public static final String ITEM_BACK = "<";

    private ListView lstMenu;
    private MenuListAdapter adapter;

    public SettingsMenuListFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_menu, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Find list
        lstMenu = (ListView) getActivity().findViewById(R.id.lstMenu);

        // Create main menu items
        adapter = new MenuListAdapter(getActivity());
        // Adapter position follows the order of these add calls, so position 0 is AppLinker and
        // position 4 is the back row.
        adapter.add(new MainMenuItem(R.string.menu_applinker, ITEM_APPLINKER));
        adapter.add(new MainMenuItem(R.string.menu_custom_name, ITEM_CUSTOM_NAME));
        adapter.add(new MainMenuItem(R.string.menu_gain_control, ITEM_GAIN_CONTROL));
        adapter.add(new MainMenuItem(R.string.menu_serial_number, ITEM_SERIAL_NUMBER));
        // A title of 0 makes setupMenuViewContents clear the label, so this row shows only the
        // left icon.
        adapter.add(new MainMenuItem(0, R.drawable.back_icon, ITEM_BACK));

        lstMenu.setAdapter(adapter);
    }

    /**
     * Passes resource 0 to ArrayAdapter because it never uses ArrayAdapter's own row inflation;
     * getView hands each row to its menu item instead.
     */
    private class MenuListAdapter extends ArrayAdapter<AbstractMenuItem> {
        public MenuListAdapter(Context context) {
            super(context, 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            AbstractMenuItem item = getItem(position);
            // convertView is passed through, but AbstractMenuItem.getView as written inflates a
            // new row on every call.
            return (item.getView(inflater, convertView, parent));
        }
    }

    /**
     * Base menu entry: the row layout it inflates and the tag string that identifies the row.
     */
    private abstract class AbstractMenuItem {
        private int resource;
        private String tag;

        public AbstractMenuItem(int resource, String tag) {
            this.resource = resource;
            this.tag = tag;
        }

        /**
         * Inflates with attachToRoot false because the ListView adds the row itself. Contents are
         * filled before the tag is stored on the returned view.
         */
        public View getView(LayoutInflater inflater, View convertView, ViewGroup parent) {
            View view = inflater.inflate(resource, parent, false);
            setupMenuViewContents(view);

            // Keep the return value as tag in view
            view.setTag(tag);

            return view;
        }

        public abstract void setupMenuViewContents(View view);
    }

    /**
     * Row for the main menu layout, with a title string resource and an optional left icon
     * resource.
     */
    private class MainMenuItem extends AbstractMenuItem {
        private int titleResource;
        private int iconResource;

        /**
         * Leaves iconResource at 0, so setupMenuViewContents sets no icon for this row.
         */
        public MainMenuItem(int titleResource, String tag) {
            super(R.layout.layout_menu_mainitem, tag);

            this.titleResource = titleResource;
        }

        public MainMenuItem(int titleResource, int leftIconResource, String tag) {
            super(R.layout.layout_menu_mainitem, tag);

            this.titleResource = titleResource;
            this.iconResource = leftIconResource;
        }

        @Override
        public void setupMenuViewContents(View view) {
            TextView lblTitle = (TextView) view.findViewById(R.id.lblTitle);
            ImageView iconLeft = (ImageView) view.findViewById(R.id.iconLeft);

            // Resource ids are positive, so 0 serves as "no title" and empties the label.
            if (titleResource > 0) {
                lblTitle.setText(titleResource);
            } else {
                lblTitle.setText("");
            }

            // A non-positive icon id leaves the ImageView as the layout defines it.
            if (iconResource > 0) {
                iconLeft.setImageResource(iconResource);
            }
        }
    }

    /**
     * Row for the sub-item layout. Only the title is applied to the view.
     */
    private class SubMenuItem extends AbstractMenuItem {
        private int titleResource;
        private int rightIconResource;

        public SubMenuItem(int titleResource, int rightIconResource, String tag) {
            super(R.layout.layout_menu_subitem, tag);
            this.titleResource = titleResource;
            this.rightIconResource = rightIconResource;
        }

        @Override
        public void setupMenuViewContents(View view) {
            TextView lblTitle = (TextView) view.findViewById(R.id.lblTitle);
            // There is no zero check here, unlike MainMenuItem, so titleResource must name an
            // existing string resource.
            lblTitle.setText(titleResource);
        }
    }

}
