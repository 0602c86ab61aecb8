/*
 * Plain serializable holder for one browsing or purchase record: link, snapshot, caption, time,
 * shop and order fields, each with a getter and setter and no checks or other logic.
 */
package cn.wildfirechat.remote.Service;

import java.io.Serializable;

/** 一条浏览/购买记录（足迹），明文。 */
public class MemorableMoment implements Serializable {
    /**
     * Fixed at 1 so serialized records still read back after compatible field changes; changing it
     * makes records serialized earlier fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    private String webLink;
    private String snapshotUrl;
    private String caption;
    /**
     * Primitive, so a record that never had its time set reads as 0 rather than null.
     */
    private long timestamp;
    private String shop;
    private String brand;
    /**
     * Boxed so a record without an amount stays null; setAmount takes a primitive double, so once
     * an amount is set it cannot be cleared back to null through the setter.
     */
    private Double amount;
    /**
     * Boxed like amount, but its setter accepts null, so a quantity can be cleared again.
     */
    private Integer quantity;
    private String currency;
    private String orderStatus;
    private String orderId;

    public String getWebLink() { return webLink; }
    public void setWebLink(String webLink) { this.webLink = webLink; }

    public String getSnapshotUrl() { return snapshotUrl; }
    public void setSnapshotUrl(String snapshotUrl) { this.snapshotUrl = snapshotUrl; }

    public String getCaption() { return caption; }
    public void setCaption(String caption) { this.caption = caption; }

    public long getTimestamp() { return timestamp; }
    public void setTimestamp(long timestamp) { this.timestamp = timestamp; }

    public String getShop() { return shop; }
    public void setShop(String shop) { this.shop = shop; }

    public String getBrand() { return brand; }
    public void setBrand(String brand) { this.brand = brand; }

    /** null when the record has no amount. */
    public Double getAmount() { return amount; }
    public void setAmount(double amount) { this.amount = amount; }

    public Integer getQuantity() { return quantity; }
    public void setQuantity(Integer quantity) { this.quantity = quantity; }

    public String getCurrency() { return currency; }
    public void setCurrency(String currency) { this.currency = currency; }

    public String getOrderStatus() { return orderStatus; }
    public void setOrderStatus(String orderStatus) { this.orderStatus = orderStatus; }

    public String getOrderId() { return orderId; }
    public void setOrderId(String orderId) { this.orderId = orderId; }
}
