/*
 * Immutable record of a flag's key, value, enabled state and integer code. All fields are set once
 * in the constructor, and only key, value and code have getters.
 */
package app.sesame;

public final class FlagEntry
{
    private final int code;
    private final boolean enabled;
    private final String value;
    private final String key;
    
    public FlagEntry(final String key, final String value, final boolean enabled, final int code) {
        this.key = key;
        this.value = value;
        this.enabled = enabled;
        this.code = code;
    }
    
    final int getCode() {
        return this.code;
    }
    
    final String getValue() {
        return this.value;
    }
    
    final String getKey() {
        return this.key;
    }
}
