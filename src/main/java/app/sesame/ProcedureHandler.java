/*
 * Base handler for procedures. getProcedures returns the private step array, which starts empty,
 * and the step, success and failure hooks do nothing unless a subclass overrides them. The static
 * toJsonValue converts nested result data into org.json values, using JsonConverter for image
 * data.
 */
package app.sesame;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProcedureHandler {
    /**
     * Built from the runtime class, so each subclass's tag carries its own simple name after the
     * fixed prefix.
     */
    protected final String tag = ("[ProcedureHandler]" + getClass().getSimpleName());
    private Procedure.ProcedureStep[] procedures = new Procedure.ProcedureStep[0];

    public interface JsonConverter {
        JSONObject convert(SharedImageData sharedImageData);
    }

    /**
     * Converts each entry of values recursively. A key whose value converts to Java null is
     * dropped, because JSONObject.put removes the mapping when the value is null.
     */
    private static JSONObject toJsonObject(ParcelableResult parcelableResult, JsonConverter jsonConverter) throws JSONException {
        JSONObject jObj = new JSONObject();
        for (String key : parcelableResult.values.keySet()) {
            jObj.put(key, toJsonValue(parcelableResult.values.get(key), jsonConverter));
        }
        return jObj;
    }

    private static JSONArray toJsonArray(List list, JsonConverter jsonConverter) throws JSONException {
        JSONArray jArray = new JSONArray();
        for (Object obj : list) {
            jArray.put(toJsonValue(obj, jsonConverter));
        }
        return jArray;
    }

    /**
     * Null becomes JSONObject.NULL, and String, Boolean, Double, Float, Integer and Long pass
     * through unchanged. ParcelableResult and List recurse into an object or an array, and any
     * other type throws IllegalArgumentException. Example: a list [1, null, "a"] becomes the
     * JSONArray [1, NULL, "a"], while a Short throws.
     */
    public static Object toJsonValue(Object rawData, JsonConverter jsonConverter) throws JSONException {
        if (rawData == null) {
            return JSONObject.NULL;
        }
        if ((rawData instanceof String) || (rawData instanceof Boolean) || (rawData instanceof Double) || (rawData instanceof Float) || (rawData instanceof Integer) || (rawData instanceof Long)) {
            return rawData;
        }
        if (rawData instanceof SharedImageData) {
            // Without a converter, image data becomes Java null rather than JSONObject.NULL.
            if (jsonConverter != null) {
                return jsonConverter.convert((SharedImageData) rawData);
            }
            return null;
        } else if (rawData instanceof ParcelableResult) {
            return toJsonObject((ParcelableResult) rawData, jsonConverter);
        } else {
            if (rawData instanceof List) {
                return toJsonArray((List) rawData, jsonConverter);
            }
            throw new IllegalArgumentException("Invalid object found for JSON serialization: " + rawData.toString());
        }
    }

    public Procedure.ProcedureStep[] getProcedures() {
        return this.procedures;
    }

    /**
     * Empty hooks. Subclasses override the ones they need to follow a procedure's progress and
     * outcome.
     */
    public void onStepStarted(int operation, Procedure.ProcedureContext procedureContext) {
    }

    public void onStepCompleted(int operation, Procedure.ProcedureContext procedureContext, Procedure.ProcedureEvent resultObject) {
    }

    public void onSuccess(Procedure.ProcedureContext procedureContext) {
    }

    public void onFail(int operation, Procedure.ProcedureContext procedureContext) {
    }
}
