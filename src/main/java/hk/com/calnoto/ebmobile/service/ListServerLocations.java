/*
 * Gathers the site entries of a reply into ServerLocation objects, each holding a name and a
 * server URL.
 */
package hk.com.calnoto.ebmobile.service;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root
public class ListServerLocations {

	@ElementList(inline=true)
	public List<ServerLocation> mServers;
}
