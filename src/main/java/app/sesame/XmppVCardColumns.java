/*
 * Binds XmppVCard objects to the XmppVCard table, which has three text columns with userId as the
 * primary key. The SQL strings and the bind methods have to agree on placeholder order: update
 * reuses the insert binding for its first three placeholders and binds the key again as the
 * fourth. exists and primaryKeyQuery both look rows up by userId.
 */
package app.sesame;

import android.content.ContentValues;

import co.elvotor.sesame.model.XmppVCard;

/**
 * Maps XmppVCard to the XmppVCard table, keyed by userId.
 */
public final class XmppVCardColumns extends EntityInfo<XmppVCard> {
    public static final ColumnProperty<String> userIdColumn = new ColumnProperty<>(XmppVCard.class, "userId");

    public XmppVCardColumns(Database database) {
        super(database);
    }

    @Override
    public Class<XmppVCard> getEntityClass() {
        return XmppVCard.class;
    }

    @Override
    public String getTableName() {
        return "`XmppVCard`";
    }

    @Override
    public XmppVCard createEntity() {
        return new XmppVCard();
    }

    @Override
    public String getInsertSql() {
        // Placeholders 1 to 3 are bound in this order by bindToInsertStatement: userId, lastName,
        // nickName.
        return "INSERT INTO `XmppVCard`(`userId`,`lastName`,`nickName`) VALUES (?,?,?)";
    }

    @Override
    public String getUpdateSql() {
        // Both the SET userId and the WHERE placeholder get the card's own userId, so this
        // statement rewrites the other columns but never moves a row to a different key.
        return "UPDATE `XmppVCard` SET `userId`=?,`lastName`=?,`nickName`=? WHERE `userId`=?";
    }

    @Override
    public String getDeleteSql() {
        return "DELETE FROM `XmppVCard` WHERE `userId`=?";
    }

    @Override
    public String getCreateTableSql() {
        // IF NOT EXISTS lets this statement run against a database that already has the table
        // without failing.
        return "CREATE TABLE IF NOT EXISTS `XmppVCard`(`userId` TEXT, `lastName` TEXT, `nickName` TEXT, PRIMARY KEY(`userId`))";
    }

    @Override
    public void bindToInsertStatement(SqlStatement statement, XmppVCard vCard) {
        statement.bindString(1, vCard.getUserId());
        statement.bindString(2, vCard.getLastName());
        statement.bindString(3, vCard.getNickName());
    }

    @Override
    public void bindToUpdateStatement(SqlStatement statement, XmppVCard vCard) {
        bindToInsertStatement(statement, vCard);
        // The fourth placeholder is the WHERE key. For a card with userId u, this gives SET userId
        // = u, ... WHERE userId = u.
        statement.bindString(4, vCard.getUserId());
    }

    @Override
    public void bindToDeleteStatement(SqlStatement statement, XmppVCard vCard) {
        statement.bindString(1, vCard.getUserId());
    }

    @Override
    public void bindContentValues(ContentValues values, XmppVCard vCard) {
        values.put("`userId`", vCard.getUserId());
        values.put("`lastName`", vCard.getLastName());
        values.put("`nickName`", vCard.getNickName());
    }

    @Override
    public void readFromCursor(CursorHolder holder, XmppVCard vCard) {
        // A column missing from the result (index -1) and an SQL NULL both set the field to null,
        // so a partial query leaves no earlier value behind.
        int index = holder.getColumnIndex("userId");
        vCard.setUserId(index != -1 && !holder.isNull(index) ? holder.cursor.getString(index) : null);
        index = holder.getColumnIndex("lastName");
        vCard.setLastName(index != -1 && !holder.isNull(index) ? holder.cursor.getString(index) : null);
        index = holder.getColumnIndex("nickName");
        vCard.setNickName(index != -1 && !holder.isNull(index) ? holder.cursor.getString(index) : null);
    }

    @Override
    public boolean exists(XmppVCard vCard, QueryState state) {
        // Counts the rows matching the card's key and reports true when there is at least one.
        return new QueryExecutor<>(new EntityQuery<>(new SelectQuery(), XmppVCard.class), primaryKeyQuery(vCard)).count(state) > 0;
    }

    @Override
    public WhereClause primaryKeyQuery(XmppVCard vCard) {
        return WhereClause.create().and(userIdColumn.eq(vCard.getUserId()));
    }
}
