package fox.core.util.http;

/**
 * One HTTP header: name and value.
 */
public class Item implements Cloneable {
	public String key;
	public String value;

	public Item() {
	}

	public Item(String key, String value) {
		this.key = key;
		this.value = value;
	}

	@Override
	public Item clone() {
		// Strings are immutable, so sharing key and value gives an independent copy.
		return new Item(key, value);
	}
}
