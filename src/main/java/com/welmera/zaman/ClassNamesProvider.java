/*
 * ActionBarHelper.loadActivityIndex looks up the current activity's class name in this array.
 */
package com.welmera.zaman;

import android.content.Context;

/**
 * An activity that names, in order, the activity classes its items launch.
 */
public interface ClassNamesProvider {
    String[] getClassNamesArray(Context context);
}
