// Stand-in for the host platform's resource manager: gives back the text itself, formatted with
// the args when there are any ("%s" and "{0}" placeholders both occur in the callers).
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

public class ResManager {

    public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
        if (args == null || args.length == 0) {
            return text;
        }
        return text.contains("{0}") ? MessageFormat.format(text.replace("'", "''"), args) : String.format(text, args);
    }

    public static String getLanguage() {
        return "zh_CN";
    }
}
