/*
 * Chooses whether ObjectFactory returns a new instance or a cached one.
 */
package fox.ninetales.prototype;

/**
 * 声明作用域
 * 
 *
 */
public enum Scope {
    /** 每次请求返回一个新实例 */
    prototype,
    /** 单例 */
    singleton;

    private Scope() {
    }
}
