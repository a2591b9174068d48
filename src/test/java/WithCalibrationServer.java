import org.junit.After;
import org.junit.Before;

/** Tests with the sensor pass the sensor check first, so the calibration server replacement runs. */
public abstract class WithCalibrationServer {
    private CalibrationServer server;

    @Before
    public void startServer() throws Exception {
        server = CalibrationTest.server("stubs/sensors.txt");
    }

    @After
    public void stopServer() {
        // Stopped after each test so the next test's server can take the same ports.
        server.stop();
    }
}
