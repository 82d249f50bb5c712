// Stand-in for the analytics SDK (an analytics service, not rebuilt here): each builder's a()
// makes the hit as a map of what was set.
package com.google.android.gms.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

public class HitBuilders {

    /** Screen view. */
    public static class a {
        public Map<String, String> a() {
            Map<String, String> hit = new LinkedHashMap<String, String>();
            hit.put("type", "screenview");
            return hit;
        }
    }

    /** Event. */
    public static class b {
        private final Map<String, String> hit = new LinkedHashMap<String, String>();

        public b() {
            hit.put("type", "event");
        }

        public b a(String category) {
            hit.put("category", category);
            return this;
        }

        public b b(String action) {
            hit.put("action", action);
            return this;
        }

        public b c(String label) {
            hit.put("label", label);
            return this;
        }

        public Map<String, String> a() {
            return new LinkedHashMap<String, String>(hit);
        }
    }
}
