package hk.com.calnoto.ebmobile.service;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * A theme as listed by "GetThemeListMobile" and inside the lesson tree of a level.
 */
@Root
public class BaseTheme {

	@Attribute(name = "id")
	public String id;
	@Attribute(name = "code")
	public String code;
	@Attribute(name = "name")
	public String name;
	/**
	 * Optional, unlike the three attributes above. When it is absent from the XML, pick stays
	 * false.
	 */
	@Attribute(name = "pick", required = false)
	public boolean pick = false;

	/**
	 * The name, as the list adapters show it.
	 */
	@Override
	public String toString() {
		return name;
	}
}
