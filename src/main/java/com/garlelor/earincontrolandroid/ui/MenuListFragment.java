/*
 * Side menu fragment that inflates a layout holding a ListView and fills it with four main items
 * through an adapter that lets each item build its own row. Each item carries a layout resource
 * and a tag; its getView inflates that layout, lets the subclass set the title text and stores the
 * tag on the row view. onActivityCreated finds the list and website label through the host
 * activity, so those ids must be in the activity's view hierarchy by then.
 */
package com.garlelor.earincontrolandroid.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garlelor.earincontrolandroid.R;

public class MenuListFragment extends Fragment {

    private static final String TAG = MenuListFragment.class.getSimpleName();
    private MenuListAdapter adapter;
    private ListView lstMenu;

    /**
     * Public so other code can reach it; null until onActivityCreated runs.
     */
    public TextView lblWebsite;

    /**
     * These strings become the tag of each row view, one per main menu item.
     */
    public static final String ITEM_TAG_SETUP_GUIDE = "Setup Guide";
    public static final String ITEM_TAG_SETTINGS = "Settings";
    public static final String ITEM_TAG_SUPPORT = "Support";
    public static final String ITEM_TAG_ABOUT = "About";

    private class MenuListAdapter extends ArrayAdapter<AbstractMenuItem> {
        public MenuListAdapter(Context context) {
            super(context, 0);
        }

        /**
         * Row building is handed to the item, so one adapter can mix main and sub items that use
         * different layouts.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            AbstractMenuItem item = getItem(position);
            return item.getView(inflater, convertView, parent);
        }
    }

    private abstract class AbstractMenuItem {
        public AbstractMenuItem(int resource, String tag) {
            this.resource = resource;
            this.tag = tag;
        }

        private int resource;
        private String tag;

        /**
         * convertView is not reused: every call inflates a fresh row, with attachToRoot false so
         * the ListView adds it itself.
         */
        public View getView(LayoutInflater inflater, View convertView, ViewGroup parent) {
            View view = inflater.inflate(resource, parent, false);
            setupMenuViewContents(view);
            view.setTag(tag);
            return view;
        }

        public abstract void setupMenuViewContents(View view);
    }

    private class MainMenuItem extends AbstractMenuItem {
        public MainMenuItem(int titleResource, String tag) {
            super(R.layout.layout_menu_mainitem, tag);
            this.titleResource = titleResource;
        }

        public MainMenuItem(int titleResource, int rightIconResource, String tag) {
            super(R.layout.layout_menu_mainitem, tag);
            this.titleResource = titleResource;
            this.rightIconResource = rightIconResource;
        }

        private int titleResource;
        private int rightIconResource;

        /**
         * Sets only the title, from a string resource id.
         */
        @Override
        public void setupMenuViewContents(View view) {
            TextView lblTitle = (TextView)view.findViewById(R.id.lblTitle);
            lblTitle.setText(titleResource);
        }
    }

    /**
     * Same as MainMenuItem except it uses the sub-item row layout.
     */
    private class SubMenuItem extends AbstractMenuItem {
        public SubMenuItem(int titleResource, int rightIconResource, String tag) {
            super(R.layout.layout_menu_subitem, tag);
            this.titleResource = titleResource;
            this.rightIconResource = rightIconResource;
        }

        private int titleResource;
        private int rightIconResource;

        @Override
        public void setupMenuViewContents(View view) {
            TextView lblTitle = (TextView)view.findViewById(R.id.lblTitle);
            lblTitle.setText(titleResource);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null root, so the layout's root parameters are not resolved against a
        // container.
        return inflater.inflate(R.layout.layout_menu, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //Setup controls
        lblWebsite = (TextView)getActivity().findViewById(R.id.lblWebsite);

        //Setup menu list
        lstMenu = (ListView)getActivity().findViewById(R.id.lstMenu);
        // Items appear top to bottom in the order added: setup guide, settings, support, about.
        adapter = new MenuListAdapter(getActivity());
        adapter.add(new MainMenuItem(R.string.menu_setup_guide, ITEM_TAG_SETUP_GUIDE));
        adapter.add(new MainMenuItem(R.string.menu_settings, ITEM_TAG_SETTINGS));
        adapter.add(new MainMenuItem(R.string.menu_support, ITEM_TAG_SUPPORT));
        adapter.add(new MainMenuItem(R.string.menu_about, ITEM_TAG_ABOUT));
        lstMenu.setAdapter(adapter);
    }
}
