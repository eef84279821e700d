/*
 * Checks, on a LauncherActivity built by Robolectric, that BadgeProvider keeps a running count and
 * sends one broadcast for each change. The four calls give 3, then 3+2=5, then 5−1=4, then 0. The
 * recorded intents must come in that order with those counts, and each must name the host package
 * and LauncherActivity as the badged class.
 */
package com.cydara.cueme.badge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.cydara.cueme.launcher.LauncherActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BadgeProviderTest {

    @Test
    public void badgeCountChangesAreStoredAndBroadcast() {
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        assertTrue(BadgeProvider.isBadgeCountSupported(activity));

        BadgeProvider.setBadgeCount(activity, 3);
        BadgeProvider.incrementBadgeCountBy(activity, 2);
        BadgeProvider.decrementBadgeCountBy(activity, 1);
        assertEquals(4, BadgeProvider.getBadgeCount(activity));
        BadgeProvider.clearBadgeCount(activity);
        assertEquals(0, BadgeProvider.getBadgeCount(activity));

        List<Intent> sent = shadowOf(activity.getApplication()).getBroadcastIntents();
        int[] counts = {3, 5, 4, 0};
        // Exactly four broadcasts are expected, so the two getBadgeCount reads must not broadcast.
        assertEquals(counts.length, sent.size());
        for (int i = 0; i < counts.length; i++) {
            Intent intent = sent.get(i);
            assertEquals("android.intent.action.BADGE_COUNT_UPDATE", intent.getAction());
            assertEquals(counts[i], intent.getIntExtra("badge_count", -1));
            assertEquals(activity.getPackageName(), intent.getStringExtra("badge_count_package_name"));
            assertEquals(LauncherActivity.class.getName(), intent.getStringExtra("badge_count_class_name"));
        }
    }
}
