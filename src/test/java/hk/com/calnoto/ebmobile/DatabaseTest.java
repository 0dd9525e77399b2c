/*
 * Checks that the first open of DatabaseHelper creates the four model tables, and that a Lesson
 * written through its ORMLite Dao can be read back by id.
 */
package hk.com.calnoto.ebmobile;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.dao.Dao;

import hk.com.calnoto.ebmobile.model.DatabaseHelper;
import hk.com.calnoto.ebmobile.model.Lesson;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class DatabaseTest extends AppTestCase {

    @Test
    public void firstOpenCreatesTheFourModelTables() throws Exception {
        DatabaseHelper helper = DatabaseHelper.getInstance();
        SQLiteDatabase db = helper.getWritableDatabase();
        List<String> tables = new ArrayList<>();
        // Filtering to the four names and sorting makes an exact list comparison possible; other
        // tables in sqlite_master are ignored.
        try (Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'"
                + " AND name IN ('level','themes','modules','lessons') ORDER BY name", null)) {
            while (c.moveToNext()) tables.add(c.getString(0));
        }
        // The expected list is in alphabetical order, to match ORDER BY name.
        assertEquals(List.of("lessons", "level", "modules", "themes"), tables);

        Dao<Lesson, String> lessons = helper.getDao(Lesson.class);
        Lesson lesson = new Lesson();
        lesson.setId("4003");
        lesson.setCode("L01-T01-M01-writing");
        lesson.setScore(50);
        lessons.create(lesson);
        // The query by id "4003" returns the stored score of 50, showing the write reached the
        // table.
        assertEquals(50, lessons.queryForId("4003").getScore());
    }
}
