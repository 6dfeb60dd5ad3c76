/*
 * Delivers one result, wrapped in an immutable Result that holds a nullable string. It is
 * registered with addResultCallback and removed with removeResultCallback, and both mark their
 * parameter nullable.
 */
package applog.api;

import annotation.Keep;
import annotation.NonNull;
import annotation.Nullable;

public interface ResultCallback {

    final class Result {
        @Nullable
        public final String value;

        public Result(@Nullable String value) {
            this.value = value;
        }
    }

    @Keep
    void onResult(@NonNull Result result);

}
