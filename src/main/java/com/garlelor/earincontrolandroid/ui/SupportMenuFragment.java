/*
 * Builds the support menu as a list of three rows: troubleshooting, contact and back. onCreateView
 * inflates the shared menu layout. onActivityCreated looks up the ListView through the activity,
 * fills a MenuListAdapter in display order, and attaches it. Each entry carries a row layout and a
 * tag string. The adapter hands row creation to the entry, which inflates a new row, fills its
 * title and icon, and sets the tag on the row view for click handling.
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

public class SupportMenuFragment extends Fragment {
    private static final String TAG = SupportMenuFragment.class.getSimpleName();

    // Menu item tags
    public static final String ITEM_FAQ = "FAQ";
    public static final String ITEM_CHAT = "Chat";
    public static final String ITEM_BACK = "<";

    private ListView lstMenu;
    private MenuListAdapter adapter;

    public SupportMenuFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing the container resolves the root's layout parameters against it. attachToRoot is
        // false because the fragment manager adds the view itself.
        return inflater.inflate(R.layout.layout_menu, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Find list
        lstMenu = (ListView) getActivity().findViewById(R.id.lstMenu);

        // Create main menu items
        adapter = new MenuListAdapter(getActivity());
        // Rows appear in the order added, so position 0 is FAQ, 1 is Chat and 2 is back.
        adapter.add(new MainMenuItem(R.string.menu_troubleshooting, ITEM_FAQ));
        adapter.add(new MainMenuItem(R.string.menu_contact, ITEM_CHAT));
        // A title of 0 produces an empty label, so the back row shows only its icon.
        adapter.add(new MainMenuItem(0, R.drawable.back_icon, ITEM_BACK));

        lstMenu.setAdapter(adapter);
    }

    /**
     * Resource 0 is given to ArrayAdapter because row creation is delegated to each menu item.
     */
    private class MenuListAdapter extends ArrayAdapter<AbstractMenuItem> {
        public MenuListAdapter(Context context) {
            super(context, 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            AbstractMenuItem item = getItem(position);
            // convertView is forwarded, but the item's getView inflates a fresh row each time.
            return (item.getView(inflater, convertView, parent));
        }
    }

    /**
     * Base entry holding the row layout to inflate and the tag string identifying the row.
     */
    private abstract class AbstractMenuItem {
        private int resource;
        private String tag;

        public AbstractMenuItem(int resource, String tag) {
            this.resource = resource;
            this.tag = tag;
        }

        /**
         * Inflates without attaching, fills the contents through the subclass, then stores the tag
         * so a click listener can read it from the view.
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
     * Main-menu row with a title string resource and an optional left icon.
     */
    private class MainMenuItem extends AbstractMenuItem {
        private int titleResource;
        private int iconResource;

        /**
         * iconResource stays 0 here, so no icon is applied.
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

            // 0 means "no title" and clears the label; valid resource ids are positive.
            if (titleResource > 0) {
                lblTitle.setText(titleResource);
            } else {
                lblTitle.setText("");
            }

            // A non-positive icon id leaves the ImageView as defined in the layout.
            if (iconResource > 0) {
                iconLeft.setImageResource(iconResource);
            }
        }
    }

    /**
     * Sub-item row whose view gets only its title set. titleResource must be a real string
     * resource, since it is not checked for 0.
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
            lblTitle.setText(titleResource);
        }
    }

}
