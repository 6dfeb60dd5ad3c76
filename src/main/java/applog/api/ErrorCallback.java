package applog.api;

import annotation.NonNull;
import annotation.Nullable;

/**
 * The error may be null, so logType alone has to identify the failure.
 */
public interface ErrorCallback {
    /**
     * @param logType 错误码
     * @param error   异常对象
     */
    void onError(@NonNull String logType, @Nullable Throwable error);
}
