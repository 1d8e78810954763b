package unnamed;

/**
 * One row of promotion income. money is in hundredths, time is epoch milliseconds and type tells
 * direct (1), agency (2) and reward (3) income apart.
 */
public class PromotionDetail {
    public int type;
    public String orderType;
    public int orderTypeExt;
    public int ratio;
    public int chargeNum;
    public boolean isFirst;
    public String orderId;
    public int money;
    public long time;
}
