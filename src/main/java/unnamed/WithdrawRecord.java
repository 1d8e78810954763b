package unnamed;

import java.io.Serializable;

/**
 * One withdrawal as the withdraw list returns it. Money is in hundredths; createTime is epoch
 * milliseconds. It travels to the detail screen as a serializable extra.
 */
public class WithdrawRecord implements Serializable {
    public String orderId;
    /** 1 is USDT, 2 is Alipay. */
    public int channelType;
    public String account;
    public String accountExt;
    public double payMoney;
    public int payMoneyType;
    public double payRate;
    /** 1 processing, 2 processed, 3 verification failed, 4 account error. */
    public int status;
    public long createTime;
    public int money;
}
