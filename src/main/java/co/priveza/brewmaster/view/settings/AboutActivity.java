/*
 * Opens the About screen from settings with the shared toolbar and a fixed title. It shows a
 * version line built from a label, the version number and the version code. Two rows each open
 * WebActivity on a different page type.
 */
package co.priveza.brewmaster.view.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import co.priveza.brewmaster.R;
import co.priveza.brewmaster.utils.ApplicationUtils;
import co.priveza.brewmaster.view.BaseActivity;
import co.priveza.brewmaster.view.WebActivity;

/**
 * Shows the app name and version, and opens the privacy and terms pages in WebActivity.
 */
public class AboutActivity extends BaseActivity implements View.OnClickListener {

    public static final void goAbout(Activity act) {
        Intent intent = new Intent(act, AboutActivity.class);
        act.startActivity(intent);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_about;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The toolbar is set up before the title text is set.
        setUpToolbar();

        ((TextView) findViewById(R.id.title)).setText(R.string.settings_about_title);

        // Same form as the version row of the settings page, e.g. "<label> 2.1.30".
        String version = getString(R.string.setting_item_version)
                + " " + ApplicationUtils.getVersionNumber(this)
                + "." + ApplicationUtils.getVersionCode(this);
        ((TextView) findViewById(R.id.about_version)).setText(version);

        findViewById(R.id.about_item_privacy).setOnClickListener(this);
        findViewById(R.id.about_item_terms).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Each row passes only a page-type constant; WebActivity chooses what to load from it.
        switch (v.getId()) {
            case R.id.about_item_privacy:
                WebActivity.goWeb(this, WebActivity.WEB_TYPE_PRIVACY);
                break;
            case R.id.about_item_terms:
                WebActivity.goWeb(this, WebActivity.WEB_TYPE_TOS);
                break;
        }
    }
}
