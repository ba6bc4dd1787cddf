/*
 * Holds a user's vCard name fields and loads one card by user id through a single-condition
 * select; description joins the nickname and last name for display.
 */
package co.elvotor.sesame.model;

import app.sesame.BaseEntity;
import app.sesame.EntityQuery;
import app.sesame.Property;
import app.sesame.QueryCondition;
import app.sesame.SelectQuery;
import app.sesame.QueryExecutor;
import app.sesame.XmppVCardColumns;

public class XmppVCard extends BaseEntity {

    private String userId;

    private String lastName;

    private String nickName;

    public XmppVCard() {

    }

    public XmppVCard(String userId, String lastName, String nickName) {
        this.userId = userId;
        this.lastName = lastName;
        this.nickName = nickName;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    /**
     * The userIdMd5 argument is compared against the userId column, and querySingle yields one
     * matching card.
     */
    public static XmppVCard getXmppVcard(String userIdMd5){
        EntityQuery from = new EntityQuery<>(new SelectQuery(new Property[0]), XmppVCard.class);
        QueryCondition[] conditions = {XmppVCardColumns.userIdColumn.equalTo(userIdMd5)};
        return (XmppVCard) new QueryExecutor<>(from, conditions).querySingle();
    }

    public String description(){
        // Only null counts as missing, so an empty nickname still gives " Lee" with a leading
        // space; with both fields null the result is null. Example: nickName "Kay" and lastName
        // null give "Kay".
        if ( null != nickName){
            if ( null != lastName){
                return nickName + " " + lastName;
            }else{
                return nickName;
            }
        }else{
            if ( null != lastName){
                return lastName;
            }else{
                return null;
            }
        }

    }

    @Override
    public String toString() {
        return "XmppVCard: {" +
                "userId=" + userId +
                ",lastName=" + lastName +
                ",nickName=" + nickName +
                "}";
    }
}
