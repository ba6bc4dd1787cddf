package app.sesame;

import java.util.List;

/**
 * A part of a WHERE or SET clause. It writes its SQL and adds its values to args in ? order.
 */
public interface QueryCondition {
    void appendTo(StringBuilder out, List<Object> args);
}
