// Stand-in for the host platform's form view: a plain in-memory view a caller can create, with a
// page cache and controls by key; there is no screen, so updateView has nothing to refresh.
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.control.Control;

public class IFormView {
    private final PageCache pageCache = new PageCache();
    private final Map<String, Control> controls = new HashMap<>();

    public PageCache getPageCache() {
        return pageCache;
    }

    /** Registers the control under its key. */
    public void addControl(Control control) {
        controls.put(control.getKey(), control);
    }

    public Control getControl(String key) {
        return controls.get(key);
    }

    public void updateView(String key) {
    }
}
