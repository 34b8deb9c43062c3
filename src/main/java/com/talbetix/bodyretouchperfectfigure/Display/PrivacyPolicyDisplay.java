/*
 * Shows the privacy policy page bundled in the app's assets in a WebView with JavaScript enabled;
 * the back icon goes through the back-press dispatcher, so it behaves like the system back key.
 */
package com.talbetix.bodyretouchperfectfigure.Display;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.talbetix.bodyretouchperfectfigure.R;

public class PrivacyPolicyDisplay extends AppCompatActivity {

    WebView webView;
    ImageView backButton;

    private void goBack(View view) {
        getOnBackPressedDispatcher().onBackPressed();
    }

    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.display_privacy_policy);
        this.backButton = findViewById(R.id.backbtn);
        this.webView = findViewById(R.id.webViewprivacy);
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.loadUrl("file:///android_asset/JIT_privacypolicy.html");
        this.backButton.setOnClickListener(this::goBack);
    }
}
