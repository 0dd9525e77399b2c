/*
 * Holds one lesson both as a row in the lessons table and as an entry in DataManager's id
 * registry. fromXMLData builds a lesson from a parsed service record and the id of its parent
 * module. setId keeps the registry keyed by the current id. Status is stored as a raw byte and
 * turned into a LessonStatus on each read, and the lesson type is worked out from the code suffix
 * each time it is asked for.
 */
package hk.com.calnoto.ebmobile.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import hk.com.calnoto.ebmobile.manager.DataManager;
import hk.com.calnoto.ebmobile.service.BaseLesson;

import java.util.Date;

/**
 * The Lesson model
 */
@DatabaseTable(tableName = Lesson.TABLE_NAME)
public class Lesson implements IObject {
    public static final String TABLE_NAME = "lessons";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_CODE = "code";
    public static final String COLUMN_MODULE = "module_id";
    public static final String COLUMN_PICK = "pick";
    public static final String COLUMN_LOCK = "lock";
    public static final String COLUMN_SCORE = "score";
    public static final String COLUMN_PICK_START = "pick_start";
    public static final String COLUMN_PICK_END = "pick_end";
    public static final String COLUMN_STATUS = "status";
    public static final String COLUMN_PATH = "path";
    public static final String COLUMN_COVER = "cover";

    /**
     * This is the primary key, taken from the service id rather than generated by the database.
     */
    @DatabaseField(columnName = COLUMN_ID, id = true)
    private String mId;
    @DatabaseField(columnName = COLUMN_NAME)
    private String mName;
    /**
     * The parent module's id, which only fromXMLData sets because there is no setter for it.
     */
    @DatabaseField(columnName = COLUMN_MODULE)
    private String mModuleId;
    @DatabaseField(columnName = COLUMN_CODE)
    private String mCode;
    @DatabaseField(columnName = COLUMN_PICK)
    private boolean mPick;
    @DatabaseField(columnName = COLUMN_LOCK)
    private boolean mLock;
    @DatabaseField(columnName = COLUMN_SCORE)
    private int mScore;
    @DatabaseField(columnName = COLUMN_PICK_START)
    private Date mPickStart;
    @DatabaseField(columnName = COLUMN_PICK_END)
    private Date mPickEnd;
    /**
     * The raw status code. It defaults to 0, which getStatus maps to NEW.
     */
    @DatabaseField(columnName = COLUMN_STATUS)
    private byte mStatus = 0;
    @DatabaseField(columnName = COLUMN_PATH)
    private String mPath;
    @DatabaseField(columnName = COLUMN_COVER)
    private String mCover;

    /**
     * When the old id is non-null and non-empty, it is removed from the registry before the lesson
     * is registered under the new id, so the old id no longer maps to this lesson.
     */
    @Override
    public void setId(String id) {
        if (this.mId != null && !this.mId.isEmpty()) {
            DataManager.getInstance().removeObject(this.mId);
        }
        mId = id;
        DataManager.getInstance().registerObject(mId, this);
    }

    @Override
    public String getId() {
        return mId;
    }

    /**
     * The id is set first, so the lesson is registered in DataManager as soon as it is built. The
     * score comes from getRealScore rather than from a raw field.
     */
    public static Lesson fromXMLData(String moduleId, BaseLesson lesson) {
        Lesson newLesson = new Lesson();
        newLesson.setId(lesson.id);
        newLesson.setCode(lesson.code);
        newLesson.setLock(lesson.lock);
        newLesson.mModuleId = moduleId;
        newLesson.setName(lesson.name);
        newLesson.setPick(lesson.pick != null);
        // The pick dates are copied only when the record has a pick element. Otherwise isPick is
        // false and both dates stay null.
        if (newLesson.isPick()) {
            newLesson.setPickStart(lesson.pick.getStart());
            newLesson.setPickEnd(lesson.pick.getEnd());
        }
        newLesson.setScore(lesson.getRealScore());
        newLesson.setStatus(lesson.status);
        newLesson.setPath(lesson.path);
        newLesson.setCover(lesson.cover);

        return newLesson;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getCode() {
        return mCode;
    }

    public void setCode(String code) {
        mCode = code;
    }

    public boolean isPick() {
        return mPick;
    }

    public void setPick(boolean pick) {
        mPick = pick;
    }

    public boolean isLock() {
        return mLock;
    }

    public void setLock(boolean lock) {
        mLock = lock;
    }

    public Date getPickStart() {
        return mPickStart;
    }

    public void setPickStart(Date pickStart) {
        mPickStart = pickStart;
    }

    public Date getPickEnd() {
        return mPickEnd;
    }

    public void setPickEnd(Date pickEnd) {
        mPickEnd = pickEnd;
    }

    /**
     * A stored value outside 0 to 3 comes back as NEW, and LessonStatus logs a warning.
     */
    public LessonStatus getStatus() {
        return LessonStatus.enumOf(mStatus);
    }

    public void setStatus(byte status) {
        mStatus = status;
    }

    public int getScore() {
        return mScore;
    }

    public void setScore(int score) {
        mScore = score;
    }

    /**
     * Recomputed from mCode on every call, so a code ending in "reading" gives READING.
     */
    public LessonType getLessonType() {
        return LessonType.detectType(mCode);
    }

    public String getPath() {
        return mPath;
    }

    public void setPath(String path) {
        this.mPath = path;
    }

    public String getCover() {
        return mCover;
    }

    public void setCover(String cover) {
        this.mCover = cover;
    }
}
