/*
 * Runs a single activity that shows each screen as a fragment, driven by a simple-stack backstack.
 * onCreate builds the views and registers with App. It then asks MainPresenter for the first key:
 * StartKey when the firstTimeScan preference is true or unset, HomeKey otherwise. That key comes
 * back through navigateTo and seeds the backstack. Once this activity is set as the state changer,
 * every history change passes through handleStateChange, which shows or hides the bottom bar and
 * lets FragmentStateChanger swap the fragment in R.id.root. replaceHistory and goTo are public for
 * code that reaches the activity through from(Context).
 */
package com.cyvitia.storage.activities.main_activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.cyvitia.storage.App;
import com.cyvitia.storage.R;
import com.cyvitia.storage.base.BaseActivity;
import com.cyvitia.storage.base.BaseKey;
import com.cyvitia.storage.fragment.FragmentStateChanger;
import com.cyvitia.storage.fragments.dashboard_fragment.key.AppsKey;
import com.cyvitia.storage.fragments.home_fragment.key.HomeKey;
import com.cyvitia.storage.fragments.start_cleaner_fragment.key.StartKey;
import com.cyvitia.storage.scan.result.ScanResult;
import com.cyvitia.storage.util.Logger;
import com.zhuinden.simplestack.BackstackDelegate;
import com.zhuinden.simplestack.HistoryBuilder;
import com.zhuinden.simplestack.StateChange;
import com.zhuinden.simplestack.StateChanger;

import java.util.Arrays;

/**
 * Hosts screens as fragments inside R.id.root and swaps them in handleStateChange(...) below.
 */
public class MainActivity extends BaseActivity implements MainView, StateChanger {


    /**
     * Owns the navigation history. It is created in initStack, seeded in navigateTo and given the
     * state changer in initNavigator, and that order is required.
     */
    private BackstackDelegate stack;


    private ViewGroup root;
    private BottomNavigationView navigationBar;

    private FragmentStateChanger fragmentNavigator;

    private MainPresenter presenter;

    private App app = App.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Views come first because handleStateChange(...) touches navigationBar. The stack must exist before
        // initNavigator, which reads it.
        initViews();

        app.attachActivity(this);
        app.registerActivity(this);
        initStack(savedInstanceState);
        initNavigator();

    }


    private void initViews() {
        root = findViewById(R.id.root);
        navigationBar = findViewById(R.id.navigationBar);

        // Each tab logs a user-action event, then replaces the whole history with a single key.
        // Back from a tab therefore leaves the activity instead of returning to the previous tab.
        // Returning false for any other id leaves the tapped item unselected.
        navigationBar.setOnNavigationItemSelectedListener(
                new BottomNavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.navigation_media:

                                app.trackEvent(getResources().getString(R.string.ga_screen_toolbar),
                                        getResources().getString(R.string.ga_ev_cat_user_action),
                                        getResources().getString(R.string.ga_user_action_click_mediabooster), null);

                                replaceHistory(AppsKey.create());
                                return true;
                            case R.id.navigation_storage:
                                app.trackEvent(getResources().getString(R.string.ga_screen_toolbar),
                                        getResources().getString(R.string.ga_ev_cat_user_action),
                                        getResources().getString(R.string.ga_user_action_click_mainscreen), null);

                                replaceHistory(HomeKey.create());
                                return true;
                        }
                        return false;
                    }
                });

    }

    @Override
    protected void setupViews() {

    }

    @Override
    protected void setupListeners() {

    }

    @Override
    protected void loadData() {

    }

    /**
     * Must have run before onCreate reaches initStack, which calls presenter.start without a null
     * check.
     */
    @Override
    public void createPresenter() {
        presenter = new MainPresenter(this);
    }

    @Override
    protected boolean shouldReleaseResources() {
        return true;
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    /**
     * presenter.reset() sets the back handler to null, so both checks are needed before its
     * callbacks are cancelled.
     */
    @Override
    protected void cancelPending() {
        if (presenter != null && presenter.getBackHandler() != null) {
            presenter.getBackHandler().cancelCallbacks();
        }
    }

    @Override
    protected void resetPresenter() {
        if (presenter != null) {
            presenter.reset();
        }
    }

    @Override
    protected void clearPresenter() {
        presenter = null;
    }


    private void initStack(Bundle savedInstanceState) {
        // presenter.start calls navigateTo directly, so the delegate has to exist before it.
        stack = new BackstackDelegate();
        presenter.start(savedInstanceState);


    }

    @Override
    public void navigateTo(Bundle savedInstanceState, BaseKey baseKey) {
        stack.onCreate(savedInstanceState, getLastCustomNonConfigurationInstance(), HistoryBuilder.single(baseKey));
        stack.registerForLifecycleCallbacks(this);
    }



    private void initNavigator() {
        // fragmentNavigator must exist before the activity is registered below, since handleStateChange(...)
        // passes every change to it.
        Logger.info("MainActivity", "History [" + Arrays.toString(stack.getBackstack().getHistory().toArray()) + "]");
        fragmentNavigator = new FragmentStateChanger(getSupportFragmentManager(), R.id.root);
        // Setting the state changer makes the backstack pass its current history to
        // handleStateChange straight away, which shows the first fragment.
        stack.setStateChanger(this);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The returned object comes back through getLastCustomNonConfigurationInstance in
        // navigateTo after the activity is recreated.
        return stack.onRetainCustomNonConfigurationInstance();
    }



    @Override
    public void onBackPressed() {
        // Only when stack.onBackPressed() returns false are the app-wide items cleared and the default back
        // action run.
        if (!stack.onBackPressed()) {
            app.setItems(null);
            super.onBackPressed();
        }
    }


    public void replaceHistory(Object key) {
        stack.getBackstack()
                .setHistory(HistoryBuilder.single(key)
                        , StateChange.REPLACE);
    }


    public void goTo(Object key) {
        // Pushes the key on top, or goes back to it if an equal key is already in the history, as
        // simple-stack's goTo does.
        stack.getBackstack()
                .goTo(key);
    }

    // Paired with getSystemService below: lets any context reach this activity
    @SuppressLint("WrongConstant")
    public static MainActivity from(Context context) {
        return (MainActivity) context.getSystemService("MainActivity");
    }


    @Override
    public Object getSystemService(@NonNull String name) {
        if ("MainActivity".equals(name)) {
            return this;
        } else {
            return super.getSystemService(name);
        }
    }


    @Override
    public void handleStateChange(@NonNull StateChange stateChange, @NonNull StateChanger.Callback completionCallback) {
        // Returns early when the new top key equals the previous one, so no fragment transaction
        // runs. Completion must still be signalled, or later navigation would wait.
        if (stateChange.topNewState().equals(stateChange.topPreviousState())) {
            completionCallback.stateChangeComplete();
            return;
        }


        if (stateChange.topNewState() instanceof StartKey) {
            navigationBar.setVisibility(View.GONE);
        } else {
            if (navigationBar.getVisibility() == View.GONE)
                navigationBar.setVisibility(View.VISIBLE);

        }

        fragmentNavigator.changeState(stateChange);
        // Signalled after the fragment change, so the backstack can run any state change queued
        // behind this one.
        completionCallback.stateChangeComplete();
    }

    public MainPresenter getPresenter() {
        return presenter;
    }

    public ScanResult getScanResult() {
        return presenter.getScanResult();
    }
}
