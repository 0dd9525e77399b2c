/*
 * Reads the theme entries of a reply into BaseTheme objects; ThemeActivity passes the whole result
 * to its grid adapter.
 */
package hk.com.calnoto.ebmobile.service;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root
public class ThemeListResult {

	@ElementList(entry = "theme", inline = true)
	public List<BaseTheme> themes;
}
