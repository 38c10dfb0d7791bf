package app.compose.view;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import app.handlers.CallbackAdapter;

/**
 * A dynamic proxy handler that resolves each called method through the class loader
 * of {@link CallbackAdapter} and invokes it on the target.
 */
public final class DelegatingHandler implements InvocationHandler {
    public final CallbackAdapter target;

    public DelegatingHandler(CallbackAdapter target) {
        this.target = target;
    }

    @Override
    public final Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // The method is looked up again by name and parameter types in the class loaded through
        // CallbackAdapter's loader, then called on target.
        var classloader = CallbackAdapter.class.getClassLoader();
        try {
            // The class is initialized on load; getDeclaredMethod finds only methods declared in
            // that class, not inherited ones.
            Class<?> methodClass = Class.forName(method.getDeclaringClass().getName(), true, classloader);
            Method safeMethod = methodClass.getDeclaredMethod(method.getName(), method.getParameterTypes());
            return safeMethod.invoke(target, args);
        } catch (InvocationTargetException e) {
            // rethrow the target's own exception
            throw e.getTargetException();
        } catch (ReflectiveOperationException e) {
            // Lookup failures become unchecked exceptions naming the method.
            throw new RuntimeException("Reflection failed for method " + method, e);
        }
    }
}
