/*
 * Lists the lessons of a level. Each lesson is a BaseLesson that also carries required theme and
 * module text elements.
 */
package hk.com.calnoto.ebmobile.service;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;

public class LessonListByLevelIdResult {

	@ElementList(entry="lesson", inline=true)
	public List<Lesson> lessons;
	
	public static class Lesson extends BaseLesson {
		
		@Element(name = "theme")
		public String theme;
		@Element(name = "module")
		public String module;
		
	}
}
