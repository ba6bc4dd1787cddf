package app.sesame;

import java.util.HashMap;

/**
 * Named values that ProcedureHandler.toJsonValue turns into a JSON object.
 */
public final class ParcelableResult {
    public final HashMap<String, Object> values = new HashMap<>();
}
