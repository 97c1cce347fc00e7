package zalvalin.esscpermission;

/**
 * Stand-in for the permission library's result callback.
 */
public interface Action<T> {

    void onAction(T data);
}
