// Stand-in for the host platform's extension-plugin proxy: no extension is registered, so the
// proxy runs the default plugin it was created with.
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class PluginProxy<T> {
    private final T defaultPlugin;

    private PluginProxy(T defaultPlugin) {
        this.defaultPlugin = defaultPlugin;
    }

    public static <T> PluginProxy<T> create(T defaultPlugin, Class<T> type, String extPointNumber, Object filter) {
        return new PluginProxy<>(defaultPlugin);
    }

    /** Calls the plugins in place of the default (here: the default itself); their results. */
    public <R> List<R> callReplace(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        if (defaultPlugin != null) {
            results.add(call.apply(defaultPlugin));
        }
        return results;
    }

    /** Calls the registered replacements, or the default when none is registered (here: always). */
    public <R> List<R> callReplaceIfPresent(Function<T, R> call) {
        return callReplace(call);
    }
}
