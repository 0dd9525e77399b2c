/*
 * Reads a three-level tree: theme entries, each holding module entries, each holding BaseLesson
 * entries. Every list is inline, so its entries sit directly inside the parent element with no
 * wrapping list element.
 */
package hk.com.calnoto.ebmobile.service;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root
public class GetLessonListByLevelIdGroupByModuleMobileResult {

	@ElementList(entry="theme", inline=true)
	public List<Theme> themes;
	
	public static class Theme extends BaseTheme {
		@ElementList(entry="module", inline=true)
		public List<Module> modules;
	}
	
	public static class Module extends BaseModule {
		@ElementList(entry="lesson", inline=true)
		public List<BaseLesson> lessons;
	}
	
}
