/*
 * A tree node with a key, optional data, and children looked up by their key in a HashMap.
 */
package fox.ninetales.storage;

import java.util.HashMap;
import java.util.Map;

class TreeNode {
	Object key;
	Object data;
	Map<Object, TreeNode> children = new HashMap<Object, TreeNode>();

	TreeNode(Object key) {
		this.key = key;
	}

	TreeNode(Object key, Object data) {
		this.key = key;
		this.data = data;
	}
}
