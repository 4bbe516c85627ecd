/*
 * Hosts one drawer page at a time in main_container and keeps the toolbar title equal to the
 * chosen drawer item's text. onClick sends a drawer choice to showPage, to the Sette activity or
 * to logout. showPage and logout refresh the shown page through DrawerUiPage.updateUi when it
 * implements that interface. EventBus data events arrive on the main thread and refresh only the
 * Home page, and only while it is shown.
 */
package co.priveza.brewmaster.view;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import co.priveza.brewmaster.R;
import co.priveza.brewmaster.model.AccountPreference;
import co.priveza.brewmaster.model.DataProvider;
import co.priveza.brewmaster.model.UpdateDataEvent;
import co.priveza.brewmaster.model.UploadResultEvent;
import co.priveza.brewmaster.utils.FacebookUtil;
import co.priveza.brewmaster.utils.TwitterUtil;
import co.priveza.brewmaster.view.home.HomeFragment;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;

/**
 * Main screen: a toolbar, the current drawer page, and the drawer with Home, Scale, Converter,
 * Settings, Sette and, when logged in, Log out.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {

    private DrawerLayout mDrawerLayout;
    private TextView mTitleTextView;
    private Fragment mCurrentPage;
    /**
     * Starts at 0, which matches no generated resource id, so the first showPage call in onCreate
     * always builds a page.
     */
    private int mCurrentPageId;
    /**
     * Built on the main thread with the activity, and handed to the scale and converter pages.
     */
    private final Handler mHandler = new Handler();

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_main;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The built-in title is hidden because the toolbar_title view shows it instead, set
        // through setTextTitle.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        mTitleTextView = (TextView) findViewById(R.id.toolbar_title);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar,
                R.string.drawer_open, R.string.drawer_close);
        mDrawerLayout.addDrawerListener(toggle);
        toggle.syncState();

        findViewById(R.id.drawer_home).setOnClickListener(this);
        findViewById(R.id.drawer_scale).setOnClickListener(this);
        findViewById(R.id.drawer_converter).setOnClickListener(this);
        findViewById(R.id.drawer_settings).setOnClickListener(this);
        findViewById(R.id.drawer_sette).setOnClickListener(this);
        findViewById(R.id.drawer_logout).setOnClickListener(this);

        // Home is the start page, and this call also sets the title from the Home item's text.
        showPage(R.id.drawer_home);

        // The queue and the remote prints are synced at start; both return at once when nobody
        // is logged in.
        try {
            DataProvider.getInstance().fetchBrewPrints();
            DataProvider.getInstance().uploadBrewPrints();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Login happens in another screen, so the Log out item is checked on every return.
        findViewById(R.id.drawer_logout).setVisibility(
                new AccountPreference(this).isLoggedIn() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer, and only with the drawer closed does it leave the
        // activity.
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View view) {
        mDrawerLayout.closeDrawer(GravityCompat.START);
        switch (view.getId()) {
            case R.id.drawer_sette:
                SetteActivity.goSette(this);
                break;
            case R.id.drawer_logout:
                logout();
                break;
            // Covers Home, Scale, Converter and Settings, which all become pages in this activity.
            default:
                showPage(view.getId());
                break;
        }
    }

    /**
     * Shows the page of the given drawer item. Choosing the page already shown only refreshes it.
     */
    private void showPage(int drawerItemId) {
        // Example: tapping Scale while Scale is shown keeps the same fragment and its state, and
        // only calls updateUi.
        if (drawerItemId == mCurrentPageId) {
            if (mCurrentPage instanceof DrawerUiPage) {
                ((DrawerUiPage) mCurrentPage).updateUi();
            }
            return;
        }

        Fragment page;
        switch (drawerItemId) {
            case R.id.drawer_scale:
                page = ScaleMainFragment.makeFragment(mHandler);
                break;
            case R.id.drawer_converter:
                page = ConverterFragment.makeFragment(mHandler);
                break;
            case R.id.drawer_settings:
                page = new SettingFragment();
                break;
            // Any id other than the three above, including drawer_home, gives Home.
            default:
                page = new HomeFragment();
                break;
        }
        mCurrentPage = page;
        mCurrentPageId = drawerItemId;
        // The title is the drawer item's own text, so drawerItemId must name a TextView in the
        // layout, or the cast fails.
        setTextTitle(((TextView) findViewById(drawerItemId)).getText());
        // No back stack entry is added, so Back leaves the activity rather than returning to the
        // earlier page.
        getSupportFragmentManager().beginTransaction().replace(R.id.main_container, page).commit();
    }

    private void logout() {
        // The stored account is cleared and the Facebook and Twitter sessions are ended before the
        // shown page redraws for the logged-out state.
        new AccountPreference(this).clear();
        FacebookUtil.logout();
        TwitterUtil.logout();
        findViewById(R.id.drawer_logout).setVisibility(View.GONE);
        if (mCurrentPage instanceof DrawerUiPage) {
            ((DrawerUiPage) mCurrentPage).updateUi();
        }
    }

    public void setTextTitle(CharSequence title) {
        mTitleTextView.setText(title);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(UpdateDataEvent event) {
        refreshHome();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(UploadResultEvent event) {
        refreshHome();
    }

    private void refreshHome() {
        // Other pages ignore these events and pick up changes only when rebuilt or reselected
        // through showPage.
        if (mCurrentPage instanceof HomeFragment) {
            ((HomeFragment) mCurrentPage).updateUi();
        }
    }
}
