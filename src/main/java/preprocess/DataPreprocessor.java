package preprocess;

import org.json.JSONObject;

public interface DataPreprocessor {
    /**
     * Rewrites a record before it is queued.
     */
    JSONObject process(JSONObject record);
}
