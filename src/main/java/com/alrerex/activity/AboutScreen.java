/*
 * Shows a raw HTML resource in a WebView, with no title bar. onCreate reads the resource line by
 * line into one string, then hands that string to the view. If reading fails, the error is logged
 * and whatever text was read before the failure is still displayed.
 */
package com.alrerex.activity;

import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;

import com.syvonor.R;
import com.alrerex.base.Screen;
import com.alrerex.utility.Utility;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

public class AboutScreen extends Screen {
    private static final String CLASSNAME = "AboutScreen";
    private WebView mContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before setContentView, because Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.aboutscreen);

        InputStream is = this.getResources()
                .openRawResource(R.raw.about);

        StringBuilder content = new StringBuilder();
        String nextLine;
        try {
            InputStreamReader isr = new InputStreamReader(is
                    , "UTF-8");
            BufferedReader buffer = new BufferedReader(isr);
            // readLine strips line terminators, so each line gets "\n" appended back to keep the
            // page's line breaks.
            while ((nextLine = buffer.readLine()) != null) {
                // Build a string that is the html page being loaded
                content.append(nextLine).append("\n");
            }
            is.close();
        } catch (UnsupportedEncodingException e) {
            Utility.logError(CLASSNAME, "", e, "");
        } catch (IOException e) {
            Utility.logError(CLASSNAME, "", e, "");
        }

        String contentString = content.toString();

        mContent = (WebView) findViewById(R.id.aboutContent);
        mContent.loadData(contentString, "text/html", "utf-8");
        mContent.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
    }
}
