package app.sesame;

/**
 * A model stored in the table of its class.
 */
public abstract class BaseEntity {

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void save() {
        EntityInfo table = EntityInfo.forClass(getClass());
        table.save(this);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void delete() {
        EntityInfo table = EntityInfo.forClass(getClass());
        table.delete(this);
    }
}
