package app.course;

import android.content.Context;

import app.ui3.AppSettings;
import app.ui3.SongInfo;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * The mixing course read from assets/MixingCourse/course.json: its title, the lesson groups (each
 * lesson's page is lessons/<id>.html, its practice score scores/<score>.xml) and the practice song
 * the course saves as Songs/<newFileName()>/<courseName>. Finished lessons are kept by title in the
 * "mixingCourseDone" set of the "scorecreator" preferences.
 */
public final class CourseManager {
    public static final String FOLDER_NAME = "Mixing Course";

    public static CourseManager instance;

    public String title;
    public String courseName;
    public String practiceTitle;
    public String scoreName;
    public final ArrayList<String> groupTitles = new ArrayList<>();
    public final ArrayList<ArrayList<SongInfo>> groupLessons = new ArrayList<>();

    public static CourseManager get(Context context) {
        if (instance == null) {
            instance = new CourseManager();
            instance.load(context);
        }
        return instance;
    }

    public void load(Context context) {
        try {
            JSONObject course = new JSONObject(readAsset(context, "MixingCourse/course.json"));
            title = course.getString("title");
            courseName = course.getString("songName");
            practiceTitle = course.getString("practiceTitle");
            scoreName = course.optString("score", null);
            JSONArray groups = course.getJSONArray("groups");
            for (int g = 0; g < groups.length(); g++) {
                JSONObject group = groups.getJSONObject(g);
                groupTitles.add(group.getString("title"));
                ArrayList<SongInfo> lessons = new ArrayList<>();
                JSONArray items = group.getJSONArray("lessons");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    SongInfo lesson = new SongInfo();
                    lesson.id = item.getString("id");
                    lesson.title = item.getString("title");
                    lesson.number = item.optInt("number", -1);
                    lesson.minutes = item.optInt("minutes", 0);
                    // The score the lesson's start link loads (handed on as the comment).
                    lesson.practiceSong = item.optString("score", null);
                    lesson.comment = lesson.practiceSong;
                    lessons.add(lesson);
                }
                groupLessons.add(lessons);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** All lessons in course order. */
    public ArrayList<SongInfo> getLessons() {
        ArrayList<SongInfo> lessons = new ArrayList<>();
        for (ArrayList<SongInfo> group : groupLessons)
            lessons.addAll(group);
        return lessons;
    }

    /** The Songs folder the practice song is saved in. */
    public static String newFileName() {
        return FOLDER_NAME;
    }

    /** Where the practice song is found, as shown under the practice card. */
    public static String getPracticeLocation() {
        return newFileName();
    }

    public static boolean isDone(SongInfo lesson) {
        return AppSettings.appContext.getSharedPreferences("scorecreator", Context.MODE_PRIVATE)
            .getStringSet("mixingCourseDone", new HashSet<>()).contains(lesson.title);
    }

    /** The text of an asset, or an empty string when it cannot be read. */
    public static String readAsset(Context context, String path) {
        try (InputStream in = context.getAssets().open(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) != -1)
                out.write(buf, 0, len);
            return out.toString("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
