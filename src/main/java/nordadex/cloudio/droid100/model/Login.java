/*
 * Public-field holder for login credentials together with the platform and device that send them.
 */
package nordadex.cloudio.droid100.model;

public class Login {
    public String email;
    public int platformId;
    public String deviceType;
    public String deviceSerialNumber;
    public String password;
}
