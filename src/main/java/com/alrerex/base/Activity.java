package com.alrerex.base;

/**
 * Base of the app's plain activities (Screen extends it).
 */
public class Activity extends android.app.Activity {
}
