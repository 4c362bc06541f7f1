package com.quaneza.matrix.configracation.tool;

import android.app.Activity;

/**
 * The app's screens extend this; they use only Activity's own members.
 */
public class BaseActivity extends Activity {
}
