/*
 * Exposes two optional identifiers, a primary and a secondary; either one may be null.
 */
package applog.api;

import annotation.Nullable;

public interface IdProvider {

    @Nullable
    String getPrimaryId();

    @Nullable
    String getSecondaryId();

}
