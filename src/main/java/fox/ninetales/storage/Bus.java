/*
 * Stores values in a tree addressed by a path of keys: put walks or creates one node per key and
 * sets the last argument as the final node's data, get follows the same path, and remove detaches
 * a node with everything below it.
 */
package fox.ninetales.storage;

import android.util.Log;

public class Bus {
	private TreeNode root = new TreeNode("", "");

	/**
	 * 存储键值
	 * 
	 * @param args
	 * @return
	 */
	public boolean put(Object... args) {
		int argLen = args.length;
		// Example: put("a", "b", 1) stores 1 at a/b, and a later put on the same path overwrites
		// it.
		if (argLen < 2) {
			Log.e("fox", "参数至少包括一个(key,value)");
			return false;
		}

		TreeNode node = root;
		for (int i = 0; i < argLen - 1; i++) {
			Object key = args[i];
			if (!node.children.containsKey(key)) {
				TreeNode subNode = new TreeNode(key);
				node.children.put(key, subNode);
			}
			node = node.children.get(key);
		}
		node.data = args[argLen - 1];
		return true;
	}

	/**
	 * 获取键值
	 * 
	 * @param keys
	 * @return
	 */
	public Object get(Object... keys) {
		int argLen = keys.length;
		if (argLen == 0) {
			return null;
		}

		TreeNode node = root;

		for (int i = 0; i < argLen; i++) {
			Object key = keys[i];
			if (!node.children.containsKey(key)) {
				return null;
			}
			node = node.children.get(key);
		}
		return node.data;
	}

	/**
	 * 移除键值
	 * 
	 * @param keys
	 * @return
	 */
	public boolean remove(Object... keys) {
		int argLen = keys.length;
		if (argLen == 0) {
			return false;
		}

		TreeNode node = root;
		for (int i = 0; i < argLen - 1; i++) {
			Object key = keys[i];
			if (!node.children.containsKey(key)) {
				return false;
			}
			node = node.children.get(key);
		}

		Object key = keys[argLen - 1];
		if (node.children.containsKey(key)) {
			// remove("a") also drops a/b, so get("a", "b") then returns null.
			node.children.remove(key);
			return true;
		}
		return false;
	}

	/**
	 * 移除所有的键值
	 */
	public void clear() {
		root.children.clear();
	}

}
