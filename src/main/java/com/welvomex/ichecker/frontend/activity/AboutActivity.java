/*
 * Shows the company description as HTML in a WebView beneath the shared app bar, tinted with the
 * runtime background color and with the settings and last-message buttons hidden. Closing slides
 * the screen down, matching the slide-up that the settings button in BaseActivity uses to open it.
 */
package com.welvomex.ichecker.frontend.activity;

import android.os.Bundle;
import android.webkit.WebView;

import com.welvomex.ichecker.DataHolder;
import com.welvomex.ichecker.R;
import com.welvomex.ichecker.backend.utils.StringUtils;

/**
 * Activity showing info about the company
 */
public class AboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about);

        // Must run before setBackgroundColor so that actionbar is set and the bar gets tinted too.
        initAppBar(R.string.about_text);

        setBackgroundColor(DataHolder.getInstance().getAppBackgroundColor());
        hideSettingsButton();
        hideLastMessageButton();

        initAboutText();
    }

    private void initAboutText() {
        String aboutText = DataHolder.getInstance().getCompanyAbout();
        // With no text, the WebView is left as the layout defines it.
        if (StringUtils.isEmpty(aboutText))
            return;
        WebView webview = findViewById(R.id.wv_company_about);
        webview.loadDataWithBaseURL(null, aboutText, "text/html", "utf-8", null);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.static_animation, R.anim.slide_down);
    }
}
