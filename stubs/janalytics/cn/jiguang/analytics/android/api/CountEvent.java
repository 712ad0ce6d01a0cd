// Stand-in for the JAnalytics SDK (not served): an event counted by its id.
package cn.jiguang.analytics.android.api;

public class CountEvent extends Event {

    private final String eventId;

    public CountEvent(String eventId) {
        this.eventId = eventId;
    }

    @Override
    public String toString() {
        return eventId + " " + super.toString();
    }
}
