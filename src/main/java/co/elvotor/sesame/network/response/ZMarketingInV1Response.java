/*
 * Holds url, icon and the begin_at and end_at numbers of the entry read by getPromotion.
 */
package co.elvotor.sesame.network.response;

public class ZMarketingInV1Response {
    public String url;
    public String icon;
    public long begin_at;
    public long end_at;
}
