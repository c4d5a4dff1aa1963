/*
 * Holds the custom JPush message permission name as a string constant.
 */
package cyralin.base2;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE = "cn.home.permission.JPUSH_MESSAGE";
    }

}
