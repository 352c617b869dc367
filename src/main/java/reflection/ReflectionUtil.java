/*
 * Names reflected members in messages.
 */
package reflection;

import java.lang.reflect.Constructor;

public abstract class ReflectionUtil {
    /** The declaring class and the parameter types, e.g. "java.util.ArrayList(int)". */
    public static String describeConstructor(Constructor<?> constructor) {
        StringBuilder text = new StringBuilder(constructor.getDeclaringClass().getName()).append('(');
        Class<?>[] parameters = constructor.getParameterTypes();
        for (int i = 0; i < parameters.length; i++) {
            text.append(i == 0 ? "" : ", ").append(parameters[i].getSimpleName());
        }
        return text.append(')').toString();
    }
}
