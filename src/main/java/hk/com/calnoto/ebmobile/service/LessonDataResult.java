/*
 * Describes one lesson's content as parsed from XML: a title, type, display flags, a description
 * and a list of groups. Each group carries a part of questions and a passage of reading or
 * listening material, plus optional explanations. Every class is non-strict, so unknown elements
 * and attributes are skipped instead of failing the parse. lessonId and the root URL have no
 * annotations and must be set in code after parsing; the root URL is set through setRootUrl.
 */
package hk.com.calnoto.ebmobile.service;

import hk.com.calnoto.ebmobile.model.LessonType;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.ElementListUnion;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class LessonDataResult {

    /**
     * Has no annotation, so parsing leaves it null.
     */
    public String lessonId;
    private String mRootUrl;

    @Attribute(name = "title")
    public String title;

    @Attribute(name = "show_category_score")
    public boolean showCategoryScore;

    @Attribute(name = "level")
    public String level;

    /**
     * Holds the raw type string; getType turns it into a LessonType through LessonType.detectType.
     */
    @Attribute(name = "type")
    private String _type;

    @Attribute(name = "seed")
    public int seed;

    @Attribute(name = "skip")
    public boolean skip;

    @Element(name = "description")
    public Description description;

    @Attribute(name = "color")
    public int color;

    /**
     * Each group must contain both a part and a passage element, or parsing fails.
     */
    @ElementList(entry = "group", inline = true)
    public List<Group> groups;

    public void setRootUrl(String url) {
        mRootUrl = url;
    }

    public String getRootUrl() {
        return mRootUrl;
    }

    public LessonType getType() {
        return LessonType.detectType(_type);
    }

    @Root(strict = false)
    public static class Group {
        @Attribute(name = "score")
        public int score;

        @Element(name = "part")
        public Part part;

        @Element(name = "passage")
        public Passage passage;

        /**
         * Defaults to the empty string, so callers get "" rather than null when the attribute is
         * missing; the same holds for description below.
         */
        @Attribute(name = "name", required = false)
        public String name = "";

        @Attribute(name = "description", required = false)
        public String description = "";

        @Element(name = "explanation", required = false)
        public Explanation explanation;
    }

    @Root(strict = false)
    public static class Part {
        @ElementList(inline = true, name = "question")
        public List<Question> questions;

        @Attribute(name = "name")
        public String name;
        @Attribute(name = "description")
        public String description;
        /**
         * Optional; stays 0 when the attribute is absent.
         */
        @Attribute(name = "score", required = false)
        public int score;
        @Attribute(name = "icon_select", required = false)
        public String iconSelect;
        @Attribute(name = "icon_normal")
        public String iconNormal;

        /**
         * The attribute is required, but its text may be empty.
         */
        @Attribute(name = "display")
        private String _display;

        /**
         * An empty value returns 0. Otherwise the text is parsed as an int, so display="5" gives 5
         * and non-numeric text throws NumberFormatException.
         */
        public int getDisplayQuestion() {
            if (_display == null || _display.isEmpty()) {
                return 0;
            } else {
                return Integer.parseInt(_display);
            }
        }

        @Element(name = "explanation", required = false)
        public Explanation explanation;
    }

    @Root(strict = false)
    public static class Question {
        @Attribute(name = "text", required = false)
        public String text = "";

        @Attribute(name = "sound", required = false)
        public String sound = "";

        @Attribute(name = "type")
        private String _type;

        @Attribute(name = "correct", required = false)
        public String correct = null;

        /**
         * Only "fillin", "smc" and "mmc" are recognised. Any other type string returns null, so
         * callers must handle a null result.
         */
        public QuestionType getQuestionType() {
            if (_type.equals("fillin")) {
                return QuestionType.FILL_IN;
            } else if (_type.equals("smc")) {
                return QuestionType.SINGLE_CHOICE;
            } else if (_type.equals("mmc")) {
                return QuestionType.MULTI_CHOICE;
            }
            return null;
        }

        /**
         * Both lists are optional and stay null when the question has no set or answer entries.
         */
        @ElementList(entry = "set", inline = true, required = false)
        public List<QuestionSet> sets;

        @ElementList(entry = "answer", inline = true, required = false)
        public List<Answer> answers;

        @Element(name = "explanation", required = false)
        public Explanation explanation;

        /**
         * Both flags default to false when the attribute is absent.
         */
        @Attribute(name = "exclusive", required = false)
        public boolean exclusive = false;

        @Attribute(name = "viewable", required = false)
        public boolean viewable = false;
    }

    @Root(strict = false)
    public static class QuestionSet {
        @Attribute(name = "picture", required = false)
        public String picture;

        @ElementList(entry = "text", inline = true, required = false)
        public List<QuestionSetText> texts;
    }

    @Root(strict = false)
    public static class QuestionSetText {
        @Attribute(name = "text", required = false)
        public String text;

        @Attribute(name = "selection", required = false)
        public String selection;

        @Attribute(name = "correct", required = false)
        public String correct;
    }

    @Root(strict = false)
    public static class Answer {
        @Attribute(name = "text", required = false)
        public String text;

        @Attribute(name = "correct", required = false)
        public String correct = null;
    }

    @Root(strict = false)
    public static class Explanation {
        @Attribute(name = "text", required = false)
        public String explanation;
    }

    @Root(strict = false)
    public static class Reading {
        @Attribute(name = "viewable")
        public Boolean viewable;

        /**
         * The union gathers paragraph and image entries into one list. Each item is a Paragraph or
         * an Image, so callers must test the class of each one.
         */
        @ElementListUnion({
                @ElementList(entry = "paragraph", inline = true, required = false, type = Paragraph.class),
                @ElementList(entry = "image", inline = true, required = false, type = Image.class)
        })
        public List<Object> lines;
    }

    @Root(strict = false)
    public static class Listening {
        @Attribute(name = "source")
        public String source;

        @Attribute(name = "viewable")
        public Boolean viewable;

        @Attribute(name = "type")
        public String type;

        @ElementList(inline = true, name = "paragraph")
        public List<Paragraph> paragraphs;
    }

    @Root(strict = false)
    public static class Passage {

        /**
         * Both lists are optional, so a passage may carry readings, listenings, or neither; an
         * absent list stays null.
         */
        @ElementList(entry = "reading", inline = true, required = false)
        public List<Reading> readings;

        @ElementList(entry = "listening", inline = true, required = false)
        public List<Listening> listenings;
    }

    @Root(strict = false)
    public static class Description {
        /**
         * Both the image and the paragraph are required inside a description.
         */
        @Element(name = "image")
        public Image image;

        @Element(name = "paragraph")
        public Paragraph paragraph;

    }

    @Root(strict = false)
    public static class Paragraph {
        @Attribute(name = "text")
        public String text;

        /**
         * With no sound attribute, sound stays null and recording stays false.
         */
        @Attribute(name = "sound", required = false)
        public String sound = null;

        @Attribute(name = "recording", required = false)
        public Boolean recording = false;
    }

    @Root(strict = false)
    public static class Image {
        /**
         * The picture attribute is stored in the field called name.
         */
        @Attribute(name = "picture")
        public String name;
    }

    /**
     * These are the only values getQuestionType returns besides null.
     */
    public enum QuestionType {
        FILL_IN,
        SINGLE_CHOICE,
        MULTI_CHOICE
    }
}
