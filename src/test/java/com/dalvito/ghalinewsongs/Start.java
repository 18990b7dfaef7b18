package com.dalvito.ghalinewsongs;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command (see README): starts the manifest's launcher activity under Robolectric, the
 * Android host here, with {@link Host} playing the system's part for the services that it starts
 * and binds, and prints what the screen shows: its title, the track rows and the status line.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Host host = new Host();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull("no launcher activity in the manifest", launch);
        Activity screen = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        host.run();

        StringBuilder out = new StringBuilder("\n== ").append(screen.getTitle()).append(" ==\n");
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            out.append(i + 1).append(". ").append(((TextView) row.findViewById(R.id.title)).getText())
                    .append(" - ").append(((TextView) row.findViewById(R.id.description)).getText()).append('\n');
        }
        out.append("Status: ").append(((TextView) screen.findViewById(R.id.track_title)).getText());
        System.out.println(out);
    }
}
