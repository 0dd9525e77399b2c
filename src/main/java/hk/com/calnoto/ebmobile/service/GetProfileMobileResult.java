/*
 * Holds a profile reply: the server's system date as an attribute, plus the username, password,
 * name and email elements. It also holds the level entries with this month's progress.
 */
package hk.com.calnoto.ebmobile.service;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root
public class GetProfileMobileResult {

	@Attribute(name = "system_date")
	public String systemDate; 
	@Element(name = "username")
	public String username;
	@Element(name = "password")
	public String password;
	@Element(name = "name")
	public String name;
	@Element(name = "email")
	public String email;
	@ElementList(entry="level", inline=true)
    public List<Level> levels;
	
	/**
	 * Inherits id, code, expiry, name and getLevelNumber from LevelListResult.Level. Each level
	 * element therefore needs those attributes as well as the two monthly counts.
	 */
	@Root
	public static class Level extends LevelListResult.Level {
        @Attribute(name = "completed_current_month")
        public int completedCurrentMonth;
        @Attribute(name = "target_current_month")
        public int targetCurrentMonth;
        /**
         * Has no annotation, so Simple XML leaves it at 0 when parsing.
         */
        private int levelNumber;	
	}
	
}
