/*
 * Decodes a gateway list reply whose payload holds gateways, each with names, address, password
 * and a sesames object wrapping a values list of sesame ids. Static helpers convert between such
 * an id list and the JSON text of a Sesames object in both directions.
 */
package co.elvotor.sesame.network.response;

import com.google.gson.Gson;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GatewayListResponse {
    public List<Gateway> payload;

    public List<Gateway> getGatewayList() {
        return payload;
    }

    public static class Gateway {
        public String common_name;
        public String mac_addr;
        public String nickname;
        public String password;
        private Sesames sesames;

        /**
         * Only a missing sesames becomes an empty immutable list. If sesames exists but lacks
         * values, the result is null.
         */
        public List<String> getSesameIdList() {
            if (sesames == null) {
                return Collections.emptyList();
            }
            return sesames.values;
        }

        public Sesames getSesames() {
            return sesames;
        }

        /**
         * With no sesames, an empty Object serializes to {}.
         */
        public String getSesamesJson() {
            if (sesames == null) {
                return new Gson().toJson(new Object());
            }
            return new Gson().toJson(sesames);
        }

        /**
         * Null input or JSON without values gives a new mutable empty list. Otherwise the decoded
         * list comes back, so {"values":["a","b"]} gives [a, b].
         */
        public static List<String> getSesameIdList(String jsonString) {
            Gson parser = new Gson();
            Sesames sesamesData = jsonString == null ? null : parser.fromJson(new StringReader(jsonString), Sesames.class);
            if (sesamesData == null || sesamesData.values == null) {
                return new ArrayList<>();
            }
            return sesamesData.values;
        }

        /**
         * A null list is replaced by an empty one, so the result is {"values":[]} rather than {},
         * because Gson drops only null fields.
         */
        public static String getSesames(List<String> sesameIdList) {
            if (sesameIdList == null) {
                sesameIdList = Collections.emptyList();
            }
            Sesames sesames = new Sesames();
            sesames.values = sesameIdList;
            return new Gson().toJson(sesames);
        }
    }

    public static class Sesames {
        List<String> values;
    }
}
