/*
 * Holds a reply with the server's system date and a list of levels. Each level has an id, code,
 * expiry and name, all required attributes. getLevelNumber derives a number from the end of the
 * code.
 */
package hk.com.calnoto.ebmobile.service;

import hk.com.calnoto.ebmobile.utils.EBLog;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root
public class LevelListResult {
	@Attribute(name = "system_date")
	public String systemDate;
	
	@ElementList(entry="level", inline=true)
	public List<Level> levels;
	
	@Root
	public static class Level {
		@Attribute(name="id")
		public String id;
		@Attribute(name="code")
		public String code;
		@Attribute(name="expiry")
		public String expiry;
		@Attribute(name="name")
		public String name;
		
		private static final String TAG = "LevelListResult";
		
		/**
		 * Parses the last two characters of the code, so "ABC07" gives 7. A code shorter than two
		 * characters, or ending in non-digits, throws.
		 */
		public int getLevelNumber() {
			EBLog.d(TAG, "getLevelNumber mCode=" + code + " result=" + Integer.parseInt(code.substring(code.length()-2)));
			return Integer.parseInt(code.substring(code.length()-2));
		}
	}
	
}
