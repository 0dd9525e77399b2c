package hk.com.calnoto.ebmobile.service;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * A module as listed by "GetModuleListMobile" and inside the lesson tree of a level.
 */
@Root
public class BaseModule {

	/**
	 * Simple XML attributes are required by default, so a module missing id, code or name fails to
	 * parse.
	 */
	@Attribute(name = "id")
	public String id;
	@Attribute(name = "code")
	public String code;
	@Attribute(name = "name")
	public String name;

	/**
	 * The name, as the list adapters show it.
	 */
	@Override
	public String toString() {
		return name;
	}
}
