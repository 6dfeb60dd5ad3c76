/*
 * Supplies extra headers for each request context, or null for none; installed through
 * setHeaderProvider.
 */
package applog.api;

import java.util.HashMap;

import annotation.NonNull;
import annotation.Nullable;

public interface HeaderProvider {

    @Nullable
    HashMap<String, String> getHeaders(@NonNull RequestContext context);

}
