/*
 * Read-only order value built from a title, an order number and a recharge amount. Only those
 * three fields and the type are given values, so the rent price and insurance getters return 0.0.
 */
package order;

public class OrderParcel {
    public static final int TYPE_RENT = 0;
    public static final int TYPE_RECHARGE = 1;
    private double rent_price;
    private double recharge;
    private double insure;
    private String order_num;
    /**
     * Defaults to TYPE_RECHARGE, and the constructor leaves it as is, so every parcel reports the
     * recharge type.
     */
    private int order_type = TYPE_RECHARGE;
    private String title;

    public OrderParcel(String title,String orderNum,double recharge){
        this.recharge = recharge;
        this.order_num = orderNum;
        this.title = title;
    }

    public int getOrder_type() {
        return order_type;
    }

    public double getRent_price() {
        return rent_price;
    }

    public double getRecharge() {
        return recharge;
    }

    public double getInsure() {
        return insure;
    }

    public String getOrder_num() {
        return order_num;
    }

    public String getTitle() {
        return title;
    }
}
