package com.misavo.library.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.misavo.library.adapters.AbstractAdapter;
import com.misavo.library.adapters.AdapterFeature;
import com.misavo.library.config.PublisherData;
import com.misavo.library.dev.Debug;

/**
 * The LinearSkinView shows a countdown and a click-through button
 * over linear ads.
 *
 *
 */

public class LinearSkinView extends RelativeLayout {
    
    /**
     * The adapter for the current playing linear ad
     */
    private AbstractAdapter adapter;

    /**
     * Current ad index ("1" of 3, "2" of 3, "3" of 3)
     */
    private int adIndex = 0;
    /**
     * Total ads ("1" of {3}, "2" of {3}, "3" of {3})
     */
    private int adsTotal = 0;
    /**
     * The last countdown second shown
     */
    private int lastSecondsShown = 0;
    /**
     * Whether the countdown is enabled for the skin and the adapter
     */
    private boolean countdownEnabled = false;
    /**
     * Whether the click button is enabled for the skin and the adapter
     */
    private boolean clickEnabled = false;
    /**
     * The countdown text view
     */
    private TextView countdownText;
    /**
     * The container for the countdown text and the click button
     */
    private ViewGroup container;
    /**
     * The click through label
     */
    TextView clickButton;
    /**
     * The click through url
     */
    String clickUrl;
    /**
     * The handler for the click passed in from the manager
     */
    ClickHandler clickHandler;
    /**
     * The publisher data holding the skin texts
     */
    private PublisherData publisherData;


    private final ClickButtonBackground clickBackground;


    public LinearSkinView(Context context) {
        super(context);
        // Created before buildUi, because buildUi sets it as the click button background.
        clickBackground = new ClickButtonBackground(this);
        buildUi();
    }



    /**
     * Minutes are not padded and seconds are padded to two digits: 125 gives "2:05" and 9 gives
     * "0:09".
     */
    private String formatTime(int timeInSeconds) {
        int m = timeInSeconds/60;
        int s = timeInSeconds%60;
        return m + ":" + ((s>9) ? s : "0" + s);
    }


    private void buildUi() {
        Debug.v("Building UI elements for Linear Skin");

        // The view and its bar stay hidden until show and enableFeatures make them visible.
        setVisibility(View.GONE);

        container = new RelativeLayout(getContext());
        // Semi-transparent black bar across the top, with the countdown on the left and the click
        // button on the right.
        container.setBackgroundColor(0x99000000);
        container.setVisibility(View.GONE);

        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(ALIGN_PARENT_TOP);
        layoutParams.addRule(ALIGN_PARENT_LEFT);

        addView(container, layoutParams);


        countdownText = new TextView(getContext());
        countdownText.setTextColor(0xFFCCCCCC);
        countdownText.setTextSize(14);
        countdownText.setPadding(22, 14, 22, 14);
        countdownText.setText("");

        layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(ALIGN_PARENT_TOP);
        layoutParams.addRule(ALIGN_PARENT_LEFT);

        container.addView(countdownText, layoutParams);


        clickButton = new TextView(getContext());
        clickButton.setTextColor(0xFFCCCCCC);
        clickButton.setTextSize(14);
        clickButton.setPadding(22, 14, 22, 14);
        clickButton.setText("");
        clickButton.setBackgroundDrawable(clickBackground);

        layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(ALIGN_PARENT_TOP);
        layoutParams.addRule(ALIGN_PARENT_RIGHT);

        container.addView(clickButton, layoutParams);
    }


    private void setupClickButton() {
        if (adapter == null) {
            return;
        }
        if (!clickEnabled) {
            return;
        }

        boolean hasClickUrl  = (clickUrl != null && clickUrl.length() > 0) ? true : false;

        if (hasClickUrl) {
            // publisherData must already be set, or this line throws.
            Debug.i("Init click button playerHandles=" + publisherData.playerHandles + ", url=" + clickUrl);

            clickButton.setText(publisherData.skinCopy.clickThruLabel);

            clickButton.setVisibility(View.VISIBLE);

            clickButton.setOnClickListener(new ClickButtonListener(this));
        } else {
            Debug.d("Not rendering a clickthru button, " + (!hasClickUrl ? "creative has no click URL defined" : "adapter does not support this"));
        }
    }


