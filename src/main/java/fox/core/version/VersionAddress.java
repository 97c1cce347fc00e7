/*
 * Keeps the version server addresses read from config and a cursor into them, in one instance
 * shared by the process, with every method synchronized on it. init loads the list and resets the
 * cursor to 0. get and checkAndGet return null until a non-empty list is loaded, while next and
 * size need a loaded list.
 */
package fox.core.version;

import fox.core.comm.http.HttpRequester;
import fox.core.preference.ConfigPreference;
import fox.core.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 版本服务器地址
 */
public class VersionAddress {

    private List<String> addressList;
    private int index;
    /**
     * Ping timeout in milliseconds used by checkAndGet: 30 * 1000 = 30,000.
     */
    private int timeout = 30 * 1000;

    private static VersionAddress instance = new VersionAddress();

    private VersionAddress() {

    }

    public static VersionAddress getInstance() {
        return instance;
    }

    public synchronized void init() {
        ConfigPreference pref = ConfigPreference.getInstance();
        String addressConfig = pref.getString("version", "address", null);
        // With no address key, any list and cursor from an earlier init stay unchanged.
        if (addressConfig == null) {
            return;
        }
        String[] addressArray = StringUtil.split(addressConfig, ";");
        String connectPolicy = pref.getString("version", "connectPolicy", "random");

        List<String> list = new ArrayList<String>();
        for (int i = 0; i < addressArray.length; i++) {
            list.add(addressArray[i]);
        }
        // Any policy other than random keeps the order given in config.
        if ("random".equalsIgnoreCase(connectPolicy)) {
            Collections.shuffle(list);
        }
        addressList = list;
        index = 0;
    }

    public synchronized String get() {
        if (addressList == null || addressList.size() == 0) {
            return null;
        }
        String address = addressList.get(index);
        return address;
    }

    public synchronized String checkAndGet() {
        if (addressList == null || addressList.size() == 0) {
            return null;
        }
        int size = addressList.size();
        int start = index;
        // Tries each address once, wrapping from the end to the start, and leaves index on the
        // first one that answers. Example: three addresses with index 1; if 1 and 2 fail and 0
        // answers, index becomes 0. After a full lap with no answer, index is back at start and
        // null is returned.
        while (true) {
            String address = addressList.get(index);
            boolean ok = HttpRequester.ping(address, timeout);
            if (ok) {
                return address;
            }
            index = (index + 1) % size;
            if (index == start) {
                return null;
            }
        }
    }

    public synchronized int next() {
        int size = addressList.size();
        index = (index + 1) % size;
        return index;
    }

    public synchronized int size() {
        int size = addressList.size();
        return size;
    }
}
