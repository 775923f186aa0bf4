/*
 * Holds the current account's device id, phone number and account id in one instance created when
 * the class loads and shared across the app. Strings read null and the id reads 0 until their
 * setters run.
 */
package classes;

public class SingleAccount {
    private static final SingleAccount singleAccount = new SingleAccount();

    String DeviceID, PublicPhoneNumber;

    int PublicAccountID;

    public String getDeviceID() {
        return DeviceID;
    }

    public void setDeviceID(String deviceID) {
        DeviceID = deviceID;
    }

    /**
     * Returns the same object as `getSingleAccount`, which `ServerDBoperations` uses.
     */
    public static SingleAccount getInstance(){
        return singleAccount;
    }

    /**
     * Private, so the static field stays the only instance.
     */
    private SingleAccount(){

    }

    public String getPublicPhoneNumber() {
        return PublicPhoneNumber;
    }

    public void setPublicPhoneNumber(String publicPhoneNumber) {
        PublicPhoneNumber = publicPhoneNumber;
    }

    public int getPublicAccountID() {
        return PublicAccountID;
    }

    public void setPublicAccountID(int publicAccountID) {
        PublicAccountID = publicAccountID;
    }

    public static SingleAccount getSingleAccount(){
        return singleAccount;
    }
}
