/*
 * Shows the terms of use in a WebView loaded from a fixed web address, under a toolbar with its
 * own title text and an Up arrow. Going back through Up is handled by OrangeBaseActivity, which
 * finishes the screen.
 */
package com.belrarex.orange;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Window;
import android.webkit.WebView;

import com.belrarex.utils.MyTextView;
import com.pandasecurity.clouddrive.R;

public class TermsOfUseActivity extends OrangeBaseActivity {

    Toolbar toolbar;
    ActionBar actionBar;
    MyTextView titleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        setContentView(R.layout.activity_terms_of_use);

        toolbar = findViewById(R.id.terms_of_use_toolbar);
        initToolbar();

        WebView webView = findViewById(R.id.webView);

        // If the layout has no R.id.webView view, nothing is loaded and only the toolbar shows.
        if(webView != null) {
            webView.loadUrl("https://docs.example/mobile/app/condicionesdeuso.html");
        }


    }

    /**
     * The ActionBar's built-in title is hidden, so only the custom titleView text appears, next to
     * the Up arrow.
     */
    private void initToolbar() {
        titleView = findViewById(R.id.terms_of_use_toolbar_title);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();

        if(titleView != null) {
            titleView.setText(R.string.txt_termsofusetitle);
        }

        if(actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }
}
