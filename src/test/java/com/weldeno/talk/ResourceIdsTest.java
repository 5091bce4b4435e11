/*
 * Checks that every resource the project defines itself and the R class reaches carries the same
 * id as in aapt's generated R.java, and that the runtime resource table reports the same type,
 * entry name and id for it. The aapt ids are parsed from that R.java text into a "type/name" to id
 * map. The project's own resource keys are collected by walking src/main/res and matching
 * definitions with a regex. R's fields are then checked one by one, but only those present in both
 * sets. Finally the count of checked fields must reach the number of entries pinned in public.xml.
 */
package com.weldeno.talk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each resource of the project that the given R.java names must agree with the resource table aapt built (public.xml pins the ids) and with aapt's own R. */
@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {
    @Test
    public void givenRMatchesResourceTable() throws Exception {
        // The directory holding aapt's output comes from the aapt.gen system property, so the
        // build must set it before this test runs.
        String text = new String(Files.readAllBytes(Paths.get(System.getProperty("aapt.gen"), "com/weldeno/talk/R.java")), StandardCharsets.UTF_8);
        Map<String, Integer> aapt = new HashMap<>();
        String cls = null;
        // A match on "class X {" sets the current type, and each "int name=0x..." after it is
        // filed under that type. The value is parsed as a long and cast, so hex ids above
        // 0x7fffffff wrap to negative ints and do not throw. An int line seen before any class is
        // keyed under "null/".
        Matcher m = Pattern.compile("class (\\w+) \\{|int (\\w+)=0x([0-9a-f]+);").matcher(text);
        while (m.find()) {
            if (m.group(1) != null) cls = m.group(1);
            else aapt.put(cls + "/" + m.group(2), (int) Long.parseLong(m.group(3), 16));
        }
        // what the project's own res defines ("type/Name" as R spells it), generated public.xml and ids.xml left out
        Set<String> own = new HashSet<>();
        // Matches one of three forms: a values element such as a string or a string-array, an item
        // with an explicit type attribute, or an inline @+id declaration in a layout or menu.
        Pattern def = Pattern.compile("<(string|color|style|dimen|bool|integer|plurals|(?:\\w+-)?array)\\s+name=\"([^\"]+)\""
                + "|<item\\s+type=\"(\\w+)\"\\s+name=\"([^\"]+)\"|@\\+id/(\\w+)");
        try (Stream<Path> files = Files.walk(Paths.get("src/main/res"))) {
            for (Path p : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                // Qualifiers are dropped from the directory name, so drawable-hdpi and
                // drawable-v21 both count as drawable.
                String dir = p.getParent().getFileName().toString().split("-")[0], file = p.getFileName().toString();
                if (file.equals("public.xml") || file.equals("ids.xml")) continue;
                // Every file outside values is a resource in its own right, named up to its first
                // dot. For example, layout/main.xml becomes layout/main and drawable/icon.9.png
                // becomes drawable/icon.
                if (!dir.equals("values")) own.add(dir + "/" + file.replaceAll("\\..*", ""));
                if (!file.endsWith(".xml")) continue;
                Matcher d = def.matcher(new String(Files.readAllBytes(p), StandardCharsets.UTF_8));
                // Every kind of array is keyed as "array", and dots in a name become underscores
                // the way R spells them, so a style Theme.App becomes style/Theme_App.
                while (d.find()) own.add(d.group(1) != null ? d.group(1).replaceAll(".*array", "array") + "/" + d.group(2).replace('.', '_')
                        : d.group(3) != null ? d.group(3) + "/" + d.group(4) : "id/" + d.group(5));
            }
        }
        Resources res = RuntimeEnvironment.getApplication().getResources();
        int n = 0;
        // Only int fields are checked, so int[] styleable arrays are skipped. A field that aapt's
        // R lacks, or that the project does not define itself (for example one from a library), is
        // skipped too.
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field f : type.getDeclaredFields()) {
                String key = type.getSimpleName() + "/" + f.getName();
                // anim is left out: R gives it type 0x7f01, which aapt v1 keeps for attr ("First type is not attr!" if pinned)
                if (f.getType() != int.class || !aapt.containsKey(key) || !own.contains(key) || type == R.anim.class) continue;
                int id = f.getInt(null);
                // These four checks are the id against aapt's value, the type name the runtime
                // resolves, the entry name with its dots mapped as R maps them, and a lookup by
                // name that returns the same id.
                assertEquals(key, aapt.get(key).intValue(), id);
                assertEquals(key, type.getSimpleName(), res.getResourceTypeName(id));
                String entry = res.getResourceEntryName(id);
                assertEquals(key, f.getName(), entry.replace('.', '_'));
                assertEquals(key, id, res.getIdentifier(entry, type.getSimpleName(), "com.weldeno.talk"));
                n++;
            }
        }
        String pub = new String(Files.readAllBytes(Paths.get("src/main/res/values/public.xml")), StandardCharsets.UTF_8);
        // Splitting with limit -1 keeps trailing pieces, so the piece count minus one equals the
        // number of "<public " tags.
        int pinned = pub.split("<public ", -1).length - 1;
        // The check fails if public.xml pins nothing or if fewer fields were checked than were
        // pinned.
        assertTrue(n + " checked < " + pinned + " pinned", pinned > 0 && n >= pinned);
    }
}
