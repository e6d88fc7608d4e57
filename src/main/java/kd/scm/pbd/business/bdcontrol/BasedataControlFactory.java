package kd.scm.pbd.business.bdcontrol;

/** Creates a control scheme's handler from its class name. */
public class BasedataControlFactory {

    /** A new instance of the named class; null when no such class, or it is no IBasedataControl. */
    public static IBasedataControl getInstances(String className) {
        try {
            Object control = Class.forName(className).getDeclaredConstructor().newInstance();
            return control instanceof IBasedataControl ? (IBasedataControl) control : null;
        } catch (ReflectiveOperationException | LinkageError e) {
            return null;
        }
    }
}
