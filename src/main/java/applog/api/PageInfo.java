/*
 * Describes a page by its title and path and can serialize itself to a JSONObject.
 */
package applog.api;

import org.json.JSONObject;

public interface PageInfo {
    String title();

    String path();

    JSONObject toJson();
}
