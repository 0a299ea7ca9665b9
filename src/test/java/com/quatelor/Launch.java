/*
 * Prints the app's first screen to standard output and asserts nothing. It binds the cache
 * service, launches AudioplayerActivity, runs the host until quiet and lays the grid out at
 * 1080×1920 so its rows exist. It then writes one tab-separated title and status line per visible
 * row.
 */
package com.quatelor;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: `mvn -q test -Dtest=Launch`. Android's part is played by AppHost; the screen is
 * printed as each track row's title and cache status.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void launch() {
        AppHost host = new AppHost();
        host.bindCacheService();
        AudioplayerActivity activity = Robolectric.buildActivity(AudioplayerActivity.class).setup().get();
        host.runUntilQuiet();
        RecyclerView grid = activity.findViewById(R.id.track_grid);
        grid.measure(0, 0);
        grid.layout(0, 0, 1080, 1920);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View row = grid.getChildAt(i);
            System.out.println(((TextView) row.findViewById(R.id.track_title)).getText() + "\t"
                    + ((TextView) row.findViewById(R.id.track_status)).getText());
        }
    }
}
