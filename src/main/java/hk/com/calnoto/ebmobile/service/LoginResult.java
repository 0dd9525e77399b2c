/*
 * Holds a login reply's optional userid and status elements; each stays null when its element is
 * absent.
 */
package hk.com.calnoto.ebmobile.service;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public class LoginResult {

	@Element(name="userid", required=false)
	public String mUserId;
	@Element(name="status", required=false)
	public String mStatus;
	
}
