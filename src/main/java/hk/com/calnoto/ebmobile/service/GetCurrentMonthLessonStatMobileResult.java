/*
 * Reads a reply holding one required level element. Its attributes give the code, id and name, the
 * lessons completed and targeted for the current month, and the total score. Every attribute is
 * required, so parsing fails if any of them is missing.
 */
package hk.com.calnoto.ebmobile.service;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

public class GetCurrentMonthLessonStatMobileResult {

	@Element(name="level")
	public Level level;
	
	@Root
	public static class Level {

		@Attribute(name="code")
		public String code;
		@Attribute(name="id")
		public String id;
		@Attribute(name="name")
		public String name;
		@Attribute(name="completed_current_month")
		public int completedCurrentMonth;
		@Attribute(name="target_current_month")
		public int targetCurrentMonth;
		@Attribute(name="total_score")
		public int totalScore;
	}

}
