package com.alrerex.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.syvonor.R;
import com.alrerex.base.TabActivity;
import com.alrerex.utility.Utility;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Builds one tab per entry of R.array.tabs_config, in that order. It keeps a history of visited
 * tabs so previousTab can step back through them.
 */
public class CSTabActivity extends TabActivity implements
        TabHost.OnTabChangeListener {

    /**
     * These are static so the static previousTab can reach them. They are only set once onCreate
     * has run, so previousTab must not be called earlier.
     */
    private static ArrayList<Integer> tabHistory;
    /**
     * Set by previousTab just before it switches tabs, so that switch is not recorded again as a
     * new visit.
     */
    private static boolean tabBack;
    public static TabHost tabHost;

       
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cstabactivity);

        Resources res = getResources(); // Resource object to get Drawables
        tabHost = getTabHost(); // The activity TabHost
        TabHost.TabSpec spec; // Resusable TabSpec for each tab

        //Initialize tab history
        tabHistory = new ArrayList<Integer>();
        tabBack = false;
        tabHost.getTabWidget().setDividerDrawable(R.drawable.tab_divider);  

        ArrayList<String> tabsSelectedList = new ArrayList<String>(
                Arrays.asList(res.getStringArray(R.array.tabs_config)));
        // Position of the entry in the config array. It becomes the tab's index only if every
        // earlier entry matched a known name, because unknown names still advance it without
        // adding a tab. For example, ["NewReport","MyCity"] gives NEW_REPORT=0 and MY_CITY=1.
        int index = 0;
        for (String tabSelected : tabsSelectedList) {
            if (tabSelected.equals("NewReport")) {

                //create the text labels for the tabs
                String tabNewReportText = res.getString(R.string.tab_new_report);
                //create intent for new report tab screens
                Intent intentReportIssueHomeScreen = new Intent().setClass(this,
                        ReportIssueHomeScreen.class);
                // Passes the launching intent's "push_message" extra on to the report screen. It
                // is null when the launch carried none.
                intentReportIssueHomeScreen.putExtra("push_message",
                        getIntent().getStringExtra("push_message"));
                //create the tabs
                spec = tabHost.newTabSpec("report_issue_home_screen").setIndicator(createTabView(getApplicationContext(), tabNewReportText, res.getDrawable(R.drawable.ic_tab_new_report))).setContent(intentReportIssueHomeScreen);
                //add tabs to the TabHost to display.
                tabHost.addTab(spec);
                Utility.TAB_INDEX_NEW_REPORT = index;

            } else if (tabSelected.equals("MyReports")) {
                //MY REPORTS
                //create the text labels for the tabs
                String tabMyReportsText = res.getString(R.string.tab_my_reports);
                //create intent for my report screens map type is MyReport 
                Intent intentMyReportsHomeScreen = new Intent().setClass(this,
                        MapActivityGroup.class);
                // Both map tabs use the same activity group, and this extra tells them apart.
                intentMyReportsHomeScreen.putExtra("MapType", "MyReport");
                //create the tabs 
                spec = tabHost
                        .newTabSpec("my_report_home_screen")
                        .setIndicator(
                        createTabView(getApplicationContext(), tabMyReportsText,
                        res.getDrawable(R.drawable.ic_tab_my_report)))
                        .setContent(intentMyReportsHomeScreen);
                //add tabs to the TabHost to display.
                tabHost.addTab(spec);
                Utility.TAB_INDEX_MY_REPORTS = index;

            } else if (tabSelected.equals("MyCity")) {
                //MY CITY 
                //create the text labels for the tabs
                String tabMyCityText = res.getString(R.string.tab_my_city);
                //create intent for my city screens map type is MyCity
                Intent intentMyCityHomeScreen = new Intent().setClass(this,
                        MapActivityGroup.class);
                intentMyCityHomeScreen.putExtra("MapType", "MyCity");
                //create the tabs 
                spec = tabHost
                        .newTabSpec("my_city_home_screen")
                        .setIndicator(
                        createTabView(getApplicationContext(), tabMyCityText,
                        res.getDrawable(R.drawable.ic_tab_my_city)))
                        .setContent(intentMyCityHomeScreen);
                //add tabs to the TabHost to display.
                tabHost.addTab(spec);
                Utility.TAB_INDEX_MY_CITY = index;

            } else if (tabSelected.equals("News")) {
                //NEWS FEED
                //create the text labels for the tabs
                String tabNewsFeedText = res.getString(R.string.tab_news);
                //create intent for news feed screens
                Intent intentNewFeedHomeScreen = new Intent().setClass(this,
                        LocalNewsFeedScreen.class);
                //create the tabs                                   
                spec = tabHost
                        .newTabSpec("news_feed_home_screen")
                        .setIndicator(
                        createTabView(getApplicationContext(), tabNewsFeedText,
                        res.getDrawable(R.drawable.ic_tab_news_feed)))
                        .setContent(intentNewFeedHomeScreen);
                //add tabs to the TabHost to display.
                tabHost.addTab(spec);
                Utility.TAB_INDEX_NEWS = index;

            } else if (tabSelected.equals("Settings")) {
                //SETTINGS
                //create the text labels for the tabs
                String tabSettingsText = res.getString(R.string.tab_settings);
                //create intent for settings screens
                Intent intentSettingsHomeScreen = new Intent().setClass(this,
                        SettingsScreen.class);
                //create the tabs
                spec = tabHost
                        .newTabSpec("settings_home_screen")
                        .setIndicator(
                        createTabView(getApplicationContext(), tabSettingsText,
                        res.getDrawable(R.drawable.ic_tab_settings)))
                        .setContent(intentSettingsHomeScreen);
                //add tabs to the TabHost to display.
                tabHost.addTab(spec);
                Utility.TAB_INDEX_SETTINGS = index;

            } else if (tabSelected.equals("About")) {
                //ABOUT
                //create the text labels for the tabs
                String tabAboutText = res.getString(R.string.tab_about);
                //create intent for about screens
                Intent intentAboutHomeScreen = new Intent().setClass(this,
                        AboutScreen.class);
                //create the tabs
                spec = tabHost
                        .newTabSpec("about_home_screen")
                        .setIndicator(
                        createTabView(getApplicationContext(), tabAboutText,
                        res.getDrawable(R.drawable.ic_tab_about))).setContent(
                        intentAboutHomeScreen);
                //add tabs to the TabHost to display.
                tabHost.addTab(spec);
                Utility.TAB_INDEX_ABOUT = index;
            }
            // Advances for every entry. A repeated name adds another tab and overwrites that tab's
            // stored index with the later position.
            index++;
        }

        //set the change Listener
        tabHost.setOnTabChangedListener(this);
        //set the current selected tab
        tabHost.setCurrentTab(Utility.TAB_INDEX_NEW_REPORT);
        //add to history
        tabHistory.add(Integer.valueOf(tabHost.getCurrentTab()));

    }

    /**
     * Builds the custom tab indicator, an icon above a label, from R.layout.tabs_bg.
     */
    private static View createTabView(final Context context, final String text, final Drawable drawable) {
        View view = LayoutInflater.from(context).inflate(R.layout.tabs_bg, null);
        TextView tv = (TextView) view.findViewById(R.id.tabsText);
        ImageView iv = (ImageView) view.findViewById(R.id.tabsIcon);
        iv.setImageDrawable(drawable);
        tv.setText(text);
        return view;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onTabChanged(String tabId) {
        // Only switches made outside previousTab are added to the history.
        if (!tabBack) {
            tabHistory.add(Integer.valueOf(tabHost.getCurrentTab()));
        }
        InputMethodManager imm = (InputMethodManager) getSystemService(
                INPUT_METHOD_SERVICE);
        // Closes any open soft keyboard whenever the tab changes. The window's token comes from the
        // tab host, since no view may have focus after the switch.
        imm.hideSoftInputFromWindow(tabHost.getApplicationWindowToken(), 0);
        // Cleared here so the next ordinary switch is recorded.
        tabBack = false;
    }

    /**
     * Goes back to the previously visited tab. It always keeps at least one entry, so it does
     * nothing when only the first tab is in the history. tabBack is set before setCurrentTab
     * because that call triggers onTabChanged.
     */
    public static void previousTab() {
        if (tabHistory.size() > 1) {
            //remove current tab
            tabHistory.remove((tabHistory.size()- 1));
            //set flag to true,if it is false onTabChanged will add tab id that we have removed from the list
            tabBack = true;
            //get the previous tab id
            tabHost.setCurrentTab(tabHistory.get((tabHistory.size()- 1)));
        }
    }
}
