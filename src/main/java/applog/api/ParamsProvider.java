/*
 * Returns a string map of parameters; installed with setParamsProvider and read back with
 * getParamsProvider.
 */
package applog.api;

import java.util.Map;

public interface ParamsProvider {
    Map<String, String> getParams();
}
