/*
 * Reads and deletes gateway rows through the app.sesame query layer: lookups by gateway id or
 * certificate common name, all rows, or only rows whose permission is 0, and a delete by gateway
 * id. getGatewayData never returns null, so callers test the permission instead of null to learn
 * whether the gateway is stored. The sesames JSON text is parsed on each call to getSesameIdList,
 * and getSesameIdLowercaseList builds on that list.
 */
package co.elvotor.sesame.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import app.sesame.BaseEntity;
import app.sesame.DeleteQuery;
import app.sesame.EntityQuery;
import app.sesame.GatewayDataEntityInfo;
import app.sesame.QueryExecutor;
import app.sesame.SelectQuery;

/**
 * A stored gateway. Permission -1 marks a gateway that is not stored; sesames holds the ids of
 * the locks it serves as JSON, {"values":[...]}.
 */
public class GatewayData extends BaseEntity {
    public String gatewayId;
    /**
     * Private, unlike the other columns, so it is read and set only through getPermission and
     * setPermission; getOwnedGatewayDataList filters rows on this column being 0.
     */
    private int permission;
    public String ownerId;
    public String ownerKey;
    public String gatewayPassword;
    public String encryptedGatewayPassword;
    public String gatewayName;
    public String commonName;
    public long priority;
    public long timeStamp;
    public String sesames;
    public String wifiSSID;

    /**
     * The stored gateway, or an unsaved one with this id and permission -1.
     */
    public static GatewayData getGatewayData(String gatewayId) {
        GatewayData gatewayData = (GatewayData) new QueryExecutor<>(new EntityQuery<>(new SelectQuery(), GatewayData.class),
                GatewayDataEntityInfo.gatewayIdColumn.eq(gatewayId)).querySingle();
        // querySingle gave nothing, so a fresh instance is built; it carries only the id and is
        // not saved by this method.
        if (gatewayData == null) {
            gatewayData = new GatewayData();
            gatewayData.gatewayId = gatewayId;
            gatewayData.permission = -1;
        }
        return gatewayData;
    }

    /**
     * The stored gateway whose certificate common name is pki, or null.
     */
    public static GatewayData getGatewayDataByPki(String pki) {
        return (GatewayData) new QueryExecutor<>(new EntityQuery<>(new SelectQuery(), GatewayData.class),
                GatewayDataEntityInfo.commonNameColumn.eq(pki)).querySingle();
    }

    public static List<GatewayData> getGatewayDataList() {
        return new QueryExecutor<GatewayData>(new EntityQuery<>(new SelectQuery(), GatewayData.class)).queryList();
    }

    /**
     * Only a stored permission of exactly 0 counts as owned here.
     */
    public static List<GatewayData> getOwnedGatewayDataList() {
        return new QueryExecutor<GatewayData>(new EntityQuery<>(new SelectQuery(), GatewayData.class),
                GatewayDataEntityInfo.permissionColumn.eq(0)).queryList();
    }

    /**
     * Matches on gateway id alone, whatever the row's permission.
     */
    public static void removeGatewayData(String gatewayId) {
        new QueryExecutor<>(new EntityQuery<>(new DeleteQuery(), GatewayData.class),
                GatewayDataEntityInfo.gatewayIdColumn.eq(gatewayId)).execute();
    }

    public String getGatewayId() {
        return gatewayId;
    }

    public int getPermission() {
        return permission;
    }

    public void setPermission(int permission) {
        this.permission = permission;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public String getGatewayPassword() {
        return gatewayPassword;
    }

    public void setGatewayPassword(String gatewayPassword) {
        this.gatewayPassword = gatewayPassword;
    }

    public String getGatewayName() {
        return gatewayName;
    }

    public void setGatewayName(String gatewayName) {
        this.gatewayName = gatewayName;
    }

    public String getCommonName() {
        return commonName;
    }

    public void setCommonName(String commonName) {
        this.commonName = commonName;
    }

    public void setSesames(String sesames) {
        this.sesames = sesames;
    }

    /**
     * Null or empty text gives an empty list; otherwise the text must be a JSON object, or the
     * parse throws instead of returning empty. Example: {"values":["AB12","cd34"]} gives
     * ["AB12","cd34"], and {} gives [].
     */
    public List<String> getSesameIdList() {
        List<String> ids = new ArrayList<>();
        if (sesames == null || sesames.isEmpty()) {
            return ids;
        }
        // Gson's getAsJsonArray returns null for an absent key, which the check below turns into
        // an empty list.
        JsonArray values = new JsonParser().parse(sesames).getAsJsonObject().getAsJsonArray("values");
        if (values != null) {
            for (JsonElement value : values) {
                // getAsString needs a primitive element; a number such as 12 comes back as "12".
                ids.add(value.getAsString());
            }
        }
        return ids;
    }

    /**
     * Order and duplicates are kept, and the default locale's lower-casing rules apply, e.g.
     * "AB12" becomes "ab12".
     */
    public List<String> getSesameIdLowercaseList() {
        List<String> ids = new ArrayList<>();
        for (String id : getSesameIdList()) {
            ids.add(id.toLowerCase());
        }
        return ids;
    }
}
