/*
 * Names the server endpoints. Each constant holds a relative path, and toString returns that path,
 * so StartEvent prints as ctevent/start rather than its constant name.
 */
package dash.com.dashlytics;

public enum APIEndpoint {

    UncaughtException("exception"),
    Event("event"),
    Error("error"),
    Log("log"),
    Location("location"),

    Login("client/login"),
    Logout("client/logout"),

    StartEvent("ctevent/start"),
    StopEvent("ctevent/stop"),

    Token("token"),

    StopAllRunningEvents("ctevent/stopAll");

    private final String text;
    APIEndpoint(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
