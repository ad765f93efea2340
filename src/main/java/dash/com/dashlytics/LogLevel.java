/*
 * Log severity levels, each mapped by getInt to a fixed integer from 1 to 3.
 */
package dash.com.dashlytics;

public enum LogLevel {
    INFO(1), DEBUG(2), Error(3);

    private final int value;

    private LogLevel(int value) {
        this.value = value;
    }

    public int getInt() {
        return value;
    }
}
