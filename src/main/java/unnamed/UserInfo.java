/*
 * Data holder for a user's display name (with a default), password, verification flag, priority
 * and presence.
 */
package unnamed;

public class UserInfo {

	public String displayName = "Tidak diketahui";
	public String password;
	public boolean verified = false;
	public int priority = 5;
	public int presence;
}
