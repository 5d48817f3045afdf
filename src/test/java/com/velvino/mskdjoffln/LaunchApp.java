/*
 * Starts the audioplayer activity through its whole Robolectric lifecycle and then runs the app
 * until the track list has bound its first row. It then prints the two text lines of each row in
 * adapter order, which shows the track list as the screen would present it.
 */
package com.velvino.mskdjoffln;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in Robolectric as Android would and prints the tracks its screen lists:
 * mvn -B test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() {
        AppDriver driver = new AppDriver();
        AudioplayerActivity screen = Robolectric.buildActivity(AudioplayerActivity.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.track_list);
        // Both conditions are needed: the adapter can report items before layout, and
        // findViewHolderForAdapterPosition returns null for rows that are not yet laid out.
        driver.runUntil(() -> list.getAdapter().getItemCount() > 0
                && list.findViewHolderForAdapterPosition(0) != null);
        System.out.println("Tracks on the screen:");
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(i);
            // The first text view is printed as the line itself and the second in brackets after
            // it, so each track appears as "text1 (text2)".
            System.out.println("  " + ((TextView) row.itemView.findViewById(android.R.id.text1)).getText()
                    + " (" + ((TextView) row.itemView.findViewById(android.R.id.text2)).getText() + ")");
        }
    }
}
