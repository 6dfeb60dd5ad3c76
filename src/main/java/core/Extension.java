/*
 * Callback through which a core hands itself to an extension it attaches.
 */
package core;

import applog.api.AppLogCore;

public interface Extension {
    void onAttach(AppLogCore core);
}
