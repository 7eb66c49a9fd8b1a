// Stand-in for the host platform's formula engine: it keeps the custom-function objects that
// modules register (one per class, so registering again replaces the earlier object).
package kd.bos.formula.platform.engine;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FormulaEngine {

    private static final Map<String, Object> FUNCTIONS = new ConcurrentHashMap<>();

    public static void registerFunctions(Object functions) {
        FUNCTIONS.put(functions.getClass().getName(), functions);
    }
}
