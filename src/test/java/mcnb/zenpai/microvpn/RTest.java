/*
 * Checks by reflection that the generated resource id classes agree with each other. Styleable
 * index constants must select the id of the attribute they name, each app resource type must keep
 * one 0x7f id block without duplicates, and library R classes must repeat the app's ids for the
 * names they share. Two helpers turn a class into a name-to-value map, and a third loads the
 * library R classes. The tests share no state.
 */
package mcnb.zenpai.microvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** Goes over the app's R and the 15 library R classes by reflection, one test a job. */
public class RTest {
    /**
     * Each package must have an R class on the test classpath, or Class.forName throws and any
     * test calling libraries() fails.
     */
    private static final String[] LIBRARIES = {
        "android.support.compat", "android.support.coreui", "android.support.coreutils",
        "android.support.fragment", "android.support.mediacompat", "android.support.v4",
        "android.support.v7.cardview", "com.google.android.gms", "com.google.android.gms.ads",
        "com.google.android.gms.ads.impl", "com.google.android.gms.base", "com.google.android.gms.clearcut",
        "com.google.android.gms.gass", "com.google.android.gms.tasks", "de.hdodenhof.circleimageview"
    };

    /** The constants of one resource type, by name. */
    private static Map<String, Object> constants(Class<?> type) throws Exception {
        Map<String, Object> values = new HashMap<>();
        for (Field field : type.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers())) {
                // Passing null is enough because only static fields are read; values here are
                // Integer ids or indexes, or int[] styleable tables.
                values.put(field.getName(), field.get(null));
            }
        }
        return values;
    }

    /** The constants of R.type, none where r has no such type. */
    private static Map<String, Object> constants(Class<?> r, String type) throws Exception {
        for (Class<?> inner : r.getDeclaredClasses()) {
            if (inner.getSimpleName().equals(type)) {
                return constants(inner);
            }
        }
        // An empty map lets callers treat a missing type as one with no constants, so nothing is
        // looked up or compared for it.
        return new HashMap<>();
    }

    private static List<Class<?>> libraries() throws Exception {
        List<Class<?>> classes = new ArrayList<>();
        for (String library : LIBRARIES) {
            classes.add(Class.forName(library + ".R"));
        }
        return classes;
    }

    @Test
    public void styleableIndexesPointAtTheAttributeTheyName() throws Exception {
        Map<String, Object> framework = constants(android.R.class, "attr");
        List<Class<?>> all = libraries();
        // Index 0 puts the app's R first, ahead of the libraries.
        all.add(0, R.class);
        for (Class<?> r : all) {
            Map<String, Object> styleable = constants(r, "styleable");
            Map<String, Object> attr = constants(r, "attr");
            for (Map.Entry<String, Object> entry : styleable.entrySet()) {
                if (!(entry.getValue() instanceof Integer)) {
                    continue;
                }
                String name = entry.getKey();
                String table = null;
                // The longest matching table prefix wins: for tables Foo and Foo_Bar, the index
                // Foo_Bar_size belongs to Foo_Bar with attribute size, whatever order the HashMap
                // yields.
                for (String candidate : styleable.keySet()) {
                    if (styleable.get(candidate) instanceof int[] && name.startsWith(candidate + "_")
                            && (table == null || candidate.length() > table.length())) {
                        table = candidate;
                    }
                }
                String where = r.getName() + ".styleable." + name;
                assertTrue(where + " has no table", table != null);
                String attribute = name.substring(table.length() + 1);
                // An android_ prefix means a framework attribute, so Foo_android_src looks up src
                // in android.R.attr.
                Object id = attribute.startsWith("android_")
                        ? framework.get(attribute.substring("android_".length())) : attr.get(attribute);
                assertTrue(where + " names no attribute", id != null);
                // The index picks one slot of its table, and that slot must hold the named
                // attribute's id.
                assertEquals(where, id, ((int[]) styleable.get(table))[(Integer) entry.getValue()]);
            }
        }
    }

    @Test
    public void eachTypeOfTheAppKeepsItsOwnBlockOfDistinctIds() throws Exception {
        Map<Integer, String> blocks = new HashMap<>();
        for (Class<?> type : R.class.getDeclaredClasses()) {
            if (type.getSimpleName().equals("styleable")) {
                continue;
            }
            Map<Integer, String> names = new HashMap<>();
            for (Map.Entry<String, Object> entry : constants(type).entrySet()) {
                // The cast expects every constant outside styleable to be an Integer id.
                int id = (Integer) entry.getValue();
                String where = "R." + type.getSimpleName() + "." + entry.getKey();
                // The top byte of an id is its package, 0x7f for the app.
                assertEquals(where + " is outside the app's package", 0x7f, id >>> 24);
                // Masking keeps the package and type bytes, so 0x7f040012 falls in block
                // 0x7f040000; blocks spans all types, so a block claimed by another type fails.
                String owner = blocks.put(id & 0xffff0000, type.getSimpleName());
                assertTrue(where + " is in the block of R." + owner,
                        owner == null || owner.equals(type.getSimpleName()));
                // names is reset per type, so only ids repeated within one type fail.
                String other = names.put(id, entry.getKey());
                assertTrue(where + " shares its id with " + other, other == null);
            }
        }
    }

    @Test
    public void librariesGiveTheAppsIdForEverySharedResource() throws Exception {
        for (Class<?> library : libraries()) {
            for (Class<?> type : library.getDeclaredClasses()) {
                if (type.getSimpleName().equals("styleable")) {
                    continue;
                }
                // Matching by simple name gives an empty map where the app lacks the type, so only
                // names present in both are compared.
                Map<String, Object> app = constants(R.class, type.getSimpleName());
                for (Map.Entry<String, Object> entry : constants(type).entrySet()) {
                    if (app.containsKey(entry.getKey())) {
                        assertEquals(library.getName() + "." + type.getSimpleName() + "." + entry.getKey(),
                                app.get(entry.getKey()), entry.getValue());
                    }
                }
            }
        }
    }
}
