/*
 * Reads the lesson elements that sit directly under the root into a list of BaseLesson.
 */
package hk.com.calnoto.ebmobile.service;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root
public class LessonListResult {
	@ElementList(entry = "lesson", inline = true)
	public List<BaseLesson> lessons;
}
