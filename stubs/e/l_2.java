// Stand-in for AndroidX's AppCompatActivity, under its shrunk name: a plain android.app.Activity with
// the saved-state registry and context-available listeners that MainActivity's constructor registers
// with. AppCompat itself is not here, so nothing reads what is registered.
package e;

import android.app.Activity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import L.a_2;

public class l_2 extends Activity {
    private final Registry savedStateRegistry = new Registry();
    private final List<k_2> contextAvailableListeners = new ArrayList<>();

    public final Registry getSavedStateRegistry() {
        return savedStateRegistry;
    }

    public final void addOnContextAvailableListener(k_2 listener) {
        // Only stored: never called, unlike AndroidX, where listeners run once a context is
        // available.
        contextAvailableListeners.add(listener);
    }

    /** The saved-state registry: providers by key. */
    public static final class Registry {
        private final Map<String, a_2> providers = new LinkedHashMap<>();

        public final void c(String key, a_2 provider) {
            // A repeated key replaces the provider silently; AndroidX throws instead.
            providers.put(key, provider);
        }
    }
}
