/*
 * Shows one tutorial page. The factory methods store the page number, title and text in the
 * argument Bundle. onCreate reads them back, and onCreateView puts title and text into two
 * TextViews. For page number 11 it also builds a row of two buttons in code. One opens the online
 * user guide in a browser, and the other finishes the hosting activity, which for TutorialActivity
 * stores the first-run flag and opens ScanActivity.
 */
package com.garlelor.earincontrolandroid.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garlelor.earincontrolandroid.R;
import com.garlelor.earincontrolandroid.models.TutorialPage;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link TutorialPageFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class TutorialPageFragment extends Fragment {
    // the fragment initialization parameters
    private static final String ARG_PAGE_NUMBER = "page_number";
    /**
     * Keys for the argument Bundle, shared by the factory methods and onCreate.
     */
    private static final String ARG_TITLE = "title";
    private static final String ARG_TEXT = "text";

    private String pageTitle;
    private String pageText;

    /**
     * Stays 0 when no arguments were set.
     */
    private int pageNumber;

    private OnFragmentInteractionListener mListener;

    public TutorialPageFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param pageNumber Number of the displayed page
     * @return A new instance of fragment TutorialPageFragment.
     */
    public static TutorialPageFragment create(int pageNumber, TutorialPage page) {
        // Arguments are kept when the system recreates the fragment, so onCreate can restore the
        // values without the TutorialPage object.
        TutorialPageFragment fragment = new TutorialPageFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE_NUMBER, pageNumber);
        args.putString(ARG_TITLE, page.title);
        args.putString(ARG_TEXT, page.text);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds exactly the same arguments as create.
     */
    public static TutorialPageFragment newInstance(int pageNumber, TutorialPage page) {
        TutorialPageFragment fragment = new TutorialPageFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE_NUMBER, pageNumber);
        args.putString(ARG_TITLE, page.title);
        args.putString(ARG_TEXT, page.text);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the title and text stay null and pageNumber stays 0.
        if (getArguments() != null) {
            pageNumber = getArguments().getInt(ARG_PAGE_NUMBER);
            pageTitle = getArguments().getString(ARG_TITLE);
            pageText = getArguments().getString(ARG_TEXT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_tutorial_page, container, false);

        TextView titleTextView = (TextView)view.findViewById(R.id.textViewPageTitle);
        titleTextView.setText(pageTitle);

        TextView textTextView = (TextView)view.findViewById(R.id.textViewPageText);
        textTextView.setText(pageText);

        // Add buttons last page
        if (pageNumber == 11) {
            // Buttons appear only on the page whose zero-based index is 11, the twelfth page.
            LinearLayout pageLayout = (LinearLayout) view.findViewById(R.id.tutorial_page_linear_layout);

            RelativeLayout buttonArea = new RelativeLayout(getActivity());
            // The area fills the rest of the page layout so the row can be centered inside it.
            buttonArea.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            pageLayout.addView(buttonArea);

            LinearLayout buttonRow = new LinearLayout(getActivity());
            buttonRow.setOrientation(LinearLayout.HORIZONTAL);
            // LayoutParams sizes are in pixels, so the row is 800 px wide and centered in the
            // area.
            RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(800, ViewGroup.LayoutParams.WRAP_CONTENT);
            relativeParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            buttonRow.setLayoutParams(relativeParams);
            buttonArea.addView(buttonRow);

            Button userGuideButton = new Button(getActivity());
            userGuideButton.setMinHeight(0);
            LinearLayout.LayoutParams lp1 =
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100, 1);
            // The 20 px right margin here and the 20 px left margin on the finish button leave a
            // 40 px gap.
            lp1.setMargins(0,0,20,0);
            userGuideButton.setLayoutParams(lp1);
            userGuideButton.setText(getString(R.string.setup_guide_user_guide));
            userGuideButton.setBackground(getActivity().getDrawable(R.drawable.garlelor_border_button));
            // The style is applied first so that the explicit size and color set next override it.
            userGuideButton.setTextAppearance(getActivity(), R.style.TextView_Earing);
            // setTextSize(int) uses scaled pixels (sp).
            userGuideButton.setTextSize(12);
            userGuideButton.setTextColor(getResources().getColor(R.color.GarlelorTextColor));
            userGuideButton.setIncludeFontPadding(false);
            buttonRow.addView(userGuideButton);

            Button finishButton = new Button(getActivity());
            finishButton.setMinHeight(0);
            LinearLayout.LayoutParams lp2 =
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100, 1);
            lp2.setMargins(20,0,0,0);
            finishButton.setLayoutParams(lp2);
            finishButton.setText(getString(R.string.setup_guide_finish));
            finishButton.setBackground(getActivity().getDrawable(R.drawable.garlelor_solid_button));
            finishButton.setTextAppearance(getActivity(), R.style.TextView_Earing);
            finishButton.setTextSize(12);
            finishButton.setTextColor(getResources().getColor(R.color.GarlelorBgColor));
            finishButton.setIncludeFontPadding(false);
            buttonRow.addView(finishButton);

            userGuideButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ACTION_VIEW lets any app that handles the URL open it. If none is installed,
                    // startActivity throws ActivityNotFoundException.
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://www.vendor.example/support/user-guide/"));
                    getActivity().startActivity(browserIntent);
                }
            });

            finishButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Finishing TutorialActivity runs its onDestroy, which saves firstrun as false
                    // and launches ScanActivity.
                    getActivity().finish();
                }
            });
        }

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Callback for interactions in this fragment.
     */
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }
}
