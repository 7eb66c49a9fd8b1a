// Stand-in for the manufacturing module's caption helper: the stand-in keeps no form metadata, so a
// form is named by its number and a field by its key.
package kd.mmc.fmm.common.util;

public class CaptionUtils {

    private CaptionUtils() {
    }

    public static String getFormCaption(String formId) {
        return formId;
    }

    public static String getFieldCaption(String entity, String field) {
        return field;
    }
}
