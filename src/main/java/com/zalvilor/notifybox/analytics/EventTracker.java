/*
 * Wraps Flurry analytics. init starts the agent for a context, and newEvent returns a fresh
 * builder that collects an event name and up to ten string parameters. send logs the event through
 * FlurryAgent and echoes it to Logger, and returns false without logging when the name is empty. A
 * builder that never received a parameter uses the FlurryAgent overload that takes no map.
 */
package com.zalvilor.notifybox.analytics;

import android.content.Context;
import android.text.TextUtils;

import com.flurry.android.FlurryAgent;
import com.zalvilor.notifybox.common.utils.Logger;

import java.util.HashMap;

public class EventTracker {
    
    public static void init(Context context) {
        new FlurryAgent.Builder().withLogEnabled(false).withLogEnabled(true).build(context, "YOUR_FLURRY_API_KEY");
    }
    
    public static EventTracker.EventBuilder newEvent(String eventTag) {
        return new EventTracker.EventBuilder().setEventName(eventTag);
    }

    public static class EventBuilder {

        /**
         * Tag used for this builder's warnings. Sent events are logged under "flurry" instead.
         */
        private static final String logTag = EventTracker.EventBuilder.class.getSimpleName();
        private String eventName;
        /**
         * Stays null until the first addParam, and whether it is null decides which logEvent
         * overload send uses.
         */
        private HashMap<String, String> params;

        public EventTracker.EventBuilder setEventName(String eventTag) {
            this.eventName = eventTag;
            return this;
        }

        public EventTracker.EventBuilder addParam(String key, String value) {
            this.ensureParams();
            // The limit is checked before the put, so once ten keys are stored even replacing an
            // existing key is refused, with a warning.
            if(this.params.keySet().size() < 10) {
                this.params.put(key, value);
            } else {
                Logger.warn(logTag, "add fail : the params of the event is exceed 10");
            }

            return this;
        }

        public boolean send() {
            // Always logs the event as untimed.
            return this.sendEvent(false);
        }

        private boolean sendEvent(boolean timed) {
            // A null or empty name logs nothing to Flurry and returns false.
            if(TextUtils.isEmpty(this.eventName)) {
                Logger.warn(logTag, "the flurry event is null");
                return false;
            } else {
                // The map is sent whenever addParam was called, even if every put after the tenth
                // key was refused.
                if(this.params != null) {
                    FlurryAgent.logEvent(this.eventName, this.params, timed);
                    Logger.info("flurry", "event : " + this.eventName + " ; params " + this.params.toString());
                } else {
                    FlurryAgent.logEvent(this.eventName,  timed);
                    Logger.info("flurry", "event : " + this.eventName);
                }

                return true;
            }
        }

        private void ensureParams() {
            if(this.params == null) {
                this.params = new HashMap<String, String>();
            }

        }
    }
}
