/*
 * Shows a bundled HTML page, the privacy policy or the terms of service, in a WebView under a
 * toolbar with an up arrow. Callers start it through goWeb with a type constant. onCreate reads
 * that type, with the privacy page as the default, and setupUi then sets the title text and loads
 * the matching asset file.
 */
package co.priveza.brewmaster.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import co.priveza.brewmaster.R;

public class WebActivity extends BaseActivity
{
    public static final int WEB_TYPE_PRIVACY = 10001;
    public static final int WEB_TYPE_TOS = 10002;
    /**
     * Because the default is the privacy type, an Intent without the extra shows the privacy page.
     */
    public static final int WEB_TYPE_DEFAULT = WEB_TYPE_PRIVACY;
    public static final String NAME_WEB_TYPE = "name_web_type";

    private WebView mWebView;
    private int mType;

    public static final void goWeb(Activity activity, int type)
    {
        Intent intent = new Intent(activity, WebActivity.class);
        intent.putExtra(NAME_WEB_TYPE, type);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mWebView = (WebView)findViewById(R.id.web_webview);

        mType = getIntent().getIntExtra(NAME_WEB_TYPE, WEB_TYPE_DEFAULT);

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The toolbar's own title is hidden; the page title goes in the layout's title TextView
        // instead.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        setupUi();
    }

    @Override
    protected int getLayoutResId()
    {
        return R.layout.activity_web;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                // The up arrow behaves like the back key.
                super.onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }


    private void setupUi()
    {
        TextView textTitle = (TextView) findViewById(R.id.title);
        // A type other than the two known constants leaves the title unset and the WebView empty.
        switch (mType)
        {
            case WEB_TYPE_PRIVACY:
                textTitle.setText(R.string.about_privacy);
                mWebView.loadUrl("file:///android_asset/privacy.htm");
                break;

            case WEB_TYPE_TOS:
                textTitle.setText(R.string.about_terms);
                mWebView.loadUrl("file:///android_asset/terms.htm");
                break;
        }
    }

}
