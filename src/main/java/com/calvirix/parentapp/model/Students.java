/*
 * Keeps the saved students in one static map keyed by CardId, stored as JSON under the "students"
 * preference through StudentsFileManager. The map is loaded lazily on first access, and each
 * setStudent or delete rewrites the whole preference.
 */
package com.calvirix.parentapp.model;

import com.google.gson.reflect.TypeToken;
import com.calvirix.parentapp.utils.JsonUtils;
import com.calvirix.parentapp.utils.StudentsFileManager;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Students {
    static Map<String, Student> students;

    /**
     * A missing preference or one that fails to parse yields an empty map; the exception is
     * swallowed.
     */
    private synchronized static Map<String, Student> getStudents() {
        if (students == null) {
            TypeToken<Map<String, Student>> token = new TypeToken<Map<String, Student>>() {
            };
            Type studentsType = token.getType();

            String fromPreferences = StudentsFileManager.getPref("students");
            try {
                students = JsonUtils.fromJson(fromPreferences, studentsType);

            } catch (Exception ignore) {
            }
            if (students == null) {
                students = new HashMap<>();
            }
        }
        return students;
    }
    public synchronized static int count() {
        return getStudents().size();
    }
    private synchronized static void save() {
        StudentsFileManager.setPref("students", JsonUtils.toJson(getStudents()));
    }

    /**
     * A fresh list of the values, so changing the list leaves the map alone, though the Student
     * objects are shared.
     */
    public static List<Student> getAllStudents(){
        return new ArrayList<>(getStudents().values());
    }

    /**
     * The live key set; removing keys through it alters the map but does not save.
     */
    public static Set<String> getAllKeys(){
        return getStudents().keySet();
    }
    public synchronized static Student getStudent(String key) {
        return getStudents().get(key);
    }
    public synchronized static void setStudent(Student student) {
        if (student == null){
            return;
        }
        // A second student with the same CardId overwrites the first.
        getStudents().put(student.CardId, student);
        save();
    }

    public static void delete(String key){
        getStudents().remove(key);
        save();
    }
}
