/*
 * Checks two behaviours of the ad config and the report sender. A position that was never
 * configured still gets a config with a null report URL and the default shake threshold. A report
 * to a server that has been stopped only produces a log line under the AdTracker tag.
 */
package com.valdanor.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.valdanor.AdScreenTestBase;
import com.valdanor.config.AdConfig;
import com.valdanor.config.AdConfigRegistry;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class AdTrackerTest extends AdScreenTestBase {

    @Test
    public void aPositionWithoutSettingsGetsTheDefaults() {
        // An unknown position is expected to give a config with defaults, not null.
        AdConfig config = AdConfigRegistry.getInstance().getConfig("no-such-position");
        assertNull(config.getReportUrl());
        assertEquals(AdConfig.DEFAULT_SHAKE_THRESHOLD, config.getShakeThreshold(), 0f);
    }

    @Test
    public void anUnreachableReportUrlIsOnlyLogged() throws Exception {
        String url = serverUrl() + "/report";
        // Stopping the test server first makes the report's connection fail.
        server.stop();
        AdConfigRegistry.getInstance().putConfig("gone", new AdConfig(url, AdConfig.DEFAULT_SHAKE_THRESHOLD));
        AdTracker.getInstance().trackClick("gone", "imp-0002", new TrackEventBuilder().setType(2));
        // Waits for a log line starting with "report failed" rather than expecting an exception
        // from trackClick.
        await(() -> ShadowLog.getLogsForTag("AdTracker").stream().anyMatch(log -> log.msg.startsWith("report failed")));
    }
}
