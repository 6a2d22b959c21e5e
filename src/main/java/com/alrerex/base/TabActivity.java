package com.alrerex.base;

/**
 * Base of the app's tab host (CSTabActivity extends it).
 */
@SuppressWarnings("deprecation")
public class TabActivity extends android.app.TabActivity {
}
