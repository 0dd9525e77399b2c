/*
 * Maps a site element's required name and server attributes into mName and mUrl.
 */
package hk.com.calnoto.ebmobile.service;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name="site")
public class ServerLocation {

	@Attribute(name="name")
	public String mName;
	@Attribute(name="server")
	public String mUrl;
}
