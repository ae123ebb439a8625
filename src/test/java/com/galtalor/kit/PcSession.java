package com.galtalor.kit;

import java.io.File;

import pc.PcStandIn;

/** The PC stand-in started for a test, and the app started beside it, behind the integrity check. */
final class PcSession implements AutoCloseable {
    final PcStandIn pc = new PcStandIn(new File("target/pc-test"));
    final MainActivity activity;

    PcSession() throws Exception {
        pc.start();
        activity = Phone.start(Phone.intent());
        // Robolectric's build lacks the release signature; the test begins behind that check.
        activity.securityRisk = false;
    }

    @Override
    public void close() {
        activity.destroyed = true;
        pc.stop();
    }
}
