// Stand-in for Firebase Remote Config: fetched values come from Java system properties named "remote_config.<key>".
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static final String PROPERTY_PREFIX = "remote_config.";
    private static final FirebaseRemoteConfig instance = new FirebaseRemoteConfig();

    private final Map<String, String> defaults = new HashMap<>();
    private final Map<String, String> activated = new HashMap<>();

    public static FirebaseRemoteConfig getInstance() {
        return instance;
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        return Tasks.forResult(null);
    }

    // The real library takes Map<String, Object>; the wildcard also takes the Kotlin caller's map
    // of strings, which Kotlin 2 no longer passes as Map<String, Object>.
    public Task<Void> setDefaultsAsync(Map<String, ?> values) {
        for (Map.Entry<String, ?> value : values.entrySet())
            defaults.put(value.getKey(), String.valueOf(value.getValue()));
        return Tasks.forResult(null);
    }

    /**
     * The "fetch" reads every system property under the prefix. The task's result tells whether
     * any value was activated.
     */
    public Task<Boolean> fetchAndActivate() {
        activated.clear();
        for (String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith(PROPERTY_PREFIX))
                activated.put(name.substring(PROPERTY_PREFIX.length()), System.getProperty(name));
        }
        return Tasks.forResult(!activated.isEmpty());
    }

    /**
     * An activated value first, then the default, then "" as the real library answers.
     */
    public String getString(String key) {
        if (activated.containsKey(key)) return activated.get(key);
        if (defaults.containsKey(key)) return defaults.get(key);
        return "";
    }
}
