/*
 * Holds a raw total count and renders it for logging as CountOfRaw { totalCount='N' }.
 */
package app.sesame;

public class RawCount extends BaseCount {
    public int count;

    @Override
    public String toString() {
        final StringBuilder append = new StringBuilder("CountOfRaw { totalCount='").append(this.count).append('\'');
        append.append(" }");
        return append.toString();
    }
}
