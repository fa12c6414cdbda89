// Travel API stand-in: JUnit run listener (named in the pom's surefire configuration) that starts
// the stand-in for the travel REST API, photo storage and Places service once per test JVM.
package stubs.server;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

public class StandInListener extends RunListener {
    @Override
    public void testRunStarted(Description description) {
        TravelApiServer.start();
    }

    @Override
    public void testStarted(Description description) {
        TravelApiServer.start();   // idempotent; covers runners that do not report the run start
    }
}
