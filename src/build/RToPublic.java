/*
 * Reads an R.java source (first argument) and a res folder (second argument), and prints to
 * standard output a resources XML with one public entry per int field of every nested class except
 * styleable, pinning each field to the id written in the source. The res walk first maps
 * "type/field" keys to the real resource names, so a field such as Theme_X resolves back to
 * Theme.X. Fields that match no resource are listed on standard error and left out, except ids,
 * which keep the field's own name.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;

/** Reads a hand-written R.java and prints res/values/public.xml pinning each int field's id. */
public class RToPublic {
  public static void main(String[] a) throws Exception {
    String r = Files.readString(Path.of(a[0]));
    Path res = Path.of(a[1]);
    // names declared in the app's res, by type (to map field Theme_X back to Theme.X)
    Map<String, String> names = new HashMap<>();
    Pattern np = Pattern.compile("<(\\w+)\\s[^>]*?name=\"([^\"]+)\"");
    try (Stream<Path> s = Files.walk(res)) {
      for (Path p : (Iterable<Path>) s.filter(Files::isRegularFile)::iterator) {
        String f = p.getFileName().toString();
        // Qualifiers after the first '-' are dropped, so drawable-hdpi counts as drawable and
        // values-de as values.
        String dir = p.getParent().getFileName().toString().split("-")[0];
        if (!dir.equals("values")) {
          String base = f.contains(".") ? f.substring(0, f.indexOf('.')) : f;
          // Files outside values give their name up to the first dot, e.g.
          // layout/activity_main.xml yields key "layout/activity_main" with name "activity_main".
          names.put(dir + "/" + base, base);
        } else {
          // Every tag with a name attribute gives the key tag/name with '.' and ':' turned into
          // '_', the form the name takes as a field.
          Matcher m = np.matcher(Files.readString(p));
          while (m.find()) names.put(m.group(1) + "/" + m.group(2).replace('.', '_').replace(':', '_'), m.group(2));
        }
      }
    }
    StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
    Matcher cls = Pattern.compile("class\\s+(\\w+)\\s*\\{").matcher(r);
    Pattern fp = Pattern.compile("(?:public\\s+)?static\\s+(?:final\\s+)?int\\s+(\\w+)\\s*=\\s*(0x[0-9a-fA-F]+|\\d+)\\s*;");
    List<int[]> spans = new ArrayList<>();
    List<String> types = new ArrayList<>();
    List<String> unused = new ArrayList<>();
    // Each span holds only where a class body starts; a nested class's fields are read from there
    // up to the next class's start.
    while (cls.find()) { types.add(cls.group(1)); spans.add(new int[] {cls.end()}); }
    for (int i = 1; i < types.size(); i++) {          // i = 0 is class R itself
      int start = spans.get(i)[0];
      int end = i + 1 < types.size() ? spans.get(i + 1)[0] : r.length(); // up to the next nested class
      String type = types.get(i);
      if (type.equals("styleable")) continue;
      Matcher m = fp.matcher(r.substring(start, end));
      while (m.find()) {
        String field = m.group(1);
        // Long.decode accepts both the 0x hex and the plain decimal literals that the pattern
        // allows.
        long id = Long.decode(m.group(2));
        String name = names.get(type + "/" + field);
        if (name == null) {
          // Fields of other types with no matching resource are collected for the warning rather
          // than pinned.
          if (!type.equals("id")) { unused.add(type + "." + field); continue; }
          name = field;
        }
        if (type.equals("id")) out.append(String.format("  <item type=\"id\" name=\"%s\" />%n", name)); // aapt1: @+id in layouts is not "defined" for <public>
        out.append(String.format("  <public type=\"%s\" name=\"%s\" id=\"0x%08x\" />%n", type, name, id));
      }
    }
    if (!unused.isEmpty()) System.err.println("RToPublic: not pinned, no such resource in res: R." + String.join(", R.", unused));
    System.out.print(out.append("</resources>\n"));
  }
}
