/*
 * Holds a name and a clazz string. Both are fixed by the constructor and only read through
 * getters.
 */
package fox.ninetales.extension;

public class BootEntry {
    private String name;
    private String clazz;

    public BootEntry(String name, String clazz) {
        this.name = name;
        this.clazz = clazz;
    }

    public String getName() {
        return name;
    }

    public String getClazz() {
        return clazz;
    }
}
