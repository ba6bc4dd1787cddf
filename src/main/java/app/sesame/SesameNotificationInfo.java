/*
 * Maps SesameNotification objects to the SesameNotification table, keyed on userId, deviceId and
 * type together. It supplies the insert, update, delete and create SQL, and each bind method fills
 * its statement's placeholders in order, so a statement's column order and its binder must change
 * together. readFromCursor copies a row back into an entity. buildPrimaryKeyWhere turns the three
 * key values into the where clause used by exists and primaryKeyQuery.
 */
package app.sesame;

import android.content.ContentValues;

import co.elvotor.sesame.model.SesameNotification;

public final class SesameNotificationInfo extends EntityInfo {
  /**
   * Typed column handles; the first three provide the key conditions in buildPrimaryKeyWhere.
   */
  public static final ColumnProperty<String> userIdColumn =
      new ColumnProperty<>(SesameNotification.class, "userId");

  public static final ColumnProperty<String> deviceIdColumn =
      new ColumnProperty<>(SesameNotification.class, "deviceId");

  public static final ColumnProperty<Integer> typeColumn =
      new ColumnProperty<>(SesameNotification.class, "type");

  public static final ColumnProperty<Integer> countColumn =
      new ColumnProperty<>(SesameNotification.class, "count");

  static {
    Property[] arr = new Property[] { userIdColumn, deviceIdColumn, typeColumn, countColumn };
  }

  @Override
  public final Class<SesameNotification> getEntityClass() {
    return SesameNotification.class;
  }

  @Override
  public final String getTableName() {
    return "`SesameNotification`";
  }

  @Override
  public final Object createEntity() {
    return new SesameNotification();
  }

  @Override
  public final void bindToUpdateStatement(SqlStatement wrapper, Object value) {
    SesameNotification entity = (SesameNotification) value;
    // There are seven placeholders: four SET values, then the three key values for WHERE. A row
    // (u, d, 3, 5) binds u, d, 3, 5, u, d, 3. Because the WHERE values come from the same entity,
    // a key changed in the entity targets the row with the new key, not the old one.
    wrapper.bindString(1, entity.getUserId());
    // i starts at 1 and is pre-incremented, so the next bind goes to index 2.
    int i = 1;
    wrapper.bindString(++i, entity.getDeviceId());
    wrapper.bindInt(++i, entity.getType());
    wrapper.bindInt(++i, entity.getCount());
    wrapper.bindString(++i, entity.getUserId());
    wrapper.bindString(++i, entity.getDeviceId());
    wrapper.bindInt(++i, entity.getType());
  }

  @Override
  public final void readFromCursor(CursorHolder holder, Object value) {
    SesameNotification entity = (SesameNotification) value;
    int index;
    index = holder.cursor.getColumnIndex("userId");
    // A column absent from the cursor (index -1) or an SQL NULL reads as null for text and 0 for
    // integers.
    entity.setUserId((index != -1 && !holder.cursor.isNull(index)) ? holder.cursor.getString(index) : null);
    index = holder.cursor.getColumnIndex("deviceId");
    entity.setDeviceId((index != -1 && !holder.cursor.isNull(index)) ? holder.cursor.getString(index) : null);
    index = holder.cursor.getColumnIndex("type");
    entity.setType((index != -1 && !holder.cursor.isNull(index)) ? holder.cursor.getInt(index) : 0);
    index = holder.cursor.getColumnIndex("count");
    entity.setCount((index != -1 && !holder.cursor.isNull(index)) ? holder.cursor.getInt(index) : 0);
  }

  @Override
  public final void bindToDeleteStatement(SqlStatement wrapper, Object entity) {
    // Indexes 1 to 3 match the three WHERE placeholders of getDeleteSql.
    wrapper.bindString(1, ((SesameNotification) entity).getUserId());
    wrapper.bindString(2, ((SesameNotification) entity).getDeviceId());
    wrapper.bindInt(3, ((SesameNotification) entity).getType());
  }

  @Override
  public final void bindToInsertStatement(SqlStatement wrapper, Object entity) {
    // The order matches the column list of getInsertSql.
    wrapper.bindString(1, ((SesameNotification) entity).getUserId());
    wrapper.bindString(2, ((SesameNotification) entity).getDeviceId());
    wrapper.bindInt(3, ((SesameNotification) entity).getType());
    wrapper.bindInt(4, ((SesameNotification) entity).getCount());
  }

  @Override
  public final boolean exists(Object value, QueryState state) {
    SesameNotification entity = (SesameNotification) value;
    EntityQuery<SesameNotification> query = new EntityQuery<>(new SelectQuery(new Property[0]), SesameNotification.class);
    QueryCondition[] conditions = { buildPrimaryKeyWhere(entity) };
    // Counts the rows that match the full primary key; any count above zero means the row exists.
    return (new QueryExecutor<>(query, conditions).count(state) > 0L);
  }

  @Override
  public final WhereClause primaryKeyQuery(Object entity) {
    return buildPrimaryKeyWhere((SesameNotification) entity);
  }

  @Override
  public final void bindContentValues(ContentValues values, Object value) {
    SesameNotification entity = (SesameNotification) value;
    // The keys include backticks to match the quoted column names in the SQL strings.
    values.put("`userId`", entity.getUserId());
    values.put("`deviceId`", entity.getDeviceId());
    values.put("`type`", entity.getType());
    values.put("`count`", entity.getCount());
  }

  public SesameNotificationInfo(Database database) {
    super(database);
  }

  @Override
  public final String getInsertSql() {
    return "INSERT INTO `SesameNotification`(`userId`,`deviceId`,`type`,`count`) VALUES (?,?,?,?)";
  }

  @Override
  public final String getUpdateSql() {
    return "UPDATE `SesameNotification` SET `userId`=?,`deviceId`=?,`type`=?,`count`=? WHERE `userId`=? AND `deviceId`=? AND `type`=?";
  }

  @Override
  public final String getDeleteSql() {
    return "DELETE FROM `SesameNotification` WHERE `userId`=? AND `deviceId`=? AND `type`=?";
  }

  @Override
  public final String getCreateTableSql() {
    // The composite primary key allows one row per user, device and type; count is the only
    // non-key column.
    return "CREATE TABLE IF NOT EXISTS `SesameNotification`(`userId` TEXT, `deviceId` TEXT, `type` INTEGER, `count` INTEGER, PRIMARY KEY(`userId`, `deviceId`, `type`))";
  }

  private static WhereClause buildPrimaryKeyWhere(SesameNotification entity) {
    WhereClause whereClause = WhereClause.create();
    ValueCondition condition = userIdColumn.eq(entity.getUserId());
    // A condition is added, joined with AND, only when eq returns one. A column whose eq returns
    // null is left out of the key match.
    if (condition != null) {
      whereClause.setSeparator("AND");
      whereClause.conditions.add(condition);
      whereClause.changed = true;
    }
    condition = deviceIdColumn.eq(entity.getDeviceId());
    if (condition != null) {
      whereClause.setSeparator("AND");
      whereClause.conditions.add(condition);
      whereClause.changed = true;
    }
    condition = typeColumn.eq(entity.getType());
    if (condition != null) {
      whereClause.setSeparator("AND");
      whereClause.conditions.add(condition);
      whereClause.changed = true;
    }
    return whereClause;
  }
}