    /**
     * Resets the view
     */
    public void reset() {
        setVisibility(View.GONE);

        container.setVisibility(View.GONE);

        clickButton.setText("");
        clickButton.setVisibility(View.GONE);

        countdownText.setText("");

        adIndex = 0;
        adsTotal = 0;
        lastSecondsShown = 0;

        // Drops the listener and handler so a later ad cannot trigger a click for the previous
        // one.
        clickButton.setOnClickListener(null);
        clickHandler = null;
        clickUrl = null;

        countdownEnabled = false;
        clickEnabled = false;

        adapter = null;
    }


    /**
     * Updates the countdown for the player view
     * @param time  the countdown time in seconds
     * @param duration the duration of the ad asset
     */
    public void updateCountdown(double time, double duration) {
        if (!countdownEnabled) {
            return;
        }

        if (adapter == null) {
            return;
        }

        // Rounds up, so 4.2 seconds shows 5 and 0.3 shows 1. The text changes only when this whole
        // second changes.
        int secondsRemaining = (int)Math.ceil(time);

        if (lastSecondsShown != secondsRemaining) {
            lastSecondsShown = secondsRemaining;

            // The ad count label is used only when there is more than one ad.
            boolean hasAdsTotal = (adsTotal > 1 && publisherData.skinCopy.adCountLabel != null && publisherData.skinCopy.adCountLabel.length() > 0) ? true : false;
            boolean hasAdsRemaining = (publisherData.skinCopy.countdownLabel != null && publisherData.skinCopy.countdownLabel.length() > 0) ? true : false;

            // At zero or fewer seconds the text is not updated, so the last value stays on screen.
            if ((hasAdsRemaining || hasAdsTotal) && secondsRemaining > 0) {
                String template = "";

                template += (hasAdsTotal) ? publisherData.skinCopy.adCountLabel : "";
                template += (hasAdsTotal && hasAdsRemaining) ? " " : "";
                template += (hasAdsRemaining) ? publisherData.skinCopy.countdownLabel : "";

                // With adCountLabel "Ad {ADINDEX} of {ADSTOTAL}", countdownLabel
                // "{COUNTDOWNTIME}", index 1, total 3 and 65 seconds, the result is "Ad 1 of 3
                // 1:05".
                template = template.replace("{COUNTDOWN}", String.valueOf(secondsRemaining));
                template = template.replace("{COUNTDOWNTIME}", formatTime(secondsRemaining));
                template = template.replace("{ADINDEX}", String.valueOf(adIndex));
                template = template.replace("{ADSTOTAL}", String.valueOf(adsTotal));

                countdownText.setText(template);
            }
        }
    }

    /**
     * Sets the creative count for the ad
     * @param adIndex the current ad index (i.e. "1" of 2, "2" of 2)
     * @param numAds the total number of ads for this ad
     */
    public void setAdCounts(int adIndex, int numAds) {
        // Call before enableFeatures, which reads adsTotal to decide whether the countdown is
        // enabled.
        this.adIndex = adIndex;
        this.adsTotal = numAds;
    }

    public void show(AbstractAdapter adapter) {
        this.adapter = adapter;
        setVisibility(View.VISIBLE);
    }

    /**
     * Call before enableFeatures, which enables the click button only for a non-empty URL.
     */
    public void setClickThrough(String clickthru, ClickHandler handler) {
        clickUrl = clickthru;
        clickHandler = handler;
    }

    /**
     * show, setPublisherData, setAdCounts and setClickThrough must run first. A missing adapter or
     * publisher data throws here.
     */
    public void enableFeatures() {
        boolean hasAdsTotal = (adsTotal > 1 && publisherData.skinCopy.adCountLabel != null && publisherData.skinCopy.adCountLabel.length() > 0) ? true : false;
        boolean hasAdsRemaining = (publisherData.skinCopy.countdownLabel != null && publisherData.skinCopy.countdownLabel.length() > 0) ? true : false;
        countdownEnabled = adapter.supportsFeature(AdapterFeature.COUNTDOWN) && (hasAdsTotal || hasAdsRemaining);
        clickEnabled = adapter.supportsFeature(AdapterFeature.CLICK_BTN) && (clickUrl != null && clickUrl.length() > 0);
        setupClickButton();
        // The bar is shown only when at least one feature is on. Otherwise it stays hidden even
        // though the view itself is visible.
        if (countdownEnabled || clickEnabled) {
            container.setVisibility(View.VISIBLE);
        }
    }

    public void setPublisherData(PublisherData publisherData) {
        this.publisherData = publisherData;
    }
}
