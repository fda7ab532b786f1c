/*
 * Stands in for LitePal with plain SQLite. initialize parses litepal.xml and opens a helper that
 * makes one table per mapped class, and insert, order(...).find and delete then work on those
 * tables through reflection over declared fields.
 */
package org.litepal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Small replacement for the LitePal ORM (not served by the registries), on Android's own SQLite.
 * initialize() reads assets/litepal.xml (dbname, version, mapping classes); each mapped class gets
 * one table named after the class, with an auto id and a column for each of its fields.
 */
public class LitePal {
    private static SQLiteOpenHelper helper;

    public static void initialize(Context context) {
        String dbName = "litepal";
        int version = 1;
        final List<String> mappings = new ArrayList<>();
        try (InputStream in = context.getAssets().open("litepal.xml")) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) continue;
                String value = parser.getAttributeValue(null, "value");
                switch (parser.getName()) {
                    case "dbname": dbName = value; break;
                    case "version": version = Integer.parseInt(value); break;
                    case "mapping": mappings.add(parser.getAttributeValue(null, "class")); break;
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("can't read assets/litepal.xml", e);
        }
        if (helper != null) {
            helper.close();
        }
        helper = new SQLiteOpenHelper(context, dbName + ".db", null, version) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String mapping : mappings) {
                    try {
                        Class<?> type = Class.forName(mapping);
                        StringBuilder sql = new StringBuilder("create table if not exists ")
                                .append(table(type)).append(" (id integer primary key autoincrement");
                        for (Field field : columns(type)) {
                            // Only int, long and their boxed types become integer columns, and
                            // every other field is stored as text, whereas LitePal gives types
                            // such as float and double their own column types.
                            sql.append(", ").append(field.getName()).append(isInteger(field) ? " integer" : " text");
                        }
                        db.execSQL(sql.append(")").toString());
                    } catch (ClassNotFoundException e) {
                        throw new IllegalStateException("mapped class not found: " + mapping, e);
                    }
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // Unlike LitePal, which alters existing tables to match changed classes on a
                // version bump, this stub only reruns create-if-not-exists, so existing tables
                // keep their old columns and only newly mapped classes gain a table.
                onCreate(db);
            }
        };
    }

    public static FluentQuery order(String column) {
        return new FluentQuery(column);
    }

    public static int delete(Class<?> modelClass, long id) {
        return helper.getWritableDatabase().delete(table(modelClass), "id = ?", new String[]{String.valueOf(id)});
    }

    /** Inserts the row and writes its new id back into the object's id field. */
    public static boolean insert(Object row) {
        try {
            ContentValues values = new ContentValues();
            for (Field field : columns(row.getClass())) {
                Object value = field.get(row);
                values.put(field.getName(), value == null ? null : value.toString());
            }
            long id = helper.getWritableDatabase().insert(table(row.getClass()), null, values);
            if (id == -1) return false;
            Field idField = idField(row.getClass());
            if (idField != null) {
                idField.set(row, idField.getType() == int.class ? (Object) (int) id : (Object) id);
            }
            return true;
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    public static class FluentQuery {
        private final String orderBy;

        FluentQuery(String orderBy) {
            this.orderBy = orderBy;
        }

        public <T> List<T> find(Class<T> modelClass) {
            List<T> rows = new ArrayList<>();
            List<Field> fields = columns(modelClass);
            Field idField = idField(modelClass);
            if (idField != null) fields.add(idField);
            try (Cursor cursor = helper.getReadableDatabase().query(table(modelClass), null, null, null, null, null, orderBy)) {
                while (cursor.moveToNext()) {
                    T row = modelClass.getDeclaredConstructor().newInstance();
                    for (Field field : fields) {
                        int index = cursor.getColumnIndexOrThrow(field.getName());
                        if (cursor.isNull(index)) continue;
                        if (field.getType() == int.class || field.getType() == Integer.class) field.set(row, cursor.getInt(index));
                        else if (field.getType() == long.class || field.getType() == Long.class) field.set(row, cursor.getLong(index));
                        else field.set(row, cursor.getString(index));
                    }
                    rows.add(row);
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            return rows;
        }
    }

    private static String table(Class<?> type) {
        return type.getSimpleName().toLowerCase();
    }

    private static boolean isInteger(Field field) {
        Class<?> t = field.getType();
        return t == int.class || t == long.class || t == Integer.class || t == Long.class;
    }

    /** The mapped fields of a row class, its id left out. */
    private static List<Field> columns(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        for (Field field : type.getDeclaredFields()) {
            int modifiers = field.getModifiers();
            if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()
                    || field.getName().equalsIgnoreCase("id")) continue;
            field.setAccessible(true);
            fields.add(field);
        }
        return fields;
    }

    private static Field idField(Class<?> type) {
        for (Field field : type.getDeclaredFields()) {
            if (field.getName().equalsIgnoreCase("id")) {
                field.setAccessible(true);
                return field;
            }
        }
        return null;
    }
}
