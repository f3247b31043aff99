/*
 * Shows the about page bundled in the app assets, full screen, in a WebView that is the activity's
 * whole content.
 */
package com.zallezo.pic_alarms.acts;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class AboutAct extends Activity
{
    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        // The view is built in code, so no layout file is inflated.
        WebView view = new WebView( this );

        setContentView( view );

        view.loadUrl( "file:///android_asset/about.html" );
    }
}
