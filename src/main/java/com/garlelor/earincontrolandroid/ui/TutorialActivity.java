/*
 * Runs the onboarding tutorial. onCreate loads the page list from a JSON asset, using a
 * language-specific file when one exists, and counts each page's animation frames from an asset
 * folder. It then gives the pages to a ViewPager through a FragmentStatePagerAdapter that creates
 * one TutorialPageFragment per page. While the user swipes, a page-change listener turns the page
 * index and scroll offset into a progress-bar value and into a frame image read from assets, so
 * the picture plays like a flipbook. When the activity is destroyed it records that the first run
 * is over and starts ScanActivity.
 */
package com.garlelor.earincontrolandroid.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.garlelor.earincontrolandroid.R;
import com.garlelor.earincontrolandroid.models.TutorialPage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class TutorialActivity extends FragmentActivity{

    private static final String TAG = TutorialActivity.class.getSimpleName();

    private ViewPager mPager;
    private PagerAdapter mPagerAdapter;


    /**
     * Shared by the pager adapter and the scroll listener. loadJSON fills it before the adapter is
     * set, so getCount sees the final size.
     */
    private List<TutorialPage> pages;
    private ProgressBar progressBar;
    private ImageView imageView;


    @Override
    public void onDestroy () {
        SharedPreferences prefs = getSharedPreferences("com.garlelor.earincontrolandroid", MODE_PRIVATE);
        // commit() writes the flag synchronously, before ScanActivity is started below.
        prefs.edit().putBoolean("firstrun", false).commit();

        // Runs on every destroy of this activity, whether from the finish button, closeWindow or
        // any other finish.
        Intent i = new Intent(this, ScanActivity.class);
        startActivity(i);
        super.onDestroy();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);

        setContentView(R.layout.activity_tutorial);

        imageView = (ImageView) findViewById(R.id.imageViewAnimated);
        mPager = (ViewPager) findViewById(R.id.pager);
        progressBar = (ProgressBar) findViewById(R.id.tutorial_progressBar);

        // Must run before the adapter is created and set, because both the adapter and the
        // listener read pages.
        loadJSON();
        mPagerAdapter = new TutorialPagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);

        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int pageNumber, float positionOffset, int positionOffsetPixels) {
                // pageNumber is the first visible page
                // positionOffset is the screen fraction scrolled to the right

                // Set progressbar according to page and scroll position
                float progress = (float)pageNumber / (pages.size() - 1);
                // Progress is (pageNumber + positionOffset) / (pages - 1). With 12 pages, page 3
                // scrolled halfway gives 3.5 / 11 ≈ 0.318, so the bar shows 31.
                progress += positionOffset / (pages.size() - 1);
                progressBar.setProgress((int)(progress * 100.0f));

                // This defines the reactivity of the animation
                float animationOffset = positionOffset - 0.01f;

                // Invert scrolling to right
                // (else, the last frame of a page is shown when swiping to the next page)
                int animationPageNumber = pageNumber + 1;
                // While offset ≥ 0.01 the frames come from the incoming page. At rest (offset 0)
                // the adjusted value is -0.01, so the current page is used at 0.99 instead. For
                // example, resting on page 2 shows its last frame, and 30% into the swipe to page
                // 3 shows page 3 at 0.29.
                if (animationOffset < 0.0f) {
                    animationOffset = 0.99f;
                    animationPageNumber -= 1;
                }

                // Set image from asset folder
                if (animationPageNumber >= 0 && animationPageNumber < pages.size()) {
                    TutorialPage page = pages.get(animationPageNumber);
                    if (page != null) {
                        // Calculate which image is currently visible
                        int imageNumber = (int)(animationOffset * page.numberOfImages);

                        setImage(animationPageNumber, imageNumber);
                    }
                }
            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Takes a View so it matches the signature of click handlers declared in layout XML.
     */
    public void closeWindow(View v){
        finish();
    }

    /**
     * Reads assets/tutorial/tutorial-<language>.json if that file is listed, otherwise
     * tutorial.json. Each page needs title, text and prefix, and an optional text_android replaces
     * text. Pages are appended one at a time, so if parsing fails midway the pages read so far
     * remain and the error is only logged.
     */
    private void loadJSON() {
        pages = new ArrayList<>();

        BufferedReader reader = null;
        try {
            String rootPath = "tutorial";
            String tutorialDefault = "tutorial.json";
            // Only the language code is used, e.g. "de" selects "tutorial-de.json".
            String language  = Locale.getDefault().getLanguage();
            String tutorialLocalized = "tutorial-" + language + ".json";

            List<String> assetNames = Arrays.asList(getAssets().list(rootPath));
            if (assetNames.contains(tutorialLocalized)) {
                tutorialDefault = tutorialLocalized;
            }

            InputStream in = getAssets().open(rootPath + "/" + tutorialDefault);
            reader = new BufferedReader(new InputStreamReader(in));

            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines are joined without separators, which JSON parsing tolerates as long as no
                // string value spans lines.
                builder.append(line);
            }
            reader.close();

            // A top-level value that is not an object throws ClassCastException, which the catch
            // below also handles.
            JSONObject rootObject = (JSONObject)new JSONTokener(builder.toString()).nextValue();
            JSONArray jArray = rootObject.getJSONArray("pages");
            for (int i = 0; i < jArray.length(); i++) {
                final JSONObject jsonObj = jArray.getJSONObject(i);

                String title = jsonObj.getString("title");
                String text = jsonObj.getString("text");
                if (jsonObj.has("text_android")) {
                    text = jsonObj.getString("text_android");
                }
                String prefix = jsonObj.getString("prefix");

                TutorialPage page = new TutorialPage();
                page.title = title;
                page.text = text;
                page.prefix = prefix;
                page.numberOfImages = numberOfFramesForPrefix(page.prefix);

                pages.add(page);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to load the tutorial", e);
        }
    }

    /**
     * Counts the entries in assets/tutorial/<prefix> as the page's frame count. If listing throws,
     * it falls back to 1.
     */
    private int numberOfFramesForPrefix(String prefix) {
        int frames = 1;
        try {
            frames = getAssets().list("tutorial/" + prefix).length;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return frames;
    }

    /**
     * Builds the path from the page index, not the prefix. Page index 2 and image 5 give
     * "tutorial/step03/step3_0006.jpg". The frame count comes from the prefix folder, so both
     * folders must hold the same number of frames.
     */
    private void setImage(int pageNumber, int imageNumber) {
        String imageName = "tutorial/";

        int pn = pageNumber + 1;
        imageName += (String.format("step%02d", pn) + "/"); // Folder
        imageName += String.format("step%d_%04d.jpg", pn, imageNumber + 1); // File

        Bitmap bitmap = getBitmapFromAsset(imageName);
        // If the frame can't be loaded, the previous image stays on screen.
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }
    }

    /**
     * Returns null when the asset can't be opened or BitmapFactory can't decode it.
     */
    private Bitmap getBitmapFromAsset(String strName) {
        AssetManager assetManager = getAssets();

        InputStream istr = null;
        Bitmap bitmap = null;
        try {
            istr = assetManager.open(strName);
            bitmap = BitmapFactory.decodeStream(istr);
            istr.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * A simple pager adapter
     */
    private class TutorialPagerAdapter extends FragmentStatePagerAdapter {

        public TutorialPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Pager positions match indexes in pages. Out-of-range positions and null entries yield
         * null.
         */
        @Override
        public Fragment getItem(int pageNumber) {
            TutorialPageFragment fragment = null;
            if (pageNumber < pages.size()) {
                TutorialPage page = pages.get(pageNumber);
                if (page != null) {
                    // The page index is passed so the fragment can recognize the final page by its
                    // number.
                    fragment = TutorialPageFragment.create(pageNumber, page);
                }
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return pages.size();
        }
    }
}
