/*
 * Public-field holder for an account's contact details; only accountId is numeric, and phone is
 * kept as a String.
 */
package nordadex.cloudio.droid100.model;

public class Profile {
    public String email;
    public String firstname;
    public String lastname;
    public String address;
    public String country;
    public String city;
    public String phone;
    public int accountId;
}
