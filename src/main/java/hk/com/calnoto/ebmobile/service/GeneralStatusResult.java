/*
 * Maps a reply's optional status element into mStatus, which stays null when the element is
 * absent.
 */
package hk.com.calnoto.ebmobile.service;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public class GeneralStatusResult {
	@Element(name="status", required=false)
	public String mStatus;
}
