/*
 * Keeps one shared set of merchant and terminal settings in an instance built when the class loads
 * and reached through `getInstance`. Each field has a plain getter and setter, and
 * `setSingleTerminal` loads all of them in one call. No value is checked, so readers see null
 * strings and zero ints until a setter has run.
 */
package classes;

public class SingleTerminal {
    /**
     * Assigned once at class load; the private constructor prevents any other instance.
     */
    private static SingleTerminal singleTerminal = new SingleTerminal();

    String merchantID, merchantName, terminalID, EBSTerminalTMK, serviceProviderID, terminalNo;
    /**
     * Unset ints read 0, so a 0 cannot tell a stored zero from a terminal that was never loaded.
     */
    int terminalType, terminalAppType, terminalCanceled, privateCommission, commissionType;

    private SingleTerminal() {
    }

    public static SingleTerminal getInstance() {
        return singleTerminal;
    }

    public String getMerchantID() {
        return merchantID;
    }

    public void setMerchantID(String merchantID) {
        this.merchantID = merchantID;
    }

    public String getMerchantName() {
        return merchantName;
    }

    public void setMerchantName(String merchantName) {
        this.merchantName = merchantName;
    }

    public String getTerminalID() {
        return terminalID;
    }

    public void setTerminalID(String terminalID) {
        this.terminalID = terminalID;
    }

    public String getEBSTerminalTMK() {
        return EBSTerminalTMK;
    }

    public void setEBSTerminalTMK(String EBSTerminalTMK) {
        this.EBSTerminalTMK = EBSTerminalTMK;
    }

    public int getTerminalType() {
        return terminalType;
    }

    public void setTerminalType(int terminalType) {
        this.terminalType = terminalType;
    }

    public int getTerminalAppType() {
        return terminalAppType;
    }

    public void setTerminalAppType(int terminalAppType) {
        this.terminalAppType = terminalAppType;
    }

    public int getTerminalCanceled() {
        return terminalCanceled;
    }

    public void setTerminalCanceled(int terminalCanceled) {
        this.terminalCanceled = terminalCanceled;
    }

    public int getPrivateCommission() {
        return privateCommission;
    }

    public void setPrivateCommission(int privateCommission) {
        this.privateCommission = privateCommission;
    }

    public int getCommissionType() {
        return commissionType;
    }

    public void setCommissionType(int commissionType) {
        this.commissionType = commissionType;
    }

    public String getServiceProviderID() {
        return serviceProviderID;
    }

    public void setServiceProviderID(String serviceProviderID) {
        this.serviceProviderID = serviceProviderID;
    }

    public String getTerminalNo() {
        return terminalNo;
    }

    public void setTerminalNo(String terminalNo) {
        this.terminalNo = terminalNo;
    }

    /**
     * Parameters follow a different order from the field declarations: merchant and provider data,
     * then the two commission ints, then terminal id and number, then the three type and state
     * ints, with the key last. Neighbouring parameters share types, so swapping `terminalID` and
     * `terminalNo`, or two of the ints, still compiles but stores values in the wrong fields.
     */
    public void setSingleTerminal(String merchantID, String merchantName, String serviceProviderID,
                                  int privateCommission, int commissionType, String terminalID, String terminalNo,
                                  int terminalType, int terminalAppType, int terminalCanceled, String EBSTerminalTMK){

        // Goes through the setters rather than the fields, so any logic later added to a setter
        // also applies to bulk loads.
        this.setMerchantID(merchantID);
        this.setMerchantName(merchantName);
        this.setServiceProviderID(serviceProviderID);
        this.setPrivateCommission(privateCommission);
        this.setCommissionType(commissionType);
        this.setTerminalID(terminalID);
        this.setTerminalNo(terminalNo);
        this.setTerminalType(terminalType);
        this.setTerminalAppType(terminalAppType);
        this.setTerminalCanceled(terminalCanceled);
        this.setEBSTerminalTMK(EBSTerminalTMK);
    }

    /**
     * An instance method that returns the static singleton, the same object as `getInstance`,
     * whatever instance it is called on.
     */
    public SingleTerminal getSingleTerminal() {
        return singleTerminal;
    }
}
