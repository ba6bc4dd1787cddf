package co.elvotor.sesame.model;

import app.sesame.BaseEntity;

/**
 * A stored promotion: its icon and link, shown from beginAt to endAt.
 */
public class PromotionData extends BaseEntity {
    public String pk;
    public long beginAt;
    public long endAt;
    public String icon;
    public String url;
}
