package hk.com.calnoto.ebmobile.service;

import hk.com.calnoto.ebmobile.model.LessonStatus;
import hk.com.calnoto.ebmobile.model.LessonType;
import hk.com.calnoto.ebmobile.utils.EBLog;
import hk.com.calnoto.ebmobile.utils.MiscUtils;

import java.util.Date;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Represent a individual listing item returned by 
 * "GetLessonListByLevelIdGroupByModuleMobile" operation, 
 * it provide utility functions to determine the lesson type, 
 * completion status, answer's score
 *
 */
@Root
public class BaseLesson {

	private static final String TAG = "BaseLesson";
	
	@Attribute(name = "id")
	public String id;
	@Attribute(name = "code")
	public String code;
	@Attribute(name = "name")
	public String name;
	@Attribute(name = "type", required = false)
	public String type;
	@Attribute(name = "path", required = false)
	public String path;
	@Attribute(name = "cover", required = false)
	public String cover;
	@Attribute(name = "description", required = false)
	public String description;
	
	/**
	 * Both start and end are required inside pick, so a pick element missing either fails the
	 * parse.
	 */
	@Element(name = "pick", required = false)
	public Pick pick;
	@Element(name = "data", required = false)
	public String data;

	// lock status
	@Element(name = "lock", required = false)
    public boolean lock = false;
	
	// user related information
	@Element(name = "score", required = false)
	public int score = 0;
	@Element(name = "status", required = false)
	public byte status = 0;
	@Element(name = "date_completed", required = false)
	public String _dateCompleted = null;
	@Element(name = "time", required = false)
	public int time = 0;
	@Element(name = "attempt", required = false)
	public int attempt = 0;
	
	@Root
	public static class Pick {
		@Element(name = "start")
		private String _start;
		@Element(name = "end")
		private String _end;
		
		public Date getEnd() {
			return MiscUtils.parseLongDate(_end);
		}
		
		public Date getStart() {
			return MiscUtils.parseLongDate(_start);
		}
	}
	
	public String getPath() {
		return path;
	}
	
	public Date getDateCompleted() {
		return MiscUtils.parseLongDate(_dateCompleted);
	}
	
	public LessonType getLessonType() {
		return LessonType.detectType(code);
	}
	
	public LessonStatus getStatus() {
		// The raw status byte is mapped by LessonStatus.enumOf; 0 is the value when the element is
		// absent.
		return LessonStatus.enumOf(status);
	}
	
	/**
	 * Calculate score based on lesson type and scores the user gained in last try
	 * @return the score scaled by the lesson's weighting, rounded to an int
	 */
	public int getRealScore() {

		// No answer data means no attempt to score, so the result is 0 whatever score holds.
		if (data == null || data.isEmpty())
			return 0;
		
		EBLog.d(TAG, "answer data=" + data);
		int weightedScore = 100;
		
		// Read the value of first block
		String strAnswerType = data.split("\\$")[0].split("\\^")[0];
		// A non-numeric first block throws NumberFormatException to the caller.
		int answerType = Integer.parseInt(strAnswerType);

		if ((getLessonType() == LessonType.READING || getLessonType() == LessonType.LISTENING) 
				&& answerType == 0) {
			// Reading and listening lessons with answer type 0 are scaled against 85 rather than
			// 100.
			weightedScore = 85;
		}

		// Example: score 68 with weight 85 gives 68*100/85 = 80; with weight 100 the score is
		// returned unchanged.
		int realScore = Math.round(score * 100.0F / weightedScore);
		EBLog.d(TAG, "score=" + score + " realScore=" + realScore);
		return realScore;

	}

}
