/*
 * Holds one string: the setter requires non-null, while the getter may return null.
 */
package applog.api;

import annotation.NonNull;
import annotation.Nullable;

public interface ValueHolder {

    void setValue(@NonNull String value);

    @Nullable
    String getValue();

}
